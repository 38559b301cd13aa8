/*
 * Lists the files in the app's template directory and lets the user start a new issue from one of
 * them, start one without a template, or delete one. onResume rereads the directory each time the
 * screen comes back and refreshes filesList in place, because the ArrayAdapter was built on that
 * same list. A tap reads the chosen file into one string and sends it to EditNCreateIssueActivity
 * under SELECTED_TEMPLATE_KEY. A long press opens a one-item context menu, and choosing it leads
 * to a confirm dialog that deletes the file and its list entry.
 */
package com.vallerio.mobilejira;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.vallerio.mobilejira.helper.HelperClass;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.Toast;

@SuppressWarnings("deprecation")
public class TemplateSelectActivity extends MobileJiraBaseActivity {

	/**
	 * Intent extra key under which the full template text is passed to the issue editor.
	 */
	public static String SELECTED_TEMPLATE_KEY = "selectedTemplateKey";

	private ListView selectTemplateList;

	/**
	 * File names shown in the list; the adapter wraps this exact list, so its positions match the
	 * rows and it must be changed in place, never replaced.
	 */
	private ArrayList<String> filesList;

	private AdapterView.OnItemClickListener templateListItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String selectedFileName = filesList.get(position);
			Intent createBugActivityIntent = new Intent(
					TemplateSelectActivity.this,
					EditNCreateIssueActivity.class);

			// Load Template here
			File templateDir = HelperClass
					.getTemplateDirectory(TemplateSelectActivity.this);
			File templateFile = new File(templateDir.getAbsolutePath() + "/"
					+ selectedFileName);

			// Reading the file
			StringBuilder template = new StringBuilder();
			// Each line is appended followed by '\n', so a file holding "a\nb" with no final
			// newline becomes "a\nb\n". If reading fails, the text read so far, possibly empty, is
			// still sent.
			try {
				BufferedReader br = new BufferedReader(new FileReader(
						templateFile));
				String line;

				while ((line = br.readLine()) != null) {
					template.append(line);
					template.append('\n');
				}
				br.close();
			} catch (IOException e) {

			}

			createBugActivityIntent.putExtra(SELECTED_TEMPLATE_KEY,
					template.toString());
			Toast.makeText(TemplateSelectActivity.this,
					"Creating issue using '" + selectedFileName
							+ "' template",
					Toast.LENGTH_SHORT).show();
			startActivity(createBugActivityIntent);
		}

	};

	/**
	 * Set when the context menu opens and read when its item is chosen, carrying the long-pressed
	 * row's position between the two callbacks.
	 */
	private AdapterView.AdapterContextMenuInfo localMenuInfo;

	private View.OnClickListener createWithoutTemplateBtnListener = new View.OnClickListener() {

		public void onClick(View v) {
			Intent createBugActivityIntent = new Intent(
					TemplateSelectActivity.this,
					ProjectNIssueTypeActivity.class);
			startActivity(createBugActivityIntent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.template_select_layout);

		selectTemplateList = (ListView) this
				.findViewById(R.id.selectTemplateList);
		selectTemplateList
				.setOnItemClickListener(templateListItemClickListener);

		registerForContextMenu(selectTemplateList); // Register for Long Click
													// event on ListView items
		TextView textView = (TextView) findViewById(R.id.empty_temp_select_list);
		selectTemplateList.setEmptyView(textView);

		Button createWithoutTemplateBtn = (Button) this
				.findViewById(R.id.createWithoutTemplateBtn);
		createWithoutTemplateBtn.setOnClickListener(createWithoutTemplateBtnListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Get List of Files from Template Directory
		File templateDir = HelperClass
				.getTemplateDirectory(TemplateSelectActivity.this);
		String[] filesStringArr = templateDir.list();
		List<String> filesNewList = Arrays.asList(filesStringArr);

		// The first resume creates the adapter over filesList; later resumes refill the same list
		// and notify the adapter, so files added or removed elsewhere show up.
		if (filesList == null) {
			filesList = new ArrayList<String>(filesNewList);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, filesList);
			selectTemplateList.setAdapter(adapter);
		} else {

			filesList.clear();
			filesList.addAll(filesNewList);
			ArrayAdapter<String> adapter = (ArrayAdapter<String>) selectTemplateList
					.getAdapter();
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			android.view.ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		if (v == selectTemplateList) {

			localMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle(filesList
					.get(localMenuInfo.position));

			// Only one item exists, with id 0, so onContextItemSelected treats any selection as
			// Delete.
			String[] menuItems = new String[] { "Delete" };
			for (int i = 0; i < menuItems.length; i++) {
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The position is copied out before localMenuInfo is cleared; the dialog listener in
		// deleteTemplate captures it as a final int.
		final Integer position = localMenuInfo.position;
		deleteTemplate(position);
		localMenuInfo = null;
		return true;
	}

	private void deleteTemplate(final int position) {
		// set alert to delete template
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Are you sure??");
		alert.setMessage("Do you really want to delete '"
				+ filesList.get(position) + "'?");
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Delete Template
				String nameOfFileToDelete = filesList.get(position);

				// Deleting template
				String fullFilepath = HelperClass
						.getTemplateDirectory(TemplateSelectActivity.this)
						.getAbsolutePath() + "/" + nameOfFileToDelete;
				File fileToDelete = new File(fullFilepath);

				// The file is removed from disk first, then from filesList at the same position,
				// and the notify redraws the list; the dialog's Cancel button does nothing.
				fileToDelete.delete();
				filesList.remove(position);
				((ArrayAdapter<String>) selectTemplateList
						.getAdapter())
						.notifyDataSetChanged();

			}
		});
		alert.setNegativeButton("Cancel", null);
		alert.show();
	}

	/**
	 * Starts and stops analytics tracking in step with the activity's visible lifetime.
	 */
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
