/*
 * Collects one work-log entry for an issue and posts it as JSON to that issue's worklog endpoint.
 * The issue arrives as a parcelable extra. A single GregorianCalendar starts at the current moment
 * and is shared by the date and time pickers: each picker overwrites only its own fields and then
 * refreshes both button labels. The save handler reads the calendar and both text fields at click
 * time and sends them with basic-auth headers. On success it hands the server's response body back
 * to the caller under NEW_WORKLOG_INTENT_KEY with result code 200, then finishes.
 */
package com.vallerio.mobilejira;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.StringMap;
import com.vallerio.mobilejira.helper.HelperClass;
import com.vallerio.mobilejira.helper.networkutility.JiraRestClient;
import com.vallerio.mobilejira.helper.networkutility.JiraRestResponseHandler;
import com.vallerio.mobilejira.models.Issue;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;

import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.app.DatePickerDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.app.TimePickerDialog;
import org.holoeverywhere.widget.DatePicker;
import org.holoeverywhere.widget.TimePicker;
import org.holoeverywhere.widget.Toast;

public class NewLogActivity extends MobileJiraBaseActivity {
	
	/**
	 * Key under which the raw response body of a successful post is returned in the result Intent.
	 */
	public static String NEW_WORKLOG_INTENT_KEY = "newWorkLogKey";

	private Button selectDateBtn;
	private Button selectTimeBtn;
	private EditText timeSpentField;
	private EditText descriptionField;
	
	private Issue selectedIssue;
	
	/**
	 * Edited in place by both pickers, so a date picked after a time keeps that time, and the
	 * reverse.
	 */
	private GregorianCalendar selectedStartDate;
	
