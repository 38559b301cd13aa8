/*
 * Shows a paged list of Jira issues from the server's search REST endpoint, with a footer row that
 * loads the next page, and opens a detail screen when a row is tapped. On creation it starts the
 * issue search and the field-definitions request together, and the shared loadingStatus value
 * keeps one progress dialog up until both have answered. Each search response appends to
 * issuesArray, which the inner adapter renders, and advances visibleValues, the offset the next
 * page starts from. Changing the filter, sort order or stored page size clears the list and
 * refetches from offset zero.
 */
package com.vallerio.mobilejira;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.vallerio.mobilejira.helper.HelperClass;
import com.vallerio.mobilejira.helper.JiraConstants;
import com.vallerio.mobilejira.helper.networkutility.JiraRestClient;
import com.vallerio.mobilejira.helper.networkutility.JiraRestResponseHandler;
import com.vallerio.mobilejira.models.Issue;
import com.vallerio.mobilejira.models.IssueSearchFilter;
import com.vallerio.mobilejira.models.IssueSearchFilter.DefaultFilterType;
import com.vallerio.mobilejira.models.IssueSearchFilter.FilterUserType;
import com.vallerio.mobilejira.models.IssueType;
import com.vallerio.mobilejira.models.Priority;
import com.vallerio.mobilejira.models.Status;
import com.vallerio.mobilejira.ui.components.QuickAction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.ListView;

public class IssueListActivity extends MobileJiraBaseListActivity {

