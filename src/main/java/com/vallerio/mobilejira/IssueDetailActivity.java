/*
 * Shows one Jira issue fetched over REST and offers actions on it. onCreate parses the all-fields
 * description passed in the intent and appends a parent entry to it. It then calls refreshIssue,
 * whose handler stores the response in selectedIssue, rebuilds the quick action menu from the
 * returned transitions, and redraws the header and one row per non-empty field. Menu items start
 * other activities, post a progress transition, delete the issue after confirmation, or upload an
 * attachment that patches its row in place. Every refresh writes the activity result, carrying the
 * current issue and the isEdited flag back to the caller.
 */
package com.vallerio.mobilejira;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.loopj.android.http.RequestParams;
import com.vallerio.mobilejira.helper.HelperClass;
import com.vallerio.mobilejira.helper.JiraConstants;
import com.vallerio.mobilejira.helper.networkutility.JiraRestClient;
import com.vallerio.mobilejira.helper.networkutility.JiraRestResponseHandler;
import com.vallerio.mobilejira.models.FieldType;
import com.vallerio.mobilejira.models.Issue;
import com.vallerio.mobilejira.models.IssueType;
import com.vallerio.mobilejira.models.Priority;
import com.vallerio.mobilejira.models.Status;
import com.vallerio.mobilejira.models.User;
import com.vallerio.mobilejira.ui.components.QuickAction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

public class IssueDetailActivity extends MobileJiraBaseActivity {
	
	public static String IssueIntentKey = "issueIntentKey";
	/**
	 * View id given to the value TextView of every field row. Because it repeats across rows, it
	 * is only looked up inside one row, as updateAttachmentView does.
	 */
	private static int descriptionFieldId = 100;
	/**
	 * Keys for extras put into the result intent and into the intents sent to the edit,
	 * transition, comments and work log screens.
	 */
	public static String ISISSUEEDITEDKEY = "IsIssueEditedKey";
	public static String SELECTEDISSUEKEY = "SelectedIssueKey";
	public static String ISISSUEDELETEDKEY = "IsIssueDeletedKey";
	public static String TRANSITIONIDKEY = "TransitionId";
	public static String TRANSITIONNAMEKEY = "TransitionNameKey";
	
	/**
	 * All-fields description from the intent plus the appended parent entry. Each field key of a
	 * loaded issue is resolved against this array to get a name, type and display string.
	 */
	JsonArray fieldsJsonObjArray;
	/**
	 * Fields currently shown as rows, in display order. It is cleared on each redraw so repeated
	 * refreshes do not accumulate entries.
	 */
	ArrayList<IssueField> issueFieldArray = new ArrayList<IssueField>();
	
	private LinearLayout mainLayout;
	private RelativeLayout relativeLayout;
	
	/**
	 * Shared by refreshIssue and the attachment upload. It is created on first use and later
	 * reused with a new message.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Transitions returned with the last refresh; they decide which transition items the menu
	 * gets.
	 */
	private JsonArray transitions;

	/**
	 * Latest parsed issue. Its self URL is the base for the refresh, transition and delete
	 * requests.
	 */
	private Issue selectedIssue;
	
