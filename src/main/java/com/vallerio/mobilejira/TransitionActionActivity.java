/*
 * Shows an editable form for the fields a JIRA workflow transition asks for, and posts that
 * transition for one issue. onCreate builds the screen in code, reads the issue, transition id and
 * name from the launching intent, and GETs the transition metadata. onSuccessHandler then splits
 * the returned fields into required and optional IssueField lists, which refreshLayout renders.
 * The Save button opens a comment dialog whose confirm calls saveIssue; it checks the required
 * fields, builds the request body and POSTs it to the issue's transitions URL. saveIssue and the
 * 400-error handling both read the two field lists that onSuccessHandler fills.
 */
package com.vallerio.mobilejira;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.StringMap;
import com.vallerio.mobilejira.helper.HelperClass;
import com.vallerio.mobilejira.helper.networkutility.JiraRestClient;
import com.vallerio.mobilejira.helper.networkutility.JiraRestResponseHandler;
import com.vallerio.mobilejira.models.FieldType;
import com.vallerio.mobilejira.models.Issue;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;

@SuppressWarnings("deprecation")
public class TransitionActionActivity extends MobileJiraBaseActivity {

	private RelativeLayout mainRelativeLayout;
	private ScrollView scrollView;
	private LinearLayout lLayout;
	private LinearLayout bottomSaveCancelButtonBar;
	/**
	 * Field metadata of the single requested transition, as returned under transitions[0].fields.
	 */
	private JsonObject fieldsJsonObj;
	private Issue selectedIssue;
	public String projectKey;
	private EditText commentsField;
	/**
	 * Required and optional fields, in the order the metadata lists them; together they drive the
	 * form, the POST body and the lookup of field names for server errors.
	 */
	private ArrayList<IssueField> requiredFieldsArray;
	private ArrayList<IssueField> nonRequiredFieldsArray;
	/**
	 * Taken from the launching intent (0 when absent) and later written into the POST body as the
	 * transition id.
	 */
	private static int transitionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The dialog stays up until the metadata request finishes either way; both handlers
		// dismiss it.
		final ProgressDialog loadingDialog = HelperClass.createProgressDialog(TransitionActionActivity.this, "Loading Data...");
		loadingDialog.show();
		
		mainRelativeLayout = new RelativeLayout(this);

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		this.setContentView(mainRelativeLayout, rlp);
		mainRelativeLayout.setBackgroundResource(R.color.col_background_default);

		// The bar gets an id so the ScrollView can be placed ABOVE it, keeping the form scrollable
		// without hiding the buttons.
		bottomSaveCancelButtonBar = addBottomSaveCancelButtonBar(mainRelativeLayout);
		bottomSaveCancelButtonBar.setId(R.id.bottom_save_cancel_Button_bar);
		@SuppressWarnings("unused")
		RelativeLayout.LayoutParams bottomButtonBarParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		bottomButtonBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		scrollView = new ScrollView(this);
		scrollView.setId(R.id.scroll_view);
		RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		scrollViewParams.addRule(RelativeLayout.ABOVE,
				this.bottomSaveCancelButtonBar.getId());

		scrollView.setLayoutParams(scrollViewParams);
		mainRelativeLayout.addView(scrollView);

		// Form container; refreshLayout later clears it and fills it with one view per field.
		lLayout = new LinearLayout(this);
		lLayout.setOrientation(LinearLayout.VERTICAL);
		lLayout.setFocusable(true);
		lLayout.setFocusableInTouchMode(true);

		scrollView.addView(lLayout);

		selectedIssue = getIntent().getParcelableExtra(
				IssueDetailActivity.SELECTEDISSUEKEY);
		// Precondition: the parcelled issue must carry fields.project.key; a missing entry makes
		// this chain throw.
		projectKey = selectedIssue.fields.getAsJsonObject().get("project")
				.getAsJsonObject().get("key").getAsString();
		transitionId = getIntent().getIntExtra(
				IssueDetailActivity.TRANSITIONIDKEY, 0);
		String transitionName = getIntent().getStringExtra(
				IssueDetailActivity.TRANSITIONNAMEKEY);
		this.setTitle(transitionName + " " + selectedIssue.key);

		// Get Transition Meta Data
		String transitionMetaUrl = selectedIssue.self
				+ "/transitions?expand=transitions.fields&transitionId="
				+ transitionId;

		JiraRestClient client = new JiraRestClient();
		HelperClass.addBasicAuthenticationHeader(client,
				TransitionActionActivity.this);

