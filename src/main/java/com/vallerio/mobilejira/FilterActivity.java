/*
 * Lets the user build an issue search filter by assignee, reporter, project, issue type, status
 * and priority, then hands the filter back to the caller. Option lists are fetched from the
 * server's REST API on the first tap of a button, parsed with Gson into model lists and cached in
 * fields; later taps reuse the cache and open a MultipleChoiceDialog, whose positive handler
 * writes the choice into the shared filter object and rewrites the button text. Assignees depend
 * on the project cache, because their search takes project keys, so that flow may chain two
 * requests. All requests go through getResultFromHttpReqAndCallHandler, which shows one shared
 * progress dialog that the response handlers dismiss. onCreate must wire the views before it loads
 * the filter from the intent, because restoring the filter writes into those views.
 */
package com.vallerio.mobilejira;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.vallerio.mobilejira.DeletableTextView.DeletableTextViewCloseBtnHandler;
import com.vallerio.mobilejira.MultipleChoiceDialog.MultipleChoiceDialogHandler;
import com.vallerio.mobilejira.helper.HelperClass;
import com.vallerio.mobilejira.helper.JiraConstants;
import com.vallerio.mobilejira.helper.networkutility.JiraRestClient;
import com.vallerio.mobilejira.helper.networkutility.JiraRestResponseHandler;
import com.vallerio.mobilejira.models.IssueSearchFilter;
import com.vallerio.mobilejira.models.IssueSearchFilter.FilterUserType;
import com.vallerio.mobilejira.models.IssueType;
import com.vallerio.mobilejira.models.Priority;
import com.vallerio.mobilejira.models.Project;
import com.vallerio.mobilejira.models.Status;
import com.vallerio.mobilejira.models.User;

import java.util.ArrayList;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.AdapterView.OnItemSelectedListener;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.Toast;

public class FilterActivity extends MobileJiraBaseActivity {
    
    /**
     * Extra key used both to read the incoming filter in onCreate and to put the edited filter
     * into the result intent on save, so the caller must use this same key in both directions.
     */
    public static String FILTER_OBJECT_INTENT_KEY = "filterObject";
    /**
     * The filter being edited; the spinner listeners, dialog handlers and reporter chips all write
     * into this one object. It is assigned at the end of onCreate, either from the intent or as a
     * new empty filter.
     */
    private IssueSearchFilter filter;
    private Button selectAssigneeBtn;
    private Spinner selectAssigneeTypeSpinner;
    private EditText reporterSearchField;
    private Spinner selectReporterTypeSpinner;
    private Button selectProjectBtn;
    private Button selectIssueTypeBtn;
    private Button selectPriorityBtn;
    private Button selectStatusBtn;
    /**
     * Option caches, each null until its first successful fetch. A null cache makes its button
     * start a request; a non-null one is reused for the rest of the activity's life.
     * allProjectsList is shared by the project button and the assignee flow, so whichever loads it
     * first saves the other a request.
     */
    private ArrayList<User> allAssigneeUsersList;
    private ArrayList<Project> allProjectsList;
    private ArrayList<IssueType> allIssueTypesList;
    private ArrayList<Priority> allPrioritiesList;
    private ArrayList<Status> allStatusList;
    /**
     * One spinner dialog for all requests, created on first use in
     * getResultFromHttpReqAndCallHandler and shown again for each later request; the response
     * handlers dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Assignee users are searched per project, so the project list is needed first. With no cached
     * projects it fetches and caches them, then chains the assignee fetch; with projects but no
     * assignees it goes straight to that fetch; with assignees cached it only opens the dialog,
     * without a request.
     */
    private android.view.View.OnClickListener selectAssigneeBtnListener = new android.view.View.OnClickListener() {
        
        public void onClick(final android.view.View v) {
            if(allAssigneeUsersList == null){
                if(allProjectsList == null){
                    //fetch projects first
                    String getProjectsListUrl = getServerURLFromPrefs(v.getContext()) + "/rest/api/latest/project";
                    getResultFromHttpReqAndCallHandler(getProjectsListUrl, new JiraRestResponseHandler() {
                        
                        // No dismiss here: the spinner stays up while
                        // fetchAssigneeListAndDisplayInPopUp starts the second request, which
                        // shows the same dialog again and dismisses it when that request ends.
                        @Override
                        public void onSuccess(String response) {
                            Gson gson = new Gson();
                            JsonParser parser = new JsonParser();
                            // The response must be a JSON array; Gson's getAsJsonArray throws if
                            // the top-level element is an object instead, such as an error body.
                            JsonArray projectsJsonArray = parser.parse(response).getAsJsonArray();
                            // Filling the shared project cache here also serves the Projects
                            // button later, which then skips its own request.
                            allProjectsList = new ArrayList<Project>();
                            for (JsonElement jsonElement : projectsJsonArray) {
                                Project project = gson.fromJson(jsonElement, Project.class);
                                allProjectsList.add(project);
                            }
                            fetchAssigneeListAndDisplayInPopUp(v.getContext());
                        }
                        
                        @Override
                        public void onFailure(Throwable error, String content) {
                            // allProjectsList stays null on failure, so the next tap on the
                            // assignee button retries the project fetch from the start.
                            progressDialog.dismiss();
                            HelperClass.showAlert(FilterActivity.this, "Error fetching data!!", error.getLocalizedMessage(), null);
                        }
                    });
                    
                    }
                    else{
                        // Projects are already cached, so only the assignee request is needed.
                        fetchAssigneeListAndDisplayInPopUp(v.getContext());
                    }
            }
            else{
                // Both caches exist; the dialog opens from memory, so the assignee list is not
                // refreshed on later taps.
                displayAssigneesInMultiSelectListDialog(v.getContext());
            }
        }
        
    };

