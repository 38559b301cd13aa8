/*
 * Walks the create form's Save As Template flow from start to finish. It fills in Summary, picks a
 * priority and opens the quick action, then checks which fields SaveTemplateActivity offers. It
 * saves under a blank name, then under a real one, and reads the saved JSON file back. A second
 * SaveTemplateActivity, built from the same intent, saves under the name already taken; it must
 * ask before replacing the file and then write its own selection.
 */
package com.vallerio.mobilejira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TwoLineListItem;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 16: the create form's quick action Save As Template, naming and replacing the template. */
public class SaveTemplateTest extends JiraTestBase {

	@Test
	public void savesTheFormsChosenFieldsUnderAName() throws Exception {
		loggedIn();
		Intent intent = new Intent(context(), EditNCreateIssueActivity.class)
				.putExtra("PROJECT_KEY", "DEMO").putExtra("ISSUE_TYPE", "Task");
		// The extras pick project DEMO and issue type Task; the field list below shows both as
		// kept rows.
		EditNCreateIssueActivity form = CreateIssueTest.loaded(
				Robolectric.buildActivity(EditNCreateIssueActivity.class, intent).setup().get());
		((EditText) CreateIssueTest.field(form, "summary", 1)).setText("Nightly build");
		CreateIssueTest.field(form, "priority", 1).performClick();
		// Item 3 of the priority chooser is the value the save screen later shows as Major.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		form.findViewById(R.id.menu_custom_button).performClick();
		clickQuickAction("Save As Template");
		// The intent the form sent is kept, so a second save screen can be built from it later.
		Intent toSave = shadowOf(form).getNextStartedActivity();

		SaveTemplateActivity save = Robolectric.buildActivity(SaveTemplateActivity.class, toSave).setup().get();
		ListView list = (ListView) save.findViewById(R.id.fieldsMultiSelectList);
		ListAdapter rows = list.getAdapter();
		String shown = "";
		for (int i = 0; i < rows.getCount(); i++) {
			TwoLineListItem row = (TwoLineListItem) rows.getView(i, null, list);
			// Each row reads name=value, with "(kept)" where the adapter disables the row. Issue
			// Type and Project cannot be deselected, which is why the file always has them.
			shown += row.getText1().getText() + "=" + row.getText2().getText() + (rows.isEnabled(i) ? ";" : "(kept);");
		}
		assertEquals("Summary=Nightly build;Issue Type=Task(kept);Project=Demo Project(kept);Priority=Major;", shown);
		// Row 3 is Priority. The saved file below lacks priority, while the second save keeps it,
		// so rows start selected and this click deselects Priority.
		list.performItemClick(rows.getView(3, null, list), 3, 3);

		EditText name = (EditText) save.findViewById(R.id.templateNameField);
		// A name of whitespace only counts as blank, and saving is refused with a toast.
		name.setText("  ");
		save.findViewById(R.id.saveBtn).performClick();
		assertEquals("Blank name not allowed!!", latestToast());
		name.setText("Nightly");
		save.findViewById(R.id.saveBtn).performClick();
		assertEquals("Template 'Nightly' saved!!", latestToast());
		// A successful save finishes the screen.
		assertTrue(save.isFinishing());
		// Templates are stored under files/Login Accounts/<account>/Create Issue Templates, with
		// the file named after the template; admin1 is the account loggedIn saved.
		File file = new File(save.getFilesDir(), "Login Accounts/admin1/Create Issue Templates/Nightly");
		JsonObject fields = new JsonParser().parse(new FileReader(file)).getAsJsonObject().getAsJsonObject("fields");
		assertEquals("Nightly build", fields.get("summary").getAsString());
		assertEquals("DEMO", fields.getAsJsonObject("project").get("key").getAsString());
		assertEquals("Task", fields.getAsJsonObject("issuetype").get("name").getAsString());
		// Priority is absent because row 3 was deselected. The project is stored by key and the
		// issue type by name.
		assertFalse(fields.has("priority"));

		// A fresh screen from the same intent starts with every row selected again, Priority
		// included.
		SaveTemplateActivity again = Robolectric.buildActivity(SaveTemplateActivity.class, toSave).setup().get();
		((EditText) again.findViewById(R.id.templateNameField)).setText("Nightly");
		again.findViewById(R.id.saveBtn).performClick();
		assertEquals("Replace existing template??", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Idle the main looper so the work the positive button posted has run before the file is
		// read again.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The file now holds the second selection, which includes priority, so the old template
		// was overwritten.
		assertTrue(new JsonParser().parse(new FileReader(file)).getAsJsonObject().getAsJsonObject("fields").has("priority"));
	}
}
