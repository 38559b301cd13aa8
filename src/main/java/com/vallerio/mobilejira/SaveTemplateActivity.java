/*
 * Lets the user save an issue's field values as a named template. onCreate reads two JSON strings
 * from the launching intent: the issue's field values and the metadata for those fields. It turns
 * each non-null field into an IssueField and lists them with checkboxes, all selected at first. On
 * save, the template values of the selected fields are wrapped under a "fields" object and written
 * to a file named by the user, in a per-account template folder in internal storage. The metadata
 * must be parsed before the fields are built, because building each field looks up its metadata.
 */
package com.vallerio.mobilejira;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vallerio.mobilejira.helper.JiraConstants;
import com.vallerio.mobilejira.models.FieldType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.holoeverywhere.widget.Toast;

public class SaveTemplateActivity extends MobileJiraBaseActivity {

    /**
     * Raw issue JSON; only its top-level "fields" object is read, in
     * parseForIssueFieldAndAddInArray.
     */
    String fieldsJson;
    /**
     * Metadata keyed by field key; the entry for each field key is passed to the parser along with
     * that field's value.
     */
    JsonObject fieldsMetaDataJsonObj;
    /**
     * Its order sets the list positions, so adapter positions and model indices refer to the same
     * field.
     */
    ArrayList<IssueField> fieldObjectsArray = new ArrayList<IssueField>();

    ListView fieldsMultiSelectListView;
    EditText templateNameField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        fieldsJson = getIntent().getStringExtra(EditNCreateIssueActivity.SAVE_TEMPLATE_FIELDS_KEY);
        String metaData = getIntent().getStringExtra(EditNCreateIssueActivity.SAVE_TEMPLATE_FIELDS_META_KEY);

        JsonParser parser = new JsonParser();
        // Must run before parseForIssueFieldAndAddInArray, which reads fieldsMetaDataJsonObj for
        // every field.
        fieldsMetaDataJsonObj= parser.parse(metaData).getAsJsonObject();

        // Fills fieldObjectsArray before the adapter is created, since the adapter builds its
        // selection model from the list only once, in its constructor.
        parseForIssueFieldAndAddInArray();

        setContentView(R.layout.save_template_layout);
        templateNameField=(EditText)findViewById(R.id.templateNameField);
        fieldsMultiSelectListView=(ListView)findViewById(R.id.fieldsMultiSelectList);

        // Selection is really tracked in the adapter's own model, which the item click listener
        // toggles, not in the ListView's checked-item state.
        fieldsMultiSelectListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        fieldsMultiSelectListView.setAdapter(new FieldMultiSelectListAdapter(this, fieldObjectsArray));
        fieldsMultiSelectListView.setOnItemClickListener(fieldMultiSelectListViewItemClickListener);

