/*
 * Static helpers that pass the home screen's scroll position, taps and drops to the system
 * wallpaper through WallpaperManager. initialize stores the manager and a weak reference to the
 * activity. scrollTo and sendCommand look up that activity's window token on each call and return
 * when the activity is gone or its decor view is not attached. finalize drops the reference only
 * when it is the same activity. Exceptions from the manager are logged, not thrown.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;

import java.lang.ref.WeakReference;

/**
 * The system wallpaper behind the home screen: its desired size, its horizontal offset following
 * the board, and the tap and drop commands a live wallpaper receives. All calls go through the
 * window of the activity given to initialize; before that window is attached they do nothing.
 */
public class Wallpaper {

	private static WallpaperManager wm;
	/**
	 * Weak so that this static field does not keep a finished activity in memory.
	 */
	private static WeakReference<Activity> refActivity;

	private Wallpaper() {
	}

	public static void initialize(Activity activity) {
		wm = WallpaperManager.getInstance(activity.getApplicationContext());
		refActivity = new WeakReference<Activity>(activity);
	}

	/**
	 * Forgets the activity. A newer activity that already called initialize is kept.
	 */
	public static void finalize(Activity activity) {
		// Identity comparison: when a recreated activity calls initialize before the old one calls
		// finalize, the new one stays.
		if (refActivity != null && refActivity.get() == activity)
			refActivity = null;
	}

	/**
	 * Suggests a wallpaper of the screen size, twice as wide when it scrolls with the board so
	 * that the offsets 0..1 move it by one screen width.
	 */
	@SuppressLint("NewApi")
	public static void setWallpaperDimension(Activity activity, boolean scrollable) {
		// May run before initialize, so the manager is fetched here too.
		if (wm == null)
			wm = WallpaperManager.getInstance(activity.getApplicationContext());
		DisplayMetrics dm = new DisplayMetrics();
		Display display = activity.getWindowManager().getDefaultDisplay();
		// Real metrics include the system bars, which the wallpaper lies behind too.
		if (U.getAPILevel() >= 17)
			display.getRealMetrics(dm);
		else
			display.getMetrics(dm);
		// Example: a screen 1080 px wide gives 2160 when scrollable, 1080 otherwise.
		int width = scrollable ? dm.widthPixels * 2 : dm.widthPixels;
		try {
			wm.suggestDesiredDimensions(width, dm.heightPixels);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return true when a live wallpaper (a wallpaper service) is set
	 */
	public static boolean isLiveWallpaper() {
		try {
			return wm != null && wm.getWallpaperInfo() != null;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * @param x horizontal offset, 0 = left end, 1 = right end (clamped)
	 */
	public static void scrollTo(float x) {
		IBinder token = getWindowToken();
		if (wm == null || token == null)
			return;
		// Example: 1.3 becomes 1 and -0.2 becomes 0.
		x = Math.max(0f, Math.min(1f, x));
		try {
			// A vertical offset of 0.5 keeps the wallpaper centred vertically.
			wm.setWallpaperOffsets(token, x, 0.5f);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void scrollToCenter() {
		scrollTo(0.5f);
	}

	/**
	 * A tile was dropped at the screen point x, y.
	 */
	public static void onDrop(int x, int y) {
		sendCommand(WallpaperManager.COMMAND_DROP, x, y);
	}

	/**
	 * Empty space of the board was tapped at the screen point x, y.
	 */
	public static void onTap(int x, int y) {
		sendCommand(WallpaperManager.COMMAND_TAP, x, y);
	}

	private static void sendCommand(String action, int x, int y) {
		IBinder token = getWindowToken();
		if (wm == null || token == null)
			return;
		try {
			// z is 0 and no extras are passed.
			wm.sendWallpaperCommand(token, action, x, y, 0, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return token of the activity's window, null while it is not attached
	 */
	private static IBinder getWindowToken() {
		Activity activity = refActivity != null ? refActivity.get() : null;
		if (activity == null)
			return null;
		Window window = activity.getWindow();
		// peekDecorView returns null rather than creating the decor view.
		View decor = window != null ? window.peekDecorView() : null;
		return decor != null ? decor.getWindowToken() : null;
	}
}
