/*
 * Picks a project and then one of its issue types before opening EditNCreateIssueActivity.
 * onCreate fetches the project list from the server URL stored in shared preferences. The success
 * handler fills the projects list and selects the first entry from code, which triggers a
 * createmeta request for that project's issue types. Tapping a different project clears the
 * issue-type choice and fetches again, and tapping an issue type stores its name. Next forwards
 * the project key and issue-type name as extras only when both are set. Both requests share one
 * client and the progressDialog field, and any fetch failure shows an alert that finishes the
 * activity.
 */
package com.vallerio.mobilejira;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vallerio.mobilejira.helper.HelperClass;
import com.vallerio.mobilejira.helper.JiraConstants;
import com.vallerio.mobilejira.helper.networkutility.JiraRestClient;
import com.vallerio.mobilejira.helper.networkutility.JiraRestResponseHandler;
import com.vallerio.mobilejira.models.IssueType;
import com.vallerio.mobilejira.models.Project;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.Toast;

public class ProjectNIssueTypeActivity extends MobileJiraBaseActivity {
	
	private static final String TITLE="Create Issue";
	/**
	 * Key of the current project; compared against each tapped project so a repeated tap sends no
	 * new request.
	 */
	private String mSelectedProjectKey;
	/**
	 * Name of the chosen issue type; null until one is tapped, and reset whenever the project
	 * changes.
	 */
	private String mSelectedIssueType;
	private ListView projectsListView;
	private ListView issueTypesListView;
    private Button btnNext;
	/**
	 * One client serves both requests; the auth header is added to it once, in onCreate.
	 */
	private JiraRestClient client;
	/**
	 * Points to the dialog of the latest request; each handler dismisses whatever this field holds
	 * when it runs.
	 */
	ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_template);
		setTitle(TITLE);
		
		// If nothing is stored this is null, and String.valueOf below turns it into the text
		// "null" rather than throwing.
		final String serverUrl = getSharedPreferences(JiraConstants.PREFS_NAME, MODE_PRIVATE).getString(JiraConstants.PREFS_SERVER_URL, null);
		
		projectsListView = (ListView) findViewById(R.id.projectsListView);
		issueTypesListView = (ListView) findViewById(R.id.issueTypesListView);
		
		issueTypesListView.setBackgroundResource(R.drawable.project_issue_type_gradient);
		projectsListView.setBackgroundResource(R.drawable.project_issue_type_gradient);
		
        btnNext = (Button) findViewById(R.id.nextBtn);
        btnNext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The first project is chosen automatically, so in practice this check mostly
				// waits for an issue-type tap.
				if(mSelectedProjectKey != null && mSelectedIssueType != null) {
					Intent createBugActivityIntent = new Intent(ProjectNIssueTypeActivity.this, EditNCreateIssueActivity.class);
					createBugActivityIntent.putExtra("PROJECT_KEY", mSelectedProjectKey);
					createBugActivityIntent.putExtra("ISSUE_TYPE", mSelectedIssueType);
					startActivity(createBugActivityIntent);
					// Finishing means Back from the editor does not return to this picker.
					finish();
				} else {
					Toast.makeText(ProjectNIssueTypeActivity.this, "Select an issuetype!!", Toast.LENGTH_SHORT).show();
				}
			} 
		});
        
        Button btnCancel = (Button) findViewById(R.id.cancelBtn);
        btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        progressDialog =  HelperClass.createProgressDialog(ProjectNIssueTypeActivity.this, "Loading Project Info...");
		progressDialog.show();
        
        client = new JiraRestClient();
		HelperClass.addBasicAuthenticationHeader(client, ProjectNIssueTypeActivity.this);
		// A stored server URL X becomes X/rest/api/latest/project.
		String projectUrl = new StringBuilder(String.valueOf(serverUrl))
					.append("/rest/api/latest/project").toString();
        client.get(ProjectNIssueTypeActivity.this, projectUrl, new JiraRestResponseHandler() {
			
			@Override
			public void onSuccess(String content) {
				onProjectListSuccessHandler(content, serverUrl);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				onProjectListFailureHandler(error, content);
			}
		});
	}
	
	private void onProjectListSuccessHandler(String content, final String serverUrl) { 
		progressDialog.dismiss();
    	Gson gson = new Gson(); 
    	
    	JsonParser parser = new JsonParser();
		JsonElement json = parser.parse(content);
		// Expects a top-level JSON array. Projects and names are added in the same order, so a
		// list position indexes projectList directly.
		JsonArray array = json.getAsJsonArray();
		Iterator<JsonElement> iterator = array.iterator();
		final List<Project> projectList = new ArrayList<Project>();
		List<String> projectNames = new ArrayList<String>();
		while (iterator.hasNext()) {
			JsonElement obj = iterator.next();
			Project prj = gson.fromJson(obj, Project.class);
			projectList.add(prj);
			projectNames.add(prj.name);
		}
		
        String[] projectListArray = new String[projectNames.size()];
       
        // The adapter's array is the one toArray fills, which was sized to the name count.
        int layoutResource = getLayoutResourceForListItem();
        final ArrayAdapter<String> projectsArrayAdapter = new ArrayAdapter<String>(ProjectNIssueTypeActivity.this, layoutResource,
        		projectNames.toArray(projectListArray)); 
        projectsListView.setAdapter(projectsArrayAdapter);
        projectsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        projectsListView.setOnItemClickListener( new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				String newProjectKey = projectList.get(position).key;
				// Tapping the project that is already selected does nothing.
				if(!newProjectKey.equals(mSelectedProjectKey)) {
					mSelectedProjectKey = newProjectKey;
					// The previous project's issue type does not carry over.
					mSelectedIssueType = null;
					progressDialog =  HelperClass.createProgressDialog(ProjectNIssueTypeActivity.this, "Loading Issue Type Info...");
					progressDialog.show();
					String issueUrl = new StringBuilder(String.valueOf(serverUrl))
					.append("/rest/api/latest/issue/createmeta?projectKeys=")
					.toString();
					// The project key is appended after projectKeys= without URL encoding.
					client.get(ProjectNIssueTypeActivity.this, new StringBuilder(issueUrl).append(mSelectedProjectKey).toString(), new JiraRestResponseHandler() {
						
						@Override
						public void onSuccess(String content) {
							onIssueTypeListSuccessHandler(content);
						}
						
						@Override
						public void onFailure(Throwable error, String content) {
							onIssueTypeListFailureHandler(error, content);
						}
					});
				}
			}} );
        if(projectListArray.length > 0) {
        	  // Calling the listener directly with position 0 loads the first project's issue
        	  // types without a tap. The null parent and view are harmless because the listener
        	  // reads only position. setItemChecked then shows the row as selected.
        	  projectsListView.getOnItemClickListener().onItemClick(null, null, 0, 0);
        	  projectsListView.setItemChecked(0, true);
        } else {
        	// With no projects, the alert's button closes the activity, since there is nothing to
        	// choose.
        	HelperClass.showAlert(ProjectNIssueTypeActivity.this, "Error", "No projects found", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
        }
    }
	
	private void onProjectListFailureHandler(Throwable error, String contenterror) {
		progressDialog.dismiss();
		// A failed project fetch leaves nothing to pick, so acknowledging the alert closes the
		// activity.
		HelperClass.showAlert(ProjectNIssueTypeActivity.this, "Projects List Fetch Failed", error.getLocalizedMessage(), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}
	    
    private void onIssueTypeListSuccessHandler(String content) { 
    		progressDialog.dismiss();
        	Gson gson = new Gson(); 
        	
        	JsonParser parser = new JsonParser();
			JsonObject mainElement =  parser.parse(content).getAsJsonObject();
			final List<IssueType> issueTypeList = new ArrayList<IssueType>();
			List<String> issueTypeNames = new ArrayList<String>();
			JsonElement projectsElement = mainElement.get("projects");
			// One project key was requested, so only the first entry of "projects" is read. It is
			// absent where the user may not create issues, and then no issue type is listed.
			Project project = projectsElement.getAsJsonArray().size() > 0 ? gson.fromJson(projectsElement.getAsJsonArray().get(0), Project.class) : new Project();
			
			JsonElement issuetypes = project.issuetypes;
			// A project with no issuetypes, including the empty Project used when none was
			// returned, yields an empty array, so the list is cleared.
			JsonArray array = issuetypes != null ? issuetypes.getAsJsonArray() : new JsonArray();
			Iterator<JsonElement> iterator = array.iterator();
			while (iterator.hasNext()) {
				JsonElement obj = iterator.next();
				IssueType issuetype = gson.fromJson(obj, IssueType.class);
				issueTypeList.add(issuetype);
				issueTypeNames.add(issuetype.name);
			}
	
			int layoutResource = getLayoutResourceForListItem();
			final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(ProjectNIssueTypeActivity.this, layoutResource, 
						issueTypeNames.toArray(new String[issueTypeNames.size()]));
			// The drop-down layout is used only when the adapter backs a drop-down; this ListView
			// draws rows with layoutResource.
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			issueTypesListView.setAdapter(spinnerArrayAdapter);
			issueTypesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Each call replaces the earlier listener. The new one captures this call's
			// issueTypeList, so positions match the adapter now shown.
			issueTypesListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mSelectedIssueType = issueTypeList.get(position).name;
				}} 
			  ); 
			
    }
    
    private void onIssueTypeListFailureHandler(Throwable error, String contenterror) {
		progressDialog.dismiss();
		// Unlike a project switch, a failed issue-type fetch closes the whole activity once the
		// alert is acknowledged.
		HelperClass.showAlert(ProjectNIssueTypeActivity.this, "Issue Types List Fetch Failed", error.getLocalizedMessage(), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}

	/**
	 * Before Honeycomb the app's own single-choice row layout is used; from Honeycomb on, the
	 * platform's is used.
	 */
	private int getLayoutResourceForListItem() {
		int layoutResource;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			layoutResource = R.layout.simple_list_item_single_choice;
		} else {
			layoutResource = android.R.layout.simple_list_item_single_choice;
		}
		return layoutResource;
	}
			
	@Override
	public void onStart() {
		// Paired with activityStop in onStop so the tracker sees each visible period of this
		// screen.
		super.onStart();
		//Added for google analytics.
		EasyTracker.getInstance().activityStart( this );
	}

	@Override
	public void onStop() {
		super.onStop();
		//Added for google analytics.
		EasyTracker.getInstance().activityStop( this );
	}
}
