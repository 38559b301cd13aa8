/*
 * Shows, adds and deletes the work logs of one issue that arrives in the launching Intent.
 * onCreate wires the views and then calls getIssueLogs, which fetches the issue's worklog JSON and
 * fills logsArray. LogsAdapter draws rows straight from that same list, so every change to
 * logsArray must be followed by notifyDataSetChanged on the list's adapter. A long press opens a
 * context menu whose Delete item asks for confirmation and then calls deleteLog. NewLogActivity is
 * started with request code 200 and returns the new log as JSON, which onActivityResult appends to
 * the list.
 */
package com.vallerio.mobilejira;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.internal.StringMap;
import com.vallerio.mobilejira.helper.HelperClass;
import com.vallerio.mobilejira.helper.networkutility.JiraRestClient;
import com.vallerio.mobilejira.helper.networkutility.JiraRestResponseHandler;
import com.vallerio.mobilejira.models.Issue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

public class WorkLogActivity extends MobileJiraBaseActivity{
	
	/**
	 * Set in onCreate. Used both as the context-menu target and as the holder of the adapter that
	 * the network callbacks refresh.
	 */
	private  ListView workLogsList;
	/**
	 * Parcelable issue taken from the Intent; its self URL is the base of the worklog request.
	 */
	private  Issue selectedIssue;
	/**
	 * Untyped list of the worklog maps parsed by Gson. It stays null until the first successful
	 * fetch, and LogsAdapter reads from this same instance.
	 */
	private  ArrayList<Object> logsArray;
	
	/**
	 * Passes the current issue on to NewLogActivity under the same extra key this activity read it
	 * from.
	 */
	private  View.OnClickListener addLogBtnClickListener = new View.OnClickListener() {

		
		public void onClick(View btn) {
			
			// Go to NewLogActivity
			Intent newLogActivityIntent = new Intent(WorkLogActivity.this, NewLogActivity.class);
			newLogActivityIntent.putExtra(IssueDetailActivity.SELECTEDISSUEKEY, selectedIssue);
			// Request code 200 must match the check in onActivityResult, or the returned log is
			// ignored.
			startActivityForResult(newLogActivityIntent, 200);
			
		}
	};
	
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        // The layout has to be set before any findViewById call, or those calls find nothing.
        setContentView(R.layout.work_log_layout);
        
        // Initialize workLogsList
		workLogsList = (ListView)findViewById(R.id.workLogsList);
		
		// Get the selectedIssue which is passed through Intent
		selectedIssue = getIntent().getParcelableExtra(IssueDetailActivity.SELECTEDISSUEKEY);
		
		// Set the empty Text View of work logs list
		TextView noLogTextView = (TextView)findViewById(R.id.empty_work_logs_list);
		// The list shows this text view in its place while it has no rows, which includes the time
		// before the first fetch sets an adapter.
		workLogsList.setEmptyView(noLogTextView);
		
		// Set the click listener of add new log button 
		Button newLogBtn = (Button)findViewById(R.id.newLogBtn);
		// Registering the list here is what makes onCreateContextMenu get called on a long press.
		newLogBtn.setOnClickListener(addLogBtnClickListener);
		
		// Register the listView for a floating context menu
		registerForContextMenu(workLogsList);
		
