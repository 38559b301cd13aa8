/*
 * Shows the file names of an issue's attachments as a list and offers add and edit actions in the
 * options menu. The issue comes from the launching intent. onCreate hands it to the inner adapter,
 * which keeps the issue's "attachment" JSON array and builds one row per element when the list
 * asks. Both menu actions only show a short toast. Analytics tracking starts and stops with the
 * activity's visible lifetime.
 */
package com.vallerio.mobilejira;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.vallerio.mobilejira.helper.HelperClass;
import com.vallerio.mobilejira.models.Issue;

import org.holoeverywhere.widget.Toast;

public class AttachmentActivity extends ListActivity {

    private Issue selectedIssue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent containing the selected issue
        Intent intent = getIntent();
        // The launching intent must carry the issue under this key. A missing extra gives null,
        // and the adapter constructor then throws when it reads selectedIssue.fields.
        selectedIssue = intent.getParcelableExtra(IssueDetailActivity.IssueIntentKey);
        setListAdapter(new EditableListAdapter(this, selectedIssue));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so the analytics session covers only the time the
        // activity is visible.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.attachment_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the two handled items; every other id is delegated and takes the
        // superclass result.
        boolean result = true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.addAttachmentBtn:
                addAttachmentPressed();
                break;
            case R.id.editButton:
                editBtnPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void editBtnPressed() {
        Context context = AttachmentActivity.this;
        CharSequence editedText = "Edit is Selected";
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, editedText, duration);
        toast.show();
    }

    private void addAttachmentPressed() {
        Context context = AttachmentActivity.this;
        CharSequence addText = "Add Attachment is Selected";
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, addText, duration);
        toast.show();
    }

    /**
     * The superclass gets an array of nulls sized to the attachment count, only so that getCount
     * matches. Row content is read by position from valuesArray. For example, 3 attachments give a
     * String[3] of nulls and 3 rows.
     */
    private class EditableListAdapter extends ArrayAdapter<String> {

        private final Context context;
        private final JsonArray valuesArray;
        /**
         * Flipping this calls notifyDataSetChanged so the list rebuilds its rows.
         */
        private Boolean editing = false;

        public EditableListAdapter(Context context, Issue selectedIssue) {
            super(context, R.layout.issue_list_item, new String[selectedIssue.fields.get("attachment").getAsJsonArray().size()]);
            JsonArray attachmentArray = selectedIssue.fields.get("attachment").getAsJsonArray();

            this.context = context;
            this.valuesArray = attachmentArray;
        }

        /**
         * Toggles only when the value differs, so setting the current value causes no redraw.
         */
        public void setEditing(Boolean newValue){
            if( editing != newValue ){
                toggleEditMode();
            }
        }

        public Boolean getEditing(){
            return editing;
        }

        public void toggleEditMode() {
            editing = !editing;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            JsonObject currentAttachment = valuesArray.get(position).getAsJsonObject();

            // The title view gets this fixed id so that a recycled row can find it again with
            // findViewById.
            int titleId = 1;
            ViewGroup rowView;
            TextView titleTextView;
            // With no recycled view, a new row is built with a title at least 44dp tall. In edit
            // mode it also gets an extra container padded by 3dp.
            if( convertView == null) {
                rowView = new RelativeLayout(context);
                titleTextView = new TextView(context);
                titleTextView.setId(titleId);
                titleTextView.setMinHeight(HelperClass.getDpInPxUnits(context, 44));
                rowView.addView(titleTextView);
                if(editing){
                    RelativeLayout imageView = new RelativeLayout(context);
                    int padding = HelperClass.getDpInPxUnits(context, 3);
                    imageView.setPadding(padding, padding, padding, padding);
                    rowView.addView(imageView);
                }
            }else{
                rowView = (ViewGroup) convertView;
                titleTextView = (TextView) rowView.findViewById(titleId);
            }
            // Every attachment object must hold a "filename" string; getAsString on a missing key
            // fails.
            titleTextView.setText(currentAttachment.get("filename").getAsString());
            return rowView;
        }
    }
}
