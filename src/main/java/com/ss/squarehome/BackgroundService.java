/*
 * Does no work of its own: being started is its whole effect, and onStartCommand only asks the
 * system to recreate it after a kill.
 */
package com.ss.squarehome;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while the home screen is stopped (MainActivity starts it in onStop and stops it in
 * onStart). A started service ranks the launcher's process above cached background processes, so
 * the system keeps it, and the way back home needs no new process. If the process is killed
 * anyway, START_STICKY has it recreated.
 */
public class BackgroundService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// No state is restored on restart, and the intent, which may then be null, is never read.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// started only, never bound
		return null;
	}
}
