/*
 * Polls ActivityManager for the memory tile every INTERVAL through DataProvider's tick. bind
 * formats the available bytes with formatSize. When the total is known, it shows the used share as
 * the value; otherwise it splits the formatted size at its space into number and unit.
 */
package com.ss.squarehome.provider;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.view.View;

import com.ss.squarehome.R;
import com.ss.squarehome.SquareForm;
import com.ss.squarehome.U;

import java.util.Locale;

/**
 * Memory in use in percent and the available memory, from ActivityManager.MemoryInfo; read again
 * every few seconds while the tile is shown. Before API 16 the total is unknown and only the
 * available memory is shown.
 */
class MemoryUsage extends DataProvider {
	/**
	 * Read again every 5 seconds.
	 */
	private static final long INTERVAL = 5000;
	private static final long MB = 1024 * 1024;

	MemoryUsage(SquareForm square) {
		super(square);
	}

	@Override
	protected long getInterval() {
		return INTERVAL;
	}

	/**
	 * For example 1610612736 bytes give "1.5 GB", 524288000 give "500 MB".
	 */
	static String formatSize(long bytes) {
		// From 1024 MB upward, one decimal in GB with the default locale's decimal separator;
		// below that, whole megabytes, truncated.
		if (bytes >= 1024 * MB) return String.format(Locale.getDefault(), "%.1f GB", bytes / (1024f * MB));
		return (bytes / MB) + " MB";
	}

	@SuppressLint("NewApi")
	@Override
	public void bind(View form) {
		Context c = getContext();
		ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		String available = formatSize(info.availMem);
		// totalMem exists only from API 16, and a zero total would divide by zero.
		if (U.getAPILevel() >= 16 && info.totalMem > 0) {
			// For example 1 GB available of 4 GB is 75% in use.
			long used = (info.totalMem - info.availMem) * 100 / info.totalMem;
			setText(form, R.id.value1, Long.toString(used));
			setText(form, R.id.unit, "%");
			setText(form, R.id.text2, available + " " + c.getString(R.string.available_memory));
		} else {
			// formatSize always puts a single space between number and unit, so space is never -1
			// here.
			int space = available.indexOf(' ');
			setText(form, R.id.value1, available.substring(0, space));
			setText(form, R.id.unit, available.substring(space + 1));
			setText(form, R.id.text2, c.getString(R.string.available_memory));
		}
	}
}
