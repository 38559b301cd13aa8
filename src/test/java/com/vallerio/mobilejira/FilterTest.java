/*
 * Exercises the filter screen of the issue list. Saving with nothing picked returns
 * RESULT_CANCELED, and picks made through dialogs produce a filter whose JQL reloads the list. A
 * filter returned with assignee and reporter set to the current user reopens with the user pickers
 * hidden and disabled. openFilter reaches the screen through the list's menu, and pick presses a
 * button, waits for its dialog to load, picks an item and confirms it.
 */
package com.vallerio.mobilejira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallerio.mobilejira.models.IssueSearchFilter;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6: the issue list's Filter screen: nothing picked cancels; picks reload the list with their JQL. */
public class FilterTest extends JiraTestBase {

	@Test
	public void savedFilterReloadsTheListAndAnEmptyOneCancels() throws Exception {
		loggedIn();
		IssueListActivity list = Robolectric.buildActivity(IssueListActivity.class).setup().get();
		waitForLoading();
		list.getWindow().getDecorView().findViewById(R.id.filterBtn).performClick();
		FilterActivity filter = next(list, FilterActivity.class);
		filter.findViewById(R.id.saveBtn).performClick();
		// With no choice made, the screen cancels rather than returning an empty filter.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(filter).getResultCode());
		returnResult(list, filter);

		filter = openFilter(list);
		((Spinner) filter.findViewById(R.id.selectAssigneeTypeSpinner)).setSelection(2);
		((Spinner) filter.findViewById(R.id.selectReporterTypeSpinner)).setSelection(2);
		// Spinner selection callbacks are posted, so idling runs them before the buttons they
		// enable are pressed.
		shadowOf(Looper.getMainLooper()).idle();
		pick(filter, R.id.projectBtn, 0);
		pick(filter, R.id.issueTypeBtn, 4);
		pick(filter, R.id.statusBtn, 0);
		pick(filter, R.id.priorityBtn, 2);
		pick(filter, R.id.assigneeBtn, 1);
		((EditText) filter.findViewById(R.id.reporterSearchField)).setText("adm");
		pick(filter, R.id.searchReporterBtn, 0);
		filter.findViewById(R.id.saveBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
		IssueSearchFilter saved = shadowOf(filter).getResultIntent().getParcelableExtra(FilterActivity.FILTER_OBJECT_INTENT_KEY);
		// Each pick becomes one "in" clause with quoted values, and the clauses are joined with
		// AND in a fixed order (project, status, issuetype, priority, assignee, reporter),
		// whatever order the picks were made in.
		assertEquals("project in ('DEMO') AND status in ('Open') AND issuetype in ('Sub-task') AND priority in ('Major')"
				+ " AND assignee in ('jsmith') AND reporter in ('admin')", saved.getJQLSearchString(filter));
		returnResult(list, filter);
		waitForLoading();
		ListView lv = list.getListView();
		// Two issues match this JQL, and DEMO-4 is listed first.
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("DEMO-4", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.keyTextView)).getText().toString());

		// Types restored from the returned filter set up their views: no user picking for "Current user".
		filter = openFilter(list);
		((Spinner) filter.findViewById(R.id.selectAssigneeTypeSpinner)).setSelection(1);
		((Spinner) filter.findViewById(R.id.selectReporterTypeSpinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		filter.findViewById(R.id.saveBtn).performClick();
		returnResult(list, filter);
		waitForLoading();
		filter = openFilter(list);
		// Restoring the returned filter's types is posted work, and 600 ms of looper time lets it
		// finish before the views are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.GONE, filter.findViewById(R.id.assigneeBtn).getVisibility());
		assertFalse(filter.findViewById(R.id.assigneeBtn).isEnabled());
		assertEquals(View.GONE, filter.findViewById(R.id.reporterSearchField).getVisibility());
		assertFalse(filter.findViewById(R.id.searchReporterBtn).isEnabled());
	}

	private static FilterActivity openFilter(IssueListActivity list) {
		list.menuSettingsButton.performClick();
		clickQuickAction("Filter");
		return next(list, FilterActivity.class);
	}

	private static void pick(FilterActivity filter, int buttonId, int item) {
		filter.findViewById(buttonId).performClick();
		waitForLoading();
		android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(item);
		// The positive button applies the pick, and idling runs the screen's update.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
