/*
 * Lets the user browse the file system and returns a chosen directory or file path to the activity
 * that started it. onCreate reads the start directory, the hidden-file, directory-selection and
 * suffix-filter options and a caller id from the intent extras. It lists the parent first, then
 * subdirectories, then matching files. Opening a subdirectory starts another instance for a
 * result. When any nested instance returns a path, onActivityResult forwards it and finishes, so
 * the whole chain unwinds to the original caller with the "chosenDir" and "caller" extras.
 */
package com.valsano.perfectplayer.util;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.lotus.live.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FilePicker extends ListActivity {

	/**
	 * Set by listEntries when the parent entry sits at index 0, so toDisplayNames can label that
	 * entry "[..]".
	 */
	private boolean hasParent = false;
	private boolean showHidden = false;
	/**
	 * Stays false when the intent has no extras at all, but becomes true when extras exist without
	 * a "selectDir" key.
	 */
	private boolean selectDirectory = false;
	private String filterExtension = null;
	private File currentDir;
	private String callerId = null;

	/**
	 * Result order is parent, then directories, then files when not selecting directories. An
	 * unreadable or unlistable directory yields only the parent.
	 */
	private ArrayList<File> listEntries(boolean dirsForSelection, boolean showHiddenFiles, String fileFilter) {

		ArrayList<File> result = new ArrayList<File>();

		File up = currentDir.getParentFile();
		if (up != null) {
			hasParent = true;
			result.add(up);
		}

		if (!currentDir.canRead()) {
			return result;
		}

		File[] files = currentDir.listFiles();
		if (files == null) {
			return result;
		}
		Arrays.sort(files);

		for (File f : files) {
			if (f.isDirectory() && (showHiddenFiles || !f.isHidden())) {
				result.add(f);
			}
		}

		if (!dirsForSelection) {
			for (File f : files) {
				if (f.isFile() && (showHiddenFiles || !f.isHidden())) {
					// Plain suffix match on the name: a filter of "txt" accepts both "a.txt" and
					// "atxt".
					if (TextUtils.isEmpty(fileFilter) || f.getName().endsWith(fileFilter)) {
						result.add(f);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Echoes the caller id so the launching activity can tell which request the path answers.
	 */
	private void returnChosenDir(String path) {
		Intent intent = new Intent();
		intent.putExtra("chosenDir", path);
		intent.putExtra("caller", callerId);
		setResult(RESULT_OK, intent);
		finish();
	}

	private String[] toDisplayNames(ArrayList<File> files) {
		String[] result = new String[files.size()];

		int i = 0;
		for (File f : files) {
			if (i == 0 && hasParent) {
				result[i] = "[..]";
			} else if (f.isDirectory()) {
				result[i] = "[" + f.getName() + "]";
			} else {
				result[i] = f.getName();
			}
			i++;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A nested picker reported a choice, so it is passed up and this instance finishes too.
		// Missing extras still return RESULT_OK, with a null path.
		if (requestCode == 23522432 && resultCode == RESULT_OK) {
			String path = null;
			Bundle bundle;
			if ((bundle = data.getExtras()) != null) {
				path = (String) bundle.get("chosenDir");
			}
			returnChosenDir(path);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		currentDir = Environment.getExternalStorageDirectory();

		if (extras != null) {
			String chooseDir = extras.getString("startDir");

			showHidden = extras.getBoolean("showHidden", false);
			selectDirectory = extras.getBoolean("selectDir", true);
			filterExtension = extras.getString("filterExt", null);
			callerId = extras.getString("caller", null);

			if (chooseDir != null) {
				File checkDir = new File(chooseDir);
				if (checkDir.isDirectory()) {
					currentDir = checkDir;
				} else {
					// Start path may be a file: fall back to its parent directory
					int sep = chooseDir.lastIndexOf('/');
					if (sep != -1) {
						checkDir = new File(chooseDir.substring(0, sep));
						if (checkDir.isDirectory()) {
							currentDir = checkDir;
						}
					}
				}
			}
		}

		setContentView(R.layout.chooser_list);
		setTitle(currentDir.getAbsolutePath());

		Button btnChoose = (Button) findViewById(R.id.btnChoose);
		String curDirName = currentDir.getName();
		// The root directory has an empty name, so the button reads "[/]".
		btnChoose.setText(String.format("[%s]", curDirName.length() == 0 ? "/" : curDirName));
		btnChoose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				returnChosenDir(currentDir.getAbsolutePath());
			}
		});
		// Must follow setOnClickListener, because registering a click listener makes the view
		// clickable again.
		if (!selectDirectory) {
			btnChoose.setClickable(false);
		}

		ListView lv = getListView();
		lv.setTextFilterEnabled(true);

		final ArrayList<File> entries = listEntries(selectDirectory, showHidden, filterExtension);
		final String[] names = toDisplayNames(entries);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item, names);
		setListAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				// The filtered list holds the same String instances as names, so match by identity.
				Object shown = arg0.getItemAtPosition(position);
				for (int i = 0; i < names.length; i++) {
					if (names[i] == shown) {
						position = i;
						break;
					}
				}
				// Files return at once. Directories open a new picker with the same options, and
				// its result arrives in onActivityResult under the matching request code.
				if (entries.get(position).isFile()) {
					returnChosenDir(entries.get(position).getAbsolutePath());
				} else if (entries.get(position).isDirectory()) {
					String newPath = entries.get(position).getAbsolutePath();
					Intent intent = new Intent(FilePicker.this, FilePicker.class);
					intent.putExtra("startDir", newPath);
					intent.putExtra("showHidden", showHidden);
					intent.putExtra("selectDir", selectDirectory);
					intent.putExtra("filterExt", filterExtension);
					intent.putExtra("caller", callerId);
					startActivityForResult(intent, 23522432);
				}
			}
		});
	}
}
