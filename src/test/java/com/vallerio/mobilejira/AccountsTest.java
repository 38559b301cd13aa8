/*
 * Uses Robolectric to drive the account picker and login screens and checks that accounts stored
 * on disk are edited, renamed and deleted only as the user confirms. The helpers open a row's
 * long-press menu and type into the rename dialog, and each one idles the main looper so the
 * screen has responded before the assertions run. Stored login details are read back through
 * HelperClass decryption and Gson, so the tests check the saved file and not just the screen.
 * Setup relies on JiraTestBase helpers such as loggedIn, next and latestToast.
 */
package com.vallerio.mobilejira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.vallerio.mobilejira.helper.HelperClass;
import com.vallerio.mobilejira.helper.JiraConstants;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 19: accounts listed, opened, renamed (bad names refused) and deleted. */
public class AccountsTest extends JiraTestBase {

	/**
	 * getChildAt needs laid-out rows, so callers lay the list out first. item is the position in
	 * the context-menu dialog; these tests use 0 to delete and 1 to rename.
	 */
	private static void contextMenu(ListView list, int row, int item) {
		list.showContextMenuForChild(list.getChildAt(row));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	private static void rename(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void editedUsernameReplacesTheAccountAndItsTemplatesOnlyOnceConfirmed() {
		loggedIn();
		File template = new File(HelperClass.getTemplateDirectory(context()), "Bug");
		HelperClass.saveFile(template.getPath(), "{}");
		File saved = new File(HelperClass.getAccountsDirectory(context()), "admin1/LoginDetails");
		SelectLoginAccountActivity accounts = Robolectric.buildActivity(SelectLoginAccountActivity.class).setup().get();
		((ListView) accounts.findViewById(R.id.selectLoginAccountList)).performItemClick(null, 0, 0);
		LoginActivity login = next(accounts, LoginActivity.class);
		((EditText) login.findViewById(R.id.usernameField)).setText("jsmith");
		((EditText) login.findViewById(R.id.passwordField)).setText("jsmith1");
		// The first pass presses the negative button, and the checks at the top of the next pass
		// prove nothing was saved or removed. The second pass presses the positive button, which
		// the asserts after the loop check.
		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			assertEquals("admin", username(saved));
			assertTrue(template.exists());
			login.findViewById(R.id.saveOrLoginBtn).performClick();
			// The confirmation appears asynchronously after Save, so the test polls until it is
			// showing with the replace title before pressing a button.
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& "Replace existing account??".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			ShadowLooper.idleMainLooper();
		}
		assertEquals("jsmith", username(saved));
		// Confirming the new username also deletes the account's saved templates.
		assertFalse(template.exists());
	}

	private static String username(File saved) {
		// Gson writes the decrypted object out as JSON and the parser reads username back. This
		// works whatever type decryption returns, as long as Gson writes a username member.
		return new com.google.gson.JsonParser().parse(new com.google.gson.Gson().toJson(
				HelperClass.decryptAccountDetails(HelperClass.getFileContent(saved.getPath())))).getAsJsonObject().get("username").getAsString();
	}

	@Test
	public void accountsAreOpenedRenamedAndDeleted() {
		loggedInAs("jsmith1", "jsmith", "jsmith1");
		loggedIn();
		MobileJiraActivity home = Robolectric.buildActivity(MobileJiraActivity.class).setup().get();
		home.findViewById(R.id.button_change_user_home).performClick();
		SelectLoginAccountActivity accounts = next(home, SelectLoginAccountActivity.class);
		ListView list = (ListView) accounts.findViewById(R.id.selectLoginAccountList);
		// Rows exist as children only after layout, and 480 by 800 leaves room for both accounts.
		list.layout(0, 0, 480, 800);
		// The list order is not fixed, so the row is found by account name and the other account
		// takes the remaining row.
		int jsmith = list.getAdapter().getItem(0).equals("jsmith1") ? 0 : 1;

		accounts.findViewById(R.id.createNewAccountBtn).performClick();
		assertTrue(shadowOf(accounts).getNextStartedActivity().getBooleanExtra(JiraConstants.KEY_CREATE_NEW_ACCOUNT, false));
		list.performItemClick(null, jsmith, jsmith);
		assertEquals("jsmith1", shadowOf(accounts).getNextStartedActivity().getStringExtra(JiraConstants.KEY_EDIT_ACCOUNT));

		// Rename is tried with an empty name, the current name and another account's name, and
		// each is refused with its own toast before a fresh name succeeds.
		contextMenu(list, jsmith, 1);
		rename("");
		assertEquals("Please specify an account name.", latestToast());
		rename("jsmith1");
		assertEquals("This is the currrent name of your account.", latestToast());
		rename("admin1");
		assertEquals("This name already exists.", latestToast());
		rename("john");
		assertEquals("Account renamed.", latestToast());
		File dir = HelperClass.getAccountsDirectory(accounts);
		// A rename moves the account's directory: the old one is gone, and the new one holds
		// details whose accountName is the new name.
		assertFalse(new File(dir, "jsmith1").exists());
		assertTrue(new com.google.gson.Gson().toJson(HelperClass.decryptAccountDetails(HelperClass.getFileContent(
				new File(dir, "john/LoginDetails").getPath()))).contains("\"accountName\":\"john\""));

		// The other account's row is looked up again because the list is rebuilt after the rename
		// and may be in a different order.
		int admin = list.getAdapter().getItem(0).equals("admin1") ? 0 : 1;
		list.layout(0, 0, 480, 800);
		contextMenu(list, admin, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(dir, "admin1").exists());
		SharedPreferences prefs = accounts.getSharedPreferences(JiraConstants.PREFS_NAME, Context.MODE_PRIVATE);
		// After the delete, no last-login account is left in preferences.
		assertNull(prefs.getString(JiraConstants.PREFS_LAST_LOGIN_ACC, null));
		// The screen starts itself again, and Back on the new instance asks whether to exit the
		// app.
		SelectLoginAccountActivity again = next(accounts, SelectLoginAccountActivity.class);
		again.onBackPressed();
		assertEquals(again.getString(R.string.title_exit_app),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
