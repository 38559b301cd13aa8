/*
 * Shows four settings rows, each with a title and a value taken from shared preferences, and edits
 * them through dialogs. settingValues and settingSecValues are parallel arrays that the adapter
 * reads by position. secondaryValues refreshes the values in place, then notifyDataSetChanged
 * redraws them; this runs on every resume and after each saved change. The row positions 0 to 3
 * match the cases in onItemClick.
 */
package com.vallerio.mobilejira;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.vallerio.mobilejira.helper.JiraConstants;
import com.vallerio.mobilejira.models.IssueSearchFilter;

import java.util.ArrayList;
import java.util.Arrays;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.NumberPicker;
import org.holoeverywhere.widget.Toast;

public class SettingsActivity extends MobileJiraBaseActivity implements
		AdapterView.OnItemClickListener {

	private ListView listView;
	/**
	 * Row order here fixes both the index used in settingSecValues and the case numbers in
	 * onItemClick.
	 */
	private String[] settingValues = { "Login Accounts",
			"Issues List Download Limit", "Default Filter", "About" };
	private SharedPreferences jiraSharedPreferences;
	/**
	 * The stored default filter is an index into this array, so any stored value must lie between
	 * 0 and 2.
	 */
	private String[] defaultFilterChoices = { "Default", "Assigned to me",
			"Reporting to me" };
	private String[] settingSecValues;
	private SettingsListAdapter settingsAdapter;

	/**
	 * Cached by secondaryValues so the dialogs open with the current value preselected.
	 */
	private int initialDownloadLimit;
	private int initialDefaultFilter;

	/**
	 * @return ArrayList String of setting values to be displayed in the list
	 */
	private ArrayList<String> createSettingStringsArray() {

		ArrayList<String> settingStringsArrayList = new ArrayList<String>(
				Arrays.asList(settingValues));
		return settingStringsArrayList;
	}

	/**
	 * fill secondary values for each setting
	 */
	private void secondaryValues() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				JiraConstants.PREFS_NAME, Context.MODE_PRIVATE);
		String accountName = sharedPreferences.getString(
				JiraConstants.PREFS_ACCOUNT_NAME, null);
		// Each slot matches the title at the same index: 0 is the account name, 1 the download
		// limit (20 when unset), 2 the filter label and 3 a fixed version text.
		settingSecValues[0] = accountName;

		initialDownloadLimit = jiraSharedPreferences.getInt(
				JiraConstants.PREFS_ISSUELIST_DOWNLOAD_LIMIT,
				20);

		// When no filter is stored, the default is the index of None in DefaultFilterType, and
		// that index then selects the label from defaultFilterChoices.
		initialDefaultFilter = jiraSharedPreferences.getInt(
				JiraConstants.PREFS_DEFAULT_FILTER,
				IssueSearchFilter.DefaultFilterType.indexOf(IssueSearchFilter.DefaultFilterType.None));

		settingSecValues[1] = String.valueOf(initialDownloadLimit);

		settingSecValues[2] = defaultFilterChoices[initialDefaultFilter];

		settingSecValues[3] = "Version 0.9";

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		jiraSharedPreferences = this.getSharedPreferences(
				JiraConstants.PREFS_NAME,
				MobileJiraBaseActivity.MODE_PRIVATE);

		listView = (ListView) findViewById(R.id.settingsList);

		// Sized to match settingValues so that getView can read both arrays at every position the
		// adapter reports.
		settingSecValues = new String[settingValues.length];
		listView.setOnItemClickListener(this);

		// The adapter keeps these two array references, so later writes into settingSecValues show
		// up after notifyDataSetChanged.
		settingsAdapter = new SettingsListAdapter(this, settingValues,
				settingSecValues);

		listView.setAdapter(settingsAdapter);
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

	/*
	 * (non-JavaDoc) update listview of settings by notifying its adapter.
	 */
	private void updateSettigsList() {
		secondaryValues();
		settingsAdapter.notifyDataSetChanged();
	}

	/**
	 * Checks if any user has already logged in.....
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPreferences = getSharedPreferences(
				JiraConstants.PREFS_NAME, Context.MODE_PRIVATE);
		String accountName = sharedPreferences.getString(
				JiraConstants.PREFS_ACCOUNT_NAME, null);
		// With no logged-in account, the settings screen closes.
		if (accountName == null) {
			finish();
		}
		updateSettigsList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (position) {

		// Login accounts
		case 0: {
			Intent selectLoginAccIntent = new Intent(this,
					SelectLoginAccountActivity.class);
			startActivity(selectLoginAccIntent);
		}
			break;

		// Issue limit
		case 1: {
			// The picker allows 5 to 100 without wrapping and starts at the currently stored
			// limit; only OK writes the chosen value.
			final NumberPicker numberPicker = new NumberPicker(this);
			numberPicker.setMaxValue(100);
			numberPicker.setMinValue(5);
			numberPicker.setWrapSelectorWheel(false);
			numberPicker.setValue(initialDownloadLimit);

			new AlertDialog.Builder(this)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									int selectedDownloadLimit = numberPicker
											.getValue();
									SharedPreferences.Editor prefsEditor = jiraSharedPreferences
											.edit();
									prefsEditor
											.putInt(JiraConstants.PREFS_ISSUELIST_DOWNLOAD_LIMIT,
													selectedDownloadLimit);
									prefsEditor.commit();
									// Re-reads the preferences so the row shows the new limit and
									// the cached value used next time is updated.
									updateSettigsList();

								}
							}).setNegativeButton(android.R.string.cancel, null)
					.setView(numberPicker).setTitle("Select Download Limit")
					.show();
		}
			break;

		// Default Filter
		case 2: {
			new AlertDialog.Builder(this)
					.setTitle("Select one of the options!!")
					.setSingleChoiceItems(defaultFilterChoices,
							initialDefaultFilter, null)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									AlertDialog dialogInstance = (AlertDialog) dialog;
									int selectedFilter = dialogInstance
											.getListView()
											.getCheckedItemPosition();
									SharedPreferences.Editor prefsEditor = jiraSharedPreferences
											.edit();
									prefsEditor.putInt(
											JiraConstants.PREFS_DEFAULT_FILTER,
											selectedFilter);
									prefsEditor.commit();
									updateSettigsList();
								}
							}).show();
		}
			break;

		case 3: {
			View inflate = getLayoutInflater().inflate(
					R.layout.about_mobilejira, null);
			new AlertDialog.Builder(this).setView(inflate).show();

		}
			break;

		default: {
			Toast.makeText(this, "Default Tapped (Something wrong)!!",
					Toast.LENGTH_SHORT).show();
		}
			break;
		}
	}

	/**
	 * Binds each position to a two-line built-in row, with the title on top and the current value
	 * beneath it.
	 */
	private class SettingsListAdapter extends BaseAdapter {

		private Activity activity;
		private String[] titles;
		private String[] subtitles;
		private LayoutInflater inflater = null;

		public SettingsListAdapter(Activity _activity, String[] _titles,
				String[] _subtitles) {
			activity = _activity;
			titles = _titles;
			subtitles = _subtitles;
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// subtitles must be at least as long as titles, since getView reads both at the same
			// position.
			return titles.length;
		}

		public Object getItem(int position) {
			return titles[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;

			// New rows are inflated once and their two TextViews cached in a ViewHolder tag;
			// recycled rows reuse that holder and skip the lookups.
			if (convertView == null) {
				vi = inflater.inflate(android.R.layout.simple_list_item_2, null);
				holder = new ViewHolder();
				holder.text1 = (TextView) vi.findViewById(android.R.id.text1);
				holder.text2 = (TextView) vi.findViewById(android.R.id.text2);
				vi.setTag(holder);
			} else
				holder = (ViewHolder) vi.getTag();

			holder.text1.setText(titles[position]);
			holder.text2.setText(subtitles[position]);

			return vi;
		}

		public class ViewHolder {
			public TextView text1;
			public TextView text2;

		}
	}
}
