/*
 * Computes CPU usage for the CPU tiles by polling /proc/stat. DataProvider's tick calls bind every
 * INTERVAL, bind calls readUsage, and readUsage turns the tick counters from readCpuTimes into the
 * busy share since the stored previous reading. The stored totals and the last percent are static
 * and readUsage is synchronized, so all CPU tiles share one reading and update it one at a time.
 */
package com.ss.squarehome.provider;

import android.view.View;

import com.ss.squarehome.R;
import com.ss.squarehome.SquareForm;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Share of CPU time not spent idle, from the "cpu" line of /proc/stat: the difference to the
 * previous reading (since boot for the first one), read again every few seconds while the tile is
 * shown. Where /proc/stat cannot be read (newer Android versions keep it from apps) the tile says
 * unknown.
 */
class CpuUsage extends DataProvider {
	/**
	 * Polled every 3 seconds.
	 */
	private static final long INTERVAL = 3000;
	// The last reading, shared by all CPU tiles.
	private static long lastTotal = 0, lastIdle = 0;
	private static int lastUsage = -1;

	CpuUsage(SquareForm square) {
		super(square);
	}

	@Override
	protected long getInterval() {
		return INTERVAL;
	}

	/**
	 * The usage in percent, -1 when /proc/stat cannot be read.
	 */
	static synchronized int readUsage() {
		long[] times = readCpuTimes();
		if (times == null) return -1;
		// user nice system idle iowait irq softirq steal: idle time is idle + iowait.
		long total = 0;
		// Only the first eight fields are summed; any later fields are not added to the total.
		for (int i = 0; i < times.length && i < 8; i++) total += times[i];
		long idle = times[3] + (times.length > 4 ? times[4] : 0);
		// On the first call the stored values are 0, so the differences are the counters since
		// boot.
		long dTotal = total - lastTotal;
		long dIdle = idle - lastIdle;
		// Readings closer than 100 ticks (one second of one CPU) keep the last value, so tiles
		// drawn one after another show the same usage.
		if (dTotal >= 100 || dTotal > 0 && lastUsage < 0) {
			// For example 200 ticks of which 150 idle give 25%.
			lastUsage = (int) ((dTotal - dIdle) * 100 / dTotal);
			lastTotal = total;
			lastIdle = idle;
		}
		// Until a reading passes the test above, 0 is returned rather than -1, because bind takes
		// -1 to mean that /proc/stat is unreadable.
		return lastUsage < 0 ? 0 : lastUsage;
	}

	private static long[] readCpuTimes() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/stat"));
			String line = reader.readLine();
			if (line == null || !line.startsWith("cpu ")) return null;
			// The text after "cpu " is split on runs of whitespace, e.g. "cpu  10 0 5 85" gives
			// {10, 0, 5, 85}. Fewer than four fields would lack the idle counter read at index 3.
			String[] fields = line.substring(4).trim().split("\\s+");
			if (fields.length < 4) return null;
			long[] times = new long[fields.length];
			for (int i = 0; i < fields.length; i++) times[i] = Long.parseLong(fields[i]);
			return times;
		} catch (IOException e) {
			return null;
		} catch (NumberFormatException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {}
			}
		}
	}

	@Override
	public void bind(View form) {
		int usage = readUsage();
		setText(form, R.id.text2, getContext().getString(R.string.cpu_usage));
		// Only an unreadable /proc/stat reaches this branch; the percent is cleared and the unit
		// says unknown.
		if (usage < 0) {
			setText(form, R.id.value1, "");
			setText(form, R.id.unit, getContext().getString(R.string.unknown));
		} else {
			setText(form, R.id.value1, Integer.toString(usage));
			setText(form, R.id.unit, "%");
		}
	}
}