        findViewById(R.id.saveBtn).setOnClickListener(saveBtnClickListener);
        findViewById(R.id.cancelBtn).setOnClickListener(cancelBtnClickListener);
    }

    /**
     * Creates the file if needed, then writes the string through a non-appending stream, so an
     * existing template is fully replaced. Returns false on any I/O failure after printing the
     * stack trace. The finally block closes the stream even when the write fails. Bytes use the
     * platform default charset.
     */
    private Boolean saveTemplateFile(String fullFilePath, String templateDataString) {

        File file = new File(fullFilePath);
        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(templateDataString.getBytes());
            } finally {
                fos.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private AdapterView.OnItemClickListener fieldMultiSelectListViewItemClickListener =new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FieldMultiSelectListAdapter adapter = (FieldMultiSelectListAdapter)((ListView)parent).getAdapter();
            // Not reached for disabled positions, because the adapter reports them as not enabled,
            // so the ListView does not dispatch clicks for them.
            adapter.toggleSelected(position,view);
        }
    };

    private View.OnClickListener saveBtnClickListener =  new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            JsonObject jsonObj=new JsonObject();
            final FieldMultiSelectListAdapter adapter =  (FieldMultiSelectListAdapter)fieldsMultiSelectListView.getAdapter();
            ArrayList<IssueField> selectedFields = adapter.getSelectedObjects();
            for (IssueField field : selectedFields) {
                // Called on each selected field before its template value is read. A field whose
                // value comes back null is left out of the template.
                field.fieldLayout();
                JsonElement fieldSaveElement =field.getSelectedValueToSaveInTemplate();
                if (fieldSaveElement != null) {
                    jsonObj.add(field.key, fieldSaveElement);
                }
            }
            // An empty object here means nothing usable was selected. This includes the case where
            // fields were ticked but every one returned a null value.
            if (jsonObj.entrySet().size()==0) {
                Toast.makeText(SaveTemplateActivity.this,"Select atleast one field to save in template" , Toast.LENGTH_SHORT).show();
            } else {
                JsonObject finalSaveDataObject=new JsonObject();
                // Final shape is {"fields": {key: value, ...}}, keyed by each field's key.
                finalSaveDataObject.add("fields", jsonObj);

                final String finalTemplateString=finalSaveDataObject.toString();

                File internalStorageDirectory = getFilesDir();

                SharedPreferences preferences = getSharedPreferences(JiraConstants.PREFS_NAME, MODE_PRIVATE);
                String accountName = preferences.getString(JiraConstants.PREFS_ACCOUNT_NAME, null);

                // The template folder sits under the app's files dir: accounts folder, then the
                // account name from preferences, then the templates folder.
                String templateDirectoryPathAdder = JiraConstants.ACCOUNTS_DIRECTORY_NAME+File.separator+accountName+File.separator+JiraConstants.TEMPLATE_DIRECTORY_NAME;
                File templateDir = new File(internalStorageDirectory, templateDirectoryPathAdder);
                if (!templateDir.exists()) {
                    templateDir.mkdirs();
                }
                // Listed after the folder is created, so a newly made folder yields an empty list.
                String[] filesList = templateDir.list();

                final String fileName=templateNameField.getText().toString();
                // Spaces are removed only for this emptiness check, so "   " is rejected. The file
                // itself keeps the name as typed: "My Bug" is saved as "My Bug".
                String fileNameWithoutSpaces = fileName.replace(" ", "");
                if (fileNameWithoutSpaces.equals("")) {
                    Toast.makeText(SaveTemplateActivity.this,"Blank name not allowed!!" , Toast.LENGTH_SHORT).show();
                } else {
                    final String fullFilePath=templateDir.toString()+"/"+fileName;
                    Boolean fileAlreadyExisting=false;
                    // An exact, case-sensitive match against names already in the folder means the
                    // save would overwrite an existing template.
                    for (int i = 0; i < filesList.length; i++) {
                        if (filesList[i].equals(fileName)) {
                            fileAlreadyExisting=true;
                            break;
                        }
                    }
                    // An existing name asks for confirmation. After Ok the activity finishes
                    // whether or not the save worked, while Cancel keeps the screen open.
                    if (fileAlreadyExisting) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(SaveTemplateActivity.this);
                        alert.setTitle("Replace existing template??");
                        alert.setMessage("Template "+fileName+" already exists\nReplace it??");
                        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) {
                                if (saveTemplateFile(fullFilePath,finalTemplateString)) {
                                    Toast.makeText(SaveTemplateActivity.this,"Template '"+fileName+"' saved!!" , Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(SaveTemplateActivity.this,"Some problem in saving template!!" , Toast.LENGTH_SHORT).show();
                                }
                                finish();
                            }
                        });
                        alert.setNegativeButton("Cancel", null);
                        alert.show();
                    } else {
                        // A new name saves at once. The activity finishes only on success, so
                        // after a failure the user can change the name and try again.
                        if (saveTemplateFile(fullFilePath,finalTemplateString)) {
                            Toast.makeText(SaveTemplateActivity.this,"Template '"+fileName+"' saved!!" , Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(SaveTemplateActivity.this,"Some problem in saving template!!" , Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    };

    private View.OnClickListener cancelBtnClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Builds one IssueField per entry in the issue's "fields" object, keeping that object's entry
     * order. Entries whose value is JSON null are skipped. A key with no metadata entry passes
     * null as its metadata.
     */
    private void parseForIssueFieldAndAddInArray() {
        JsonParser parser = new JsonParser();
        JsonObject fields= parser.parse(fieldsJson).getAsJsonObject().get("fields").getAsJsonObject();

        for(Map.Entry<String, JsonElement> entry : fields.entrySet()){
            String key=entry.getKey();

            if (entry.getValue()!=JsonNull.INSTANCE) {
                IssueField field = JiraParserUtility.parseForIssueField(this, key, fieldsMetaDataJsonObj.get(key), false, entry.getValue());
                fieldObjectsArray.add(field);
            }
        }
    }

    /**
     * Shows each field as a two-line row with a checkbox. Selection state is kept in
     * LocalMultiSelectModel objects that run parallel to the field list.
     */
    private class FieldMultiSelectListAdapter extends ArrayAdapter<IssueField> {

        /**
         * Same indices as the field list, so position n in the ListView maps to
         * modelObjectsArray.get(n).
         */
        private ArrayList<LocalMultiSelectModel> modelObjectsArray;
        /**
         * Positions of issue-type and project-select fields. These rows are shown but cannot be
         * toggled, so they stay selected and are always in the saved template.
         */
        private ArrayList<Integer> disabledPositions = new ArrayList<Integer>();

        private Context context;
        /**
         * A fixed id given to the checkbox created in code, so it can be found again in recycled
         * rows and in toggleSelected.
         */
        private final int LIST_CHECKBOX_ID=1;

        public FieldMultiSelectListAdapter(Context context, ArrayList<IssueField> fieldsArray) {
            super(context, android.R.layout.simple_list_item_2, fieldsArray);
            updateLocalModelArray(fieldsArray);
            this.context=context;
        }

        /**
         * Every field starts selected. When the type is one of the two locked types, the field's
         * index in the list is recorded as disabled.
         */
        private void updateLocalModelArray(ArrayList<IssueField> fieldsArray) {
            if (this.modelObjectsArray ==null) {
                this.modelObjectsArray = new ArrayList<LocalMultiSelectModel>(fieldsArray.size());
            } else {
                this.modelObjectsArray.clear();
            }

            for (IssueField issueField : fieldsArray) {
                LocalMultiSelectModel modelObj=new LocalMultiSelectModel();
                modelObj.field=issueField;
                modelObj.isSelected=true;
                this.modelObjectsArray.add(modelObj);

                if (issueField.type==FieldType.IssueTypeField || issueField.type==FieldType.MainProjectSelectField) {
                    this.disabledPositions.add(fieldsArray.indexOf(issueField));
                }
            }
        }
        /**
         * Returns the selected fields in list order, which sets the key order in the saved JSON.
         */
        public ArrayList<IssueField> getSelectedObjects() {
            ArrayList<IssueField> selectedFields=new ArrayList<IssueField>();
            for (LocalMultiSelectModel modelObj : this.modelObjectsArray ) {
                if (modelObj.isSelected) {
                    selectedFields.add(modelObj.field);
                }
            }
            return selectedFields;
        }

        /**
         * Flips the model flag and mirrors it on the checkbox inside the clicked row view.
         */
        public void toggleSelected(int position, View selectedView) {
            LocalMultiSelectModel currentModelObj=this.modelObjectsArray.get(position);
            currentModelObj.isSelected=!currentModelObj.isSelected;
            CheckBox checkbox = (CheckBox)selectedView.findViewById(LIST_CHECKBOX_ID);
            checkbox.setChecked(currentModelObj.isSelected);
        }

        @Override
        public boolean isEnabled(int position) {
            // Returning false here stops the ListView from handling clicks on that row.
            return !this.disabledPositions.contains(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TwoLineListItem rowView;
            CheckBox checkbox;

            // A new row gets its checkbox added once. Recycled rows already carry one and are only
            // looked up.
            if (convertView == null) {
                LayoutInflater inflater=(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = (TwoLineListItem)inflater.inflate(android.R.layout.simple_list_item_2, null);
                checkbox = new CheckBox(context);
                checkbox.setId(LIST_CHECKBOX_ID);
                rowView.addView(checkbox);
                // The row's own text colour, for an enabled field shown in a recycled row.
                rowView.setTag(rowView.getText1().getTextColors());

                // simple_list_item_2 inflates a TwoLineListItem, which is a RelativeLayout, so
                // these rules pin the checkbox to the right edge, centered vertically.
                RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.setMargins(0, 0, 10, 0);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                checkbox.setLayoutParams(params);

                // With the checkbox neither clickable nor focusable, taps go to the row, so the
                // ListView's item click listener receives them.
                checkbox.setClickable(false);
                checkbox.setFocusable(false);

            } else {
                rowView = (TwoLineListItem)convertView;
                checkbox = (CheckBox)rowView.findViewById(LIST_CHECKBOX_ID);
            }

            TextView primaryField=rowView.getText1();
            // Right padding of 50 keeps long text from running under the checkbox.
            primaryField.setPadding(0, 0, 50, 0);

            TextView secondaryField=rowView.getText2();
            secondaryField.setPadding(0, 0, 50, 0);

            LocalMultiSelectModel currentModelObj=this.modelObjectsArray.get(position);
            IssueField currentField = currentModelObj.field;

            primaryField.setText(currentField.name);
            secondaryField.setText(currentField.getDisplayString());
            // Set from the model on every bind, because a recycled row may still show the previous
            // field's state.
            checkbox.setChecked(currentModelObj.isSelected);

            // Every bind sets both the enabled state and the text colour, since a recycled row may
            // have been in the other state.
            if (disabledPositions.contains(position)) {
                checkbox.setEnabled(false);
                primaryField.setEnabled(false);
                primaryField.setTextColor(context.getResources().getColor(R.color.col_textview_disabled));
                secondaryField.setEnabled(false);
                rowView.setEnabled(false);

            } else {
                checkbox.setEnabled(true);
                primaryField.setEnabled(true);
                primaryField.setTextColor((ColorStateList) rowView.getTag());
                secondaryField.setEnabled(true);
                rowView.setEnabled(true);
            }
            return rowView;
        }

        /**
         * Pairs one field with whether it is selected for the template.
         */
        private class LocalMultiSelectModel {
            IssueField field;
            Boolean isSelected;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts analytics tracking for this screen; onStop ends it.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
