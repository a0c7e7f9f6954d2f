/*
 * Shows a dialog for picking a file path, starting in the external storage folder. The constructor
 * wires up a filter spinner, a file list, and the save/load and cancel buttons, then lists the
 * start folder. showFolder rebuilds the list and records currentLocation. Both the filter
 * spinner's listener and saveLoadClicked read that field, so a filter change re-lists the same
 * folder and a typed name is resolved against the folder on screen. Tapping a folder opens it, and
 * tapping a file copies its name into the name field. Only the save/load button hands a path to
 * the listener.
 */
package com.samsung.sprc.fileselector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.priritor.blockit.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Dialog to choose a file to save to or to load from. It opens in the external storage folder and
 * lists an entry to go up, the folders, and the files that the chosen filter lets through. The
 * chosen file's full path is handed to the listener.
 */
public class FileSelector {

	final Activity activity;
	final FileOperation operation;
	final OnHandleFileListener listener;
	/**
	 * Choices shown in the spinner; the first entry serves as the filter whenever the spinner
	 * reports no selection.
	 */
	final String[] filters;
	final Dialog dialog;
	final ListView fileList;
	final EditText fileName;
	final Spinner fileFilter;
	/**
	 * Folder now listed, set only by showFolder and used as the base for the typed file name.
	 */
	File currentLocation;

	public FileSelector(Activity activity, FileOperation operation,
			OnHandleFileListener listener, String[] filters) {
		this.activity = activity;
		this.operation = operation;
		this.listener = listener;
		this.filters = filters;

		dialog = new Dialog(activity);
		dialog.setContentView(R.layout.dialog);
		fileList = (ListView) dialog.findViewById(R.id.fileList);
		fileName = (EditText) dialog.findViewById(R.id.fileName);
		fileFilter = (Spinner) dialog.findViewById(R.id.fileFilter);

		fileFilter.setAdapter(new ArrayAdapter<String>(activity, R.layout.spinner_item, filters));
		fileFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Re-lists the folder on screen so that the file rows follow the newly chosen
				// filter; folder rows do not depend on the filter.
				showFolder(currentLocation);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = (File) parent.getItemAtPosition(position);
				// Folders, including the ".." row, which holds the parent File, open in place; a
				// file only fills the name field and leaves the dialog open.
				if (f.isDirectory()) {
					showFolder(f);
				} else {
					fileName.setText(f.getName());
				}
			}
		});

		Button saveLoad = (Button) dialog.findViewById(R.id.fileSaveLoad);
		saveLoad.setText(operation == FileOperation.SAVE ? R.string.saveButtonText
				: R.string.loadButtonText);
		saveLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveLoadClicked();
			}
		});
		dialog.findViewById(R.id.fileCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Listing the start folder last sets currentLocation before the user can press any button.
		showFolder(Environment.getExternalStorageDirectory());
	}

	public void show() {
		dialog.show();
	}

	/**
	 * An empty name shows a message and keeps the dialog open, and so does a load whose file does
	 * not exist. Otherwise the listener gets the absolute path of the name inside the shown
	 * folder, and the dialog closes. A save does not check whether the file exists, so the path of
	 * an existing file is passed on as well.
	 */
	void saveLoadClicked() {
		String name = fileName.getText().toString();
		File f = new File(currentLocation, name);
		if (name.length() == 0) {
			Toast.makeText(activity, R.string.fileNameFirstMessage, Toast.LENGTH_SHORT).show();
		} else if (operation == FileOperation.LOAD && !f.exists()) {
			Toast.makeText(activity, R.string.missingFile, Toast.LENGTH_SHORT).show();
		} else {
			listener.handleFile(f.getAbsolutePath());
			dialog.dismiss();
		}
	}

	/**
	 * Lists the folder: its parent first (shown as ".."), then its folders, then its files, each
	 * sorted by name.
	 */
	void showFolder(File folder) {
		currentLocation = folder;
		dialog.setTitle(folder.getAbsolutePath());
		String filter = (String) fileFilter.getSelectedItem();
		// Falls back to the first filter while the spinner has no selected item.
		if (filter == null) {
			filter = filters[0];
		}
		final File parent = folder.getParentFile();
		ArrayList<File> entries = new ArrayList<File>();
		if (parent != null) {
			entries.add(parent);
		}
		// listFiles returns null when the folder cannot be listed; treating that as empty leaves
		// only the ".." row.
		File[] files = folder.listFiles();
		if (files == null) {
			files = new File[0];
		}
		// Sorting once, before both passes, keeps folders and files each in pathname order. For
		// example, [b.txt, c/, a/] lists a/ and c/, then b.txt.
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				entries.add(f);
			}
		}
		for (File f : files) {
			// The filter applies only to files; every subfolder is listed.
			if (!f.isDirectory() && FileUtils.accept(f, filter)) {
				entries.add(f);
			}
		}
		fileList.setAdapter(new ArrayAdapter<File>(activity, android.R.layout.simple_list_item_1,
				entries) {
			@Override
			public View getView(int position, View convertView, ViewGroup viewGroup) {
				TextView tv = (TextView) super.getView(position, convertView, viewGroup);
				File f = getItem(position);
				int icon = R.drawable.file;
				// The parent is recognised by equality with the File captured for this listing,
				// which gives the ".." label and the up icon; every other folder gets the folder
				// icon.
				if (f.equals(parent)) {
					icon = R.drawable.up_folder;
				} else if (f.isDirectory()) {
					icon = R.drawable.folder;
				}
				tv.setText(f.equals(parent) ? ".." : f.getName());
				tv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
				return tv;
			}
		});
	}
}
