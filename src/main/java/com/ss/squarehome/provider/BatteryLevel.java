/*
 * Fills a battery tile from the sticky ACTION_BATTERY_CHANGED broadcast. While the tile is shown,
 * DataProvider registers a receiver for getIntentFilter and redraws on each broadcast. bind reads
 * the current sticky value itself with a null receiver, so it works even before any broadcast
 * arrives.
 */
package com.ss.squarehome.provider;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.view.View;

import com.ss.squarehome.R;
import com.ss.squarehome.SquareForm;

/**
 * Battery level in percent and the charging state, from the sticky ACTION_BATTERY_CHANGED
 * broadcast; followed through that broadcast while the tile is shown.
 */
class BatteryLevel extends DataProvider {
	BatteryLevel(SquareForm square) {
		super(square);
	}

	@Override
	protected IntentFilter getIntentFilter() {
		return new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	}

	@Override
	public void bind(View form) {
		// The broadcast is sticky: its last value is read directly.
		Intent intent = getContext().getApplicationContext().registerReceiver(null, getIntentFilter());
		int level = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
		int scale = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100) : 100;
		// A missing level extra (-1) or a zero scale cannot give a percent, and a zero scale would
		// divide by zero, so the tile says unknown instead.
		if (level < 0 || scale <= 0) {
			setText(form, R.id.value1, "");
			setText(form, R.id.unit, "");
			setText(form, R.id.text2, getContext().getString(R.string.unknown));
			return;
		}
		// For example level 37 of scale 50 is 74%.
		setText(form, R.id.value1, Integer.toString(level * 100 / scale));
		setText(form, R.id.unit, "%");
		int state;
		// Every status other than full or charging, discharging and not charging included, shows
		// the plain battery caption.
		switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)) {
		case BatteryManager.BATTERY_STATUS_FULL: state = R.string.battery_full; break;
		case BatteryManager.BATTERY_STATUS_CHARGING: state = R.string.battery_charging; break;
		default: state = R.string.battery; break;
		}
		setText(form, R.id.text2, getContext().getString(state));
	}
}
