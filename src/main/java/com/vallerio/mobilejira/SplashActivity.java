/*
 * Shows a splash layout for a fixed time on a background thread, then opens LoginActivity, asking
 * it to create a new account when there are no saved accounts or no last-login account is stored.
 * Pressing back sets a flag and interrupts the thread, so the splash closes without opening the
 * login screen.
 */
package com.vallerio.mobilejira;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.vallerio.mobilejira.helper.HelperClass;
import com.vallerio.mobilejira.helper.JiraConstants;

import java.io.File;

import org.holoeverywhere.app.Activity;

public class SplashActivity extends Activity {

	private boolean isBackPressed;
	private Thread splashThread;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		SharedPreferences loginPreferences = getSharedPreferences(
				JiraConstants.PREFS_NAME, MODE_PRIVATE);
		// User data is reset on every launch before the stored last-login account is read.
		HelperClass.resetUserData(this, false);

		String lastLoginAcc = loginPreferences.getString(
				JiraConstants.PREFS_LAST_LOGIN_ACC, null);

		/**
		 * get directory containing accounts names
		 */
		File accountsDir = HelperClass.getAccountsDirectory(this);
		String[] filesStringArr = accountsDir.list();

		// Create a new account when no account or last logged in account
		// exists.
		if (filesStringArr.length == 0 || lastLoginAcc == null) {
			intializeSplashScreen(true);
		} else {
			intializeSplashScreen(false);
		}
	}

	private void intializeSplashScreen(final boolean isCreateNewAccount) {

		// set delay of 2 sec
		splashThread = new Thread() {
			@Override
			public void run() {
				try {
					sleep(JiraConstants.SPLASH_TIME_OUT);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {

					// This runs whether the sleep ended normally or was interrupted, so the splash
					// always finishes; the login screen opens only if back was not pressed.
					if (!isBackPressed) {
						Intent intent = new Intent(SplashActivity.this,
								LoginActivity.class);
						if (isCreateNewAccount) {
							intent.putExtra(JiraConstants.KEY_CREATE_NEW_ACCOUNT,
									true);
						}
						startActivity(intent);
					}
					finish();
				}
			}
		};
		splashThread.start();
	}

	/**
	 * Make sure splash screen not to stick.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The flag is set before the interrupt, so the woken thread sees it and skips starting
		// LoginActivity.
		isBackPressed = true;
		if (splashThread != null && splashThread.isAlive()) {
			splashThread.interrupt();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
