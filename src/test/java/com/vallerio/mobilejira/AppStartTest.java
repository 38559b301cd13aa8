/*
 * Checks the first start of the app from end to end. The splash screen hands over to login in
 * create-account mode, and a valid login against the JiraTestBase server writes the account and
 * preferences and then opens home. Each missing or malformed input is refused with a toast and
 * leaves no account behind. The waits poll until an activity is finishing, because each hand-off
 * happens after a delay or a network reply.
 */
package com.vallerio.mobilejira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.vallerio.mobilejira.helper.JiraConstants;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 and 2: the launcher's splash, then logging in and creating the account. */
public class AppStartTest extends JiraTestBase {

	@Test
	public void splashOpensLoginThatCreatesTheAccountAndOpensHome() throws Exception {
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Lets the splash screen's wait run out before polling for it to finish.
		Thread.sleep(2200);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return splash.isFinishing();
			}
		});
		android.content.Intent toLogin = shadowOf(splash).peekNextStartedActivity();
		assertTrue(toLogin.getBooleanExtra(JiraConstants.KEY_CREATE_NEW_ACCOUNT, false));
		final LoginActivity login = next(splash, LoginActivity.class);
		// In create-account mode the login screen opens with an alert already showing.
		assertEquals("Alert", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		((EditText) login.findViewById(R.id.usernameField)).setText("admin");
		((EditText) login.findViewById(R.id.passwordField)).setText("admin");
		((EditText) login.findViewById(R.id.serverUrlField)).setText(server.url() + "/");
		login.findViewById(R.id.saveOrLoginBtn).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});

		assertEquals("Successfully Logged In", latestToast());
		// The account is named from the username plus 1, so admin becomes admin1, and its details
		// are stored under Login Accounts/admin1/LoginDetails in the files directory.
		assertTrue(new File(login.getFilesDir(), "Login Accounts/admin1/LoginDetails").exists());
		SharedPreferences prefs = login.getSharedPreferences(JiraConstants.PREFS_NAME, Context.MODE_PRIVATE);
		assertEquals("admin1", prefs.getString(JiraConstants.PREFS_LAST_LOGIN_ACC, null));
		assertEquals(server.url(), prefs.getString(JiraConstants.PREFS_SERVER_URL, null));
		MobileJiraActivity home = next(login, MobileJiraActivity.class);
		assertEquals("Welcome admin1", ((android.widget.TextView) home.findViewById(R.id.textview_name_of_user_home)).getText().toString());
	}

	@Test
	public void loginRefusesMissingOrBadInput() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each row holds a username, password, server URL and the expected toast. Only one input
		// is wrong per row, so every check is reached in turn.
		String[][] cases = {{"", "admin", "http://x", "Please provide username."},
				{"admin", "", "http://x", "Please provide password."},
				{"admin", "admin", "", "Please provide server url."},
				{"admin", "admin", "http://bad url", "Please check the server URL. It should start with http:// or https://"}};
		for (String[] c : cases) {
			((EditText) login.findViewById(R.id.usernameField)).setText(c[0]);
			((EditText) login.findViewById(R.id.passwordField)).setText(c[1]);
			((EditText) login.findViewById(R.id.serverUrlField)).setText(c[2]);
			login.findViewById(R.id.saveOrLoginBtn).performClick();
			assertEquals(c[3], latestToast());
		}
		// None of the refused attempts may leave an account directory behind.
		assertEquals(0, new File(login.getFilesDir(), "Login Accounts").list().length);
	}
}