    /**
     * Reporters have no full cached list; each tap runs a fresh user search with the typed text
     * and offers only the matches in the dialog.
     */
    private android.view.View.OnClickListener searchReporterUserBtnListener = new android.view.View.OnClickListener() {
        public void onClick(final android.view.View v) {
            
            // Spaces are stripped before the length check, so text made only of spaces counts as
            // empty: "   " becomes "" and shows the toast without sending a request.
            if(reporterSearchField.getText().toString().replace(" ", "").length() <= 0){
                //reporter search string is empty
                Toast.makeText(FilterActivity.this, "Please enter something for search", Toast.LENGTH_SHORT).show();
            }
            else{
                // Reads the server URL straight from shared preferences, the same lookup
                // getServerURLFromPrefs performs for the other buttons.
                SharedPreferences prefs = v.getContext().getSharedPreferences(JiraConstants.PREFS_NAME, Context.MODE_PRIVATE);
                String serverUrl = prefs.getString(JiraConstants.PREFS_SERVER_URL, null);
                String userListFetchUrl = serverUrl + "/rest/api/2/user/search";
                // The typed text, spaces included, is percent-encoded with Uri.encode, so "john
                // doe" is sent as username=john%20doe.
                userListFetchUrl += "?username="+Uri.encode(reporterSearchField.getText().toString());
                
                getResultFromHttpReqAndCallHandler(userListFetchUrl, new JiraRestResponseHandler() {
                    
                    @Override
                    public void onSuccess(String response) {
                        // The spinner is dismissed before parsing, so it is gone by the time the
                        // results dialog opens.
                        progressDialog.dismiss();
                        
                        Gson gson = new Gson();
                        JsonParser parser = new JsonParser();
                        JsonArray usersJsonArray = parser.parse(response).getAsJsonArray();
                        
                        //get Users from json
                        ArrayList<User> searchResultUsersList = new ArrayList<User>();
                        for (JsonElement jsonElement : usersJsonArray) {
                            User user = gson.fromJson(jsonElement, User.class);
                            searchResultUsersList.add(user);
                        }
                        // A new list each search; the dialog method matches these fresh User
                        // objects against reporters already saved in the filter by name.
                        displayReporterUsersInMultiSelectListDialog(searchResultUsersList);
                    }
                    
                    @Override
                    public void onFailure(Throwable error, String content) {
                        // Nothing is cached for reporters, so a failure only dismisses the spinner
                        // and shows the alert; the next tap searches again.
                        progressDialog.dismiss();
                        HelperClass.showAlert(FilterActivity.this, "Error fetching data!", error.getLocalizedMessage(), null);
                    }
                });
            }
        }
        
        
    };
    /**
     * Loads the project list once and caches it; later taps, or taps after the assignee flow
     * already loaded projects, open the dialog without a request.
     */
    private android.view.View.OnClickListener selectProjectsBtnListener = new android.view.View.OnClickListener() {
        
        public void onClick(final android.view.View v) {
            if(allProjectsList == null){
                String getProjectsListUrl = getServerURLFromPrefs(v.getContext()) + "/rest/api/latest/project";
                getResultFromHttpReqAndCallHandler(getProjectsListUrl, new JiraRestResponseHandler() {
                    
                    @Override
                    public void onSuccess(String response) {
                        progressDialog.dismiss();
                        Gson gson = new Gson();
                        JsonParser parser = new JsonParser();
                        JsonArray projectsJsonArray = parser.parse(response).getAsJsonArray();
                        
                        //get Projects from json
                        allProjectsList = new ArrayList<Project>();
                        for (JsonElement jsonElement : projectsJsonArray) {
                            Project project = gson.fromJson(jsonElement, Project.class);
                            allProjectsList.add(project);
                        }
                        displayProjectsListInMultiselectDialog();
                    }
                    
                    @Override
                    public void onFailure(Throwable error, String content) {
                        // The cache stays null on failure, so the next tap retries the request.
                        progressDialog.dismiss();
                        HelperClass.showAlert(FilterActivity.this, "Error fetching data!!", error.getLocalizedMessage(), null);
                    }
                });
            
                }
                else{
                    displayProjectsListInMultiselectDialog();
                }
        }
    };
    /**
     * Same fetch-once pattern for issue types: the first tap requests the issuetype endpoint and
     * caches the result, later taps reuse it.
     */
    private android.view.View.OnClickListener selectIssueTypesBtnListener = new android.view.View.OnClickListener() {
        
        public void onClick(final android.view.View v) {
            if(allIssueTypesList == null){
                String getIssueTypesListUrl = getServerURLFromPrefs(v.getContext()) + "/rest/api/latest/issuetype";
                getResultFromHttpReqAndCallHandler(getIssueTypesListUrl, new JiraRestResponseHandler() {
                    
                    @Override
                    public void onSuccess(String response) {
                        progressDialog.dismiss();
                        Gson gson = new Gson();
                        JsonParser parser = new JsonParser();
                        JsonArray issueTypesJsonArray = parser.parse(response).getAsJsonArray();
                        
                        //get IssueTypes from json
                        allIssueTypesList = new ArrayList<IssueType>();
                        for (JsonElement jsonElement : issueTypesJsonArray) {
                            IssueType issueType = gson.fromJson(jsonElement, IssueType.class);
                            allIssueTypesList.add(issueType);
                        }
                        displayIssueTypesListInMultiselectDialog();
                    }
                    
                    @Override
                    public void onFailure(Throwable error, String content) {
                        progressDialog.dismiss();
                        HelperClass.showAlert(FilterActivity.this, "Error fetching data!!", error.getLocalizedMessage(), null);
                    }
                });
            
                }
                else{
                    displayIssueTypesListInMultiselectDialog();
                }
        }
    };
    /**
     * Same fetch-once pattern for statuses, using the status endpoint.
     */
    private android.view.View.OnClickListener selectStatusBtnListener = new android.view.View.OnClickListener() {
        
        public void onClick(final android.view.View v) {
            if(allStatusList == null){
                String getStatusListUrl = getServerURLFromPrefs(v.getContext()) + "/rest/api/latest/status";
                getResultFromHttpReqAndCallHandler(getStatusListUrl, new JiraRestResponseHandler() {
                    
                    @Override
                    public void onSuccess(String response) {
                        progressDialog.dismiss();
                        Gson gson = new Gson();
                        JsonParser parser = new JsonParser();
                        JsonArray statusJsonArray = parser.parse(response).getAsJsonArray();
                        
                        //get Status from json
                        allStatusList = new ArrayList<Status>();
                        for (JsonElement jsonElement : statusJsonArray) {
                            Status status = gson.fromJson(jsonElement, Status.class);
                            allStatusList.add(status);
                        }
                        displayStatusListInMultiselectDialog();
                    }
                    
                    @Override
                    public void onFailure(Throwable error, String content) {
                        progressDialog.dismiss();
                        HelperClass.showAlert(FilterActivity.this, "Error fetching data!!", error.getLocalizedMessage(), null);
                    }
                });
            
                }
                else{
                    displayStatusListInMultiselectDialog();
                }
        }
    };
    