	/**
	 * Footer row added below the list items; tapping it requests the next page while more issues
	 * remain on the server.
	 */
	private LinearLayout footerView;
	private TextView footerTextView;
	/**
	 * Counts outstanding requests: none, one, or both of the issue-list and fields requests.
	 * Starting a request moves it up one step and each response moves it down one, so the dialog
	 * closes only on the last answer.
	 */
	private enum LoadingStatus {noneLoading, oneOfFieldAndIssueListLoading, BothRequestsLoading};
	private LoadingStatus loadingStatus = LoadingStatus.noneLoading;
	private ProgressDialog dialog;
	/**
	 * Index into issuesArray of the row last opened in the detail screen; -1 until a row is
	 * tapped, so results arriving before any tap are ignored.
	 */
	private int selectedIssuePosition = -1;
	/**
	 * maxResults is the page size sent to the server, total is the server's count of matching
	 * issues, and visibleValues is how many are loaded, which is also the startAt of the next
	 * request.
	 */
	private Integer maxResults, total = 0 , visibleValues = 0;
	/**
	 * False while a page request is in flight, so repeated footer taps do not send duplicate
	 * requests for the same offset.
	 */
	private Boolean allowedToFetch = true;
	/**
	 * The same list object is handed to the adapter, so adding to or removing from it followed by
	 * notifyDataSetChanged updates the rows.
	 */
	private ArrayList<Issue> issuesArray = new ArrayList<Issue>();
	/**
	 * Raw JSON of the server's field definitions, passed to the detail screen; rows cannot be
	 * opened until it has arrived.
	 */
	private String allFieldsResponse = null;
	public static final String SelectedIssueIntentKey = "Selected Issue";
	public static final String AllFieldsResponseKey = "All Fields String Response Key";
	/**
	 * Request codes that let onActivityResult tell a detail-screen result from a filter-screen
	 * result.
	 */
	private int issueDetailActivityRequestCode = 1001, filterActivityRequestCode = 1002;
	/**
	 * Null means no filter has been chosen yet, and the default filter stored in preferences
	 * decides the query.
	 */
	private IssueSearchFilter filter = null;
	/**
	 * ORDER BY clause appended to every JQL query; the sort dialog switches it between the two
	 * values it offers.
	 */
	private String orderIssuesByString = "updated desc";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds a single Filter action that is always shown in the action bar.
		menu
			.add(Menu.NONE, R.id.filterBtn, 1, "Filter")
			.setIcon(R.drawable.arrow_down)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Reports the screen's start and stop to Google Analytics.
		EasyTracker.getInstance().activityStart(this);
	}
	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Opens the filter screen for any selected item, passing the current filter (possibly
		// null) so it can be edited; the result comes back through onActivityResult.
		Intent filterActivityIntent = new Intent(this, FilterActivity.class);
		filterActivityIntent.putExtra(FilterActivity.FILTER_OBJECT_INTENT_KEY, filter);
		startActivityForResult(filterActivityIntent, filterActivityRequestCode);
		return true;
	}
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences mobileJiraPreferences = getSharedPreferences(JiraConstants.PREFS_NAME, Context.MODE_PRIVATE);
		// Page size comes from preferences, defaulting to 20 issues per request.
		maxResults  = mobileJiraPreferences.getInt(JiraConstants.PREFS_ISSUELIST_DOWNLOAD_LIMIT, 20);

		//************** Setting Up Footer View Of ListView ***************************
		footerView = new LinearLayout(this);
		// Background that turns grey while the footer is pressed.
		StateListDrawable d = new StateListDrawable();
		Drawable selectedColor = new ColorDrawable(Color.rgb(200, 200, 200));

		d.addState(new int[] { android.R.attr.state_pressed }, selectedColor);
		d.addState(new int[] {  android.R.attr.drawable }, new ColorDrawable(Color.WHITE));
		footerView.setEnabled(true);
		// setBackground exists only from Jelly Bean on, so older devices use the deprecated
		// setBackgroundDrawable.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			footerView.setBackgroundDrawable(d);
		}
		else
		{
			footerView.setBackground(d);
		}

		footerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(allowedToFetch)
				{
					fetchNextIssuesSet();
				}
			}
		});


		footerTextView = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		footerTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		footerTextView.setLayoutParams(params);
		footerTextView.setHeight(HelperClass.getDpInPxUnits(this, 44));

		// Before the first response this reads "0 out of 0".
		String footerText = visibleValues+" out of "+ total+"\n click to fetch more";
		footerTextView.setText(footerText);

		footerView.addView(footerTextView);
		getListView().addFooterView(footerView);

		
		TextView textView = new TextView(this);
		textView.setLayoutParams(MATCH_WRAP_LAYOUT);
		textView.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		textView.setText("No Issues found");
		textView.setTextColor(getResources().getColor(R.color.col_textview_home_blue));
		// Shown by the list in place of rows while issuesArray is empty.
		getListView().setEmptyView(textView);
		((ViewGroup) getListView().getParent()).setBackgroundResource(R.color.col_background_default);


		IssueListAdapter adapter = new IssueListAdapter(this, issuesArray);
		setListAdapter(adapter);

		// Starts the first page request, which sets loadingStatus to one outstanding request and
		// shows the dialog, so the fields request below finds one already running and moves the
		// count to both.
		fetchNextIssuesSet();

		JiraRestClient getAllFieldsInfoClient = new JiraRestClient();
		HelperClass.addBasicAuthenticationHeader(getAllFieldsInfoClient, this);
		String serverUrl = this.getSharedPreferences(JiraConstants.PREFS_NAME, Context.MODE_PRIVATE).
				getString(JiraConstants.PREFS_SERVER_URL, null);
		
		// The fields request runs alongside the issue search; its result is only needed when a row
		// is opened.
		String fieldsInfoUrl = serverUrl+"/rest/api/2/field";
		
		if(loadingStatus == LoadingStatus.oneOfFieldAndIssueListLoading)
		{
			loadingStatus = LoadingStatus.BothRequestsLoading;
		}
		else
		{	
			loadingStatus = LoadingStatus.oneOfFieldAndIssueListLoading;
			if(dialog == null)
			{
				dialog  = HelperClass.createProgressDialog(this, "Loading Issues...");
			}
			dialog.show();

		}
		getAllFieldsInfoClient.get(this, fieldsInfoUrl, fieldsInfoResponseHandler);


		//************** code for quick action ****************************
		quickAction = new QuickAction(this, 1);
		createQuickAction();

		// The settings button from the base activity opens the quick-action popup with Filter and
		// Sort entries.
		menuSettingsButton.setVisibility(View.VISIBLE);
		menuSettingsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				showQuickAction(v);
			}
		});
	}
	@Override
	protected void  onResume()
	{
		super.onResume();
		SharedPreferences mobileJiraPreferences = getSharedPreferences(JiraConstants.PREFS_NAME, Context.MODE_PRIVATE);
		int newMaxResults  = mobileJiraPreferences.getInt(JiraConstants.PREFS_ISSUELIST_DOWNLOAD_LIMIT, 20);
		// A different stored limit becomes the page size and restarts paging from the first page.
		if(newMaxResults != this.maxResults.intValue())
		{
			maxResults = newMaxResults;
			resetIssuesList();
		}
	}
	/* data fetch network response code starts here */

	private JiraRestResponseHandler fieldsInfoResponseHandler = new JiraRestResponseHandler() {

		// Stores the field definitions and, if it is the last outstanding request, closes the
		// dialog.
		@Override
		public void onSuccess(String content) {
			if(loadingStatus == LoadingStatus.oneOfFieldAndIssueListLoading)
			{
				// stopping progress dialog
				dialog.dismiss();
				loadingStatus = LoadingStatus.noneLoading;

			}
			else
			{
				loadingStatus = LoadingStatus.oneOfFieldAndIssueListLoading;
			}

			allFieldsResponse = content;
		}
		@Override
		public void onFailure(Throwable error, String content) {
			if(loadingStatus == LoadingStatus.oneOfFieldAndIssueListLoading)
			{
				// stopping progress dialog
				dialog.dismiss();
				loadingStatus = LoadingStatus.noneLoading;
			}
			else
			{
				loadingStatus = LoadingStatus.oneOfFieldAndIssueListLoading;
			}

			// showing alert view 
			
			HelperClass.showAlert(IssueListActivity.this, "Data Fetch Failed", error.getLocalizedMessage(), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
	};
	/**
	 * Parses server timestamps with milliseconds and a numeric zone offset; pattern2 gives day and
	 * short month, pattern3 a 12-hour time with AM/PM marker.
	 */
	private final String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	private final String pattern2 = "dd-MMM";
	private final String pattern3 = "hh:mm a";

	private JiraRestResponseHandler getIssueListHandler = new JiraRestResponseHandler() {

		@Override
		public void onSuccess(String content) {
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
			JsonObject searchResultMapObj = parser.parse(content).getAsJsonObject();
			JsonArray issuesJsonArray = searchResultMapObj.get("issues").getAsJsonArray();

			total = searchResultMapObj.get("total").getAsInt();
			Integer startAt = searchResultMapObj.get("startAt").getAsInt();
			Integer noOfValues = issuesJsonArray.size();
			visibleValues = startAt + noOfValues;

			String footerText = visibleValues+" out of "+ total;
			// allowedToFetch is set back to true only when more issues remain, so a complete list
			// ignores footer taps.
			if(total > visibleValues)
			{
				footerView.setEnabled(true);
				allowedToFetch = true;
				footerText += "\n click to fetch more";
			}
			else
			{
				footerView.setEnabled(false);
			}
			footerTextView.setText(footerText);
			for (int i = 0; i < noOfValues; i++) {
				JsonObject issueMap = issuesJsonArray.get(i).getAsJsonObject();
				Issue issue = gson.fromJson(issueMap, Issue.class);

				// The raw fields object is kept on the issue; the adapter reads the summary from
				// it and the typed sub-objects are parsed from it below.
				issue.fields = issueMap.get("fields").getAsJsonObject();

				issue.issueType = gson.fromJson(issue.fields.get("issuetype"), IssueType.class);
				issue.priority = gson.fromJson(issue.fields.get("priority"), Priority.class);
				issue.status = gson.fromJson(issue.fields.get("status"), Status.class);
				String updatedDate = gson.fromJson(issue.fields.get("updated"), String.class);
				// A missing or empty update time shows as "NA" instead of being parsed.
				if(updatedDate != null && !updatedDate.equals(""))
				{
					updatedDate = getUpdatedDateTimeStamp(updatedDate);
				}
				else
				{
					updatedDate = "NA";
				}


				issue.updated = updatedDate;

				IssueListActivity.this.issuesArray.add(issue);
			}
			((IssueListAdapter)getListAdapter()).notifyDataSetChanged();

			if(loadingStatus == LoadingStatus.oneOfFieldAndIssueListLoading)
			{
				// stopping progress dialog
				dialog.dismiss();
				loadingStatus = LoadingStatus.noneLoading;
			}
			else
			{
				loadingStatus = LoadingStatus.oneOfFieldAndIssueListLoading;
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			if(loadingStatus == LoadingStatus.oneOfFieldAndIssueListLoading)
			{
				// stopping progress dialog
				dialog.dismiss();
				loadingStatus = LoadingStatus.noneLoading;
			}
			else
			{
				loadingStatus = LoadingStatus.oneOfFieldAndIssueListLoading;
			}

			allowedToFetch = true;

			HelperClass.showAlert(IssueListActivity.this, "Issue List Fetch Failed", error.getLocalizedMessage(), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// nothing loaded yet, so leave the screen
					if(visibleValues == 0)
					{
						finish();
					}
				}
			});
		}
	};
	/* end of data fetch network response */

	private void fetchNextIssuesSet()
	{
		// Blocks further footer taps until a response arrives; the success handler re-enables only
		// while issues remain, the failure handler always does.
		allowedToFetch = false;
		JiraRestClient getIssuesListClient = new JiraRestClient();
		HelperClass.addBasicAuthenticationHeader(getIssuesListClient, this);
		String serverUrl = this.getSharedPreferences(JiraConstants.PREFS_NAME, Context.MODE_PRIVATE).
				getString(JiraConstants.PREFS_SERVER_URL, null);
		
		// Builds a query string that limits the returned fields, for example
		// fields=summary&fields=issuetype&...&startAt=0&maxResults=20&jql=<query> order by updated
		// desc.
		String getIssueUrl = serverUrl+"/rest/api/latest/search?";
		String[] fields= new String[]{"summary", "issuetype", "priority", "status", "assignee", "updated"};
		for (String field : fields) {
			getIssueUrl += "fields="+field+"&";
		}

		// JQL search String
		String jqlQuery = "";
		// With no chosen filter, the stored default decides the query: assigned to me or reported
		// by me. Any other value leaves the JQL empty, so the request sends only the ORDER BY
		// clause.
		if(filter == null)
		{
			SharedPreferences mobileJiraPreferences = getSharedPreferences(JiraConstants.PREFS_NAME, Context.MODE_PRIVATE);
			IssueSearchFilter.DefaultFilterType defaultFilter = DefaultFilterType.get(mobileJiraPreferences.getInt(JiraConstants.PREFS_DEFAULT_FILTER, 0));
			if(defaultFilter == DefaultFilterType.AssignedToME)
			{
				// Only Show Assigned To Me
				IssueSearchFilter defaultFilter2 = new IssueSearchFilter();
				defaultFilter2.assigneeUserType = FilterUserType.CurrentUser;
				jqlQuery = defaultFilter2.getJQLSearchString(this);
			}
			else if(defaultFilter == DefaultFilterType.ReportingToMe)
			{
				IssueSearchFilter defaultFilter2 = new IssueSearchFilter();
				defaultFilter2.reporterUserType = FilterUserType.CurrentUser;
				jqlQuery = defaultFilter2.getJQLSearchString(this);
			}
		}
		else
		{
			jqlQuery = this.filter.getJQLSearchString(this);
		}
		jqlQuery += " order by "+orderIssuesByString+" ";
		// Using visibleValues as startAt makes each request continue where the loaded rows end.
		getIssueUrl += "startAt="+visibleValues+"&";
		getIssueUrl += "maxResults="+maxResults+"&";
		getIssueUrl += "jql="+jqlQuery;

		// Same counting as in onCreate: a request already running moves the state to both,
		// otherwise this is the only one and the dialog is shown.
		if(loadingStatus == LoadingStatus.oneOfFieldAndIssueListLoading)
		{
			loadingStatus = LoadingStatus.BothRequestsLoading;
		}
		else
		{	
			loadingStatus = LoadingStatus.oneOfFieldAndIssueListLoading;
			if(dialog == null)
			{
				dialog  = HelperClass.createProgressDialog(this, "Loading Issues...");
			}
			dialog.show();
		}
		getIssuesListClient.get(this, getIssueUrl, getIssueListHandler);
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Taps are ignored until the field definitions have loaded, since the detail screen needs
		// them.
		if(allFieldsResponse != null)
		{
			Issue selectedIssue = issuesArray.get(position);
			// Remembered so the detail screen's delete or edit result can be applied to this same
			// row.
			selectedIssuePosition = position;
			Intent issueDetailActivityIntent = new Intent(this, IssueDetailActivity.class);

			issueDetailActivityIntent.putExtra(SelectedIssueIntentKey, selectedIssue);
			issueDetailActivityIntent.putExtra(AllFieldsResponseKey, allFieldsResponse);

			startActivityForResult(issueDetailActivityIntent, issueDetailActivityRequestCode);
		}
	}
	/**
	 * Renders each issue as a row showing key, update time, type, priority and status with their
	 * icons, and summary.
	 */
	private class IssueListAdapter extends ArrayAdapter<Issue> {
		private final Context context;
		private final ArrayList<Issue> valuesArray;

		public IssueListAdapter(Context context, ArrayList<Issue> issuesArray) {
			super(context, R.layout.issue_list_item, issuesArray);
			this.context = context;
			this.valuesArray = issuesArray;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Issue currentIssue = valuesArray.get(position);
			View rowView = convertView;
			// Recycled rows keep their inflated layout; only the texts and icons are rebound
			// below.
			if(convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.issue_list_item, parent, false);
			}
			TextView keyTextView = (TextView) rowView.findViewById(R.id.keyTextView);
			keyTextView.setText(currentIssue.key);
			TextView dateTextView = (TextView) rowView.findViewById(R.id.dateTextView);
			dateTextView.setText(currentIssue.updated);

			ImageView typeImageView = (ImageView) rowView.findViewById(R.id.typeImageView);
			UrlImageViewHelper.setUrlDrawable(typeImageView, currentIssue.issueType.iconUrl);
			TextView typeTextView = (TextView) rowView.findViewById(R.id.typeTextView);
			typeTextView.setText(currentIssue.issueType.name);

			ImageView priorityImageView = (ImageView) rowView.findViewById(R.id.priorityImageView);
			UrlImageViewHelper.setUrlDrawable(priorityImageView, currentIssue.priority.iconUrl);
			TextView priorityTextView = (TextView) rowView.findViewById(R.id.priorityTextView);
			priorityTextView.setText(currentIssue.priority.name);

			ImageView statusImageView = (ImageView) rowView.findViewById(R.id.statusImageView);
			UrlImageViewHelper.setUrlDrawable(statusImageView, currentIssue.status.iconUrl);
			TextView statusTextView = (TextView) rowView.findViewById(R.id.statusTextView);
			statusTextView.setText(currentIssue.status.name);

			TextView summaryTextView = (TextView) rowView.findViewById(R.id.summaryTextView);
			// Summary comes from the raw fields JSON kept on the issue, not from a typed field.
			summaryTextView.setText(currentIssue.fields.get("summary").getAsString());
			return rowView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result without data, such as the back button, changes nothing.
		if(data != null)
		{
			if(requestCode == issueDetailActivityRequestCode)
			{	
				// A deleted issue is checked first; the edited flag is read only when no deletion
				// is reported.
				Boolean isDeleted = data.getBooleanExtra(IssueDetailActivity.ISISSUEDELETEDKEY, false);
				if(isDeleted && selectedIssuePosition >= 0)
				{
					this.issuesArray.remove(selectedIssuePosition);
					((ArrayAdapter)getListAdapter()).notifyDataSetChanged();
					// Both counters drop by one because the deleted issue no longer exists on the
					// server. Example: 20 of 50 loaded becomes 19 of 49, and the next request asks
					// for startAt 19, so no issue is skipped.
					total = total - 1;
					visibleValues = visibleValues - 1;
					String footerText = visibleValues+" out of "+ total;
					if(total > visibleValues)
					{
						allowedToFetch = true;
						footerText += "\n click to fetch more";
					}
					else
					{
						footerView.setEnabled(false);
					}
					footerTextView.setText(footerText);
				}
				else
				{
					Boolean isEdited = data.getBooleanExtra(IssueDetailActivity.ISISSUEEDITEDKEY, false);
					if(isEdited && selectedIssuePosition >= 0)
					{
						// The edited issue returned by the detail screen replaces the old one at
						// the same index, keeping list order.
						Issue newToBeReplacedWithIssue = data.getParcelableExtra(IssueDetailActivity.SELECTEDISSUEKEY);
						this.issuesArray.remove(selectedIssuePosition);
						this.issuesArray.add(selectedIssuePosition, newToBeReplacedWithIssue);
						((ArrayAdapter)getListAdapter()).notifyDataSetChanged();
					}
				}
			}
			else if(resultCode == Activity.RESULT_OK)
			{
				this.filter = data.getParcelableExtra(FilterActivity.FILTER_OBJECT_INTENT_KEY);
				resetIssuesList();
			}
		}
	}

	/**
	 * Empties the list and restarts paging at offset zero; total is left as is until the new first
	 * page response replaces it.
	 */
	private void resetIssuesList()
	{
		this.issuesArray.clear();
		((IssueListAdapter)getListAdapter()).notifyDataSetChanged();
		visibleValues = 0;
		fetchNextIssuesSet();
	}


	/**
	 * Fills the popup with Filter and Sort entries and wires their actions and dismissal.
	 */
	private void createQuickAction()
	{
		// add action items into QuickAction
		this.addItemToQuickAction(R.id.filterBtn, "Filter");
		this.addItemToQuickAction(R.id.sortBtn, "Sort by");

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
		{
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch (actionId)
				{
				case R.id.filterBtn:
				{	
					// Same action as the Filter menu item: opens the filter screen with the
					// current filter.
					Intent filterActivityIntent = new Intent(IssueListActivity.this, FilterActivity.class);
					filterActivityIntent.putExtra(FilterActivity.FILTER_OBJECT_INTENT_KEY, filter);
					startActivityForResult(filterActivityIntent, filterActivityRequestCode);
					break;
				}
				case R.id.sortBtn:
				{
					// items holds the ORDER BY values and itemsStringsToBeShown their labels at
					// matching indexes.
					final String[] items = new String[]{"updated desc", "priority desc"};
					String[] itemsStringsToBeShown = new String[]{"Updation Date", "Priority"};
					int selectedPosition = 0;
					// Any order other than "updated desc" preselects the second entry, Priority.
					if(!orderIssuesByString.equals("updated desc"))
					{
						selectedPosition = 1;
					}
					final int finalSelectedPosition = selectedPosition;
					new AlertDialog.Builder(IssueListActivity.this)
					.setTitle("Sort Issues By")
					.setSingleChoiceItems(itemsStringsToBeShown, selectedPosition, null)
					.setNegativeButton("Cancel", null)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							int newSelectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
							// Picking the ordering already in use does nothing; a different one is
							// stored and the list reloads from the first page.
							if(newSelectedPosition != finalSelectedPosition)
							{
								orderIssuesByString = items[newSelectedPosition];
								resetIssuesList();
							}

						}
					}).show();

					break;
				}
				default:
					break;
				}
			}
		});

		quickAction.setOnDismissListener(new QuickAction.OnDismissListener()
		{
			@Override
			public void onDismiss() {
				Log.i("QuickAction", "QuickAction Dismiss");
				// Clears the base activity's flag so the settings button can show the popup again.
				isShowingQuickAction = false;
			}
		});

	}

	/**
	 * Turns a server timestamp into a short label: the time of day for updates made today,
	 * otherwise the day and month.
	 */
	private String getUpdatedDateTimeStamp(String updatedDate) {
		SimpleDateFormat sdf = new SimpleDateFormat(
				pattern);

		Date istDate = null;
		try {
			istDate = sdf.parse(updatedDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}


		Calendar istCal = Calendar.getInstance();
		istCal.setTime(istDate);


		Calendar c = Calendar.getInstance();
		// Clears the hour-of-half-day, minute and second fields of the current time to get the
		// cutoff for the comparison below.
		c.set(Calendar.HOUR, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		Date today = c.getTime();

		// Moves the same time of day onto the issue's year, month and day, so the comparison
		// depends on the calendar date only.
		c.set(Calendar.YEAR, istCal.get(Calendar.YEAR));
		c.set(Calendar.MONTH, istCal.get(Calendar.MONTH));
		c.set(Calendar.DATE, istCal.get(Calendar.DATE));

		Date dateSpecified = c.getTime();
		String dateStamp;
		// older updates show the date, today's updates show the time
		if (dateSpecified.before(today)) {
			SimpleDateFormat sdf2 = new SimpleDateFormat(
					pattern2, Locale.ENGLISH);
			dateStamp = sdf2.format(dateSpecified);
		} else {

			SimpleDateFormat sdf2 = new SimpleDateFormat(
					pattern3, Locale.ENGLISH);
			dateStamp = sdf2.format(istDate);
		}
		return dateStamp;
	}

}
