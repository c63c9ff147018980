package com.ss.squarehome.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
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
	private Intent battery = null;
	private boolean registered = false;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			battery = intent;
			requestBind();
		}
	};

	BatteryLevel(SquareForm square) {
		super(square);
	}

	@Override
	public void onStart() {
		if (!registered) {
			battery = getContext().getApplicationContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			registered = true;
			requestBind();
		}
	}

	@Override
	public void onStop() {
		if (registered) {
			registered = false;
			battery = null;
			try {
				getContext().getApplicationContext().unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void bind(View form) {
		// Without a listener the last sticky broadcast is read directly.
		Intent intent = battery != null ? battery
				: getContext().getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
		int scale = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100) : 100;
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
		switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)) {
		case BatteryManager.BATTERY_STATUS_FULL: state = R.string.battery_full; break;
		case BatteryManager.BATTERY_STATUS_CHARGING: state = R.string.battery_charging; break;
		default: state = R.string.battery; break;
		}
		setText(form, R.id.text2, getContext().getString(state));
	}
}