    /**
     * Same fetch-once pattern for priorities, using the priority endpoint.
     */
    private android.view.View.OnClickListener selectPrioritiesBtnListener = new android.view.View.OnClickListener() {
        
        public void onClick(final android.view.View v) {
            if(allPrioritiesList == null){
                String getPrioritiesListUrl = getServerURLFromPrefs(v.getContext()) + "/rest/api/latest/priority";
                getResultFromHttpReqAndCallHandler(getPrioritiesListUrl, new JiraRestResponseHandler() {
                    
                    @Override
                    public void onSuccess(String response) {
                        progressDialog.dismiss();
                        Gson gson = new Gson();
                        JsonParser parser = new JsonParser();
                        JsonArray prioritiesJsonArray = parser.parse(response).getAsJsonArray();
                        
                        //get Priorities from json
                        allPrioritiesList = new ArrayList<Priority>();
                        for (JsonElement jsonElement : prioritiesJsonArray) {
                            Priority priority = gson.fromJson(jsonElement, Priority.class);
                            allPrioritiesList.add(priority);
                        }
                        displayPrioritiesListInMultiselectDialog();
                    }
                    
                    @Override
                    public void onFailure(Throwable error, String content) {
                        progressDialog.dismiss();
                        HelperClass.showAlert(FilterActivity.this, "Error fetching data!!", error.getLocalizedMessage(), null);
                    }
                });
            
                }
                else{
                    displayPrioritiesListInMultiselectDialog();
                }
        }
    };
    