		// For transition 5 the URL is <self>/transitions?expand=transitions.fields&transitionId=5,
		// asking the server for the field metadata of just that transition.
		client.get(TransitionActionActivity.this, transitionMetaUrl,
				new JiraRestResponseHandler() {
					@Override
					public void onSuccess(String content) {
						onSuccessHandler(content);
						loadingDialog.dismiss();
					}

					@Override
					public void onFailure(Throwable error, String content) {
						onFailureHandler(error, content);
						loadingDialog.dismiss();
					}

				});

	}

	// Adds Bottom Save & Cancel Button Bar
	private LinearLayout addBottomSaveCancelButtonBar(
			RelativeLayout relativeLayout) {

		LinearLayout bottomSaveCancelButtonBar = new LinearLayout(this);
		RelativeLayout.LayoutParams bottomButtonBarParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		bottomButtonBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomSaveCancelButtonBar.setLayoutParams(bottomButtonBarParams);
		bottomSaveCancelButtonBar.setBackgroundColor(getResources().getColor(
				R.color.col_comment_view_background));

		Button cancelBtn = new Button(this);
		cancelBtn.setText("Cancel");
		LinearLayout.LayoutParams cancelBtnParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Both buttons have weight 1 in a horizontal LinearLayout, so they split the bar's width
		// evenly, with Cancel on the left and Save on the right.
		cancelBtnParams.weight = 1;
		cancelBtn.setLayoutParams(cancelBtnParams);
		cancelBtn.setOnClickListener(cancelButtonClickHandler);
		bottomSaveCancelButtonBar.addView(cancelBtn);

		Button saveBtn = new Button(this);
		saveBtn.setText("Save");
		LinearLayout.LayoutParams saveBtnParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		saveBtnParams.weight = 1;
		saveBtn.setLayoutParams(saveBtnParams);
		saveBtn.setOnClickListener(saveButtonClickHandler);
		bottomSaveCancelButtonBar.addView(saveBtn);

		relativeLayout.addView(bottomSaveCancelButtonBar);
		return bottomSaveCancelButtonBar;
	}

	View.OnClickListener saveButtonClickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder alertWithCommentField = new AlertDialog.Builder(
					TransitionActionActivity.this);
			alertWithCommentField.setTitle("Commit Changes?");
			alertWithCommentField.setMessage("Add Comment");

			// A new EditText is made on each press and kept in commentsField, which saveIssue
			// reads after the dialog's positive button. It is padded by 10dp converted to pixels.
			commentsField = new EditText(TransitionActionActivity.this);
			commentsField.setHint("Comment...");
			commentsField.setMaxLines(3);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			int paddingPx = HelperClass.getDpInPxUnits(
					TransitionActionActivity.this, 10);
			commentsField.setLayoutParams(lp);
			alertWithCommentField.setView(commentsField, paddingPx, paddingPx,
					paddingPx, paddingPx);

			alertWithCommentField.setPositiveButton("Save Issue",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							saveIssue();
						}
					});

			alertWithCommentField.setNegativeButton(android.R.string.cancel,
					null);
			alertWithCommentField.show();
		}
	};

	View.OnClickListener cancelButtonClickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			// Cancel just finishes without posting, so the caller gets no edited flag.
			TransitionActionActivity.this.finish();
		}
	};

	// Send data to server
	private void saveIssue() {
		JsonObject jsonObj = new JsonObject();

		// Required fields are checked in list order. The first one with no value (null or
		// JsonNull) stops the save with a toast naming it, and nothing is sent.
		boolean continueFlag = true;
		IssueField failedField = null;
		Iterator<IssueField> iterator = this.requiredFieldsArray.iterator();
		while (iterator.hasNext()) {
			IssueField field = iterator.next();
			JsonElement fieldPostElement = field.getPostDataObject();
			if (fieldPostElement == null
					|| fieldPostElement == JsonNull.INSTANCE) {
				continueFlag = false;
				failedField = field;
				break;
			}
			jsonObj.add(field.key, fieldPostElement);
		}
		if (!continueFlag) {
			Toast.makeText(this, failedField.name + " is a required field",
					Toast.LENGTH_SHORT).show();
			return;
		}

		Iterator<IssueField> nonRequiredIterator = this.nonRequiredFieldsArray
				.iterator();
		// Optional fields without a value are left out of the body instead of being sent as null.
		while (nonRequiredIterator.hasNext()) {
			IssueField field = nonRequiredIterator.next();
			JsonElement fieldPostElement = field.getPostDataObject();
			if (fieldPostElement == null
					|| fieldPostElement == JsonNull.INSTANCE) {
				continue;
			}
			jsonObj.add(field.key, fieldPostElement);
		}

		// Added transition object
		JsonObject finalRequestDataObject = new JsonObject();
		// Body shape: {"fields":{...},"transition":{"id":"5"}} for transition 5, with the id sent
		// as a string.
		finalRequestDataObject.add("fields", jsonObj);
		JsonObject transitionJsonObj = new JsonObject();
		transitionJsonObj.add("id", new JsonPrimitive("" + transitionId));
		finalRequestDataObject.add("transition", transitionJsonObj);

		// Process comment data here
		String comment = commentsField.getText().toString();
		// A comment "Fixed" adds "update":{"comment":[{"add":{"body":"Fixed"}}]}; blank or
		// whitespace-only text adds no update section.
		if (!(comment.trim().equals(""))) {
			JsonElement commentStringJsonElement = new JsonPrimitive(comment);
			JsonObject commentAddObject = new JsonObject();
			commentAddObject.add("body", commentStringJsonElement);
			JsonObject commentsObject = new JsonObject();
			commentsObject.add("add", commentAddObject);
			JsonArray commentsArray = new JsonArray();
			commentsArray.add(commentsObject);
			JsonObject updateObject = new JsonObject();
			updateObject.add("comment", commentsArray);
			finalRequestDataObject.add("update", updateObject);
		}

		final ProgressDialog savingDialog = HelperClass
				.createProgressDialog(TransitionActionActivity.this,
						"Saving Issue...");
		savingDialog.show();

		String jsonString = finalRequestDataObject.toString();

		JiraRestClient client = new JiraRestClient();
		HelperClass.addBasicAuthenticationHeader(client,
				TransitionActionActivity.this);

		HttpEntity entity = null;
		try {
			// JSON is read as UTF-8; StringEntity(String) alone would encode ISO-8859-1.
			entity = new StringEntity(jsonString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String url = selectedIssue.self + "/transitions";
		JiraRestResponseHandler transitionActionResponseHandler = new JiraRestResponseHandler() {

			@Override
			public void onSuccess(String content) {
				savingDialog.dismiss();
				String successString = getTitle().toString() + " Succeeded!!";
				Toast.makeText(TransitionActionActivity.this, successString,
						Toast.LENGTH_SHORT).show();
				Log.i(successString, successString + "\n" + content);

				// Tell the caller that the issue was edited
				Intent dataIntent = new Intent();
				dataIntent.putExtra(EditNCreateIssueActivity.ISEDITEDINTENTKEY, true);
				// Result code 200 plus ISEDITEDINTENTKEY=true tells the calling activity the issue
				// changed.
				setResult(200, dataIntent);
				TransitionActionActivity.this.finish(); // close the activity
			}

			@Override
			public void onFailure(Throwable error, String content) {
				String failureString = getTitle().toString() + " Failed!!";
				String allErrorsMessage = error.getLocalizedMessage();

				// For a 400 whose body is {"errors":{"resolution":"Required"}}, and a field keyed
				// resolution named Resolution, the alert reads "Resolution: Required". Keys with
				// no matching field show only the message, one error per line. Other failures show
				// the exception's text.
				if (error instanceof HttpResponseException) {
					if (((HttpResponseException) error).getStatusCode() == 400) {
						// Bad request Error
						Gson gson = new Gson();
						StringMap<String> errors = (StringMap<String>) gson.fromJson(content,
								StringMap.class).get("errors");
						String[] keysArr = (errors == null ? new String[0] : errors.keySet()
								.toArray(new String[0]));
						allErrorsMessage = new String();
						for (String key : keysArr) {
							IssueField field = getFieldByKey(key);
							if (!allErrorsMessage.equals("")) {
								allErrorsMessage += "\n"; // New Line for next
															// error
							}
							if (field != null) {
								allErrorsMessage += field.name + ": "
										+ errors.get(key);
							} else {
								allErrorsMessage += errors.get(key);
							}
						}
						// With no field errors, the exception's text (the body's errorMessages) is shown.
						if (allErrorsMessage.equals("")) {
							allErrorsMessage = error.getLocalizedMessage();
						}
					}
				}
				HelperClass.showAlert(TransitionActionActivity.this,
						failureString, allErrorsMessage, null);
				savingDialog.dismiss();
			}

		};

		client.post(TransitionActionActivity.this, url, entity,
				"application/json", transitionActionResponseHandler);
		Log.i("Create Issue Json", jsonString);
	}

	/**
	 * Called from the GET's success callback; parses the body, fills the two field lists from
	 * transitions[0].fields and redraws the form.
	 */
	private void onSuccessHandler(String content) {
		JsonParser parser = new JsonParser();
		JsonObject metadataJsonObj = parser.parse(content).getAsJsonObject();

		// The request URL filters by transitionId, so the first entry in the array is taken as the
		// requested transition. An empty array means the issue no longer offers it.
		if (metadataJsonObj.get("transitions").getAsJsonArray().size() == 0) {
			onFailureHandler(new Exception("This action is not available for the issue now."), content);
			return;
		}
		this.fieldsJsonObj = metadataJsonObj.get("transitions").getAsJsonArray()
				.get(0).getAsJsonObject().get("fields").getAsJsonObject();

		// Parse Issue for Fields
		this.requiredFieldsArray = new ArrayList<IssueField>();
		this.nonRequiredFieldsArray = new ArrayList<IssueField>();

		Iterator<Map.Entry<String, JsonElement>> iterator = fieldsJsonObj
				.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, JsonElement> entry = iterator.next();
			String key = entry.getKey();
			parseForIssueFieldAndAddToArr(key, entry.getValue());
		}

		refreshLayout();
	}

	/**
	 * Any load failure, including an empty transitions array, shows the message and finishes the
	 * activity when the alert's button is pressed.
	 */
	private void onFailureHandler(Throwable error, String contenterror) {
		HelperClass.showAlert(this, null, error.getLocalizedMessage(),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						TransitionActionActivity.this.finish();
					}
				});
	}

	private void parseForIssueFieldAndAddToArr(String key, Object content) {
		// The issue's current value for this key (null if the issue lacks it) is handed to the
		// parser together with the field's metadata.
		JsonElement fieldExistingDetails = selectedIssue.fields.get(key);
		IssueField field = JiraParserUtility.parseForIssueField(this, key,
				content, false, fieldExistingDetails);
		// Attachment fields go into neither list, so they are not shown, not posted and not
		// matched by getFieldByKey.
		if (field.type != FieldType.AttachmentField) {
			if (requiredFieldsArray == null) {
				requiredFieldsArray = new ArrayList<IssueField>();
			}
			if (nonRequiredFieldsArray == null) {
				nonRequiredFieldsArray = new ArrayList<IssueField>();
			}

			if (field.required) {
				requiredFieldsArray.add(field);
			} else {
				nonRequiredFieldsArray.add(field);
			}
		}
	}

	private void refreshLayout() {
		lLayout.removeAllViews();
		// Required fields are laid out before optional ones; removeAllViews runs first so a redraw
		// does not duplicate views.
		for (IssueField field : requiredFieldsArray) { // From Required Field
														// Array
			this.addFieldViewToLayout(field, lLayout);
		}

		for (IssueField field : nonRequiredFieldsArray) {
			// Add to layout
			this.addFieldViewToLayout(field, lLayout);
		}
	}

	private void addFieldViewToLayout(IssueField field, ViewGroup parentView) {
		View someView = field.fieldLayout();
		// A field with no view is skipped. Only a missing required one is reported by toast and
		// log, since saveIssue still demands its value.
		if (someView != null) {
			parentView.addView(someView);
		} else if (field.required) {
			Toast.makeText(this,
					"Some Required Field Not Displayed: " + field.name,
					Toast.LENGTH_LONG).show();
			Log.e("Some Required Field Not Displayed: " + field.name,
					"Some Required Field Not Displayed: " + field.name);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results of the attachment pickers
		if (requestCode == AttachmentDialogController.PICK_FROM_CAMERA || requestCode == AttachmentDialogController.PICK_FROM_FILE) {

			// Only camera and file-picker results are forwarded to AttachmentDialogController;
			// other request codes are ignored.
			AttachmentDialogController.onActivityResultFromTheParentActivity(
					this, requestCode, resultCode, data);
		}
	}

	/**
	 * Linear search of the required fields, then the optional ones, by key. Returns null for keys
	 * in neither, such as attachment fields or server error keys not in the metadata.
	 */
	private IssueField getFieldByKey(String key) {
		Iterator<IssueField> iterator = this.requiredFieldsArray.iterator();
		while (iterator.hasNext()) {
			IssueField field = iterator.next();
			if (field.key.equals(key)) {
				return field;
			}
		}

		Iterator<IssueField> nonRequiredIterator = this.nonRequiredFieldsArray
				.iterator();
		while (nonRequiredIterator.hasNext()) {
			IssueField field = nonRequiredIterator.next();
			if (field.key.equals(key)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Analytics tracking starts and stops with the activity's visible lifetime.
	 */
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
