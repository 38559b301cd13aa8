/*
 * Exercises actions reached from the issue detail's quick-action popup: attaching files from
 * external storage, listing, adding and deleting comments, and logging and deleting work. It also
 * covers the separate attachment list screen. Each test opens an issue through the list helpers
 * and acts through dialogs and menus. It then checks both the visible rows and the issue JSON the
 * test server holds, so a change on screen and the matching server write are confirmed together.
 * The comment and work-log tests open row 5 and read DEMO-1 from the server, so in the list's
 * order that row must be DEMO-1.
 */
package com.vallerio.mobilejira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.mobilejira.models.Issue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 12-14 from the issue detail's quick action, and job 20's attachment list. */
public class IssueDetailActionsTest extends JiraTestBase {

	/**
	 * Opens the popup through the custom menu button, then picks the item with the given title.
	 */
	private static void quickAction(IssueDetailActivity detail, String title) {
		detail.findViewById(R.id.menu_custom_button).performClick();
		clickQuickAction(title);
	}

	/**
	 * Finds the row tagged "attachment" inside mainLayout and reads the text of its second child,
	 * which holds the file name.
	 */
	private static String attachmentRow(IssueDetailActivity detail) {
		ViewGroup row = (ViewGroup) detail.findViewById(R.id.mainLayout).findViewWithTag("attachment");
		return ((TextView) row.getChildAt(1)).getText().toString();
	}

	/**
	 * After Attach, item 1 of the chooser opens a dialog whose content view's first child is a
	 * ListView of file names. The matching name is clicked with a null view. If no name matches,
	 * the AssertionError names the missing file.
	 */
	private static void pickFile(IssueDetailActivity detail, String name) {
		quickAction(detail, "Attach");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ListView files = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < files.getCount(); i++) {
			if (name.equals(files.getItemAtPosition(i))) {
				files.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no file " + name);
	}

	@Test
	public void attachRefusesLargeFileAndUploadsSmallOne() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		RandomAccessFile big = new RandomAccessFile(new File(dir, "big.bin"), "rw");
		// setLength creates a 6 MiB file without writing any data. The screen refuses it, so the
		// size limit lies between the 5-byte note and this file.
		big.setLength(6 * 1024 * 1024);
		big.close();
		FileOutputStream small = new FileOutputStream(new File(dir, "note.txt"));
		small.write("hello".getBytes());
		small.close();
		IssueDetailActivity detail = openIssue(openIssueList(), 1);
		// No attachment row exists yet, so the row found later can only come from this upload.
		assertNull(detail.findViewById(R.id.mainLayout).findViewWithTag("attachment"));

		pickFile(detail, "big.bin");
		assertEquals("Attachment Too Large", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		pickFile(detail, "note.txt");
		// The small file asks for confirmation, and its positive button starts the upload.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The upload ends asynchronously, so the test waits for the dialog title to change to
		// Attachment Added.
		waitUntil(() -> "Attachment Added".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		assertEquals("note.txt", attachmentRow(detail));
		String held = server.issue("MOB-1").toString();
		// The server's JSON must name note.txt and hold no trace of big.bin, which shows the
		// refused file was never sent.
		assertTrue(held.contains("\"filename\":\"note.txt\"") && !held.contains("big.bin"));
	}

	/** The texts in view textId of each row the list's adapter makes. */
	private static String rows(ListView list, int textId) {
		// Each row is made by getView with a null convertView, so every row is built fresh
		// whatever the ListView has laid out. Every text is followed by '|', so two rows give
		// "a|b|".
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			b.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText()).append('|');
		}
		return b.toString();
	}

	/** Long-presses the first row and confirms Delete. */
	private static void deleteFirstRow(ListView list) {
		// Idling lets the ListView lay out its children; without a layout getChildAt(0) would be
		// null.
		shadowOf(Looper.getMainLooper()).idle();
		// showContextMenuForChild returns true only when a menu was shown. That menu is an alert
		// dialog whose item 0 is Delete, and a confirmation dialog follows it.
		assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForLoading();
	}