	/**
	 * Set to true after an edit screen reports a save and never reset. It is copied into the
	 * result on every later refresh.
	 */
	private Boolean isEdited = false;
    	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.issue_detail_layout);
		
		//This response is important for parsing
		String fieldsJson = getIntent().getStringExtra(IssueListActivity.AllFieldsResponseKey);
		
		//So we convert the response into Json array and Json object as before
		JsonParser parser = new JsonParser();
		// Must happen before refreshIssue, since rendering the response resolves each field
		// against this array.
		this.fieldsJsonObjArray = parser.parse(fieldsJson).getAsJsonArray();
		
		//Adds the parent field so that it can be displayed in detail
		this.addAdditionalFieldsToDisplayInDetail();
		
		// Until the first response arrives, only the self URL of this copy is used; the response
		// then replaces it.
		this.selectedIssue = getIntent().getParcelableExtra(IssueListActivity.SelectedIssueIntentKey);
		
		this.relativeLayout = (RelativeLayout) this.findViewById(R.id.issue_detail_title);
		
		this.refreshIssue();
	}
	
	//Adds a "Parent" field description to the list of all fields so that the parent link can be displayed in detail.
	private void addAdditionalFieldsToDisplayInDetail() {
		JsonObject parentTypeIssueField = new JsonObject();
		JsonObject schemaJsonObj = new JsonObject();
		schemaJsonObj.add("type", new JsonPrimitive("issuelink"));
		schemaJsonObj.add("system", new JsonPrimitive("parent"));
		parentTypeIssueField.add("schema", schemaJsonObj);
		parentTypeIssueField.add("id", new JsonPrimitive("parent"));
		parentTypeIssueField.add("name", new JsonPrimitive("Parent"));
		// Added once per activity creation, to the array parsed from the intent rather than to the
		// caller's data.
		this.fieldsJsonObjArray.add(parentTypeIssueField);
	}

	/**
	 * Shared by every refresh. On success the body must be one issue object holding fields and
	 * transitions. On failure, tapping the alert's button closes the activity, because there is
	 * nothing to show.
	 */
	private JiraRestResponseHandler issueDetailsResponseHandler = new JiraRestResponseHandler() {
		
		@Override
		public void onSuccess(String content) {
			//Success full load of data from server
			JsonParser parser = new JsonParser();
			JsonObject issueDetailsMapObj = parser.parse(content).getAsJsonObject();
			updateLayoutForNewIssueDetailsMapObj(issueDetailsMapObj);
			// Dismissed only after the redraw, so the dialog covers the whole rebuild.
			progressDialog.dismiss();
		}
		
		@Override
		public void onFailure(Throwable error, String content) {
			progressDialog.dismiss();
			HelperClass.showAlert(IssueDetailActivity.this, null, error.getLocalizedMessage(), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					IssueDetailActivity.this.finish();
				}
			});
		}
	};
	
	private void refreshIssue() {
		//Load issue even if it has been selected before.
				//First create a jiraRestClient and pass it the basic auth header
				JiraRestClient getIssueDetailsClient = new JiraRestClient();
				HelperClass.addBasicAuthenticationHeader(getIssueDetailsClient, this);
				
				//ands url is next
				String issueDetailsUrl = this.selectedIssue.self; //The self url comes with issue details
				// Excludes the comment, watches and worklog fields, and expands transitions, which
				// parseIssueAndUpdateMenuItems reads from the response.
				issueDetailsUrl += "?fields=*all&fields=-comment&fields=-watches&fields=-worklog&expand=transitions";
				//progress bar is displayed so that user knows something is happening
				if(progressDialog == null) {
					progressDialog = HelperClass.createProgressDialog(this, "Loading Issue Details...");
				}
				else {
					progressDialog.setMessage("Loading Issue Details...");
				}
				progressDialog.show();
				//get request is fired to the sever
				getIssueDetailsClient.get(this, issueDetailsUrl, issueDetailsResponseHandler);
	}

	private void updateLayoutForNewIssueDetailsMapObj(JsonObject issueDetailsMapObj) {
		
		// Order matters: the menu and selectedIssue are rebuilt first. Then the old rows and
		// issueFieldArray are cleared, the header is filled, and the rows are recreated from the
		// new fields.
		this.parseIssueAndUpdateMenuItems(issueDetailsMapObj);
		this.parseIssueAndSaveInSelectedIssue(issueDetailsMapObj);
		this.mainLayout = (LinearLayout) this.findViewById(R.id.mainLayout);
		this.mainLayout.removeAllViews();
		this.issueFieldArray.clear();
		this.relativeLayout.setVisibility(View.VISIBLE);
		this.menuSettingsButton.setVisibility(View.VISIBLE);
		// The listener is reassigned on each refresh and opens the quick action rebuilt by
		// parseIssueAndUpdateMenuItems.
		this.menuSettingsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showQuickAction(v);
			}
		});
		
		
		TextView issueTypeTextView = (TextView) this.findViewById(R.id.issueType);
		issueTypeTextView.setText(this.selectedIssue.issueType.name);
		
		TextView issueKeyTextView = (TextView) this.findViewById(R.id.issueKey);
		issueKeyTextView.setText(this.selectedIssue.key);
		
		TextView issueSummaryTextView = (TextView) this.findViewById(R.id.issueSummary);
		// The summary goes into the header, which is why parseIssueFieldsAndDisplay leaves out
		// SummaryField rows.
		issueSummaryTextView.setText(this.selectedIssue.fields.get("summary").getAsString());
		
		TextView assignedUserTextView = (TextView) this.findViewById(R.id.assignedUser);
		Gson gson = new Gson();
		
		User assignee = gson.fromJson(this.selectedIssue.fields.get("assignee"), User.class);
		//Unassigned issues come back with a null assignee
		assignedUserTextView.setText(assignee != null ? assignee.displayName : "");
		
		this.parseIssueFieldsAndDisplay();
	}
	
	//Reads the available transitions and rebuilds the menu items.
	private void parseIssueAndUpdateMenuItems(JsonObject issueDetailsMapObj) {
		this.transitions = issueDetailsMapObj.get("transitions").getAsJsonArray();
		// A fresh QuickAction on each refresh drops items for transitions that no longer apply
		// after a status change.
		quickAction = new QuickAction(this, 1);
		this.createQuickAction(this.transitions);
    }
    
    /**
     * Gson maps the top-level response onto Issue. The fields object is kept as raw JSON, and the
     * issue type, priority and status are converted from it separately.
     */
    private void parseIssueAndSaveInSelectedIssue(JsonObject issueDetailsMapObj) {
    	JsonObject fields = issueDetailsMapObj.get("fields").getAsJsonObject();
		Gson gson = new Gson();
		Issue issue = gson.fromJson(issueDetailsMapObj, Issue.class);
		issue.fields = issueDetailsMapObj.get("fields").getAsJsonObject();
		issue.issueType = gson.fromJson(issue.fields.get("issuetype"), IssueType.class);
		issue.priority = gson.fromJson(issue.fields.get("priority"), Priority.class);
		issue.status = gson.fromJson(issue.fields.get("status"), Status.class);
		issue.fields = fields;
		this.selectedIssue = issue;
		
		// The result is written on every refresh, so the caller receives the latest issue however
		// this screen is closed. Result code 200 is used here, not RESULT_OK.
		Intent dataIntent = new Intent();
		dataIntent.putExtra(ISISSUEEDITEDKEY, this.isEdited);
		dataIntent.putExtra(SELECTEDISSUEKEY, selectedIssue);
		this.setResult(200, dataIntent);
    }
    
	//Displays the issue. Parsing could have been done at this stage as well but it is being done in this sequence so that the data could be used by other functions as well.
	private void parseIssueFieldsAndDisplay() {
		JsonObject fields = this.selectedIssue.fields;
		// Rows follow the order of the fields object in the response. JSON nulls are skipped, and
		// so is any key for which the parser returns null.
		for(Map.Entry<String, JsonElement> element : fields.entrySet()) {
			String key = element.getKey();
			if(element.getValue() == JsonNull.INSTANCE) {
				continue;
			}
			IssueField field = JiraParserUtility.getIssuedFieldFromAllFieldsJsonArrayAndSetValue(this, key, fieldsJsonObjArray, element.getValue(), false);
			if(field != null && field.type != FieldType.SummaryField) {
				this.addFieldInArrayAndDisplay(field);
			}
		}
	}

	private void addFieldInArrayAndDisplay(IssueField field) {
		// A field with nothing to show gets no row and is not recorded in issueFieldArray.
		if(field.getDisplayString() == null || field.getDisplayString().equals("")) {
			return;
		}
		
		this.issueFieldArray.add(field);
		
		LinearLayout verticalLinearParent = new LinearLayout(this);
		// The tag lets updateAttachmentView find this row by field key.
		verticalLinearParent.setTag(field.key);
		verticalLinearParent.setBackgroundColor(Color.TRANSPARENT);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// Values are converted from dp so spacing matches on any screen density: 10dp at the
		// sides, 5dp at the top, no bottom padding. The separator's 5dp top margin gives the gap
		// below the text.
		Integer topBottomPaddingInPx = HelperClass.getDpInPxUnits(this, 5);
		Integer leftRightPaddingInPx = HelperClass.getDpInPxUnits(this, 10);
		verticalLinearParent.setLayoutParams(params);
		verticalLinearParent.setPadding(leftRightPaddingInPx, topBottomPaddingInPx, leftRightPaddingInPx, 0);
		verticalLinearParent.setOrientation(LinearLayout.VERTICAL);

		
		TextView nameField = new TextView(this);
		nameField.setText(field.name + " : ");
		nameField.setTextAppearance(this, R.style.text_title_issue_detail);
		verticalLinearParent.addView(nameField);
		
		TextView descriptionField = new TextView(this);
		descriptionField.setId(descriptionFieldId);
		descriptionField.setText(field.getDisplayString());
		descriptionField.setTextAppearance(this, R.style.text_description_issue_detail);
		verticalLinearParent.addView(descriptionField);
	    
		//Added to make a horizontal separator line
		View separator = new View(this);
		separator.setBackgroundResource(R.drawable.in_app_strip_06);
		// A line one pixel high across the full width.
		LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1);
		separatorParams.setMargins(0, topBottomPaddingInPx, 0, 0);
		verticalLinearParent.addView(separator, separatorParams);
		
		mainLayout.addView(verticalLinearParent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("Activity Result", "Something came back in issuedetail");
		//Request codes 1001 and 1002 come from the attachment picker
		if(requestCode == AttachmentDialogController.PICK_FROM_CAMERA || requestCode == AttachmentDialogController.PICK_FROM_FILE) {
			AttachmentDialogController.onActivityResultFromTheParentActivity(this, requestCode, resultCode, data);
			return;
		}
		if(data != null) {
			Boolean savedAsNew = data.getBooleanExtra(EditNCreateIssueActivity.ISEDITEDINTENTKEY, false);
			if(savedAsNew) {
				this.isEdited = true;
				this.refreshIssue();
			}
		}
	}
	
	//The menu option items.
	private void createQuickAction(JsonArray transitions) {
		// Five fixed items always come first. After them comes one item per transition whose id is
		// 2, 3, 4, 5 or 301; other transitions get no item.
		this.addItemToQuickAction(JiraConstants.ID_EDIT_BUTTON, "Edit");
    	this.addItemToQuickAction(JiraConstants.ID_ATTACHMENT_BUTTON, "Attach");
    	this.addItemToQuickAction(JiraConstants.ID_DELETE_BUTTON, "Delete");
    	this.addItemToQuickAction(JiraConstants.ID_COMMENTS_BUTTON, "Comments");
    	this.addItemToQuickAction(JiraConstants.ID_WORKLOG_BUTTON, "Work Log");
		if(transitions != null) {
	    	for(JsonElement jsonElement : transitions) {
	    		JsonObject transition = jsonElement.getAsJsonObject();
	    		String transitionName = transition.get("name").getAsString();
	    		int transitionId = Integer.parseInt(transition.get("id").getAsString());
	    		// Example: a transition with id "5" and name "Resolve Issue" adds
	    		// resolveIssueButton titled Resolve Issue, while id "7" adds nothing. The title
	    		// shown is always the server's transition name.
	    		switch (transitionId) {
	    			case 2:
	    				this.addItemToQuickAction(R.id.closeIssueButton, transitionName);
	    				break;
	    			case 3:
	    				this.addItemToQuickAction(R.id.reopenIssueButton, transitionName);
	    				break;
	    			case 4:
	    				this.addItemToQuickAction(R.id.startProgressButton, transitionName);
	    				break;
	    			case 5:
	    				this.addItemToQuickAction(R.id.resolveIssueButton, transitionName);
	    				break;
	    			case 301: 
	    				this.addItemToQuickAction(R.id.stopProgressButton, transitionName);
	    			default:
	    				break;
				}
	    	}
	    }
	    quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// Resolve, close and reopen open TransitionActionActivity with a fixed id and the
				// tapped item's title. Start and stop progress post the transition directly, with
				// no other screen.
				switch(actionId) {
					case JiraConstants.ID_EDIT_BUTTON:
			    		IssueDetailActivity.this.editBtnPressed();
			    		break;
			    	case JiraConstants.ID_ATTACHMENT_BUTTON:
		    			IssueDetailActivity.this.addAttachmentBtnPressed();
		    			break;
		    		case JiraConstants.ID_DELETE_BUTTON:
		    			IssueDetailActivity.this.deleteBtnPressed();
		    			break;
		    		case JiraConstants.ID_COMMENTS_BUTTON:
		    			IssueDetailActivity.this.commentsBtnPressed();
		    			break;
		    		case JiraConstants.ID_WORKLOG_BUTTON:
		    			IssueDetailActivity.this.workLogBtnPressed();
		    			break;
					case R.id.resolveIssueButton:
			    		IssueDetailActivity.this.transitionBtnPressed(5, quickAction.getActionItem(pos).getTitle());
						break;
					case R.id.closeIssueButton:
			    		IssueDetailActivity.this.transitionBtnPressed(2, quickAction.getActionItem(pos).getTitle());
						break;
					case R.id.reopenIssueButton:
			    		IssueDetailActivity.this.transitionBtnPressed(3, quickAction.getActionItem(pos).getTitle());
						break;
					case R.id.startProgressButton:
			    		IssueDetailActivity.this.setStartProgress(true);
			    		break;
					case R.id.stopProgressButton:
						IssueDetailActivity.this.setStartProgress(false);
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
				// Keeps the base activity's shown flag in step however the popup closes.
				IssueDetailActivity.this.isShowingQuickAction = false;
			}
		});
	}
	
	/**
	 * Posts to the self URL plus /transitions with body {"transition":{"id":"4"}} to start
	 * progress, or id 301 to stop it. On success it refreshes, so the status, fields and menu
	 * reflect the new state. On failure it shows an alert and does not reload.
	 */
	private void setStartProgress(Boolean startProgress) {
		int transitionId;
		if(startProgress) {
			transitionId = 4;
		}
		else {
			transitionId = 301;
		}
		final JsonObject finalRequestDataObject = new JsonObject();
		JsonObject transitionJsonObj = new JsonObject();
		transitionJsonObj.add("id", new JsonPrimitive(String.valueOf(transitionId)));
		finalRequestDataObject.add("transition", transitionJsonObj);
		
		String jsonString = finalRequestDataObject.toString();
		JiraRestClient saveIssueClient = new JiraRestClient();
        HelperClass.addBasicAuthenticationHeader(saveIssueClient, this);
        // The message reads "Starting Progress..." or "Stopping Progress...".
        final ProgressDialog savingDialog = HelperClass.createProgressDialog(this, "" + (startProgress ? "Starting" : "Stopping") + " Progress...");
		this.dismissQuickAction(false);

        savingDialog.show();
        
        HttpEntity entity = null;
        try {
			entity = new StringEntity(jsonString);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
        String url = this.selectedIssue.self;
        url += "/transitions";
        
        // Copied into a final local because the anonymous handler below reads it.
        final Boolean startProg = startProgress;
        JiraRestResponseHandler addOrEditIssueResponseHandler = new JiraRestResponseHandler() {
        	
            @Override
            public void onSuccess(String content) {
            	savingDialog.dismiss();
            	String statusString = "Progress " + (startProg ? "Started" : "Stopped");
            	Toast.makeText(IssueDetailActivity.this, statusString, Toast.LENGTH_SHORT).show();
            	Log.i(statusString, statusString + "\n" + content);
            	refreshIssue();
            }
            
            @Override
            public void onFailure(Throwable error, String content) {
            	HelperClass.showAlert(IssueDetailActivity.this, "Progress Change Failed", error.getLocalizedMessage(), null);
            	savingDialog.dismiss();
            }
        };
        
        saveIssueClient.post(this, url, entity, "application/json", addOrEditIssueResponseHandler);
	}

	/**
	 * Uses request code 200. The outcome comes back through onActivityResult and triggers a
	 * refresh only if that screen returns the edited flag.
	 */
	private void transitionBtnPressed(int transitionId, String transitionName) {
		Intent transitionActivityIntent = new Intent(this, TransitionActionActivity.class);
		transitionActivityIntent.putExtra(TRANSITIONIDKEY, transitionId);
		transitionActivityIntent.putExtra(SELECTEDISSUEKEY, this.selectedIssue);
		transitionActivityIntent.putExtra(TRANSITIONNAMEKEY, transitionName);
		this.startActivityForResult(transitionActivityIntent, 200);
		this.dismissQuickAction(false);
	}

	/**
	 * Nothing is sent until Ok is tapped. The URL adds deleteSubtasks=true, so subtasks are
	 * deleted with the issue. On success the result holds only ISISSUEDELETEDKEY, replacing the
	 * one written by refreshes, and the activity closes. On failure the screen stays open with an
	 * alert.
	 */
	private void deleteBtnPressed() {
    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    	dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String issueDeleteUrl = IssueDetailActivity.this.selectedIssue.self;
				issueDeleteUrl += "?deleteSubtasks=true";
				JiraRestClient deleteIssueClient = new JiraRestClient();
				HelperClass.addBasicAuthenticationHeader(deleteIssueClient, IssueDetailActivity.this);
				deleteIssueClient.delete(IssueDetailActivity.this, issueDeleteUrl, new JiraRestResponseHandler() {
					
					@Override
					public void onSuccess(String response) {
						Intent dataIntent = new Intent();
						dataIntent.putExtra(ISISSUEDELETEDKEY, true);
						IssueDetailActivity.this.setResult(200, dataIntent);
						Toast.makeText(IssueDetailActivity.this, "Issue deleted", Toast.LENGTH_SHORT).show();
						IssueDetailActivity.this.finish();
					}
					
					@Override
					public void onFailure(Throwable throwableInstance, String content) {
						HelperClass.showAlert(IssueDetailActivity.this, "Issue Deletion Failed", throwableInstance.getLocalizedMessage(), null);
					}
				});
			}
		});
    	dialogBuilder.setNegativeButton("Cancel", null);
    	dialogBuilder.setMessage("Confirm Delete!!");
		// The popup is closed before the confirm dialog appears.
		this.dismissQuickAction(false);
		dialogBuilder.show();
	}

	private void editBtnPressed() {
		Intent editActivityIntent = new Intent(this, EditNCreateIssueActivity.class);
		// A saved edit comes back through onActivityResult, which refreshes and marks the issue
		// edited.
		editActivityIntent.putExtra(EditNCreateIssueActivity.EDITINGISSUEOBJECTKEY, this.selectedIssue);
		this.startActivityForResult(editActivityIntent, 200);
		this.dismissQuickAction(false);
	}
	
	private void addAttachmentBtnPressed() {
		this.dismissQuickAction(false);
		AttachmentDialogController.showImagePickerAlertDialog(this, new AttachmentDialogController.AttachmentDialogCallbackHandler() {
			
			@Override
			public void fileSelected(final String selectedFilePath) {
				//Check the size of the attachment in MB before uploading
				File selectedFile = new File(selectedFilePath);
				// The size is in whole megabytes, truncated. A 5.9 MB file gives 5 and is
				// accepted; a file of exactly 6 MB (6291456 bytes) gives 6 and is rejected.
				Log.i("Attachment size", "" + selectedFile.length()/(1024 * 1024));
				if(selectedFile.length()/(1024 * 1024) > 5) {
					HelperClass.showAlert(IssueDetailActivity.this, "Attachment Too Large", "Attachment size should not be more than 5MB", null);
				}
				else {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(IssueDetailActivity.this);
					dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							IssueDetailActivity.this.addAttachmentDialogHandler(selectedFilePath);
						}
					});
					dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					dialogBuilder.setMessage("Add \"" + selectedFilePath + "\" file as attachment");
					
					dialogBuilder.show();
				}
			}
		});
	}
	
	/**
	 * Uploads the file as the multipart part "file" to the saved server URL plus
	 * /rest/api/latest/issue/KEY/attachments, not to the self URL. Jira refuses attachment posts
	 * without the X-Atlassian-Token: nocheck header. The timeout is 25000 ms.
	 */
	private void addAttachmentDialogHandler(final String selectedFilePath) {
		File selectedFile = new File(selectedFilePath);
		JiraRestClient addAttachmentClient = new JiraRestClient();
		HelperClass.addBasicAuthenticationHeader(addAttachmentClient, IssueDetailActivity.this);
		
		RequestParams params = new RequestParams();
		try {
			params.put("file", selectedFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		addAttachmentClient.addHeader("X-Atlassian-Token", "nocheck");
		addAttachmentClient.setTimeout(25000);
		String serverUrl = this.getSharedPreferences(JiraConstants.PREFS_NAME, MODE_PRIVATE).getString(JiraConstants.PREFS_SERVER_URL, null);
		String requestUrl = serverUrl + "/rest/api/latest/issue/" + this.selectedIssue.key + "/attachments";
		
		if(progressDialog == null) {
			progressDialog = HelperClass.createProgressDialog(IssueDetailActivity.this, "Adding Attachment...");
		}
		else {
			progressDialog.setMessage("Adding Attachment...");
		}
		progressDialog.show();
		
		addAttachmentClient.post(this, requestUrl, params, new JiraRestResponseHandler() {
        	
            @Override
            public void onSuccess(String content) {
            	//Success full load of data from server
    			JsonParser parser = new JsonParser();
				// The response is an array of the added attachments. They are appended to the
				// cached attachment array, so the row updates without a full refresh.
				JsonArray newAttachments = parser.parse(content).getAsJsonArray();
				
				//Append the new attachments to the issue's attachment field
				JsonObject fields = IssueDetailActivity.this.selectedIssue.fields.getAsJsonObject();
				JsonArray attachments = IssueDetailActivity.this.selectedIssue.fields.get("attachment").getAsJsonArray();
				attachments.addAll(newAttachments);
				fields.add("attachment", attachments);
				IssueDetailActivity.this.selectedIssue.fields = fields;
				
				IssueDetailActivity.this.updateAttachmentView();
        		HelperClass.showAlert(IssueDetailActivity.this, "Attachment Added", selectedFilePath, null);
        		progressDialog.dismiss();
            }
            
            @Override
            public void onFailure(Throwable error, String content) {
            	progressDialog.dismiss();
            	HelperClass.showAlert(IssueDetailActivity.this, "Attachment Not Added", error.getLocalizedMessage(), null);
            }
        });
	}

	public void updateAttachmentView() {
		// Re-resolves only the attachment field from selectedIssue.fields and writes its display
		// string into that row's value view.
		String key = "attachment";
		JsonElement value = this.selectedIssue.fields.get(key);
		IssueField field = JiraParserUtility.getIssuedFieldFromAllFieldsJsonArrayAndSetValue(this, key, this.fieldsJsonObjArray, value, false);
		// Finds the row by the tag set in addFieldInArrayAndDisplay. An issue that had no
		// attachment has no row yet, so one is added the way every other row is.
		View verticalLinearParent = mainLayout.findViewWithTag(field.key);
		if(verticalLinearParent == null) {
			this.addFieldInArrayAndDisplay(field);
			return;
		}
		TextView descriptionView = (TextView) verticalLinearParent.findViewById(descriptionFieldId);
		descriptionView.setText(field.getDisplayString());
	}
	
	private void commentsBtnPressed() {
		Intent commentsActivityIntent = new Intent(this, CommentsActivity.class);
		commentsActivityIntent.putExtra(SELECTEDISSUEKEY, this.selectedIssue);
		// Started without a result, so nothing done on the comments screen triggers a refresh
		// here.
		this.startActivity(commentsActivityIntent);
		this.dismissQuickAction(false);
	}
	
	private void workLogBtnPressed() {
		Intent workLogActivityIntent = new Intent(this, WorkLogActivity.class);
		workLogActivityIntent.putExtra(SELECTEDISSUEKEY, this.selectedIssue);
		// Started without a result; work logged there does not reload this issue.
		this.startActivity(workLogActivityIntent);
		this.dismissQuickAction(false);
	}
}
