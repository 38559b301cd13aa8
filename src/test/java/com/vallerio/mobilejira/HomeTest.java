/*
 * Drives the home activity after a logged-in setup and checks the greeting, the weekday and time
 * labels, and the activity feed once it has filled. It then clicks each navigation button and
 * reads the next started intent to see which screen that button targets. The create-issue button
 * is clicked twice, once before and once after a template file is saved, because its target
 * changes once a template exists. Back must raise an Exit dialog, and that dialog's positive
 * button must finish the activity.
 */
package com.vallerio.mobilejira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.mobilejira.helper.HelperClass;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 4: the home screen's greeting, activity feed, buttons and Back. */
public class HomeTest extends JiraTestBase {

	@Test
	public void homeShowsGreetingAndFeedAndOpensEachScreen() throws Exception {
		// The login state is set before the activity is built, because the greeting label is
		// checked immediately after setup().
		loggedIn();
		final MobileJiraActivity home = Robolectric.buildActivity(MobileJiraActivity.class).setup().get();
		assertEquals("Welcome admin1", text(home, R.id.textview_name_of_user_home));
		// The label is compared with today's full weekday name in the JVM's default locale, so a
		// run that crosses midnight could see a different day.
		assertEquals(new SimpleDateFormat("EEEE").format(new Date()), text(home, R.id.textview_day_home));
		// Only the shape of the time label is checked: two digits, a colon, two digits, a space
		// and a non-empty suffix.
		assertTrue(text(home, R.id.textview_time_home).matches("\\d\\d:\\d\\d .+"));
		final ListView feed = (ListView) home.findViewById(R.id.feedsList);
		// The feed fills after setup, so the test waits for exactly 12 entries before reading any
		// of them.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return feed.getAdapter().getCount() == 12;
			}
		});
		assertEquals("John Smith created MOB-2 - Faster issue list loading", feed.getAdapter().getItem(0));
		// A non-ASCII name before the issue link is kept whole.
		assertEquals("Mária White created MOB-1 - App crashes on screen rotation", feed.getAdapter().getItem(1));

		assertEquals(IssueListActivity.class.getName(), open(home, R.id.img_issue_list));
		assertEquals(ProjectNIssueTypeActivity.class.getName(), open(home, R.id.img_create_issue));
		// Saving any file in the template directory (here "Bug", holding an empty JSON object)
		// changes where the same create button leads on the next click.
		HelperClass.saveFile(new File(HelperClass.getTemplateDirectory(home), "Bug").getPath(), "{}");
		assertEquals(TemplateSelectActivity.class.getName(), open(home, R.id.img_create_issue));
		assertEquals(SettingsActivity.class.getName(), open(home, R.id.img_settings));
		assertEquals(SelectLoginAccountActivity.class.getName(), open(home, R.id.button_change_user_home));

		// Back does not finish the activity at once; it only shows a dialog titled Exit.
		home.onBackPressed();
		android.app.AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit", shadowOf(exit).getTitle().toString());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the positive button posted, so isFinishing() is
		// already true when it is asserted.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}

	private static String text(MobileJiraActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Each call consumes one started intent, so consecutive calls each see the target of their own
	 * click.
	 */
	private static String open(MobileJiraActivity home, int buttonId) {
		home.findViewById(buttonId).performClick();
		return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
	}
}
