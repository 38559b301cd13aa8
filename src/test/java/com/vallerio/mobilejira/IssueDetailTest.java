/*
 * Covers the issue detail screen opened from the list: the header labels, the tagged field rows
 * and the titles of the quick-action popup. It also covers workflow transitions posted to the test
 * server, the resolve form with its required field and comment, a transition refused after the
 * server state changed, and deletion. Field rows are found by tag inside mainLayout, and child 1
 * of a row holds its value. actions() opens the popup and reads its titles in order, so it must
 * run before clickQuickAction. Server state is checked alongside the screen after each step.
 */
package com.vallerio.mobilejira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 7, 8, 9 and 11: the issue detail, its progress and transition actions, and deleting. */
public class IssueDetailTest extends JiraTestBase {

	@Test
	public void rowOpensDetailWithHeaderFieldRowsAndActions() {
		IssueDetailActivity detail = openIssue(openIssueList(), 5);
		// The header labels are joined in a fixed order: type, key, summary, assignee.
		assertEquals("Bug DEMO-1 Login fails when the password has special characters Administrator",
				text(detail, R.id.issueType) + " " + text(detail, R.id.issueKey) + " " + text(detail, R.id.issueSummary)
						+ " " + text(detail, R.id.assignedUser));
		assertEquals("High", row(detail, "customfield_10003"));
		assertEquals("login, security", row(detail, "labels"));
		assertEquals("crash-log.txt", row(detail, "attachment"));
		// A due date that is empty gets no tagged row at all.
		assertNull(detail.findViewById(R.id.mainLayout).findViewWithTag("duedate"));
		// The first five items are fixed actions. The workflow transitions available in the
		// current status follow them, so index 5 is the first transition.
		assertEquals("[Edit, Attach, Delete, Comments, Work Log, Start Progress, Resolve Issue, Close Issue]",
				actions(detail).toString());
	}

	@Test
	public void startAndStopProgressPostTheTransitionAndReload() {
		IssueDetailActivity detail = openIssue(openIssueList(), 5);
		// The titles are ignored here; the call is needed only to open the popup that
		// clickQuickAction picks from.
		actions(detail);
		clickQuickAction("Start Progress");
		waitForLoading();
		assertEquals("Progress Started", latestToast());
		assertEquals("In Progress", status("DEMO-1"));
		assertEquals("In Progress", row(detail, "status"));
		// After the transition, the transition slot at index 5 changes from Start to Stop
		// Progress.
		assertEquals("Stop Progress", actions(detail).get(5));
		clickQuickAction("Stop Progress");
		waitForLoading();
		assertEquals("Open", row(detail, "status"));
		// The field list and the mainLayout children are equal in number, so the reload replaced
		// the rows instead of appending a second set.
		assertEquals(((ViewGroup) detail.findViewById(R.id.mainLayout)).getChildCount(), detail.issueFieldArray.size());
	}

	@Test
	public void resolveFormRefusesMissingResolutionThenPostsFieldsAndComment() {
		IssueDetailActivity detail = openIssue(openIssueList(), 5);
		actions(detail);
		clickQuickAction("Resolve Issue");
		TransitionActionActivity form = next(detail, TransitionActionActivity.class);
		waitForLoading();
		assertEquals("Resolution *", label(form, "resolution"));
		assertEquals("Fix Version/s", label(form, "fixVersions"));
		// Saving without a resolution only shows a toast, and the server status stays Open.
		save(form, "");
		assertEquals("Resolution is a required field", latestToast());
		assertEquals("Open", status("DEMO-1"));
		((ViewGroup) form.getWindow().getDecorView().findViewWithTag("resolution")).getChildAt(1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		save(form, "Fixed in 1.1 → ready");
		waitUntil(form::isFinishing);
		returnResult(detail, form);
		waitForLoading();
		assertEquals("Resolved", row(detail, "status"));
		assertEquals("Fixed", row(detail, "resolution"));
		// The issue already holds two comments, so the one sent with the transition is at index 2.
		assertEquals("Fixed in 1.1 → ready", server.issue("DEMO-1").getAsJsonObject("fields").getAsJsonObject("comment")
				.getAsJsonArray("comments").get(2).getAsJsonObject().get("body").getAsString());
	}

	@Test
	public void transitionNoLongerOfferedShowsTheServerMessage() throws Exception {
		IssueDetailActivity detail = openIssue(openIssueList(), 5);
		actions(detail);
		clickQuickAction("Resolve Issue");
		TransitionActionActivity form = next(detail, TransitionActionActivity.class);
		waitForLoading();
		((ViewGroup) form.getWindow().getDecorView().findViewWithTag("resolution")).getChildAt(1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Another client closes the issue meanwhile.
		assertEquals(204, send("POST", "/rest/api/2/issue/DEMO-1/transitions", "{\"transition\":{\"id\":\"2\"},\"fields\":{\"resolution\":{\"id\":\"1\"}}}"));
		save(form, "");
		// Only the "Failed!!" suffix of the title is checked; the message must carry the server's
		// text unchanged.
		waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().endsWith("Failed!!"));
		assertEquals("Transition id '5' is not valid for the current state of this issue.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void deleteRemovesTheIssueAndTheListRow() {
		IssueListActivity list = openIssueList();
		IssueDetailActivity detail = openIssue(list, 3);
		actions(detail);
		clickQuickAction("Delete");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(detail::isFinishing);
		// Row 3 of the list is DEMO-3, and after the delete the server no longer holds it.
		assertNull(server.issue("DEMO-3"));
		returnResult(list, detail);
		ListView lv = list.getListView();
		String rows = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			TextView key = (TextView) row.findViewById(R.id.keyTextView);
			// The footer row has no keyTextView, so its first child's text is appended with no
			// trailing space. That is why the expected string ends with "5 out of 5".
			rows += key != null ? key.getText() + " " : ((TextView) ((ViewGroup) row).getChildAt(0)).getText();
		}
		assertEquals("MOB-2 MOB-1 DEMO-4 DEMO-2 DEMO-1 5 out of 5", rows);
	}

	/** Opens the detail's quick action and returns its item titles. */
	private static List<String> actions(Activity detail) {
		detail.findViewById(R.id.menu_custom_button).performClick();
		// The popup is the application's latest PopupWindow; its content view's children are
		// TextViews in display order.
		ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getChildCount(); i++) {
			titles.add(((TextView) items.getChildAt(i)).getText().toString());
		}
		return titles;
	}

	/** Taps Save, types the comment and confirms. */
	private static void save(Activity form, String comment) {
		((ViewGroup) form.findViewById(R.id.bottom_save_cancel_Button_bar)).getChildAt(1).performClick();
		// The custom view's first child is the comment EditText, and the main looper is idled
		// after confirming so the posted work runs.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(comment);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String status(String key) {
		return server.issue(key).getAsJsonObject("fields").getAsJsonObject("status").get("name").getAsString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Child 1 of the tagged row holds the value. label() reads child 0 instead and searches the
	 * whole window's decor view rather than mainLayout.
	 */
	private static String row(Activity a, String key) {
		return ((TextView) ((ViewGroup) a.findViewById(R.id.mainLayout).findViewWithTag(key)).getChildAt(1)).getText().toString();
	}

	private static String label(Activity a, String key) {
		return ((TextView) ((ViewGroup) a.getWindow().getDecorView().findViewWithTag(key)).getChildAt(0)).getText().toString();
	}
}
