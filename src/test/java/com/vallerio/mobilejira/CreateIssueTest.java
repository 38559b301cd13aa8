/*
 * Walks through issue creation from the home screen. The user picks a project and an issue type,
 * fills the form built from the server's create metadata, attaches two files and saves, and the
 * test then checks the success dialog and what the server stored. Form fields are found by a view
 * tag equal to the field key. Because the form is built after an asynchronous request, loaded
 * polls until the summary row exists.
 */
package com.vallerio.mobilejira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 15: home Create Issue, project and issue type, the createmeta form, Save with two attachments. */
public class CreateIssueTest extends JiraTestBase {

	/**
	 * Each field row is a ViewGroup tagged with the field's key; child 0 is its label and child 1
	 * is its input.
	 */
	static View field(Activity a, String key, int child) {
		return ((ViewGroup) a.getWindow().getDecorView().findViewWithTag(key)).getChildAt(child);
	}

	/** The non-empty texts shown in a view and its children, joined with ",". */
	static String texts(View v) {
		// Any TextView subclass, such as a Button or an EditText, returns its own text, and its
		// children are not visited.
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		String all = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = texts(((ViewGroup) v).getChildAt(i));
			// Joins only the non-empty parts, so children "a", "" and "b" give "a,b".
			all += all.length() > 0 && t.length() > 0 ? "," + t : t;
		}
		return all;
	}

	/** Waits (30 s at most: the first request of a run can be slow) until the form is built. */
	static EditNCreateIssueActivity loaded(EditNCreateIssueActivity form) throws InterruptedException {
		// 1500 rounds of 20 ms give the 30 s cap, and each round first runs queued main-thread
		// work so the form can be built. The form is returned even if the cap is reached.
		for (int i = 0; i < 1500 && form.getWindow().getDecorView().findViewWithTag("summary") == null; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return form;
	}

	@Test
	public void createsTheIssueFromTheCreatemetaFormAndUploadsTheAttachment() throws Exception {
		loggedIn();
		MobileJiraActivity home = Robolectric.buildActivity(MobileJiraActivity.class).setup().get();
		home.findViewById(R.id.img_create_issue).performClick();
		ProjectNIssueTypeActivity pick = next(home, ProjectNIssueTypeActivity.class);
		final ListView types = (ListView) pick.findViewById(R.id.issueTypesListView);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return types.getAdapter() != null;
			}
		});
		ListView projects = (ListView) pick.findViewById(R.id.projectsListView);
		// The first project's issue types load with the screen, so their count is checked before
		// anything is picked.
		assertEquals(2, projects.getAdapter().getCount());
		assertEquals("Demo Project", projects.getAdapter().getItem(0));
		assertEquals(5, types.getAdapter().getCount());
		types.performItemClick(null, 0, 0);
		// Another project needs its own issue type picked.
		projects.performItemClick(null, 1, 1);
		// Picking another project reloads its issue types, 3 here instead of 5, and drops the
		// earlier pick, so Next is refused.
		waitForLoading();
		assertEquals(3, types.getAdapter().getCount());
		pick.findViewById(R.id.nextBtn).performClick();
		assertEquals("Select an issuetype!!", latestToast());
		projects.performItemClick(null, 0, 0);
		waitForLoading();
		types.performItemClick(null, 0, 0);
		pick.findViewById(R.id.nextBtn).performClick();
		EditNCreateIssueActivity form = loaded(next(pick, EditNCreateIssueActivity.class));
		assertEquals("Summary *", ((TextView) field(form, "summary", 0)).getText().toString());
		assertEquals("Labels", ((TextView) field(form, "labels", 0)).getText().toString());

		ViewGroup bar = (ViewGroup) form.findViewById(R.id.bottom_save_cancel_Button_bar);
		// Child 1 of the bottom bar is Save. Required fields are reported one at a time in form
		// order, so each fix reveals the next missing field.
		bar.getChildAt(1).performClick();
		assertEquals("Summary is a required field", latestToast());
		((EditText) field(form, "summary", 1)).setText("Created from the phone");
		bar.getChildAt(1).performClick();
		assertEquals("Severity is a required field", latestToast());
		field(form, "customfield_10003", 1).performClick();
		// The select field opens a list dialog, and item 1 is the option that the server later
		// holds as High.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		for (String name : new String[] {"trace.txt", "dump.txt"}) {
			// The files are written to external storage so the attachment picker lists them by
			// name.
			File file = new File(Environment.getExternalStorageDirectory(), name);
			file.getParentFile().mkdirs();
			FileWriter w = new FileWriter(file);
			w.write("trace");
			w.close();
			field(form, "attachment", 1).performClick();
			// Item 1 of the attachment dialog opens the file picker, whose content view holds the
			// file list as its first child.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			Dialog picker = ShadowDialog.getLatestDialog();
			ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
			for (int i = 0; i < files.getAdapter().getCount(); i++) {
				if (name.equals(files.getAdapter().getItem(i))) {
					// The row whose adapter item equals the file name is clicked, so the order in
					// the picker does not matter.
					files.performItemClick(null, i, i);
				}
			}
		}

		bar.getChildAt(1).performClick();
		// Saving creates the issue and then uploads the files; the test waits for the dialog
		// titled Issue Created.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && "Issue Created".equals(shadowOf(d).getTitle().toString());
			}
		});
		// The message gives the new key and confirms the attachments in a single line, even when
		// there are two files.
		assertEquals("New Issue Key: DEMO-5\nAttachment Added",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("Created from the phone", server.issue("DEMO-5").getAsJsonObject("fields").get("summary").getAsString());
		assertEquals("High", server.issue("DEMO-5").getAsJsonObject("fields").getAsJsonObject("customfield_10003").get("value").getAsString());
		String held = server.issue("DEMO-5").getAsJsonObject("fields").getAsJsonArray("attachment").toString();
		// held is also the failure message, so a failed check shows exactly what the server
		// stored.
		assertTrue(held, held.contains("\"filename\":\"trace.txt\"") && held.contains("\"filename\":\"dump.txt\""));
	}
}
