/*
 * Edits an issue from its detail screen's menu and checks both the request the form sends and what
 * the server keeps. save presses Save, types a comment into the dialog that follows and confirms
 * it. The first test reads the logged request JSON to show that only changed fields are sent, then
 * hands the form's result back to the detail screen so it reloads. The second makes the server
 * reject two fields and checks that each error is listed with its field name and that nothing is
 * stored.
 */
package com.vallerio.mobilejira;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Job 10: editing an issue from its detail, and the form's per-field 400 errors. */
public class EditIssueTest extends JiraTestBase {

	@Test
	public void editPutsOnlyChangedFieldsWithCommentAndDetailReloads() {
		// Row 5 of the issue list is the issue the server holds as DEMO-1.
		IssueDetailActivity detail = openIssue(openIssueList(), 5);
		EditNCreateIssueActivity form = openEdit(detail);
		assertEquals("Login fails when the password has special characters", editor(form, "summary").getText().toString());
		editor(form, "description").setText("Encode the password → UTF-8.");
		save(form, "See the new description");
		waitUntil(() -> "Issue Updated".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// Only the description changed, so fields holds just that key, and the comment is sent
		// under update.comment as an add operation.
		assertEquals("{\"fields\":{\"description\":\"Encode the password → UTF-8.\"},\"update\":{\"comment\":[{\"add\":{\"body\":\"See the new description\"}}]}}",
				ShadowLog.getLogsForTag("Create Issue Json").get(0).msg);
		// This closes the success dialog. returnResult then delivers the form's result to the
		// detail screen, which reloads the issue.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		returnResult(detail, form);
		waitForLoading();
		ViewGroup row = (ViewGroup) detail.findViewById(R.id.mainLayout).findViewWithTag("description");
		assertEquals("Encode the password → UTF-8.", ((TextView) row.getChildAt(1)).getText().toString());
		JsonObject held = server.issue("DEMO-1").getAsJsonObject("fields");
		assertEquals("Login fails when the password has special characters", held.get("summary").getAsString());
		// The new comment is the third in the issue's comment list, at index 2.
		assertEquals("See the new description", held.getAsJsonObject("comment").getAsJsonArray("comments").get(2)
				.getAsJsonObject().get("body").getAsString());
	}

	@Test
	public void serverRejectionListsEachFieldsError() {
		EditNCreateIssueActivity form = openEdit(openIssue(openIssueList(), 5));
		editor(form, "customfield_10000").setText("abc");
		editor(form, "customfield_10013").setText("not a url");
		save(form, "");
		waitUntil(() -> "Issue Creation Failed!!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// Each error line is the field's display name, a colon and the server's message, and the
		// lines are joined by newlines.
		assertEquals("Story Points: Operation value must be a number\nDocumentation URL: Not a valid URL",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The rejected save leaves the old value of 3 in place.
		assertEquals(3.0, server.issue("DEMO-1").getAsJsonObject("fields").get("customfield_10000").getAsDouble(), 0);
	}

	private static EditNCreateIssueActivity openEdit(IssueDetailActivity detail) {
		detail.findViewById(R.id.menu_custom_button).performClick();
		clickQuickAction("Edit");
		EditNCreateIssueActivity form = next(detail, EditNCreateIssueActivity.class);
		waitForLoading();
		return form;
	}

	private static EditText editor(EditNCreateIssueActivity form, String key) {
		// The input is child 1 of the row tagged with the field key.
		return (EditText) ((ViewGroup) form.getWindow().getDecorView().findViewWithTag(key)).getChildAt(1);
	}

	private static void save(EditNCreateIssueActivity form, String comment) {
		((ViewGroup) form.findViewById(R.id.bottom_save_cancel_Button_bar)).getChildAt(1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(comment);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
