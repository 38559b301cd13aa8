/*
 * Builds a form for creating or editing a Jira issue from field metadata fetched over the server's
 * REST API, then sends the entered values back. onCreate picks one of three modes: editing an
 * Issue passed in the intent, creating from a template JSON string, or creating from a project key
 * and issue type name. It then requests editmeta or createmeta to match. onSuccessHandler turns
 * each metadata entry into an IssueField through JiraParserUtility and splits them into required
 * and optional lists, which refreshLayout shows under collapsible headers. Saving collects each
 * field's post value under "fields", sends a PUT or POST, and then uploads any attachment files
 * one at a time before showing a result dialog.
 */
package com.vallerio.mobilejira;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.StringMap;
import com.loopj.android.http.RequestParams;
import com.vallerio.mobilejira.helper.HelperClass;
import com.vallerio.mobilejira.helper.JiraConstants;
import com.vallerio.mobilejira.helper.networkutility.JiraRestClient;
import com.vallerio.mobilejira.helper.networkutility.JiraRestResponseHandler;
import com.vallerio.mobilejira.models.FieldType;
import com.vallerio.mobilejira.models.Issue;
import com.vallerio.mobilejira.models.IssueType;
import com.vallerio.mobilejira.models.Project;
import com.vallerio.mobilejira.ui.components.QuickAction;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;

/**
 * Saving, template saving and error lookup all read the field lists, fieldsJsonObj and isEditing,
 * so they only work after the metadata request has succeeded.
 */
public class EditNCreateIssueActivity extends MobileJiraBaseActivity {

	private LinearLayout bottomSaveCancelButtonBar;
	/**
	 * Extra key for the boolean handed back to the caller when an edit session ends; it carries
	 * savedAsNew.
	 */
	public static String ISEDITEDINTENTKEY = "IsEdited";
	/**
	 * Extra key under which the caller passes the Issue to edit as a Parcelable; its presence is
	 * what switches the screen into edit mode.
	 */
	public static String EDITINGISSUEOBJECTKEY ="EditingIssue";
	private RelativeLayout mainRelativeLayout;
	/**
	 * Chooses editmeta over createmeta, PUT over POST, the comment dialog before saving, and the
	 * result intent on leaving.
	 */
	private Boolean isEditing = false;
	/**
	 * Set true by a successful save response and reported back under ISEDITEDINTENTKEY when an
	 * edit session is closed.
	 */
	private Boolean savedAsNew = false;
	private Boolean isCreatingFromTemplate = false;
	private LinearLayout lLayout;
	public String projectKey;
	public String issuetypeNames;
	/**
	 * Per-field metadata map from editmeta or createmeta, kept so a saved template carries the
	 * metadata describing its fields.
	 */
	private JsonObject fieldsJsonObj;
	private ScrollView scrollView;
	private EditText commentsField;
	/**
	 * Both lists stay null until parseForIssueFieldAndAddToArr first runs after the metadata
	 * arrives.
	 */
	private ArrayList<IssueField> requiredFieldsArray;
	private ArrayList<IssueField> nonRequiredFieldsArray;
	Issue editingIssue=null;
	/**
	 * The optional attachment field, if the metadata has one; after a save its file paths drive
	 * the uploads.
	 */
	private IssueField attachmentField;

	/**
	 * Extra keys SaveTemplateActivity reads: the template values JSON and the full field metadata
	 * JSON.
	 */
	public static String SAVE_TEMPLATE_FIELDS_KEY="fieldsKey";
	public static String SAVE_TEMPLATE_FIELDS_META_KEY="fieldsMetaKey";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stays on screen until the metadata request answers; both response callbacks dismiss it.
		final ProgressDialog loadingDialog = HelperClass.createProgressDialog(this, "Loading Data...");
		loadingDialog.show();
		
		String selectedTemplate = getIntent().getStringExtra(TemplateSelectActivity.SELECTED_TEMPLATE_KEY);
		
		// A template takes precedence: when one is present, the edit and project extras are not
		// read at all.
		if(selectedTemplate!=null){
			isCreatingFromTemplate = true;
			JsonParser parser = new JsonParser();
			selectedTemplateJsonObj = parser.parse(selectedTemplate).getAsJsonObject();	
		}
		
		mainRelativeLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mainRelativeLayout.setBackgroundResource(R.color.col_background_default);
		setContentView(mainRelativeLayout, rlp);		

		// Save and cancel button bar fixed at the bottom of the screen
		bottomSaveCancelButtonBar = addBottomSaveCancelButtonBar(mainRelativeLayout);
		bottomSaveCancelButtonBar.setId(R.id.bottom_save_cancel_Button_bar);
		RelativeLayout.LayoutParams bottomBarParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bottomBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		scrollView = new ScrollView(this);
		scrollView.setId(R.id.scroll_view);
		RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The scroll view sits above the fixed bar so fields never scroll under the buttons; this
		// rule needs the id set on the bar just before.
		scrollViewParams.addRule(RelativeLayout.ABOVE,
				bottomSaveCancelButtonBar.getId());
		scrollView.setLayoutParams(scrollViewParams);
		mainRelativeLayout.addView(scrollView);

		lLayout = new LinearLayout(this);
		lLayout.setOrientation(LinearLayout.VERTICAL);
		// Making the container focusable in touch mode lets it hold focus instead of the first
		// input field.
		lLayout.setFocusable(true);
		lLayout.setFocusableInTouchMode(true);
		
		scrollView.addView(lLayout);

		projectKey = null;
		issuetypeNames = null;
		if(!isCreatingFromTemplate){
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// In edit mode the project key comes from the issue's own fields JSON, at
				// fields.project.key, and the type name comes from its issueType.
				editingIssue = getIntent().getParcelableExtra(EDITINGISSUEOBJECTKEY);
				if (editingIssue != null) {
					isEditing = true;
					projectKey = editingIssue.fields.getAsJsonObject().get("project").getAsJsonObject().get("key").getAsString();
					issuetypeNames = editingIssue.issueType.name;
				} else {
					projectKey = extras.getString("PROJECT_KEY");
					issuetypeNames = extras.getString("ISSUE_TYPE");
				}
			}	
		}else{
			//creating from template
			JsonObject fields = selectedTemplateJsonObj.get("fields").getAsJsonObject();
			// The template JSON must contain fields.project.key and fields.issuetype.name; either
			// one missing makes these calls throw.
			JsonObject projectObj = fields.get("project").getAsJsonObject();
			projectKey = projectObj.get("key").getAsString();
			JsonObject issuetypeJson = fields.get("issuetype").getAsJsonObject();
			issuetypeNames = issuetypeJson.get("name").getAsString();
		}

		if ((projectKey == null || issuetypeNames == null) && !isEditing) {
			// Both Project key and IssueType name required
			finish();
		}

		SharedPreferences preferences = getSharedPreferences(
				JiraConstants.PREFS_NAME, Context.MODE_PRIVATE);
		// Server base URL saved in preferences; every request URL in this class is built on it.
		String serverUrl = preferences.getString(
				JiraConstants.PREFS_SERVER_URL, null);

		String metaUrl;
		// Example: editing ABC-12 requests <server>/rest/api/2/issue/ABC-12/editmeta, while
		// creating a Bug in ABC requests
		// .../createmeta?projectKeys=ABC&expand=projects.issuetypes.fields&issuetypeNames=Bug.
		if (isEditing) {
			metaUrl = serverUrl + "/rest/api/2/issue/" + editingIssue.key
					+ "/editmeta";
			this.setTitle("Edit Issue " + editingIssue.key);
		} else {
			metaUrl = serverUrl
					+ "/rest/api/latest/issue/createmeta?projectKeys="
					+ projectKey
					+ "&expand=projects.issuetypes.fields&issuetypeNames="
					+ issuetypeNames;
			this.setTitle("Create Issue");
		}

		// create jira rest call and load project info
		JiraRestClient client = new JiraRestClient();
		HelperClass.addBasicAuthenticationHeader(client, this);
		client.get(this, metaUrl, new JiraRestResponseHandler() {
			@Override
			public void onSuccess(String content) {
				// The handler builds the form before the dialog is dismissed, so the fields are in
				// place when it closes.
				onSuccessHandler(content);
				loadingDialog.dismiss();
			}

			@Override
			public void onFailure(Throwable error, String content) {
				onFailureHandler(error, content);
				loadingDialog.dismiss();
			}
		});

		// The overflow button opens a popup with the same "Save As Template" action as the options
		// menu.
		quickAction = new QuickAction(EditNCreateIssueActivity.this, 1);
		createQuickAction();
        menuSettingsButton.setVisibility(View.VISIBLE);
		menuSettingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showQuickAction(v);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(R.menu.edit_create_issue_activity, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the template button is handled here; any other item goes to the base class.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.saveTemplateButton:
			templateSaveBtnPressed();
			handled = true;
			break;
		}
		if (!handled) {
			// If we did not handle the event, pass it to the super.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private JsonObject selectedTemplateJsonObj=null;
	/**
	 * Fields whose template value is null are left out. The result has the shape
	 * {"fields":{key:value,...}} and goes to SaveTemplateActivity along with the metadata. This
	 * needs both lists and fieldsJsonObj, so it only works once the form has loaded.
	 */
	private void templateSaveBtnPressed() {
		JsonObject jsonObj = new JsonObject();
		JsonElement fieldSaveElement;
		for (IssueField field : requiredFieldsArray) { // Required fields
			fieldSaveElement = field.getSelectedValueToSaveInTemplate();
			if (fieldSaveElement != null) {
				jsonObj.add(field.key, fieldSaveElement);
			}
		}
		for (IssueField field : nonRequiredFieldsArray) { // Non required fields
			fieldSaveElement = field.getSelectedValueToSaveInTemplate();
			if (fieldSaveElement != null) {
				jsonObj.add(field.key, fieldSaveElement);
			}
		}

		JsonObject fieldsObj = new JsonObject();
		fieldsObj.add("fields", jsonObj);
		
		String jsonString = fieldsObj.toString();
		
		Intent saveTemplateActivityIntent= new Intent(this, SaveTemplateActivity.class);
		saveTemplateActivityIntent.putExtra(SAVE_TEMPLATE_FIELDS_KEY, jsonString);
		saveTemplateActivityIntent.putExtra(SAVE_TEMPLATE_FIELDS_META_KEY, fieldsJsonObj.toString());
		startActivity(saveTemplateActivityIntent);
	}

	/**
	 * The two buttons each have weight 1, so they split the bar's width evenly.
	 */
	private LinearLayout addBottomSaveCancelButtonBar(
			RelativeLayout relativeLayout) {
		LinearLayout bottomSaveCancelButtonBar = new LinearLayout(this);

		RelativeLayout.LayoutParams bottomBarParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		bottomBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomSaveCancelButtonBar.setLayoutParams(bottomBarParams);
		bottomSaveCancelButtonBar.setBackgroundColor(getResources().getColor(R.color.col_comment_view_background));

		// CANCEL BUTTON
		Button cancelBtn = new Button(this);
		cancelBtn.setText("Cancel");
		LinearLayout.LayoutParams cancelBtnParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		cancelBtnParams.weight = 1;
		cancelBtn.setLayoutParams(cancelBtnParams);
		cancelBtn.setOnClickListener(cancelButtonClickHandler);
		bottomSaveCancelButtonBar.addView(cancelBtn);
		
		// SAVE BUTTON
		Button saveBtn = new Button(this);
		saveBtn.setText("Save");
		LinearLayout.LayoutParams saveBtnParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		saveBtnParams.weight = 1;
		saveBtn.setLayoutParams(saveBtnParams);
		saveBtn.setOnClickListener(saveButtonClickHandler);
		bottomSaveCancelButtonBar.addView(saveBtn);
		
		relativeLayout.addView(bottomSaveCancelButtonBar);
		
		return bottomSaveCancelButtonBar;
	}

	View.OnClickListener saveButtonClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// In edit mode a dialog with a comment box comes first. saveIssue reads commentsField
			// in edit mode, so the box must be created here before it runs.
			if (isEditing) {
				final AlertDialog.Builder alertWithCommentField = new AlertDialog.Builder(
						EditNCreateIssueActivity.this);
				alertWithCommentField.setTitle("Commit Changes?");
				alertWithCommentField.setMessage("Add Comment");

				commentsField = new EditText(EditNCreateIssueActivity.this);
				commentsField.setHint("Comment...");
				commentsField.setMaxLines(3);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				int margin = HelperClass.getDpInPxUnits(
						EditNCreateIssueActivity.this, 10);
				commentsField.setLayoutParams(lp);
				alertWithCommentField.setView(commentsField, margin, margin,
						margin, margin);

				alertWithCommentField.setPositiveButton("Save Issue",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								saveIssue();
							}
						});
				alertWithCommentField.setNegativeButton(
						android.R.string.cancel,
						null);
				alertWithCommentField.show();
			} else { // isCreating

				// Creating skips the comment dialog and saves straight away.
				saveIssue();
			}
		}// onClick
	};// onClickListener

	View.OnClickListener cancelButtonClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			EditNCreateIssueActivity.this.finish();
		}
	};

	/**
	 * Builds and sends the payload. Validation stops at the first required field that fails, shows
	 * a toast naming it, and sends nothing.
	 */
	private void saveIssue() {
		JsonObject jsonObj = new JsonObject();
		JsonElement fieldPostElement;
		for (IssueField field : requiredFieldsArray) { // Required fields
			fieldPostElement = field.getPostDataObject();
			// JsonNull from a required field always blocks the save. A null only blocks it when
			// creating; in edit mode a null is left out, so that field is not sent.
			if (fieldPostElement == JsonNull.INSTANCE || (fieldPostElement == null && !isEditing)) {
				Toast.makeText(this,
						field.name + " is a required field", Toast.LENGTH_SHORT)
						.show();
				return;
			} else if (fieldPostElement != null) {
				jsonObj.add(field.key, fieldPostElement);
			}
		}
		for (IssueField field : nonRequiredFieldsArray) { // Non required fields
			fieldPostElement = field.getPostDataObject();
			// JsonNull is also added here, so an optional field can be sent as an explicit null;
			// the block below just logs that case.
			if (fieldPostElement != null) {
				jsonObj.add(field.key, fieldPostElement);
			}
			if (fieldPostElement == JsonNull.INSTANCE) {
				JsonElement value = jsonObj.get(field.key);
				Log.i("Null Json Element", "Null Sent Element :" + fieldPostElement +"\nNull Json Element :"+value);
			}
		}

		JsonObject fieldsObj = new JsonObject();
		fieldsObj.add("fields", jsonObj);

		if (isEditing) {
			String comment = commentsField.getText().toString();
			// Blank or whitespace-only comments are not sent. Example: "done" adds
			// "update":{"comment":[{"add":{"body":"done"}}]} next to "fields".
			if (!comment.trim().equals("")) {
				JsonElement commentStringJsonElement = new JsonPrimitive(
						comment);
				JsonObject commentAddObject = new JsonObject();
				commentAddObject.add("body", commentStringJsonElement);
				JsonObject commentsObject = new JsonObject();
				commentsObject.add("add", commentAddObject);
				JsonArray commentsArray = new JsonArray();
				commentsArray.add(commentsObject);
				JsonObject updateObject = new JsonObject();
				updateObject.add("comment", commentsArray);
				fieldsObj.add("update", updateObject);
			}
		}

		final ProgressDialog savingDialog = HelperClass.createProgressDialog(this, "Saving Issue...");
		savingDialog.show();
		final String jsonString = fieldsObj.toString();

		// create jira rest call to save the issue
		JiraRestClient client = new JiraRestClient();
		HelperClass.addBasicAuthenticationHeader(client, this);

		HttpEntity entity = null;
		try {
			// UTF-8 is a charset every Java runtime supports, so the catch is not expected to run.
			entity = new StringEntity(jsonString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String url;
		if (isEditing) {
			// Edits go by PUT to the issue's own self URL from the server; new issues go by POST
			// to /rest/api/2/issue.
			url = editingIssue.self;
		} else { // Create new Issue

			SharedPreferences preferences = getSharedPreferences(
					JiraConstants.PREFS_NAME, Context.MODE_PRIVATE);
			String serverUrl = preferences.getString(
					JiraConstants.PREFS_SERVER_URL, null);

			// Creating URL
			url = serverUrl + "/rest/api/2/issue";
		}

		JiraRestResponseHandler addOrEditIssueResponseHandler = new JiraRestResponseHandler() {
			@Override
			public void onSuccess(String content) {
				// The attachment step now owns dismissing savingDialog, whether or not there are
				// files to upload.
				handleAddAttachmentRequest(content,savingDialog);
				savedAsNew = true;
				Log.i("Issue Created", "Issue Created \n" + content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				String allErrorsMessage;
				// A 400 body is read as a map whose "errors" object maps field keys to messages.
				// Each message becomes "<field name>: <message>" on its own line, and the name
				// prefix is dropped when the key matches no form field.
				if	(error instanceof HttpResponseException	&& (((HttpResponseException)error).getStatusCode()==400)){
					//Result 400 means bad request
	        		Gson gson = new Gson();
	        		StringMap<String> errors = (StringMap<String>) gson.fromJson(content, StringMap.class).get("errors");
	        		String[] keysArr = errors == null ? new String[0] : errors.keySet().toArray(new String[0]);
	        		allErrorsMessage = new String();
					for (String key : keysArr) {
						IssueField field = getFieldByKey(key);
						if(!allErrorsMessage.equals("")){
							allErrorsMessage +="\n";
						}
						if (field != null) {
							allErrorsMessage += field.name +": ";
						}
						allErrorsMessage += errors.get(key);
					}
	        		// Falls back to the exception text when the errors map is empty or absent, so the alert
	        		// never shows a blank message.
	        		if(allErrorsMessage.equals("")){
	        			if(error.getLocalizedMessage()!=null){
	        				allErrorsMessage=error.getLocalizedMessage();
	        			}else{
	        				allErrorsMessage="Unknown exception!!";
	        			}
	        		}
				}else{
					// Any other failure shows the exception's message as it is.
					allErrorsMessage =  error.getLocalizedMessage();
				}
				HelperClass.showAlert(
						EditNCreateIssueActivity.this,
						"Issue Creation Failed!!", 
						allErrorsMessage,
						null);
				savingDialog.dismiss();
			}
		};

		if (isEditing) {
			client.put(this, url, entity, "application/json",
					addOrEditIssueResponseHandler);
		} else { // Create new save
			client.post(this, url, entity, "application/json",
					addOrEditIssueResponseHandler);
		}

		// Logged once the request has been queued, before any response arrives.
		Log.i("Create Issue Json", jsonString);

	}

	/**
	 * Searches the required fields first, then the optional ones, and returns the first key match,
	 * or null if the key is not on the form.
	 */
	private IssueField getFieldByKey(String key) {
		for (IssueField field : requiredFieldsArray) {
			if (field.key.equals(key)) {
				return field;
			}
		}
		for (IssueField field : nonRequiredFieldsArray) {
			if (field.key.equals(key)) {
				return field;
			}
		}
		return null;
	}

	private void handleAddAttachmentRequest(String saveContent,final ProgressDialog savingDialog) {
		final String issueKey;
		// When creating, the new key is read from the POST response's "key"; when editing, the
		// response is not parsed and the issue's existing key is used.
		if(!isEditing){
			Gson gson = new Gson();
			issueKey = (String) gson.fromJson(saveContent, StringMap.class).get("key");
		}else{
			issueKey = editingIssue.key;
		}
			
		// Uploads happen only when the attachment field exists and has at least one file path.
		if(attachmentField!=null && attachmentField.getFilePathsArrayForAttachmentField()!=null && attachmentField.getFilePathsArrayForAttachmentField().size()!=0){
			// ADD ATTACHMENT TO THE PAYLOAD
			
			final JiraRestClient attachmentClient = new JiraRestClient();
			ArrayList<String> filePathsList = attachmentField.getFilePathsArrayForAttachmentField();
			// RequestParams keeps one file per name, so each file goes in its own upload.
			final RequestParams[] params = new RequestParams[filePathsList.size()];
			for(int i =0 ;i < filePathsList.size(); i++){
				String filePath = filePathsList.get(i);
				File file = new File(filePath);
				try{
					params[i] = new RequestParams();
					params[i].put("file", file);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			SharedPreferences preferences = getSharedPreferences(JiraConstants.PREFS_NAME, Context.MODE_PRIVATE);
			String serverUrl = preferences.getString(JiraConstants.PREFS_SERVER_URL, null);
			// Example: issue ABC-12 uploads to <server>/rest/api/latest/issue/ABC-12/attachments,
			// and every file goes to that same URL.
			final String requestUrl = serverUrl + "/rest/api/latest/issue/" + issueKey + "/attachments";
			
			HelperClass.addBasicAuthenticationHeader(attachmentClient, this);
			// Jira's REST API rejects attachment uploads that lack this header, as part of its
			// XSRF check.
			attachmentClient.addHeader("X-Atlassian-Token", "nocheck");
			// Timeout is 25 seconds per upload, longer than a plain field request needs for file
			// bodies.
			attachmentClient.setTimeout(25*1000);
			attachmentClient.post(this, requestUrl, params[0], new JiraRestResponseHandler(){
				// One handler instance serves the whole chain, so this counter persists. With 3
				// files: params[0] succeeds → uploaded=1, post params[1]; → 2, post params[2]; → 3
				// equals length, so show the dialog.
				int uploaded = 0;

				@Override
				public void onSuccess(String content) {
					// The next file is uploaded once this one has answered; the dialog follows the last.
					if (++uploaded < params.length) {
						attachmentClient.post(EditNCreateIssueActivity.this, requestUrl, params[uploaded], this);
						return;
					}
					if (isEditing) {
						showSavedSuccessfullyDialog("Issue Updated","Issue Key: " + issueKey + "\nAttachment Added");
					} else {
						showSavedSuccessfullyDialog("Issue Created","New Issue Key: " + issueKey + "\nAttachment Added");
					}
					savingDialog.dismiss();
				}
				
				@Override
				public void onFailure(Throwable error, String content){
					// Any failed upload ends the chain and later files are not sent. The dialog
					// still reports the issue as saved, because that request already succeeded.
					if (isEditing) {
						showSavedSuccessfullyDialog("Issue Updated", "Issue Key: " + issueKey + "\nAttachment Not Added\nReason:" + error.getLocalizedMessage());
					} else {
						showSavedSuccessfullyDialog("Issue Created", "New Issue Key: " + issueKey + "\nAttachment Not Added\nReason:" + error.getLocalizedMessage());
					}
					savingDialog.dismiss();
				}
			});
			
		}else {
			if (isEditing) {
				showSavedSuccessfullyDialog("Issue Updated","Issue Key: " + issueKey);
			} else {
				showSavedSuccessfullyDialog("Issue Created","Issue Key: " + issueKey);
			}
			savingDialog.dismiss();
		}
	}
	
	/**
	 * Cancel closes the screen and, in edit mode, first sets the result. The positive button opens
	 * template saving and leaves this screen open. Being cancelable, back dismisses only the
	 * dialog.
	 */
	private AlertDialog showSavedSuccessfullyDialog(String title, String message){
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		if (message != null) {
			alertBuilder.setMessage(message);
		}
		if (title != null) {
			alertBuilder.setTitle(title);
		}
		alertBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(isEditing){
					Intent dataIntent = new Intent();
					dataIntent.putExtra(ISEDITEDINTENTKEY, savedAsNew);
					// Same result code and extra that onBackPressed sets, so the caller sees one
					// shape whichever way the screen is left.
					setResult(200, dataIntent);
				}
				EditNCreateIssueActivity.this.finish();
			}
		});
		alertBuilder.setCancelable(true);
		alertBuilder.setPositiveButton("Save Form As Template?",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				templateSaveBtnPressed();
			}
		});
		
		return alertBuilder.show();
	}
	
	private void onSuccessHandler(String content) {
		Gson gson = new Gson();
		JsonParser parser = new JsonParser();
		JsonObject mainElement = parser.parse(content).getAsJsonObject();
		// Editmeta returns the field map directly under "fields". Createmeta nests it under
		// projects → issuetypes → fields.
		if(isEditing){
			fieldsJsonObj = mainElement.get("fields").getAsJsonObject();
			String projectKeyInFieldsMap = "project";
			if(fieldsJsonObj.get(projectKeyInFieldsMap)==null){
				// editmeta did not return the project field, so build it from the issue's own project
				JsonObject project = new JsonObject();
				project.add("required", new JsonPrimitive(true));
				JsonObject schema = new JsonObject();
				schema.add("type", new JsonPrimitive("project"));
				schema.add("system", new JsonPrimitive("project"));
				project.add("schema", schema);
				project.add("autoCompleteUrl", new JsonPrimitive("Project"));
				JsonArray operationsArr = new JsonArray();
				operationsArr.add(new JsonPrimitive("Set"));
				project.add("operations", operationsArr);
				// The issue's own project object becomes the only allowed value, so the project
				// field renders with the current project and cannot move elsewhere.
				JsonObject projectValue = editingIssue.fields.getAsJsonObject().get(projectKeyInFieldsMap).getAsJsonObject();
				JsonArray allowedProjectValues = new JsonArray();
				allowedProjectValues.add(projectValue);
				project.add("allowedValues", allowedProjectValues);
				
				fieldsJsonObj.add(projectKeyInFieldsMap, project);
			}
			
		}else{
			// The request filtered createmeta to one project key and type name, so only the first
			// project and first issue type are read.
			Project project = gson.fromJson(mainElement.get("projects")
					.getAsJsonArray().get(0), Project.class);
			JsonElement issuetypes = project.issuetypes;
			IssueType issuetype = gson.fromJson(issuetypes.getAsJsonArray()
					.get(0), IssueType.class);
			fieldsJsonObj = issuetype.fields.getAsJsonObject();
		}

		// Iterate over the fields and parse them...
		requiredFieldsArray = null;
		nonRequiredFieldsArray = null;

		for (Map.Entry<String, JsonElement> entryDetails : fieldsJsonObj
				.entrySet()) {
			String key = entryDetails.getKey();
			parseForIssueFieldAndAddToArr(key, entryDetails.getValue());
		}

		refreshLayout();
	}

	private void onFailureHandler(Throwable error, String contenterror) {
		// Without metadata the form cannot be built, so the alert's button closes the screen.
		HelperClass.showAlert(this, null, error.getLocalizedMessage(),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditNCreateIssueActivity.this.finish();
					}
				});
	}

	private void parseForIssueFieldAndAddToArr(String key, Object value) {
		// Prefill comes from the template's value for the same key, or from the issue's current
		// value, or is absent when creating plainly; the parser is also told which mode it is in.
		Boolean isPartOfCreateIssue = !isEditing;
		JsonElement fieldExistingDetails = null;
		if (!isEditing) {
			if (isCreatingFromTemplate) {
				// prefill from the selected template
				fieldExistingDetails = selectedTemplateJsonObj.get("fields")
						.getAsJsonObject().get(key);
			}
		} else {
			// prefill from the issue being edited
			fieldExistingDetails = editingIssue.fields.get(key);
		}
		IssueField field = JiraParserUtility.parseForIssueField(this, key,
				value, isPartOfCreateIssue, fieldExistingDetails);

		if (requiredFieldsArray == null) {
			requiredFieldsArray = new ArrayList<IssueField>();
		}
		if (nonRequiredFieldsArray == null) {
			nonRequiredFieldsArray = new ArrayList<IssueField>();
		}

		// A required attachment field goes into the required list and is not stored in
		// attachmentField, so handleAddAttachmentRequest does not upload its files.
		if (field.required) {
			requiredFieldsArray.add(field);
		} else if (field.type == FieldType.AttachmentField) {
			// attachment field is kept first among the optional fields
			attachmentField = field;
			nonRequiredFieldsArray.add(0, field);
		} else {
			nonRequiredFieldsArray.add(field);
		}
	}

	// add the fields to the linear layout
	private void refreshLayout() {
		// Clears and rebuilds the whole form. Both headers get state_selected, so both sections
		// start expanded.
		lLayout.removeAllViews();

		// ------------------- Required Fields---------------
		LinearLayout requiredFieldLayout = new LinearLayout(this);
		requiredFieldLayout.setOrientation(LinearLayout.VERTICAL);
		View header1 = createHeaderView("Required Fields",
				android.R.attr.state_selected, requiredFieldLayout);
		lLayout.addView(header1);
		for (IssueField field : requiredFieldsArray) {
			addFieldViewToLayout(field, requiredFieldLayout);
		}
		lLayout.addView(requiredFieldLayout);

		// ------------------- Non Required Fields---------------
		LinearLayout nonRequiredFieldLayout = new LinearLayout(this);
		nonRequiredFieldLayout.setOrientation(LinearLayout.VERTICAL);
		View header2 = createHeaderView("Optional Fields",
				android.R.attr.state_selected, nonRequiredFieldLayout);

		lLayout.addView(header2);
		for (IssueField field : nonRequiredFieldsArray) {
			addFieldViewToLayout(field, nonRequiredFieldLayout);
		}
		lLayout.addView(nonRequiredFieldLayout);
	}

	/**
	 * Any state other than state_selected starts the section collapsed. Each tap on the header
	 * toggles the section's visibility and swaps the arrow. The header is 40dp tall with a 1px
	 * bottom gap.
	 */
	private View createHeaderView(String title, int state,
			final LinearLayout affectedLayout) {
		LinearLayout header = new LinearLayout(this);
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, HelperClass.getDpInPxUnits(this, 40));
		headerParams.setMargins(0, 0, 0, 1);
		header.setPadding(HelperClass.getDpInPxUnits(this, 10), 0, 0, 0);
		header.setLayoutParams(headerParams);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setBackgroundColor(Color.rgb(50, 100, 150));

		final ImageView imageView = new ImageView(this);
		if (state == android.R.attr.state_selected) {
			affectedLayout.setVisibility(View.VISIBLE);
			imageView.setImageResource(android.R.drawable.arrow_up_float);
		} else {
			affectedLayout.setVisibility(View.GONE);
			imageView.setImageResource(android.R.drawable.arrow_down_float);
		}
		header.addView(imageView);
		header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (affectedLayout.getVisibility() == View.VISIBLE) {
					affectedLayout.setVisibility(View.GONE);
					imageView
							.setImageResource(android.R.drawable.arrow_down_float);
				} else {
					affectedLayout.setVisibility(View.VISIBLE);
					imageView
							.setImageResource(android.R.drawable.arrow_up_float);
				}
			}
		});

		TextView headerTitleView = new TextView(this);
		headerTitleView.setTextColor(getResources().getColor(
				android.R.color.background_light));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.setMargins(HelperClass.getDpInPxUnits(this, 10), 0, 0, 0);
		headerTitleView.setLayoutParams(params);
		headerTitleView.setText(title);
		header.addView(headerTitleView);
		return header;
	}

	private void addFieldViewToLayout(IssueField field,
			ViewGroup parentView) {
		// A null view means the field type cannot be shown. Only required fields are reported;
		// optional ones are skipped without a message, but they stay in their lists and are still
		// asked for values on save.
		View someView = field.fieldLayout();
		if (someView != null) {
			parentView.addView(someView);
		} else {
			if (field.required) {
				Toast.makeText(EditNCreateIssueActivity.this,
						"Some Required Field Not Displayed: " + field.name,
						Toast.LENGTH_LONG).show();
				Log.e("Some Required Field Not Displayed: " + field.name,
						"Some Required Field Not Displayed: " + field.name);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("Activity Result", "Something came back in createoreditissue");
		// results of the attachment requests
		if(requestCode == AttachmentDialogController.PICK_FROM_CAMERA || requestCode == AttachmentDialogController.PICK_FROM_FILE){
			AttachmentDialogController.onActivityResultFromTheParentActivity(this, requestCode, resultCode, data);
		}

	}
	
	@Override
	public void onBackPressed() {
		// Leaving by back in edit mode returns savedAsNew, just as the result dialog's cancel
		// button does.
		if(isEditing){
			Intent dataIntent = new Intent();
			dataIntent.putExtra(ISEDITEDINTENTKEY, savedAsNew);
			setResult(200, dataIntent);
		}
		super.onBackPressed();
	}
	
	private void createQuickAction(){
		// The popup's one item reuses the menu item's id, so both routes call
		// templateSaveBtnPressed.
		addItemToQuickAction(R.id.saveTemplateButton, "Save As Template");
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch (actionId) {
					case R.id.saveTemplateButton:	
						templateSaveBtnPressed();
						break;
					default:
						break;
				}
			}
		});
				
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
				Log.i("QuickAction", "QuickAction Dismiss");
				// Clears the inherited flag so the next tap on the overflow button can show the
				// popup again.
				isShowingQuickAction = false;
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop are paired with the activity's visible lifetime in onStart and
		// onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
