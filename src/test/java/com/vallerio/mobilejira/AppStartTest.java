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
		Thread.sleep(2200);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return splash.isFinishing();
			}
		});
		android.content.Intent toLogin = shadowOf(splash).peekNextStartedActivity();
		assertTrue(toLogin.getBooleanExtra(JiraConstants.KEY_CREATE_NEW_ACCOUNT, false));
		final LoginActivity login = next(splash, LoginActivity.class);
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
		assertTrue(new File(login.getFilesDir(), "Login Accounts/admin1/LoginDetails").exists());
		SharedPreferences prefs = login.getSharedPreferences(JiraConstants.PREFS_NAME, Context.MODE_PRIVATE);
		assertEquals("admin1", prefs.getString(JiraConstants.PREFS_LAST_LOGIN_ACC, null));
		assertEquals(server.url(), prefs.getString(JiraConstants.PREFS_SERVER_URL, null));
		MobileJiraActivity home = next(login, MobileJiraActivity.class);
		assertEquals("Welcome admin1", ((android.widget.TextView) home.findViewById(R.id.textview_name_of_user_home)).getText().toString());
	}
}
