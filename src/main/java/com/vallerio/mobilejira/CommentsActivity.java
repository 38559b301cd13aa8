/*
 * Lists the comments of the issue passed in the launching intent and lets the user add new
 * comments and delete existing ones through the issue's REST comment endpoint. onCreate wires the
 * views and starts the load. The first successful load creates commentsArray and the adapter that
 * wraps it. Later add and delete callbacks change that same list and call notifyDataSetChanged to
 * redraw. Each request sends a basic-auth header and shows a progress dialog, which both its
 * success and failure callbacks dismiss. Comments are held as Gson StringMap objects that the
 * adapter reads by key.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.StringMap;
import com.vallerio.mobilejira.helper.HelperClass;
import com.vallerio.mobilejira.helper.networkutility.JiraRestClient;
import com.vallerio.mobilejira.helper.networkutility.JiraRestResponseHandler;
import com.vallerio.mobilejira.models.Issue;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

public class CommentsActivity extends MobileJiraBaseActivity
{
    private Issue selectedIssue;
    private ListView commentsList;
    /**
     * Stays null until the first successful load, which creates it together with the adapter that
     * displays it.
     */
    private ArrayList<Object> commentsArray;
    private EditText addCommentEditTextField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments_activity_layout);
        commentsList = (ListView) findViewById(R.id.commentsList);
        TextView showForEmptyList = (TextView)findViewById(R.id.empty_comments_list);
        // The empty view is shown instead of the list while the adapter has no rows.
        commentsList.setEmptyView(showForEmptyList);
        // Selected Issue From the previous activity
        Intent intent = getIntent();
        selectedIssue = intent.getParcelableExtra(IssueDetailActivity.SELECTEDISSUEKEY);
        addCommentEditTextField = (EditText)findViewById(R.id.addCommentEditTextField);
        Button addCommentButton = (Button)findViewById(R.id.addCommentBtn);
        addCommentButton.setOnClickListener(addCommentBtnClickListener);
        // Context menu
        registerForContextMenu(commentsList);
        // The load starts on every creation of the activity, so a recreated activity fetches
        // again.
        getIssueComments();
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    private void getIssueComments()
    {
        // The comments endpoint is the issue's self URL plus "/comment"; for example, a self URL
        // ending in /issue/10 becomes /issue/10/comment.
        String commentsUrl = selectedIssue.self+"/comment";
        JiraRestClient getAllCommentsClient = new JiraRestClient();
        HelperClass.addBasicAuthenticationHeader(getAllCommentsClient, this);

        final ProgressDialog dialog = HelperClass.createProgressDialog(this, "Loading Comments!!");
        dialog.show();
        getAllCommentsClient.get(this, commentsUrl, new JiraRestResponseHandler(){
           @Override
           public void onSuccess(String response){
               JsonParser parser = new JsonParser();
               // The response is expected to be an object holding a "comments" array. Each element
               // is later turned into one list entry.
               JsonArray allComments = parser.parse(response).getAsJsonObject().get("comments").getAsJsonArray();
               Gson gson = new Gson();
               // The list and adapter are created once. Later loads only append to the existing
               // list.
               if(commentsArray == null)
               {
                   commentsArray = new ArrayList<Object>();
                   commentsList.setAdapter(new CommentsAdapter(CommentsActivity.this));
               }
               // Given only ArrayList.class, Gson maps each JSON comment object to a StringMap.
               // The adapter and the delete code cast entries to that type.
               commentsArray.addAll(gson.fromJson(allComments, ArrayList.class));
               ((ArrayAdapter<Object>)commentsList.getAdapter()).notifyDataSetChanged();
               dialog.dismiss();
           }

           public void onFailure(Throwable throwableInstance, String arg1)
           {
                dialog.dismiss();
                // With no comment list to show, pressing the alert's button closes the activity.
                HelperClass.showAlert(CommentsActivity.this, "Comment List Fetch Failed", throwableInstance.getLocalizedMessage(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CommentsActivity.this.finish();
                    }
                });
           }
       });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only long presses on the comments list get a menu. It has a single "Delete" item with id
        // and order 0.
        if (v == commentsList) {
            menu.setHeaderTitle("Comment Actions");
            String[] menuItems = {"Delete"};
            for (int i = 0; i<menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    /**
     * The item id is not checked, so any context item leads to the delete confirmation. The row
     * position indexes commentsArray directly because the adapter shows that list in order.
     */
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Integer position = info.position;
        // The map itself is captured, so confirming later deletes this comment even if other
        // entries shift position in the meantime.
        final StringMap<String> commentMap = (StringMap<String>)commentsArray.get(position);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Are you sure??");
        alert.setMessage("Do you really want to delete the comment?");
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteComment(commentMap);
            }
        });

        alert.setNegativeButton("Cancel",null);
        alert.show();

        return true;
    }

    private void deleteComment(final StringMap<String> commentMap)
    {
        // Each comment's "self" URL is the target of the DELETE request.
        String commentUrl = commentMap.get("self");

        JiraRestClient deleteCommentClient = new JiraRestClient();
        HelperClass.addBasicAuthenticationHeader(deleteCommentClient, this);

        final ProgressDialog dialog = HelperClass.createProgressDialog(this, "Deleting Comment!!");
        dialog.show();
        deleteCommentClient.delete(this, commentUrl, new JiraRestResponseHandler() {
			@Override
			public void onSuccess(String response) {
                Toast.makeText(CommentsActivity.this, "Comment Deleted!!", Toast.LENGTH_SHORT).show();
                // The entry leaves the local list only after the server confirms, so a failed
                // delete leaves the list as it was.
                commentsArray.remove(commentMap);
                ((ArrayAdapter<Object>)commentsList.getAdapter()).notifyDataSetChanged();
                dialog.dismiss();
			}

			@Override
			public void onFailure(Throwable throwableInstance, String arg1)
			{
                dialog.dismiss();
				HelperClass.showAlert(CommentsActivity.this, "Comment Delete Failed", throwableInstance.getLocalizedMessage(), null);
			}
		});
    }

    /**
     * The superclass wraps commentsArray itself, so add and remove on that list show up after
     * notifyDataSetChanged. getView fills every field itself rather than relying on the default
     * text binding.
     */
    private class CommentsAdapter extends ArrayAdapter<Object> {

        public CommentsAdapter(Context context) {
            super(context, R.layout.comments_list_layout,R.id.commentBody, commentsArray);
        }
        
       
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A layout is inflated only when no recycled row is supplied; otherwise its views are
            // reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(CommentsActivity.this)
                        .inflate(R.layout.comments_list_layout, null);
            }

            TextView commentBody = (TextView) convertView.findViewById(R.id.commentBody);
            TextView author = (TextView) convertView.findViewById(R.id.author);
            TextView dateCreated = (TextView) convertView.findViewById(R.id.dateCreated);
            
            // Each entry must provide "body", "created" and an "author" map with "displayName"; a
            // missing author map throws when displayName is read.
            StringMap<Object> currentComment = (StringMap<Object>) commentsArray.get(position);
            String body =  (String)currentComment.get("body");
            String created = (String)currentComment.get("created");
            
            // The pattern needs a millisecond part and a numeric zone offset without a colon, such
            // as +0000.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            Date createdDateTime = null;
            try{
            	// If parsing fails, createdDateTime stays null and the date text view is not set
            	// for this row.
            	createdDateTime = df.parse(created);
            }catch(ParseException e){
            	
            }
            String authorName = (String)((StringMap<Object>)currentComment.get("author")).get("displayName"); 
            
            commentBody.setText(body);
            author.setText(authorName);
            
            if(createdDateTime != null)
            {
            	// Shows the date as two-digit day, short month name and two-digit year, followed
            	// by 12-hour time with an AM/PM marker.
            	SimpleDateFormat df1 = new SimpleDateFormat("dd/MMM/yy hh:mm a");
            	String dateStringToDisplay = df1.format(createdDateTime);
            	dateCreated.setText(dateStringToDisplay);
            }
            
            return convertView;
        }
    }

    private View.OnClickListener addCommentBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String commentBody = addCommentEditTextField.getText().toString();

            // Only newlines and spaces are removed before the check, so input such as " \n "
            // counts as blank and no request is sent.
            if (commentBody.replace("\n","").replace(" ","").equals("")) {
                Context context = CommentsActivity.this;
                CharSequence errorOnFormatError = "Blank comment not allowed!!";
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(context, errorOnFormatError, duration);
                toast.show();
            } else {
                String addCommentUrl = selectedIssue.self + "/comment";
                JiraRestClient addCommentClient = new JiraRestClient();
                JsonObject newCommentObject = new JsonObject();
                // The request body is the JSON object {"body": text}; JsonPrimitive takes care of
                // escaping quotes and newlines.
                newCommentObject.add("body", new JsonPrimitive(commentBody));
                StringEntity entity = null;
                try {
                    // UTF-8 keeps non-ASCII comment text intact. If the encoding were refused, the
                    // entity would stay null.
                    entity = new StringEntity(newCommentObject.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                HelperClass.addBasicAuthenticationHeader(addCommentClient, CommentsActivity.this);
                final ProgressDialog dialog = HelperClass.createProgressDialog(CommentsActivity.this, "Adding Comment!!");
                dialog.show();
                addCommentClient.post(CommentsActivity.this, addCommentUrl, entity, "application/json",
                        new JiraRestResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                                Toast.makeText(CommentsActivity.this, "Comment Added!!", Toast.LENGTH_SHORT).show();
                                Gson gson = new Gson();
                                // The server replies with the created comment. Parsing it into a
                                // StringMap gives it the same shape as loaded entries, so the
                                // adapter can read it.
                                StringMap<?> newComment = gson.fromJson(response, StringMap.class);
                                commentsArray.add(newComment);
                                ((ArrayAdapter<Object>)commentsList.getAdapter()).notifyDataSetChanged();
                                // The input is cleared only on success, so the text stays in place
                                // after a failure.
                                addCommentEditTextField.setText("");
                                dialog.dismiss();
                            }

                            @Override
                            public void onFailure(Throwable throwableInstance, String response)
                            {
                                // The throwable's message is shown unless a 400 response gives a
                                // more specific one.
                                String toDisplayString = throwableInstance.getLocalizedMessage();
                                if (throwableInstance instanceof HttpResponseException) {
                                    if (((HttpResponseException) throwableInstance).getStatusCode() == 400) {
                                        // A 400 body is expected to hold an "errors" object, and
                                        // the message under its first key is shown; for example
                                        // {"errors":{"comment":"X"}} shows X. Any failure while
                                        // parsing keeps the default message.
                                        try{
                                            JsonParser parser = new JsonParser();
                                            JsonObject errors = parser.parse(response).getAsJsonObject().get("errors").getAsJsonObject();
                                            Gson gson = new Gson();
                                            StringMap<String> errorsMap = gson.fromJson(errors, StringMap.class);
                                            Set<?> keySet = errorsMap.keySet();
                                            String firstKey = keySet.toArray(new String[keySet.size()])[0];
                                            toDisplayString = errors.get(firstKey).getAsString();
                                        } catch (Throwable e) {}
                                    }
                                }
                                HelperClass.showAlert(CommentsActivity.this, "Comment Add Failed!!", toDisplayString, null);
                                dialog.dismiss();
                            }
                        });
            }

        }
    };
}