		// Obtain the work logs for current Issue
		getIssueLogs();
		
    }
    

    
	/**
	 * Method to fetch all the work logs of currently selected Issue
	 */
	private void getIssueLogs(){
		
		
		// The issue's REST self URL with "/worklog" appended, for example ".../issue/10001"
		// becomes ".../issue/10001/worklog".
		String logsUrl = selectedIssue.self + "/worklog";
		JiraRestClient getAllLogsClient = new JiraRestClient();
		// Adds the Basic auth header built from the stored username and password.
		HelperClass.addBasicAuthenticationHeader(getAllLogsClient, this);
		
		// The dialog is dismissed in both the success and the failure callback, so it never stays
		// on screen after the request ends.
		final ProgressDialog dialog = HelperClass.createProgressDialog(this, "Loading Work Logs!!");
		dialog.show();
		
		getAllLogsClient.get(this, logsUrl, new JiraRestResponseHandler() {

			@Override
			public void onSuccess(String response) {
				
				// Parse the JSON Response
				JsonParser parser = new JsonParser();
				// Only the "worklogs" array of the response object is used; any other fields of
				// the response are ignored.
				JsonArray allLogs = parser.parse(response).getAsJsonObject().get("worklogs").getAsJsonArray();
				Gson gson = new Gson();
				// On the first success the list is created and then the adapter is built over it,
				// since the adapter needs a non-null list to wrap.
				if(logsArray==null){
					logsArray = new ArrayList<Object>();
					workLogsList.setAdapter(new LogsAdapter(WorkLogActivity.this));
				}
				// Gson turns each JSON object into a StringMap, which getView and
				// onContextItemSelected cast back to that type. Each success appends to whatever
				// the list already holds.
				logsArray.addAll(gson.fromJson(allLogs, ArrayList.class));
				ArrayAdapter adapter = (ArrayAdapter) workLogsList.getAdapter();
				adapter.notifyDataSetChanged();
				dialog.dismiss();
			}
			
			@Override
			public void onFailure(Throwable error, String errorResponse) {
				
				dialog.dismiss();
				// The alert's OK button finishes the activity, because the screen has nothing to
				// show without the logs.
				HelperClass.showAlert(WorkLogActivity.this, "Work Logs Fetch Failed",
						error.getLocalizedMessage(), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								// Automatically finish the activity.
								finish();								
							}
						});
			}
		});
	}
	
	
	
	/**
	 * ListView adapter for logs
	 *
	 */
	private class LogsAdapter extends ArrayAdapter<Object>{

		/**
		 * Passes logsArray itself as the backing list, so any additions or removals the activity
		 * makes show up after notifyDataSetChanged.
		 */
		public LogsAdapter(Context context) {
			super(context, R.layout.logs_list_layout,R.id.logBody,logsArray);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when there is no recycled view to reuse.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(WorkLogActivity.this);
                convertView = inflater.inflate(R.layout.logs_list_layout, null);
               
            }
			TextView logBody = (TextView) convertView.findViewById(R.id.logBody);
			TextView author = (TextView) convertView.findViewById(R.id.author);
			TextView dateCreated = (TextView) convertView.findViewById(R.id.dateStarted);
			TextView timeSpentView = (TextView) convertView.findViewById(R.id.timeSpentTextView);
			// Reads straight from logsArray by position rather than through getItem; the fields
			// used are comment, started, author.displayName and timeSpent.
			StringMap<Object> currentLog = (StringMap<Object>) logsArray.get(position);
			String body = (String) currentLog.get("comment");
			
			String startedDate = (String) currentLog.get("started");
			Date startedDateTime = null;
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			try {
				// If parsing fails, startedDateTime stays null and the date view is left as it
				// was.
				startedDateTime = df.parse(startedDate);
			} catch (ParseException e) {
			}
			
			StringMap<Object> authorMap = (StringMap<Object>) currentLog.get("author");
			String authorName = (String) authorMap.get("displayName");
			logBody.setText(body);
			author.setText(authorName);
			
			if(startedDateTime!=null){
				SimpleDateFormat df1 = new SimpleDateFormat("dd/MMM/yy hh:mm a");
				String dateStringToDisplay = df1.format(startedDateTime);
				dateCreated.setText(dateStringToDisplay);
			}
			
			String timeSpent = (String) currentLog.get("timeSpent");
			timeSpentView.setText(timeSpent);
			
			return convertView;
		}
		
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	        android.view.ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	  // Only the work log list gets this menu; it has one "Delete" item with id 0.
	  if (v== workLogsList) {
	    menu.setHeaderTitle("Work Log Actions");
	    String[] menuItems = {"Delete"};
	    for (int i = 0; i<menuItems.length; i++) {
	      menu.add(Menu.NONE, i, i, menuItems[i]);
	    }
	  }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info gives the long-pressed row's position. The map at that position is
		// captured before the dialog opens, so the confirm button deletes exactly that entry.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Integer position = info.position;
		final StringMap<String> logMap = (StringMap<String>) logsArray.get(position);
	    
		// Create Alert Dialog for log delete confirmation
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Are you sure??");
		alert.setMessage("Do you really want to delete the log?");

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog, int whichButton) {
			  deleteLog(logMap);
		  }
		});

		alert.setNegativeButton("Cancel", null);

		alert.show();
		// Returning true marks the selection as handled, whichever item was chosen.
		return true;
		
	}
	
	
	
	/**
	 * Sends an HTTP DELETE to the log's own self URL and removes the log from the list only after
	 * the server reports success.
	 */
	private void deleteLog(final StringMap<String> logMap){
		
		// Get the url of current log
		String logUrl = logMap.get("self");
		JiraRestClient deleteLogClient = new JiraRestClient();
		HelperClass.addBasicAuthenticationHeader(deleteLogClient, this);
		
		final ProgressDialog dialog = HelperClass.createProgressDialog(this, "Deleting Log!!");
		dialog.show();
		
		deleteLogClient.delete(this, logUrl, new JiraRestResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				Toast.makeText(WorkLogActivity.this, "Log Deleted!!", Toast.LENGTH_SHORT).show();
				// ArrayList.remove(Object) removes the first entry equal to the captured map,
				// which is the same instance taken from logsArray.
				logsArray.remove(logMap);
				((ArrayAdapter)workLogsList.getAdapter()).notifyDataSetChanged();
				dialog.dismiss();
				
			}
			
			
			@Override
			public void onFailure(Throwable error, String errorResponse) {
				dialog.dismiss();
				// On failure the log stays in the list; a null listener lets the OK button simply
				// close the alert.
				HelperClass.showAlert(WorkLogActivity.this, "Log Deletion Failed",
						error.getLocalizedMessage(), null);
				
			}
		});
		
	}
	
	

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// No Intent comes back when NewLogActivity returns without setting one, for example when
		// the user presses back.
		if(data!=null){
			if(requestCode==200){
				String response = data.getStringExtra(NewLogActivity.NEW_WORKLOG_INTENT_KEY);
				Gson gson = new Gson();
				// The returned JSON is parsed into the same StringMap shape the fetch produces, so
				// LogsAdapter can render the new row.
				StringMap newWorkLog = gson.fromJson(response, StringMap.class);
				logsArray.add(newWorkLog);
				((ArrayAdapter)workLogsList.getAdapter()).notifyDataSetChanged();
			}
		}
	
	}
	
	
	
	@Override
	public void onStart() {
	   super.onStart();
	   // Starts the EasyTracker activity tracking; onStop ends it, so the two calls stay paired
	   // with the activity's visible lifetime.
	   EasyTracker.getInstance().activityStart(this);
	 }
	
	@Override
	public void onStop() {
	      super.onStop();
	      EasyTracker.getInstance().activityStop(this);
	    }
	
}
