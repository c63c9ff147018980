/*
 * Browses the file system in a list and returns an absolute path as the activity result. onCreate
 * reads the intent extras, resolves a start folder, wires the adapter and buttons, then calls
 * show. show refills the shared files list and sets the current folder. A tap on a folder calls
 * show again, while a tap on a file or the select button calls choose, which sets RESULT_OK with
 * the path and finishes. Close finishes with RESULT_CANCELED and no data.
 */
package com.ss.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.squarehome.R;

/**
 * Picks a folder ("folderChoice" true: the folder shown is chosen with the select button) or a file
 * (a tap on a file chooses it). Starts in "initDir" (a File or a path). The result extra "choice"
 * is the absolute path of the choice.
 */
public class FileChoiceActivity extends Activity {

	private boolean folderChoice;
	/**
	 * The folder listed now. The adapter's ".." test and the select button both read it, so show
	 * must set it before either is used.
	 */
	private File current;
	/**
	 * Backing list shared with the adapter. show clears and refills it in place and then notifies
	 * the adapter, so this same instance must stay in use.
	 */
	private final ArrayList<File> files = new ArrayList<File>();
	private ArrayAdapter<File> adapter;
	private TextView textCurrent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_choice_activity);

		folderChoice = getIntent().getBooleanExtra("folderChoice", false);
		// The extra may be a File, or anything else whose toString is taken as a path. No extras
		// at all leaves dir null, and it falls back to external storage.
		Object initDir = getIntent().getExtras() == null ? null : getIntent().getExtras().get("initDir");
		File dir = null;
		if (initDir instanceof File)
			dir = (File) initDir;
		else if (initDir != null)
			dir = new File(initDir.toString());
		if (dir == null)
			dir = Environment.getExternalStorageDirectory();
		// A missing folder falls back to the nearest one that exists.
		while (dir != null && !dir.isDirectory())
			dir = dir.getParentFile();
		// Reached when the walk runs out of parents, e.g. a relative name like "x" has no parent
		// file; the filesystem root is used then.
		if (dir == null)
			dir = new File("/");

		textCurrent = (TextView) findViewById(R.id.textCurrent);
		ListView list = (ListView) findViewById(R.id.listFiles);
		adapter = new ArrayAdapter<File>(this, 0, files) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = View.inflate(getContext(), R.layout.file_choice_item, null);
				File f = getItem(position);
				// Row 0 is the parent folder only when current has one, because show adds it first
				// in that case. That row is labelled ".." instead of its own name; at the root no
				// row gets that label.
				boolean up = current.getParentFile() != null && position == 0;
				((ImageView) convertView.findViewById(R.id.icon)).setImageResource(
						f.isDirectory() ? R.drawable.ic_folder : R.drawable.ic_file);
				((TextView) convertView.findViewById(R.id.text1)).setText(up ? ".." : f.getName());
				return convertView;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Folders, including the ".." row, are opened. In folder mode the list holds no
				// files, so a choice there only comes from the select button.
				File f = files.get(position);
				if (f.isDirectory())
					show(f);
				else
					choose(f);
			}
		});

		View btnSelect = findViewById(R.id.btnSelect);
		// The select button is only offered in folder mode; file mode chooses by tapping a file.
		btnSelect.setVisibility(folderChoice ? View.VISIBLE : View.GONE);
		btnSelect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				choose(current);
			}
		});
		findViewById(R.id.btnClose).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		show(dir);
	}

	/**
	 * Lists dir: its parent first (".."), then its folders and, when a file is chosen, its files,
	 * each sorted by name. Hidden entries are left out.
	 */
	private void show(File dir) {
		// current is set before listing so that the adapter's ".." test, which reads
		// current.getParentFile, matches the rows about to be built.
		current = dir;
		textCurrent.setText(dir.getAbsolutePath());
		files.clear();
		if (dir.getParentFile() != null)
			files.add(dir.getParentFile());
		File[] list = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				// A name starting with a dot is left out even where isHidden does not report it.
				// In folder mode, files are filtered out here.
				return !f.isHidden() && !f.getName().startsWith(".") && (f.isDirectory() || !folderChoice);
			}
		});
		// listFiles returns null when the folder cannot be read, which leaves only the ".." row.
		if (list != null) {
			Arrays.sort(list, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					// Folders sort before files, then names compare ignoring case: folder "Zeta"
					// precedes file "a.txt", while files "a.txt" and "B.txt" keep that order.
					if (a.isDirectory() != b.isDirectory())
						return a.isDirectory() ? -1 : 1;
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			files.addAll(Arrays.asList(list));
		}
		// The adapter wraps the same files list, so this redraws the rows without a new adapter.
		adapter.notifyDataSetChanged();
	}

	private void choose(File f) {
		Intent data = new Intent();
		// The path is made absolute, so a relative initDir still gives the caller a full path.
		data.putExtra("choice", f.getAbsolutePath());
		setResult(RESULT_OK, data);
		finish();
	}
}
