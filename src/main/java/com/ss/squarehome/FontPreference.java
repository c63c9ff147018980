/*
 * Opens a file chooser at the current font's folder, or at external storage, and stores the picked
 * file as the font path once it loads as a typeface. Once a path is stored, the summary shows it
 * instead of the static text.
 */
package com.ss.squarehome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.ss.utils.FileChoiceActivity;

import java.io.File;

/**
 * Font file of the custom typeface (key "font"): the absolute path of a font file picked with
 * FileChoiceActivity. P.loadCustomTypeface reads it with Typeface.createFromFile.
 */
public class FontPreference extends Preference {

	public FontPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public CharSequence getSummary() {
		String path = getPersistedString(null);
		return path != null ? path : super.getSummary();
	}

	@Override
	protected void onClick() {
		Intent intent = new Intent(getContext(), FileChoiceActivity.class);
		intent.putExtra("folderChoice", false);
		String path = getPersistedString(null);
		// getParentFile is null for a bare file name, and a folder that no longer exists also
		// falls back to external storage.
		File dir = path != null ? new File(path).getParentFile() : null;
		if (dir == null || !dir.isDirectory())
			dir = Environment.getExternalStorageDirectory();
		intent.putExtra("initDir", dir.getAbsolutePath());

		boolean started = IntentPicker.startForResult(getContext(), intent, R.string.choose_font, new PreferencesHost.OnActivityResultListener() {
			@Override
			public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("choice") != null)
					setFont(data.getStringExtra("choice"));
				return true;
			}
		});
		// When the chooser cannot be started, a toast says no file manager was found.
		if (!started)
			Toast.makeText(getContext(), R.string.on_file_manager_not_found, Toast.LENGTH_LONG).show();
	}

	private void setFont(String path) {
		try {
			// Only a test: the Typeface built here is discarded. A file that fails to load shows a
			// toast and stores nothing.
			Typeface.createFromFile(path);
		}
		catch (Exception e) {
			Toast.makeText(getContext(), R.string.on_invalid_font, Toast.LENGTH_LONG).show();
			return;
		}
		if (callChangeListener(path)) {
			persistString(path);
			// notifyChanged redraws the preference, so the summary shows the new path.
			notifyChanged();
		}
	}
}
