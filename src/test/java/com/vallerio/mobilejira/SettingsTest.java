/*
 * Opens SettingsActivity from the home screen's settings icon and checks its four rows by their
 * subtitles: account, issue list download limit, default filter and About. It changes the limit
 * through a NumberPicker dialog and the filter through a single-choice list. It then checks both
 * the shown subtitles and the stored int pref. Last, it checks that row 0 leads to
 * SelectLoginAccountActivity.
 */
package com.vallerio.mobilejira;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.vallerio.mobilejira.helper.JiraConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 18: download limit and default filter stored and shown; accounts and About reachable. */
public class SettingsTest extends JiraTestBase {

	/**
	 * Builds the row's view fresh from the adapter and reads android.R.id.text2, so the result
	 * follows the adapter's current data.
	 */
	private static String subtitle(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(android.R.id.text2)).getText().toString();
	}

	@Test
	public void settingsAreStoredAndShown() {
		loggedIn();
		MobileJiraActivity home = Robolectric.buildActivity(MobileJiraActivity.class).setup().get();
		home.findViewById(R.id.img_settings).performClick();
		SettingsActivity settings = next(home, SettingsActivity.class);
		ListView list = (ListView) settings.findViewById(R.id.settingsList);
		assertEquals("admin1", subtitle(list, 0));
		// loggedIn stores no download limit, so 20 is what the row shows while the pref is unset.
		assertEquals("20", subtitle(list, 1));

		list.performItemClick(null, 1, 1);
		AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
		NumberPicker picker = (NumberPicker) shadowOf(limit).getView();
		assertEquals(5, picker.getMinValue());
		assertEquals(100, picker.getMaxValue());
		picker.setValue(35);
		limit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idle so whatever the positive button posted to the main looper has run before the next
		// dialog opens.
		ShadowLooper.idleMainLooper();

		list.performItemClick(null, 2, 2);
		// Choice 2 is the filter the row later shows as "Reporting to me".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals("35", subtitle(list, 1));
		assertEquals("Reporting to me", subtitle(list, 2));
		// 0 is returned only when the key is missing, so a pass means 35 was stored as an int.
		assertEquals(35, settings.getSharedPreferences(JiraConstants.PREFS_NAME, Context.MODE_PRIVATE)
				.getInt(JiraConstants.PREFS_ISSUELIST_DOWNLOAD_LIMIT, 0));

		list.performItemClick(null, 3, 3);
		android.view.ViewGroup about = (android.view.ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// Child 1 of the About dialog's view holds the version line.
		assertEquals("Version 0.9", ((TextView) about.getChildAt(1)).getText().toString());
		list.performItemClick(null, 0, 0);
		// next fails unless tapping the account row started SelectLoginAccountActivity.
		next(settings, SelectLoginAccountActivity.class);
	}
}
