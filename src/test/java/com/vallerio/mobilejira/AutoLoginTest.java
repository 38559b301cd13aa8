/*
 * Checks the automatic login that the remembered account gets when the login screen opens. A
 * success goes straight to home. An attempt that is cancelled, and whose reply arrives after the
 * screen is destroyed, starts nothing. A rejected password offers a switch to another stored
 * account, which then logs in.
 */
package com.vallerio.mobilejira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import com.vallerio.mobilejira.helper.JiraConstants;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 3: the last account logs in by itself; Change Account logs in with the one picked. */
public class AutoLoginTest extends JiraTestBase {

	@Test
	public void lastAccountLogsInByItself() {
		loggedIn();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		next(login, MobileJiraActivity.class);
	}

	@Test
	public void cancelledAutoLoginIgnoresTheLateAnswer() {
		loggedIn();
		ActivityController<LoginActivity> controller;
		// The stand-in answers only once the screen is gone.
		synchronized (server) {
			controller = Robolectric.buildActivity(LoginActivity.class).setup();
			ShadowDialog.getLatestDialog().cancel();
			controller.pause().stop().destroy();
		}
		// Gives the late reply three seconds to arrive and be ignored.
		final long until = System.currentTimeMillis() + 3000;
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() > until;
			}
		});
		// A destroyed screen must not start home because of a reply that came too late.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void failedAutoLoginOffersChangeAccount() {
		loggedInAs("jsmith1", "jsmith", "jsmith1");
		// The last account saved is the one with the old password, so auto-login tries it and
		// fails.
		loggedInAs("stale", "admin", "old password");
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// While the login is running, the latest dialog is the progress dialog; once
				// another dialog replaces it, the attempt has ended.
				return !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
			}
		});
		ShadowAlertDialog failed = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Login Failed", failed.getTitle().toString());
		assertEquals("Please re-check username/password.", failed.getMessage().toString());
		View changeAccount = login.findViewById(R.id.change_account_login);
		assertEquals(View.VISIBLE, login.findViewById(R.id.change_account_layout).getVisibility());

		changeAccount.performClick();
		ShadowAlertDialog accounts = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The picker's order is not fixed, so the account is found by name.
		int index = java.util.Arrays.asList(accounts.getItems()).indexOf("jsmith1");
		accounts.clickOnItem(index);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		next(login, MobileJiraActivity.class);
		// The stored username now belongs to the picked account, which shows that the switch
		// logged in with it.
		assertEquals("jsmith", login.getSharedPreferences(JiraConstants.PREFS_NAME, Context.MODE_PRIVATE)
				.getString(JiraConstants.PREFS_USERNAME, null));
	}
}
