/*
 * Base for the Robolectric tests: it starts a new JiraStandInServer before each test and stops it
 * after. Its helpers save a logged-in account, open screens the way the system would, and drive
 * the main looper until asynchronous HTTP answers have been handled. Tests usually call loggedIn
 * or openIssueList first, then act on views and use next and returnResult to move between
 * activities. After any step that starts a request they wait with waitUntil or waitForLoading.
 */
package com.vallerio.mobilejira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallerio.mobilejira.helper.HelperClass;
import com.vallerio.mobilejira.helper.JiraConstants;
import com.vallerio.mobilejira.models.Account;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import jirastub.JiraStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the JIRA stand-in on a free loopback port for each test and holds the steps tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class JiraTestBase {

	/**
	 * Replaced for every test by startServer. Its url() is the base that saved accounts, prefs and
	 * send all point at.
	 */
	protected JiraStandInServer server;

	@Before
	public void startServer() {
		// Port 0 lets the system pick the port, so tests reach the server only through
		// server.url().
		server = JiraStandInServer.start(0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected Context context() {
		// The Robolectric application shared by every activity of a test, so prefs and files
		// written through it are what the screens read.
		return RuntimeEnvironment.getApplication();
	}

	/** Leaves the saved account and the prefs as LoginActivity leaves them after a good login. */
	protected void loggedInAs(String accountName, String username, String password) {
		// The account lives in a folder named after accountName under the accounts directory.
		// LoginDetails holds the Account as HelperClass encrypts it, pointing at this test's
		// server.
		File dir = new File(HelperClass.getAccountsDirectory(context()), accountName);
		dir.mkdirs();
		HelperClass.saveFile(new File(dir, "LoginDetails").getPath(),
				HelperClass.encryptAccountDetails(new Account(accountName, username, password, server.url())));
		// commit writes the prefs synchronously, so an activity built right after this call
		// already sees them.
		context().getSharedPreferences(JiraConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(JiraConstants.KEY_REGULAR_LOGIN, true)
				.putString(JiraConstants.PREFS_LAST_LOGIN_ACC, accountName)
				.putString(JiraConstants.PREFS_ACCOUNT_NAME, accountName)
				.putString(JiraConstants.PREFS_USERNAME, username)
				.putString(JiraConstants.PREFS_PASSWORD, password)
				.putString(JiraConstants.PREFS_SERVER_URL, server.url()).commit();
	}

	protected void loggedIn() {
		loggedInAs("admin1", "admin", "admin");
	}

	/** Logs in and opens the issue list, loaded. */
	protected IssueListActivity openIssueList() {
		loggedIn();
		// setup() takes the activity through create, start, resume and visible; waitForLoading
		// then waits out any progress dialog that startup shows.
		IssueListActivity list = Robolectric.buildActivity(IssueListActivity.class).setup().get();
		waitForLoading();
		return list;
	}

	/** Taps the row at pos (seeded order: MOB-2, MOB-1, DEMO-4, DEMO-3, DEMO-2, DEMO-1). */
	protected static IssueDetailActivity openIssue(IssueListActivity list, int pos) {
		// Clicks with a null view and the position as the id. Robolectric only records the
		// activity the click starts, so next has to build it.
		list.getListView().performItemClick(null, pos, pos);
		IssueDetailActivity detail = next(list, IssueDetailActivity.class);
		waitForLoading();
		return detail;
	}

	/** Runs the main looper, where the HTTP answers arrive, until the condition holds (20 s at most). */
	protected static void waitUntil(Callable<Boolean> condition) {
		// The deadline is checked only after the condition has failed, so a condition met during
		// the final idle still passes.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				// Idling runs every task queued on the main looper; without it, posted callbacks
				// would never run and the loop would time out.
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					fail("condition not met within 20 s");
				}
				// The sleep gives background threads time to answer before the next idle.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// fail() throws AssertionError, an Error, which passes through this catch unchanged.
			// Exceptions from the condition or an interrupted sleep are wrapped so the test fails.
			throw new AssertionError(e);
		}
	}

	/** Waits until no dialog shows a progress spinner any more. */
	protected static void waitForLoading() {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// True when the latest dialog is not a ProgressDialog or is no longer showing, so
				// it also holds at once when no dialog has been shown.
				return !(d instanceof android.app.ProgressDialog) || !d.isShowing();
			}
		});
	}

	/** Starts the activity that {@code from} asked for, as the system would, and checks its class. */
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		// Takes the next start intent Robolectric recorded for from; the check compares component
		// class names.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// The new activity is built with that same intent, so it receives the extras from sent.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Hands a finished activity's result to the one that started it. */
	protected static void returnResult(Activity parent, Activity child) {
		// The request code and intent come from parent's recorded startActivityForResult; the
		// result code and data are the ones the child passed to setResult.
		shadowOf(parent).receiveResult(shadowOf(parent).getNextStartedActivityForResult().intent,
				shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Clicks the item with this title in the quick action popup that shows last. */
	protected static void clickQuickAction(String title) {
		// The popup's content view is read as a ViewGroup whose direct children are the items, and
		// the first TextView child whose text equals title is clicked.
		ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < items.getChildCount(); i++) {
			View item = items.getChildAt(i);
			if (item instanceof TextView && title.equals(((TextView) item).getText().toString())) {
				item.performClick();
				return;
			}
		}
		// Reached only when no direct child matched title.
		fail("no quick action item " + title);
	}

	/** Sends a request to the stand-in as admin, as another client would, and returns its status. */
	protected int send(String method, String path, String json) throws Exception {
		// Bypasses JiraRestClient and the saved account and always authenticates as admin:admin.
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
		c.setRequestMethod(method);
		// setDoOutput makes the request carry a body; json must not be null, because getBytes is
		// called on it.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("admin:admin".getBytes(), Base64.NO_WRAP));
		OutputStream out = c.getOutputStream();
		out.write(json.getBytes("UTF-8"));
		out.close();
		// getResponseCode sends the request and waits for the status line; the response body is
		// not read.
		return c.getResponseCode();
	}

	/**
	 * Text of the last Toast shown during this test, or null when none has been shown.
	 */
	protected static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
