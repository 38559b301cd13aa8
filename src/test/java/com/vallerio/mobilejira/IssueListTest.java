/*
 * Runs the issue list as launched from the home screen, with preferences set to a page size of 1
 * and the default filter Reporting to me. It then walks through fetching another page, sorting, a
 * page size change picked up on resume, and opening a row. The adapter's last item is always a
 * footer; its first child shows "n out of total", plus a fetch prompt while more issues remain.
 * rows() joins the keys of all the other rows and appends the footer text after a bar.
 */
package com.vallerio.mobilejira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.mobilejira.helper.JiraConstants;
import com.vallerio.mobilejira.models.Issue;
import com.vallerio.mobilejira.models.IssueSearchFilter.DefaultFilterType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 5: the issue list under the default filter "Reporting to me", paged, sorted and opened. */
public class IssueListTest extends JiraTestBase {

	@Test
	public void listsReportedIssuesPageByPageSortsAndOpensARow() throws Exception {
		loggedIn();
		context().getSharedPreferences(JiraConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt(JiraConstants.PREFS_ISSUELIST_DOWNLOAD_LIMIT, 1)
				.putInt(JiraConstants.PREFS_DEFAULT_FILTER, DefaultFilterType.indexOf(DefaultFilterType.ReportingToMe)).commit();
		// Changing DEMO-4's priority is what makes the sort chosen below put DEMO-2 ahead of it.
		assertEquals(204, send("PUT", "/rest/api/2/issue/DEMO-4", "{\"fields\":{\"priority\":{\"id\":\"5\"}}}"));
		MobileJiraActivity home = Robolectric.buildActivity(MobileJiraActivity.class).setup().get();
		home.findViewById(R.id.img_issue_list).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(IssueListActivity.class.getName(), started.getComponent().getClassName());
		// The intent the home screen started is reused, so the list receives the same extras as in
		// the app.
		ActivityController<IssueListActivity> controller = Robolectric.buildActivity(IssueListActivity.class, started).setup();
		IssueListActivity list = controller.get();
		waitForLoading();
		// With a page size of 1, only one of the two matching issues is shown, and the footer
		// offers more.
		assertEquals("DEMO-4 | 1 out of 2\n click to fetch more", rows(list));
		// Clicking the footer fetches the next page and appends it, giving "2 out of 2" with no
		// prompt.
		footer(list).performClick();
		waitForLoading();
		assertEquals("DEMO-4 DEMO-2 | 2 out of 2", rows(list));

		list.menuSettingsButton.performClick();
		clickQuickAction("Sort by");
		android.app.AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
		// Sort option 1 restarts the list from its first page, so only one row and the prompt show
		// again.
		shadowOf(sort).clickOnItem(1);
		sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForLoading();
		assertEquals("DEMO-2 | 1 out of 2\n click to fetch more", rows(list));
		assertTrue(footer(list).isEnabled());

		// A page size changed in Settings applies when the list shows again.
		context().getSharedPreferences(JiraConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt(JiraConstants.PREFS_ISSUELIST_DOWNLOAD_LIMIT, 2).commit();
		// Pausing and resuming reloads with the new page size of 2, so both issues appear at once.
		controller.pause().resume();
		waitForLoading();
		assertEquals("DEMO-2 DEMO-4 | 2 out of 2", rows(list));

		ListView lv = list.getListView();
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(IssueDetailActivity.class.getName(), open.getComponent().getClassName());
		// The opened detail receives the clicked row's Issue under SelectedIssueIntentKey.
		assertEquals("DEMO-2", ((Issue) open.getParcelableExtra(IssueListActivity.SelectedIssueIntentKey)).key);
	}

	private static ViewGroup footer(IssueListActivity list) {
		ListAdapter a = list.getListView().getAdapter();
		// The footer is the adapter's last item, built fresh with a null convertView; an empty
		// adapter would ask for position -1.
		return (ViewGroup) a.getView(a.getCount() - 1, null, list.getListView());
	}

	private static String rows(IssueListActivity list) {
		ListView lv = list.getListView();
		String s = "";
		// The loop stops one item short so that it skips the footer, which has no keyTextView.
		for (int i = 0; i < lv.getAdapter().getCount() - 1; i++) {
			s += ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.keyTextView)).getText() + " ";
		}
		return s + "| " + ((TextView) footer(list).getChildAt(0)).getText();
	}
}
