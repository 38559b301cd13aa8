/*
 * Lists the entries of the accounts directory and lets the user open one for editing, create a new
 * one, or delete or rename one through a long-press menu. Taps and the create button hand off to
 * LoginActivity with intent extras that tell it which mode to use. The same accountsJsonFilesList
 * backs the adapter and is read by the click, menu, delete and rename code, so it must stay in
 * step with the directory. It is rebuilt from disk in onResume and edited in place after a delete.
 * Deleting the logged-in account resets user data and restarts this screen with exitApp set, so
 * pressing back then asks before leaving.
 */
package com.vallerio.mobilejira;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.vallerio.mobilejira.helper.HelperClass;
import com.vallerio.mobilejira.helper.JiraConstants;
import com.vallerio.mobilejira.models.Account;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;

public class SelectLoginAccountActivity extends MobileJiraBaseActivity {

	private ListView loginAccountsList;
	/**
	 * Backing list of the ArrayAdapter; list positions index straight into it, so it must never be
	 * replaced by another list once the adapter exists.
	 */
	private ArrayList<String> accountsJsonFilesList;

	private String EXIT_APP_PARAM = "exitAppParam";

	/**
	 * Read from the launching intent; when true, pressing back asks for confirmation instead of
	 * just closing.
	 */
	private boolean exitApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_login_account_layout);

		if (getIntent().getExtras() != null) {
			exitApp = getIntent().getExtras().getBoolean(EXIT_APP_PARAM);
		}

		loginAccountsList = (ListView) findViewById(R.id.selectLoginAccountList);
		TextView emptyListTxtView = (TextView) findViewById(R.id.empty_accounts_list);
		loginAccountsList
				.setOnItemClickListener(loginAccountsListItemListener);
		loginAccountsList.setEmptyView(emptyListTxtView);

		Button createNewAccountBtn = (Button) findViewById(R.id.createNewAccountBtn);
		createNewAccountBtn.setOnClickListener(createNewAccountListener);

		// Long-pressing a row opens the Delete/Rename menu built in onCreateContextMenu.
		registerForContextMenu(loginAccountsList);
	}

	@Override
	protected void onResume() {
		super.onResume();

		File accountsDir = HelperClass.getAccountsDirectory(this);
		String[] filesStringArr = accountsDir.list();

		// to convert array to list
		List<String> filesNewList = Arrays.asList(filesStringArr);

		// First resume creates the adapter around the list; later resumes refill the same list
		// object so the existing adapter, which keeps that reference, only needs
		// notifyDataSetChanged.
		if (accountsJsonFilesList == null) {
			accountsJsonFilesList = new ArrayList<String>(filesNewList);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, accountsJsonFilesList);
			loginAccountsList.setAdapter(adapter);
		} else {
			accountsJsonFilesList.clear();
			accountsJsonFilesList.addAll(filesNewList);

			ArrayAdapter<String> adapter = (ArrayAdapter<String>) loginAccountsList
					.getAdapter();
			adapter.notifyDataSetChanged();
		}

	}

	private AdapterView.OnItemClickListener loginAccountsListItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent selectAccountIntent = new Intent(
					SelectLoginAccountActivity.this, LoginActivity.class);
			// The list entry at the tapped position is the account name passed to LoginActivity
			// for editing.
			selectAccountIntent
					.putExtra(JiraConstants.KEY_EDIT_ACCOUNT,
							accountsJsonFilesList.get(position));
			selectAccountIntent.putExtra(JiraConstants.KEY_IS_EDITING_ACCOUNT,
					true);
			startActivity(selectAccountIntent);
		}
	};

	private View.OnClickListener createNewAccountListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent selectAccountIntent = new Intent(
					SelectLoginAccountActivity.this, LoginActivity.class);
			selectAccountIntent.putExtra(
					JiraConstants.KEY_CREATE_NEW_ACCOUNT, true);
			startActivity(selectAccountIntent);
		}
	};

	/**
	 * Saved when the context menu opens so onContextItemSelected knows which row was long-pressed;
	 * it is cleared after each selection.
	 */
	AdapterView.AdapterContextMenuInfo localMenuInfo;

	@Override
	public void onCreateContextMenu(ContextMenu menu, final View v,
			android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v == loginAccountsList) {

			localMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

			menu.setHeaderTitle(accountsJsonFilesList
					.get(localMenuInfo.position));

			String[] menuItems = { "Delete", "Rename" };
			for (int i = 0; i < menuItems.length; i++) {
				// Item ids equal the array indices, so id 0 means Delete and id 1 means Rename in
				// onContextItemSelected.
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		int menuItemIndex = item.getItemId();
		Integer position = localMenuInfo.position;
		switch (menuItemIndex) {
		case 0:
			deleteAccount(position);
			break;
		case 1:
			renameAccount(position);
			break;
		default:
			break;
		}

		localMenuInfo = null;
		return true;
	}

	private void deleteAccount(final int position) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				JiraConstants.PREFS_NAME, Context.MODE_PRIVATE);
		String accountName = sharedPreferences.getString(
				JiraConstants.PREFS_ACCOUNT_NAME, null);
		// An account is active when its name matches the stored account name; if none is stored,
		// equals(null) is false and the account counts as inactive.
		final boolean deleteActiveAccount = accountsJsonFilesList.get(position)
				.equals(accountName);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Delete Account??");
		if (!deleteActiveAccount)
			alert.setMessage("Do you really want to delete '"
					+ accountsJsonFilesList.get(position) + "'?");
		else
			alert.setMessage("Do you really want to delete '"
					+ accountsJsonFilesList.get(position)
					+ "'? You are logged in with this account. Then you have to select other account or you will be logged off where you can create new account.");

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				String nameOfFileToDelete = accountsJsonFilesList.get(position);

				// Builds the full path by joining the accounts directory's absolute path and the
				// entry name with a slash.
				String fullFilepath = HelperClass
						.getAccountsDirectory(SelectLoginAccountActivity.this)
						.getAbsolutePath()
						+ "/"
						+ nameOfFileToDelete;
				File fileToDelete = new File(fullFilepath);
				try {
					HelperClass.deleteFile(fileToDelete);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// For an inactive account, removing the row by position and notifying the adapter
				// is enough; the file is already gone from disk.
				if (!deleteActiveAccount) {

					// removing file from the list so, change of data can be
					// notified to the list.
					accountsJsonFilesList.remove(position);
					ArrayAdapter<String> adapter = (ArrayAdapter<String>) loginAccountsList
							.getAdapter();
					adapter.notifyDataSetChanged();
				} else {
					// The logged-in account was removed, so user data is reset and this screen
					// restarts on top of a cleared back stack with exitApp set, which makes back
					// ask before exiting.
					HelperClass.resetUserData(
							SelectLoginAccountActivity.this, true);

					Intent intent = new Intent(
							SelectLoginAccountActivity.this,
							SelectLoginAccountActivity.class);
					intent.putExtra(EXIT_APP_PARAM, true);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}
		});

		alert.setNegativeButton("Cancel", null);
		alert.show();
	}

	private void renameAccount(final int position) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				JiraConstants.PREFS_NAME, Context.MODE_PRIVATE);
		String accountName = sharedPreferences.getString(
				JiraConstants.PREFS_ACCOUNT_NAME, null);
		final String accNameFromList = accountsJsonFilesList.get(position);
		final boolean renameActiveAccount = accNameFromList.equals(accountName);

		// Only the name and the active flag are captured now; the rename itself happens when the
		// dialog is dismissed.
		final RenameAccountDialog dialog = new RenameAccountDialog(this, accNameFromList,
				renameActiveAccount);
		dialog.show();
	}

	/**
	 * Wraps an AlertDialog holding a single text field with the current name. OK has no click
	 * handler, so pressing it just dismisses the dialog and onDismiss treats that as a
	 * confirmation. Cancel and back both set canceled, so their dismissal changes nothing. Invalid
	 * input shows a toast and reopens the dialog.
	 */
	class RenameAccountDialog implements DialogInterface.OnDismissListener,
			DialogInterface.OnCancelListener {

		private final AlertDialog alertDialog;

		/**
		 * Set to false by show() and to true by the Cancel button or a cancel; onDismiss reads it
		 * to tell OK from Cancel.
		 */
		private Boolean canceled;

		private LinearLayout linearLayout;
		private final String accNameFromList;
		private final EditText editText;
		private boolean renameActiveAccount;

		RenameAccountDialog(Context context, String accNameFromList,
				boolean renameActiveAccount) {

			this.accNameFromList = accNameFromList;
			this.renameActiveAccount = renameActiveAccount;

			linearLayout = new LinearLayout(context);
			ViewGroup.LayoutParams MATCH_MATCH_LAYOUT = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			linearLayout.setLayoutParams(MATCH_MATCH_LAYOUT);
			linearLayout.setPadding(10, 10, 10, 10);
			editText = new EditText(context);

			editText.setLayoutParams(MATCH_MATCH_LAYOUT);
			editText.setText(accNameFromList);

			linearLayout.addView(editText);

			alertDialog = buildAlertDialog(context);
			alertDialog.setOnDismissListener(this);
			alertDialog.setOnCancelListener(this);

			show();
		}

		private AlertDialog buildAlertDialog(Context context) {
			return new AlertDialog.Builder(context)
					.setTitle(
							"Rename the account with the name '"
									+ accNameFromList + "'")
					.setView(linearLayout).setPositiveButton("OK", null)
					.setNegativeButton("Cancel", clickListener).create();
		}

		public void show() {
			// Resets the flag on each showing so that a dialog reopened after invalid input can
			// still be confirmed.
			canceled = false;
			alertDialog.show();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (!canceled) {
				// Input is trimmed and then checked in order: empty, unchanged, already in the
				// list. For example, " work " becomes "work" and, if "work" is listed, the user
				// sees "This name already exists." and the dialog reopens.
				String name = editText.getText().toString().trim();
				if (name.equals("")) {
					Toast.makeText(
							SelectLoginAccountActivity.this,
							"Please specify an account name.",
							Toast.LENGTH_SHORT).show();
					show();
				} else if (name.equals(accNameFromList)) {
					Toast.makeText(
							SelectLoginAccountActivity.this,
							"This is the currrent name of your account.",
							Toast.LENGTH_SHORT).show();
					show();
				} else if (accountsJsonFilesList.contains(name)) {
					Toast.makeText(SelectLoginAccountActivity.this,
							"This name already exists.", Toast.LENGTH_SHORT)
							.show();
					show();
				} else {
					String currentFilePathToAccountsFile = HelperClass
							.getAccountsDirectory(SelectLoginAccountActivity.this)
							+ File.separator + accNameFromList;
					File accountJsonFile = new File(
							currentFilePathToAccountsFile);
					String newFilePath = HelperClass
							.getAccountsDirectory(SelectLoginAccountActivity.this)
							+ File.separator + name;
					File newFile = new File(newFilePath);
					// The account entry is renamed on disk. On success, a rename of the active
					// account also updates both the last-login and current account-name
					// preferences to the new name.
					if (accountJsonFile.exists()) {
						boolean renameTo = accountJsonFile.renameTo(newFile);
						if (renameTo) {
							Toast.makeText(SelectLoginAccountActivity.this,
									"Account renamed.", Toast.LENGTH_SHORT)
									.show();
							if (renameActiveAccount) {
								SharedPreferences preferences = getSharedPreferences(
										JiraConstants.PREFS_NAME, Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = preferences
										.edit();
								editor.putString(
										JiraConstants.PREFS_LAST_LOGIN_ACC,
										name);
								editor.putString(
										JiraConstants.PREFS_ACCOUNT_NAME, name);
								editor.commit();
							}
							/**
							 * rename account name inside file....
							 */

							String filePathToAccountsFile = HelperClass
									.getAccountsDirectory(SelectLoginAccountActivity.this)
									+ File.separator
									+ name
									+ File.separator
									+ "LoginDetails";
							File oldFile = new File(filePathToAccountsFile);
							String fileContent = HelperClass
									.getFileContent(filePathToAccountsFile);

							// The stored details are decrypted, the old file is deleted, the
							// account name inside is set to the new name, and the details are
							// encrypted and saved again at the same path.
							Account decryptedAccountDetails = HelperClass
									.decryptAccountDetails(fileContent);

							try {
								HelperClass.deleteFile(oldFile);
							} catch (IOException e) {
								e.printStackTrace();
							}
							/**
							 * Set the new account name on the decrypted
							 * details before writing them back.
							 */
							decryptedAccountDetails.setAccountName(name);

							String encryptAccountDetails = HelperClass
									.encryptAccountDetails(decryptedAccountDetails);

							HelperClass.saveFile(filePathToAccountsFile,
									encryptAccountDetails);

							// Calling onResume reloads the list from the directory so the renamed
							// entry appears.
							onResume();

						} else {
							Toast.makeText(SelectLoginAccountActivity.this,
									"Error occured.", Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						Toast.makeText(SelectLoginAccountActivity.this,
								"Account does not exist.", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		}

		private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				canceled = true;
			}
		};

		@Override
		public void onCancel(DialogInterface dialog) {
			canceled = true;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Closes this screen when a request with the auto-login code comes back successful.
		if (requestCode == JiraConstants.AUTO_LOGIN_REQ_CODE) {
			if (resultCode == RESULT_OK) {
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (exitApp) {
			// Only the confirm button finishes the activity; the negative listener does nothing,
			// so the user stays on this screen.
			DialogInterface.OnClickListener onPositiveButtonClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			};

			DialogInterface.OnClickListener onNegativeButtonClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			HelperClass.showConfirmAlert(SelectLoginAccountActivity.this,
					getString(R.string.title_exit_app),
					getString(R.string.msg_exit_app),
					onPositiveButtonClickListener,
					onNegativeButtonClickListener);

		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// References are dropped so listeners and list data are not held after the activity is
		// destroyed.
		accountsJsonFilesList = null;
		loginAccountsList = null;
		localMenuInfo = null;
		loginAccountsListItemListener = null;
		createNewAccountListener = null;
	}
	
	/**
	 * Used for tracking of Google Analytics.
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	/**
	 * Used for tracking of Google Analytics.
	 */
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