    /**
     * Wires every control before reading the filter from the intent, so updateViewWithFilterObject
     * can set spinner selections and button texts on views that already exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_activity_layout);
        
        //assignee views
        selectAssigneeBtn = (Button) findViewById(R.id.assigneeBtn);
        // The assignee button listener may start up to two requests; see
        // selectAssigneeBtnListener.
        selectAssigneeBtn.setOnClickListener(selectAssigneeBtnListener);
        selectAssigneeTypeSpinner = (Spinner) findViewById(R.id.selectAssigneeTypeSpinner);
        selectAssigneeTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions map to user types through FilterUserType.get; restoring a
                // saved filter goes the other way through FilterUserType.indexOf, so both must
                // agree on the order.
                FilterUserType newAssigneeUserType = FilterUserType.get(position);
                // The spinner reports a selection even when nothing changed, including when the
                // saved type is restored. The comparison skips that case once the picker's enabled
                // state already matches the type; a restored type still sets up the views.
                if(filter.assigneeUserType != newAssigneeUserType || selectAssigneeBtn.isEnabled() != (newAssigneeUserType == FilterUserType.SpecificUser)){
                    filter.assigneeUserType = newAssigneeUserType;
                    // GONE is the fallback, so a type not named in the switch hides the picker but
                    // leaves its enabled state as it was.
                    int visibility = View.GONE;
                    switch (newAssigneeUserType) {
                        case SpecificUser:
                            // Only a specific-user choice shows and enables the picker.
                            visibility = View.VISIBLE;
                            selectAssigneeBtn.setEnabled(true);
                            break;
                        case AnyUser:
                        case CurrentUser:
                            visibility = View.GONE;
                            selectAssigneeBtn.setEnabled(false);
                            break;
                        default:
                            break;
                    }
                    // The delayed runnable needs an effectively final copy of the visibility
                    // chosen in the switch.
                    final int finalVisibility = visibility;
                    // The enabled state changes at once while visibility follows 500 ms later on
                    // this thread's handler. Because the check above reads isEnabled, a repeated
                    // callback during that delay already sees the new state and is skipped.
                    Handler uiHandler = new Handler();
                    uiHandler.postDelayed(new Runnable() { public void run() { selectAssigneeBtn.setVisibility(finalVisibility); } }, 500);
                
                    }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });
        
        //reporter views
        reporterSearchField = (EditText) findViewById(R.id.reporterSearchField);
        // Final because the spinner listener below enables, disables and hides this button from
        // inside an anonymous class.
        final Button searchReporterBtn = (Button) findViewById(R.id.searchReporterBtn);
        searchReporterBtn.setOnClickListener(searchReporterUserBtnListener);
        
        selectReporterTypeSpinner = (Spinner) findViewById(R.id.selectReporterTypeSpinner);
        selectReporterTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                FilterUserType newReporterUserType = FilterUserType.get(position);
                // Switching to or from a specific reporter rebuilds the reporter chips. Chips
                // appear only for SpecificUser, while the saved reporters stay in the filter
                // either way. A restored type sets up the views as well.
                if(filter.reporterUserType != newReporterUserType || searchReporterBtn.isEnabled() != (newReporterUserType == FilterUserType.SpecificUser)){
                    // The type is stored before updateSelectedReportersView runs, because that
                    // method reads filter.reporterUserType to decide whether to draw any chips.
                    filter.reporterUserType = newReporterUserType;
                    int visibility = View.GONE;
                    switch (newReporterUserType) {
                        case SpecificUser:
                            visibility = View.VISIBLE;
                            searchReporterBtn.setEnabled(true);
                            // The search field follows the button, so text cannot be typed while
                            // the reporter type is not SpecificUser.
                            reporterSearchField.setEnabled(true);
                            updateSelectedReportersView();
                            break;
                        case AnyUser:
                        case CurrentUser:
                            visibility = View.GONE;
                            searchReporterBtn.setEnabled(false);
                            reporterSearchField.setEnabled(false);
                            updateSelectedReportersView();
                            break;
                        default:
                            break;
                    }
                    final int finalVisibility = visibility;
                    Handler uiHandler = new Handler();
                    // Button and search field are shown or hidden together after the same 500 ms
                    // delay, while their enabled state has already changed.
                    uiHandler.postDelayed(new Runnable() { 
                        
                        public void run() { 
                            searchReporterBtn.setVisibility(finalVisibility);
                            reporterSearchField.setVisibility(finalVisibility);
                        } 
                    }, 500);
                }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });
        
        // The four list buttons each get their own listener following the same
        // fetch-once-then-dialog pattern.
        selectProjectBtn = (Button) findViewById(R.id.projectBtn);
        selectProjectBtn.setOnClickListener(selectProjectsBtnListener);
        selectIssueTypeBtn = (Button) findViewById(R.id.issueTypeBtn);
        selectIssueTypeBtn.setOnClickListener(selectIssueTypesBtnListener);
        selectPriorityBtn = (Button) findViewById(R.id.priorityBtn);
        selectPriorityBtn.setOnClickListener(selectPrioritiesBtnListener);
        selectStatusBtn = (Button) findViewById(R.id.statusBtn);
        selectStatusBtn.setOnClickListener(selectStatusBtnListener);
        
        Button saveButton = (Button) findViewById(R.id.saveBtn);
        saveButton.setOnClickListener(new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(android.view.View v) {
                // An empty JQL string, after trimming, means nothing is selected, so save returns
                // RESULT_CANCELED with no data, just like the cancel button; otherwise the filter
                // itself is put into the result as a parcelable extra under
                // FILTER_OBJECT_INTENT_KEY.
                Intent resultDataIntent = new Intent();
                //check if anything selected for filter or not
                if(filter.getJQLSearchString(FilterActivity.this).trim().equals(""))
                {
                    setResult(RESULT_CANCELED);
                }
                else{
                    resultDataIntent.putExtra(FILTER_OBJECT_INTENT_KEY, filter);
                    setResult(RESULT_OK,resultDataIntent);
                }
                // The activity closes in both branches; the caller tells the outcomes apart by the
                // result code.
                finish();
            }
        });
        
        Button cancelButton = (Button) findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(android.view.View v) {
                // Any edits made to the filter are discarded because no data is returned.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        
        //fetch filter object from intent
        filter = getIntent().getParcelableExtra(FILTER_OBJECT_INTENT_KEY);
        // getParcelableExtra yields null when the caller passed no filter; then a new empty filter
        // is created and the views keep their layout defaults.
        if(filter != null){
            updateViewWithFilterObject();
        }
        else{
            filter = new IssueSearchFilter();
        }
    }

    // updates the view with details from filter object
    private void updateViewWithFilterObject() {
        //update assignee info in view
        selectAssigneeTypeSpinner.setSelection(FilterUserType.indexOf(filter.assigneeUserType));
        // setSelection above makes the spinner listener set the picker's enabled state and
        // visibility later; this method only fills in texts.
        ArrayList<User> selectedAssignees = filter.assigneeUsers;
        // Names are joined with ", " and no trailing separator: assignees Ann and Bob give "Ann,
        // Bob". Unlike the dialog handler, no full-list size check is made here, since no assignee
        // list is loaded yet; null or empty shows the placeholder.
        if(selectedAssignees != null && selectedAssignees.size() >0){
            String newAssigneeDisplayString = new String();
            int selectedAssigneeArraySize = filter.assigneeUsers.size();
            for (int i=0;i<selectedAssigneeArraySize;i++) {
                newAssigneeDisplayString += filter.assigneeUsers.get(i).displayName;
                if(i!= selectedAssigneeArraySize-1)
                    newAssigneeDisplayString += ", ";
            }
            selectAssigneeBtn.setText(newAssigneeDisplayString);
        }
        else{
            selectAssigneeBtn.setText("-- Any Assignee --");
        }
        
        //update reporter info in view
        selectReporterTypeSpinner.setSelection(FilterUserType.indexOf(filter.reporterUserType));
        // Reporters are shown as removable chips rather than button text, and only when the saved
        // type is SpecificUser.
        updateSelectedReportersView();
        
        //update projects info in view
        ArrayList<Project> selectedProjects = filter.projects;
        // Project names are joined the same way; null or empty shows "-- All Projects --".
        if(selectedProjects != null && selectedProjects.size() >0){
            String newProjectsDisplayString = new String();
            int selectedProjectsArraySize = filter.projects.size();
            for (int i=0;i<selectedProjectsArraySize;i++) {
                newProjectsDisplayString += filter.projects.get(i).name;
                if(i!= selectedProjectsArraySize-1)
                    newProjectsDisplayString += ", ";
            }
            selectProjectBtn.setText(newProjectsDisplayString);
        }
        else{
            selectProjectBtn.setText("-- All Projects --");
        }
        
        //update issueTypes info in view
        ArrayList<IssueType> selectedIssueTypes = filter.issueTypesArray;
        // Issue type names are joined the same way; null or empty shows the issue-type
        // placeholder.
        if(selectedIssueTypes != null && selectedIssueTypes.size() >0){
            String newIssueTypesDisplayString = new String();
            int selectedIssueTypesArraySize = filter.issueTypesArray.size();
            for (int i=0;i<selectedIssueTypesArraySize;i++) {
                newIssueTypesDisplayString += filter.issueTypesArray.get(i).name;
                if(i!= selectedIssueTypesArraySize-1)
                    newIssueTypesDisplayString += ", ";
            }
            selectIssueTypeBtn.setText(newIssueTypesDisplayString);
        }
        else{
            selectIssueTypeBtn.setText("-- All IssueTypes --");
        }
        
        //update status info in view
        ArrayList<Status> selectedStatus = filter.statusArray;
        // Status names are joined the same way; null or empty shows "-- Any Status --".
        if(selectedStatus != null && selectedStatus.size() >0){
            String newStatusDisplayString = new String();
            int selectedStatusArraySize = filter.statusArray.size();
            for (int i=0;i<selectedStatusArraySize;i++) {
                newStatusDisplayString += filter.statusArray.get(i).name;
                if(i!= selectedStatusArraySize-1)
                    newStatusDisplayString += ", ";
            }
            selectStatusBtn.setText(newStatusDisplayString);
        }
        else{
            selectStatusBtn.setText("-- Any Status --");
        }
        
        //update priority info in view
        ArrayList<Priority> selectedPriorities = filter.priorities;
        // Priority names are joined the same way; null or empty shows "-- All Priorities --".
        if(selectedPriorities != null && selectedPriorities.size() >0){
            String newPrioritiesDisplayString = new String();
            int selectedPrioritiesArraySize = filter.priorities.size();
            for (int i=0;i<selectedPrioritiesArraySize;i++) {
                newPrioritiesDisplayString += filter.priorities.get(i).name;
                if(i!= selectedPrioritiesArraySize-1)
                    newPrioritiesDisplayString += ", ";
            }
            selectPriorityBtn.setText(newPrioritiesDisplayString);
        }
        else{
            selectPriorityBtn.setText("-- All Priorities --");
        }
    }

    //fetch all assignee users from server and show in popup
        private void fetchAssigneeListAndDisplayInPopUp(final Context context){
            // Requires allProjectsList to be non-null; both callers make sure of that. Every
            // cached key is appended as it is, each followed by a comma: keys ABC and XYZ give
            // ?projectKeys=ABC,XYZ, and an empty project list leaves ?projectKeys= with nothing
            // after it.
            String assigneeListFetchUrl = getServerURLFromPrefs(context) + "/rest/api/2/user/assignable/multiProjectSearch";
            assigneeListFetchUrl += "?projectKeys=";
            for (Project project : allProjectsList) {
                assigneeListFetchUrl += project.key+","; //comma separated values for multiproject search
            }
            
            getResultFromHttpReqAndCallHandler(assigneeListFetchUrl, new JiraRestResponseHandler() {
                
                @Override
                public void onSuccess(String response) {
                    // This dismisses the same dialog instance the project request showed, so a
                    // chained fetch ends with the spinner closed.
                    progressDialog.dismiss();
                    Gson gson = new Gson();
                    JsonParser parser = new JsonParser();
                    JsonArray usersJsonArray = parser.parse(response).getAsJsonArray();
                    
                    //get Users from json
                    allAssigneeUsersList = new ArrayList<User>();
                    for (JsonElement jsonElement : usersJsonArray) {
                        User user = gson.fromJson(jsonElement, User.class);
                        allAssigneeUsersList.add(user);
                    }
                    displayAssigneesInMultiSelectListDialog(context);
                }
                
                @Override
                public void onFailure(Throwable error, String content) {
                    progressDialog.dismiss();
                    HelperClass.showAlert(FilterActivity.this, "Error fetching data!", error.getLocalizedMessage(), null);
                }
            });
        }
    
    //display assignees in a MultipleChoiceDialog
    private void displayAssigneesInMultiSelectListDialog(Context context){
        // Does nothing while the assignee cache is null.
        if(allAssigneeUsersList != null){
            ArrayList<User> actualSelectedUsers = new ArrayList<User>();
            if(filter.assigneeUsers != null && filter.assigneeUsers.size() > 0){
                // Only the first saved assignee is tested with contains, which relies on User's
                // equals. If it is found, the saved list is passed as the preselection unchanged;
                // otherwise each saved user is matched to a cached user by name, and saved users
                // with no match are left out of the preselection.
                if(allAssigneeUsersList.contains(filter.assigneeUsers.get(0)))
                    actualSelectedUsers = filter.assigneeUsers;
                else{ //these users from filter information are older instances and not exists any more , so find the actual users to show as selected
                    int noOfAssigneeUsers = filter.assigneeUsers.size();
                    for (int i=0; i < noOfAssigneeUsers; i++) {
                        User selectedAssigneeUser = filter.assigneeUsers.get(i);
                        for (User user : allAssigneeUsersList) {
                            if(user.name.equals(selectedAssigneeUser.name)){
                                actualSelectedUsers.add(user);
                                break;
                            }
                        }
                    }
                }
            }
            // The dialog receives the full cached list as choices and the matched subset as
            // preselected items.
            MultipleChoiceDialog assigneeSelectDialog = new MultipleChoiceDialog(this, allAssigneeUsersList , actualSelectedUsers, new MultipleChoiceDialogHandler() {
                
                @Override
                public void positiveButtonClickHandler(
                        MultipleChoiceDialog multipleChoiceDialog,
                        ArrayList<Object> selectedObjects,
                        ArrayList<Object> allObjects) {
                    // The selection replaces filter.assigneeUsers outright; the double cast
                    // through Object retypes the list without checking its elements.
                    filter.assigneeUsers = (ArrayList<User>) (Object) selectedObjects;
                    // Selecting nothing or every assignee shows the placeholder text, though the
                    // filter still holds the full selection: 3 of 10 picked shows their three
                    // names, 10 of 10 shows "-- Any Assignee --".
                    if(selectedObjects != null && selectedObjects.size() > 0 && selectedObjects.size() != allAssigneeUsersList.size()){
                        String newAssigneeDisplayString = new String();
                        int selectedAssigneeArraySize = filter.assigneeUsers.size();
                        for (int i=0;i<selectedAssigneeArraySize;i++) {
                            newAssigneeDisplayString += filter.assigneeUsers.get(i).displayName;
                            if(i!= selectedAssigneeArraySize-1)
                                newAssigneeDisplayString += ", ";
                        }
                        selectAssigneeBtn.setText(newAssigneeDisplayString);
                    }
                    else{
                        selectAssigneeBtn.setText("-- Any Assignee --");
                    }
                }
                
                @Override
                public DialogInterface.OnCancelListener negativeButtonCLickHandler(
                        MultipleChoiceDialog multipleChoiceDialog,
                        ArrayList<Object> selectedObjects,
                        ArrayList<Object> allObjects) {
                    // Returns no cancel listener and writes nothing, so this handler leaves the
                    // filter as it was.
                    return null;
                }
                
                @Override
                public String stringToDisplayInListItemForObject(Object object) {
                    // The list shows display names, while matching against the saved filter uses
                    // the name field.
                    return ((User)object).displayName;
                }
            });
            assigneeSelectDialog.title = "Select allowed assignee users";
            assigneeSelectDialog.showDialog();
        }
    }
    
    //display reporters in a MultipleChoiceDialog
    private void displayReporterUsersInMultiSelectListDialog(ArrayList<User> searchResultUsersList){
        // Does nothing when no result list is given.
        if(searchResultUsersList != null){
            // selectedUsers refers to filter.reporterUsers itself, so the swaps below change the
            // filter's list in place.
            ArrayList<User> selectedUsers = filter.reporterUsers;
            final ArrayList<User> actualSelectedUsersArray = new ArrayList<User>();
            if(selectedUsers != null){
                // Each saved reporter found in the search results by name is recorded as
                // preselected and swapped into the same index of the saved list, so later remove
                // and contains calls on both lists deal with the same objects. Remove followed by
                // add at that index keeps the size unchanged, keeping the index loop in step.
                // Saved reporters absent from this search stay untouched.
                for (int i=0;i<selectedUsers.size();i++) {
                    User selectedUser = selectedUsers.get(i);
                    //these users from filter information are older instances and not exists any more, so find the actual users to show as selected
                    for (User userInSearchResults : searchResultUsersList) {
                        if(selectedUser.name.equals(userInSearchResults.name)){
                            actualSelectedUsersArray.add(userInSearchResults);
                            //replace this older instance from search result in filter object instead of this one
                            int indexOfCurrent = selectedUsers.indexOf(selectedUser);
                            selectedUsers.remove(indexOfCurrent);
                            selectedUsers.add(indexOfCurrent, userInSearchResults);
                            break;
                            
                        }
                    }
                }
            }
            
            //create the dialog to show the search users
            MultipleChoiceDialog reporterSelectDialog = new MultipleChoiceDialog(this, searchResultUsersList, new ArrayList<User>(actualSelectedUsersArray), new MultipleChoiceDialogHandler() {
                
                // The dialog was given a copy of the preselected list, so actualSelectedUsersArray
                // still holds the pre-dialog selection that this handler compares against.
                @Override
                public void positiveButtonClickHandler(
                        MultipleChoiceDialog multipleChoiceDialog,
                        ArrayList<Object> selectedObjects,
                        ArrayList<Object> allObjects) {
                    // Merges instead of replacing, so reporters chosen in earlier searches
                    // survive. Example: saved [A, B], search shows A and C with A preselected; the
                    // user leaves only C checked, so A is removed from the saved list, C is
                    // appended, and the result is [B, C].
                    ArrayList<User> selectedUsers = (ArrayList<User>) (Object)selectedObjects;
                    ArrayList<User> oldSelectedUsers = filter.reporterUsers;
                    // With no saved list, a new one is stored in the filter first, so the addAll
                    // below lands in the filter.
                    if(oldSelectedUsers == null){
                        oldSelectedUsers = new ArrayList<User>();
                        filter.reporterUsers = oldSelectedUsers;
                    }
                    for (User oldSelectedUser : actualSelectedUsersArray) {
                        if(!selectedUsers.contains(oldSelectedUser)){
                            oldSelectedUsers.remove(oldSelectedUser);
                        }
                        else{
                            //remove from selectedUsers since already existing in oldselecteduser array
                            //this will avoid adding to old array again.
                            selectedUsers.remove(oldSelectedUser);
                        }
                    }
                    
                    oldSelectedUsers.addAll(selectedUsers);
                    // Redraws the chips so they match the merged list.
                    updateSelectedReportersView();
                }
                
                @Override
                public DialogInterface.OnCancelListener negativeButtonCLickHandler(
                        MultipleChoiceDialog multipleChoiceDialog,
                        ArrayList<Object> selectedObjects,
                        ArrayList<Object> allObjects) {
                    // No cancel listener and no change to the filter.
                    return null;
                }
                
                @Override
                public String stringToDisplayInListItemForObject(Object object) {
                    return ((User)object).displayName;
                }
            });
            reporterSelectDialog.title = "Select allowed reporter users";
            // Only this dialog adds an explicit Cancel button through the dialog's builder.
            reporterSelectDialog.alertBuilder.setNegativeButton("Cancel", null);
            reporterSelectDialog.showDialog();
        }
    }

    //update the view with the filter reporter selection
    private void updateSelectedReportersView() {
        // The row is cleared first so repeated calls never stack chips; for any type other than
        // SpecificUser it is simply left empty.
        LinearLayout selectedReportersLinearLayout = (LinearLayout) findViewById(R.id.selectedReportersView);
        selectedReportersLinearLayout.removeAllViews();  //remove all views from here first
        ArrayList<User> selectedReporters = filter.reporterUsers;
        if(filter.reporterUserType == FilterUserType.SpecificUser && selectedReporters != null){
            for (final User selectedReporter : selectedReporters) {
                // Each chip's handler captures its own User and removes that object from
                // filter.reporterUsers when closed; the row itself is not rebuilt here.
                DeletableTextViewCloseBtnHandler closeBtnHandler = new DeletableTextViewCloseBtnHandler() {
                    
                    @Override
                    public Boolean closeBtnPressed(DeletableTextView deletableTextView) {
                        //remove this selected reporter from the list in filter object
                        filter.reporterUsers.remove(selectedReporter);
                        return true;
                    }
                };
                DeletableTextView reporterView = new DeletableTextView(this, selectedReporter.displayName, selectedReportersLinearLayout, closeBtnHandler);
                selectedReportersLinearLayout.addView(reporterView);
            }
        }
    }
    
    //display all projects in MultipleChoice Dialog
    private void displayProjectsListInMultiselectDialog(){
        // Does nothing while the project cache is null.
        if(allProjectsList != null){
            ArrayList<Project> actualSelectedProjects = new ArrayList<Project>();
            if(filter.projects != null && filter.projects.size() > 0){
                // Same reuse rule as assignees, but saved projects are matched to cached ones by
                // key; keys not found are left out of the preselection.
                if(allProjectsList.contains(filter.projects.get(0)))
                    actualSelectedProjects = filter.projects;
                else{ //these projects from filter information are older instances, so find the actual projects to show as selected
                    int noOfProjects = filter.projects.size();
                    for (int i=0; i < noOfProjects; i++) {
                        Project selectedProject = filter.projects.get(i);
                        for (Project project : allProjectsList) {
                            if(project.key.equals(selectedProject.key)){
                                actualSelectedProjects.add(project);
                                break;
                            }
                        }
                    }
                }
            }
            MultipleChoiceDialog projectsSelectDialog = new MultipleChoiceDialog(this, allProjectsList , actualSelectedProjects, new MultipleChoiceDialogHandler() {
                
                @Override
                public void positiveButtonClickHandler(
                        MultipleChoiceDialog multipleChoiceDialog,
                        ArrayList<Object> selectedObjects,
                        ArrayList<Object> allObjects) {
                    // The selection replaces filter.projects; nothing selected or every project
                    // selected shows "-- All Projects --" on the button.
                    filter.projects = (ArrayList<Project>) (Object) selectedObjects; 
                    if(selectedObjects != null && selectedObjects.size() > 0 && selectedObjects.size() != allProjectsList.size()){
                        String newProjectsDisplayString = new String();
                        int selectedProjectsArraySize = filter.projects.size();
                        for (int i=0;i<selectedProjectsArraySize;i++) {
                            newProjectsDisplayString += filter.projects.get(i).name;
                            if(i!= selectedProjectsArraySize-1)
                                newProjectsDisplayString += ", ";
                        }
                        selectProjectBtn.setText(newProjectsDisplayString);
                    }
                    else{
                        selectProjectBtn.setText("-- All Projects --");
                    }
                }
                
                @Override
                public DialogInterface.OnCancelListener negativeButtonCLickHandler(
                        MultipleChoiceDialog multipleChoiceDialog,
                        ArrayList<Object> selectedObjects,
                        ArrayList<Object> allObjects) {
                    return null;
                }
                
                @Override
                public String stringToDisplayInListItemForObject(Object object) {
                    // Items are labelled with project names, while matching uses keys.
                    return ((Project)object).name;
                }
            });
            projectsSelectDialog.title = "Select Projects";
            projectsSelectDialog.showDialog();
        }
    }
    
    //display all Issue Types in MultipleChoice Dialog
    private void displayIssueTypesListInMultiselectDialog(){
        // Does nothing while the issue type cache is null.
        if(allIssueTypesList != null){
            ArrayList<IssueType> actualSelectedIssueTypes = new ArrayList<IssueType>();
            if(filter.issueTypesArray != null && filter.issueTypesArray.size() > 0){
                // Same reuse rule; when the first saved issue type is not in the cache, saved ones
                // are matched to cached ones by id.
                if(allIssueTypesList.contains(filter.issueTypesArray.get(0)))
                    actualSelectedIssueTypes = filter.issueTypesArray;
                else{ //these issue types from filter information are older instances and not exists any more , so find the actual issue types to show as selected
                    actualSelectedIssueTypes = new ArrayList<IssueType>();
                    int noOfIssueTypes = filter.issueTypesArray.size();
                    for (int i=0; i < noOfIssueTypes; i++) {
                        IssueType selectedIssueType = filter.issueTypesArray.get(i);
                        for (IssueType issueType : allIssueTypesList) {
                            if(issueType.id.equals(selectedIssueType.id)){
                                actualSelectedIssueTypes.add(issueType);
                                break;
                            }
                        }
                    }
                }
            }
            MultipleChoiceDialog issueTypesSelectDialog = new MultipleChoiceDialog(this, allIssueTypesList , actualSelectedIssueTypes, new MultipleChoiceDialogHandler() {
                
                @Override
                public void positiveButtonClickHandler(
                        MultipleChoiceDialog multipleChoiceDialog,
                        ArrayList<Object> selectedObjects,
                        ArrayList<Object> allObjects) {
                    // The selection replaces filter.issueTypesArray; nothing or everything
                    // selected shows the issue-type placeholder.
                    filter.issueTypesArray = (ArrayList<IssueType>) (Object) selectedObjects; 
                    if(selectedObjects != null && selectedObjects.size() > 0 && selectedObjects.size() != allIssueTypesList.size()){
                        String newIssueTypesDisplayString = new String();
                        int selectedIssueTypesArraySize = filter.issueTypesArray.size();
                        for (int i=0;i<selectedIssueTypesArraySize;i++) {
                            newIssueTypesDisplayString += filter.issueTypesArray.get(i).name;
                            if(i!= selectedIssueTypesArraySize-1)
                                newIssueTypesDisplayString += ", ";
                        }
                        selectIssueTypeBtn.setText(newIssueTypesDisplayString);
                    }
                    else{
                        selectIssueTypeBtn.setText("-- All IssueTypes --");
                    }
                }
                
                @Override
                public DialogInterface.OnCancelListener negativeButtonCLickHandler(
                        MultipleChoiceDialog multipleChoiceDialog,
                        ArrayList<Object> selectedObjects,
                        ArrayList<Object> allObjects) {
                    return null;
                }
                
                @Override
                public String stringToDisplayInListItemForObject(Object object) {
                    return ((IssueType)object).name;
                }
            });
            issueTypesSelectDialog.title = "Select IssueTypes";
            issueTypesSelectDialog.showDialog();
        }
    }
    
    //display status list in multiselect dialog
    private void displayStatusListInMultiselectDialog(){
        // Does nothing while the status cache is null.
        if(allStatusList != null){
            ArrayList<Status> actualSelectedStatus = new ArrayList<Status>();
            if(filter.statusArray != null && filter.statusArray.size() > 0){
                // Same reuse rule; when the first saved status is not in the cache, saved ones are
                // matched to cached ones by id.
                if(allStatusList.contains(filter.statusArray.get(0)))
                    actualSelectedStatus = filter.statusArray;
                else{ //these Status from filter information are older instances and not exists any more , so find the actual status to show as selected
                    actualSelectedStatus = new ArrayList<Status>();
                    int noOfStatus = filter.statusArray.size();
                    for (int i=0; i < noOfStatus; i++) {
                        Status selectedStatus = filter.statusArray.get(i);
                        for (Status status : allStatusList) {
                            if(status.id.equals(selectedStatus.id)){
                                actualSelectedStatus.add(status);
                                break;
                            }
                        }
                    }
                }
            }
            MultipleChoiceDialog statusSelectDialog = new MultipleChoiceDialog(this, allStatusList , actualSelectedStatus, new MultipleChoiceDialogHandler() {
                
                @Override
                public void positiveButtonClickHandler(
                        MultipleChoiceDialog multipleChoiceDialog,
                        ArrayList<Object> selectedObjects,
                        ArrayList<Object> allObjects) {
                    // The selection replaces filter.statusArray; nothing or everything selected
                    // shows "-- Any Status --".
                    filter.statusArray = (ArrayList<Status>) (Object) selectedObjects; 
                    if(selectedObjects != null && selectedObjects.size() > 0 && selectedObjects.size() != allStatusList.size()){
                        String newStatusDisplayString = new String();
                        int selectedStatusArraySize = filter.statusArray.size();
                        for (int i=0;i<selectedStatusArraySize;i++) {
                            newStatusDisplayString += filter.statusArray.get(i).name;
                            if(i!= selectedStatusArraySize-1)
                                newStatusDisplayString += ", ";
                        }
                        selectStatusBtn.setText(newStatusDisplayString);
                    }
                    else{
                        selectStatusBtn.setText("-- Any Status --");
                    }
                }
                
                @Override
                public DialogInterface.OnCancelListener negativeButtonCLickHandler(
                        MultipleChoiceDialog multipleChoiceDialog,
                        ArrayList<Object> selectedObjects,
                        ArrayList<Object> allObjects) {
                    return null;
                }
                
                @Override
                public String stringToDisplayInListItemForObject(Object object) {
                    return ((Status)object).name;
                }
            });
            statusSelectDialog.title = "Select Status";
            statusSelectDialog.showDialog();
        }
    }

    //display priority list in multiselect dialog
    private void displayPrioritiesListInMultiselectDialog(){
        // Does nothing while the priority cache is null.
        if(allPrioritiesList != null){
            ArrayList<Priority> actualSelectedPriorities = new ArrayList<Priority>();
            if(filter.priorities != null && filter.priorities.size() > 0){
                // Same reuse rule; when the first saved priority is not in the cache, saved ones
                // are matched to cached ones by id.
                if(allPrioritiesList.contains(filter.priorities.get(0)))
                    actualSelectedPriorities = filter.priorities;
                else{ //these Priorities from filter information are older instances and not exists any more , so find the actual priorities to show as selected
                    actualSelectedPriorities = new ArrayList<Priority>();
                    int noOfPriorities = filter.priorities.size();
                    for (int i=0; i < noOfPriorities; i++) {
                        Priority selectedPriority = filter.priorities.get(i);
                        for (Priority priority : allPrioritiesList) {
                            if(priority.id.equals(selectedPriority.id)){
                                actualSelectedPriorities.add(priority);
                                break;
                            }
                        }
                    }
                }
            }
            MultipleChoiceDialog prioritiesSelectDialog = new MultipleChoiceDialog(this, allPrioritiesList , actualSelectedPriorities, new MultipleChoiceDialogHandler() {
                
                @Override
                public void positiveButtonClickHandler(
                        MultipleChoiceDialog multipleChoiceDialog,
                        ArrayList<Object> selectedObjects,
                        ArrayList<Object> allObjects) {
                    // The selection replaces filter.priorities; nothing or everything selected
                    // shows "-- All Priorities --".
                    filter.priorities = (ArrayList<Priority>) (Object) selectedObjects; 
                    if(selectedObjects != null && selectedObjects.size() > 0 && selectedObjects.size() != allPrioritiesList.size()){
                        String newPrioritiesDisplayString = new String();
                        int selectedPrioritiesArraySize = filter.priorities.size();
                        for (int i=0;i<selectedPrioritiesArraySize;i++) {
                            newPrioritiesDisplayString += filter.priorities.get(i).name;
                            if(i!= selectedPrioritiesArraySize-1)
                                newPrioritiesDisplayString += ", ";
                        }
                        selectPriorityBtn.setText(newPrioritiesDisplayString);
                    }
                    else{
                        selectPriorityBtn.setText("-- All Priorities --");
                    }
                }
                
                @Override
                public DialogInterface.OnCancelListener negativeButtonCLickHandler(
                        MultipleChoiceDialog multipleChoiceDialog,
                        ArrayList<Object> selectedObjects,
                        ArrayList<Object> allObjects) {
                    return null;
                }
                
                @Override
                public String stringToDisplayInListItemForObject(Object object) {
                    return ((Priority)object).name;
                }
            });
            prioritiesSelectDialog.title = "Select Priorities";
            prioritiesSelectDialog.showDialog();
        }
    }
    
    //get server url from prefs
    private String getServerURLFromPrefs(Context context){
        // Returns null when no URL is stored; callers then concatenate it, so the request URL
        // starts with the text "null".
        SharedPreferences prefs = context.getSharedPreferences(JiraConstants.PREFS_NAME, Context.MODE_PRIVATE);
        String serverUrl = prefs.getString(JiraConstants.PREFS_SERVER_URL, null);
        return serverUrl;
    }  
    
    //fetches result from server and call the handler
    private void getResultFromHttpReqAndCallHandler(String reqUrl, JiraRestResponseHandler handler) {
        // The dialog is created once and reused, so overlapping or chained requests share it and a
        // single dismiss hides it.
        if(progressDialog == null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Loading Data...");
        }
        // Shown before the request starts; the handler passed in must dismiss it in onSuccess or
        // onFailure, or a later request must.
        progressDialog.show();
        // A new client per request; HelperClass.addBasicAuthenticationHeader is applied to it
        // before the GET, so each request carries that header setup.
        JiraRestClient getResultsClient = new JiraRestClient();
        HelperClass.addBasicAuthenticationHeader(getResultsClient, this);
        // The handler's onSuccess or onFailure is called later with the response body or error.
        getResultsClient.get(this, reqUrl, handler);
    }   
    
    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so EasyTracker sees when this screen becomes
        // visible.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the tracking that onStart began.
        EasyTracker.getInstance().activityStop(this);
    }
}
