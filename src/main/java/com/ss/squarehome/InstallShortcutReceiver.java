/*
 * Passes every broadcast it receives, unchanged and unchecked, to the MainActivity given at
 * construction, and keeps that activity referenced for as long as the receiver lives.
 */
package com.ss.squarehome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives com.android.launcher.action.INSTALL_SHORTCUT while the home screen is alive and hands
 * it to the activity, which adds the tile.
 */
public class InstallShortcutReceiver extends BroadcastReceiver {

	private MainActivity activity;

	public InstallShortcutReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.onInstallShortcut(intent);
	}
}