	@Test
	public void commentsAreListedAddedAndDeleted() throws Exception {
		IssueDetailActivity detail = openIssue(openIssueList(), 5);
		quickAction(detail, "Comments");
		CommentsActivity comments = next(detail, CommentsActivity.class);
		waitForLoading();
		ListView list = (ListView) comments.findViewById(R.id.commentsList);
		assertEquals("Happens on every device I tried.|Looking into the URL encoding of the credentials.|", rows(list, R.id.commentBody));

		EditText field = (EditText) comments.findViewById(R.id.addCommentEditTextField);
		// A text of only a space, a newline and a space counts as blank and is refused with a
		// toast.
		field.setText(" \n ");
		comments.findViewById(R.id.addCommentBtn).performClick();
		assertEquals("Blank comment not allowed!!", latestToast());
		// Cyrillic text checks that non-ASCII survives the round trip; the server check at the end
		// confirms it.
		field.setText("Исправлено.");
		comments.findViewById(R.id.addCommentBtn).performClick();
		waitForLoading();
		assertEquals("Comment Added!!", latestToast());
		String year = new java.text.SimpleDateFormat("yy").format(new java.util.Date());
		// matches() must cover the whole string, so the leading ".*\|" lets the older rows hold
		// any date. Only the last row, the new comment, must read dd/Mon/yy hh:mm AM or PM with
		// the current two-digit year.
		assertTrue(rows(list, R.id.dateCreated).matches(".*\\|\\d\\d/\\w{3}/" + year + " \\d\\d:\\d\\d [AP]M\\|"));

		deleteFirstRow(list);
		assertEquals("Comment Deleted!!", latestToast());
		// Deleting the first row removes the oldest comment, which leaves the new comment last.
		assertEquals("Looking into the URL encoding of the credentials.|Исправлено.|", rows(list, R.id.commentBody));
		String held = server.issue("DEMO-1").getAsJsonObject("fields").get("comment").toString();
		assertTrue(held, held.contains("Исправлено.") && !held.contains("every device"));
	}

	@Test
	public void workLogsAreListedLoggedAndDeleted() throws Exception {
		IssueDetailActivity detail = openIssue(openIssueList(), 5);
		quickAction(detail, "Work Log");
		WorkLogActivity workLog = next(detail, WorkLogActivity.class);
		waitForLoading();
		ListView list = (ListView) workLog.findViewById(R.id.workLogsList);
		assertEquals("Reproduced the problem.|", rows(list, R.id.logBody));

		workLog.findViewById(R.id.newLogBtn).performClick();
		NewLogActivity newLog = next(workLog, NewLogActivity.class);
		newLog.findViewById(R.id.selectDateBtn).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month argument is zero-based, so 2 shows as Mar in the row checked below and as 03
		// in the server's started value.
		date.updateDate(2024, 2, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		newLog.findViewById(R.id.selectTimeBtn).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// A time of 9:30 is shown as 09:30 AM and stored with that hour and minute.
		time.updateTime(9, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((EditText) newLog.findViewById(R.id.descriptionField)).setText("Wrote the fix → tested.");
		((EditText) newLog.findViewById(R.id.timeSpentField)).setText("soon");
		newLog.findViewById(R.id.saveBtn).performClick();
		waitForLoading();
		assertEquals("Invalid time duration entered.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((EditText) newLog.findViewById(R.id.timeSpentField)).setText("1h 30m");
		newLog.findViewById(R.id.saveBtn).performClick();
		waitUntil(newLog::isFinishing);
		returnResult(workLog, newLog);
		assertEquals("Reproduced the problem.|Wrote the fix → tested.|", rows(list, R.id.logBody));
		// The existing log shows 2h, and the new one shows exactly what was typed.
		assertEquals("2h|1h 30m|", rows(list, R.id.timeSpentTextView));
		assertTrue(rows(list, R.id.dateStarted).endsWith("|05/Mar/24 09:30 AM|"));

		deleteFirstRow(list);
		assertEquals("Log Deleted!!", latestToast());
		assertEquals("Wrote the fix → tested.|", rows(list, R.id.logBody));
		String held = server.issue("DEMO-1").getAsJsonObject("fields").get("worklog").toString();
		// Only the date, hour and minute of started are fixed; seconds and zone are not checked.
		assertTrue(held, held.contains("\"started\":\"2024-03-05T09:30:") && !held.contains("Reproduced"));
	}

	@Test
	public void attachmentListShowsFileNamesAndMenuToasts() {
		// The Issue is read from the detail's result intent under SELECTEDISSUEKEY. It is then
		// handed to AttachmentActivity under a different key, IssueIntentKey.
		Issue issue = shadowOf(openIssue(openIssueList(), 5)).getResultIntent().getParcelableExtra(IssueDetailActivity.SELECTEDISSUEKEY);
		AttachmentActivity screen = Robolectric.buildActivity(AttachmentActivity.class,
				new Intent(context(), AttachmentActivity.class).putExtra(IssueDetailActivity.IssueIntentKey, issue)).setup().get();
		ListView list = screen.getListView();
		assertEquals(1, list.getAdapter().getCount());
		ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
		assertEquals("crash-log.txt", ((TextView) row.getChildAt(0)).getText().toString());
		// Passing the row back as convertView must return that same view, which shows rows are
		// reused rather than rebuilt.
		assertEquals(row, list.getAdapter().getView(0, row, list));

		// Both menu items only show a toast naming the selection.
		shadowOf(screen).clickMenuItem(R.id.addAttachmentBtn);
		assertEquals("Add Attachment is Selected", latestToast());
		shadowOf(screen).clickMenuItem(R.id.editButton);
		assertEquals("Edit is Selected", latestToast());
	}
}