	private OnClickListener selectDateOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			DatePickerDialog dpDialog = new DatePickerDialog(NewLogActivity.this,  new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker dp, int year, int monthOfYear, int dayOfMonth) {
					// set(year, month, day) leaves hour and minute unchanged, and monthOfYear is
					// zero-based like Calendar.MONTH, so it passes straight through.
					selectedStartDate.set(year, monthOfYear, dayOfMonth);
					selectDateBtn.setText(DateFormat.format("dd MMM, yyyy", selectedStartDate)); 
					selectTimeBtn.setText(DateFormat.format("kk : mm", selectedStartDate)); 
				}
			}
			, selectedStartDate.get(Calendar.YEAR)
			, selectedStartDate.get(Calendar.MONTH)
			, selectedStartDate.get(Calendar.DAY_OF_MONTH));
			
			dpDialog.show();
		}
	};
	
	private OnClickListener selectTimeOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The dialog opens on the calendar's current hour and minute, so a second visit starts
			// from the earlier choice.
			TimePickerDialog tpDialog = new TimePickerDialog(NewLogActivity.this,  new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					selectedStartDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
					selectedStartDate.set(Calendar.MINUTE, minute);
					selectDateBtn.setText(DateFormat.format("dd MMM, yyyy", selectedStartDate)); 
					selectTimeBtn.setText(DateFormat.format("kk : mm", selectedStartDate));
				}}
			, selectedStartDate.get(Calendar.HOUR_OF_DAY)
			, selectedStartDate.get(Calendar.MINUTE)
			, true);
			
			tpDialog.show();
		}
	};
	
	private OnClickListener saveBtnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String commentText = descriptionField.getText().toString();
			
			// Appends "/worklog" to the issue's self value, so a value ending in /issue/10001
			// becomes /issue/10001/worklog.
			String workLogUrl = new StringBuilder().append(selectedIssue.self).append("/worklog").toString();
			JiraRestClient workLogClient = new JiraRestClient();

			JsonObject newWorkLogObject = new JsonObject();
			newWorkLogObject.add("comment", new JsonPrimitive
										(commentText));
			// The pattern adds milliseconds and an RFC 822 zone offset with no colon, such as
			// +0530, using the device's default time zone.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			String dateStartedIn8601Format =  df.format(selectedStartDate.getTime());
			newWorkLogObject.add("started",new JsonPrimitive
										(dateStartedIn8601Format));
			// Sent as typed, with no local check of its format.
			String timeSpent = timeSpentField.getText().toString();
			newWorkLogObject.add("timeSpent", new JsonPrimitive
					(timeSpent));
			StringEntity entity = null;
			try {
				// UTF-8 is always supported on the Java platform, so the catch is not expected to
				// run; if it did, entity would stay null.
				entity = new StringEntity(newWorkLogObject.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HelperClass.addBasicAuthenticationHeader(workLogClient, NewLogActivity.this);
			// Declared final so the response callbacks can dismiss it.
			final ProgressDialog dialog = HelperClass.createProgressDialog(NewLogActivity.this, "Logging Work!!");
			dialog.show();
			workLogClient.post(NewLogActivity.this, workLogUrl, entity, "application/json", new JiraRestResponseHandler() {
				
				@Override
				public void onSuccess(String content) {
					Toast.makeText(NewLogActivity.this, "Work Logged!!", Toast.LENGTH_SHORT).show();
					Intent dataIntent = new Intent();
					dataIntent.putExtra(NEW_WORKLOG_INTENT_KEY, content);
					// The result code is the literal 200 rather than RESULT_OK, so the caller has
					// to test for 200.
					setResult(200, dataIntent);
					dialog.dismiss();
					finish();
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					String toDisplayString = error.getLocalizedMessage();
					// Only for HTTP 400 is the body parsed. The message of the first key in its
					// "errors" object replaces the generic text, so
					// {"errors":{"timeSpent":"Invalid"}} shows "Invalid". Any parse problem is
					// swallowed and the exception's own message is kept. This covers an empty
					// body, a missing "errors" object, or an empty map where keysArr[0] throws.
					if(error instanceof HttpResponseException && ((HttpResponseException)error).getStatusCode() == 400) {
						try {
					    	//Handle Rest Call Errors
					    	JsonParser parser = new  JsonParser();
					    	JsonObject json = parser.parse(content).getAsJsonObject();
					    	JsonObject errors =  json.get("errors").getAsJsonObject();
					    	Gson gson = new Gson();
					    	StringMap stringMap = gson.fromJson(errors, StringMap.class);
					    	Set keys = stringMap.keySet();
					    	String[] keysArr = new String[keys.size()];
					    	keysArr = (String[]) keys.toArray(keysArr);
					    	String errorKey = keysArr[0];
					    	toDisplayString = errors.get(errorKey).getAsString();
						} catch (Throwable t) {
							//Do nothing.
						}
					}
					// The activity stays open after a failure, so the user can edit the fields and
					// press save again.
					HelperClass.showAlert(NewLogActivity.this, "Work Log Failed!!", toDisplayString, null);
					dialog.dismiss();
				}
			});
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.new_log_layout);
		
		// Must be present, because the save handler reads its self value.
		selectedIssue = getIntent().getParcelableExtra(IssueDetailActivity.SELECTEDISSUEKEY);
		
		// Created before the labels and listeners use it, and holds the current date and time as
		// the default start.
		selectedStartDate = new GregorianCalendar();
		selectDateBtn = (Button)findViewById(R.id.selectDateBtn);
		selectDateBtn.setOnClickListener(selectDateOnClickListener);
		
		selectTimeBtn = (Button)findViewById(R.id.selectTimeBtn);
		selectTimeBtn.setOnClickListener(selectTimeOnClickListener);
		
		selectDateBtn.setText(DateFormat.format("dd MMM, yyyy", selectedStartDate));
		selectTimeBtn.setText(DateFormat.format("kk : mm", selectedStartDate));
		
		timeSpentField = (EditText) findViewById(R.id.timeSpentField);
		descriptionField = (EditText) findViewById(R.id.descriptionField);
		
		Button saveBtn = (Button)findViewById(R.id.saveBtn);
		saveBtn.setOnClickListener(saveBtnClickListener);
		
		Button cancelBtn = (Button)findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	
	}
			
	@Override
	public void onStart() {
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
