/*
 * Builds a storage browser whose list rows and the parallel entries list are both rebuilt by
 * openDirectory on every move, starting from external storage in the constructor. A row click
 * reads the File at the same position in entries, so the two lists must always be filled in the
 * same order. A folder reloads both lists in place. A file is passed to the handler before the
 * dialog closes.
 */
package com.vallerio.mobilejira;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A dialog that browses the device's storage, starting at the external storage directory. The
 * list shows ".." (up to the parent folder) first, then the folders (with a trailing "/") and
 * then the files of the current folder, each sorted by name. Tapping a folder or ".." opens it;
 * tapping a file hands its absolute path to the handler and closes the dialog.
 */
public class FilePickerDialog extends Dialog {

	public interface FilePickerDialogHandler {
		public void onSelectionHandler(FilePickerDialog filePickerDialog, String selectedFilePath);
	}

	private static final String PARENT_DIRECTORY_ENTRY = "..";

	private final FilePickerDialogHandler handler;
	private final ArrayAdapter<String> adapter;
	// The file behind each list row, in the same order as the adapter's texts.
	private final List<File> entries = new ArrayList<File>();

	public FilePickerDialog(Activity activity, String title, FilePickerDialogHandler handler) {
		super(activity);
		this.handler = handler;
		setTitle(title);

		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new ArrayList<String>());
		ListView listView = new ListView(activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position indexes entries directly; this holds only because
				// openDirectory adds each File and its label together, in the same order.
				File selected = entries.get(position);
				if (selected.isDirectory()) {
					openDirectory(selected);
				} else {
					FilePickerDialog.this.handler.onSelectionHandler(FilePickerDialog.this,
							selected.getAbsolutePath());
					dismiss();
				}
			}
		});
		setContentView(listView);

		// The first folder is listed here, before the dialog is shown, so the adapter and the
		// click listener must already exist.
		openDirectory(Environment.getExternalStorageDirectory());
	}

	private void openDirectory(File directory) {
		entries.clear();
		adapter.clear();

		File parentDirectory = directory.getParentFile();
		// getParentFile returns null at a filesystem root, so no ".." row appears there.
		if (parentDirectory != null) {
			entries.add(parentDirectory);
			adapter.add(PARENT_DIRECTORY_ENTRY);
		}

		File[] children = directory.listFiles();
		// listFiles returns null when the folder cannot be read, and then the list holds only the
		// ".." row.
		if (children != null) {
			Arrays.sort(children, new Comparator<File>() {
				@Override
				public int compare(File first, File second) {
					// Folders come before files, and names compare ignoring case within each
					// group; for example "Zeta", "beta.txt" and "Alpha.txt" list as "Zeta/",
					// "Alpha.txt", "beta.txt".
					if (first.isDirectory() != second.isDirectory()) {
						return first.isDirectory() ? -1 : 1;
					}
					return first.getName().compareToIgnoreCase(second.getName());
				}
			});
			for (File child : children) {
				entries.add(child);
				adapter.add(child.isDirectory() ? child.getName() + File.separator : child.getName());
			}
		}
		adapter.notifyDataSetChanged();
	}
}
