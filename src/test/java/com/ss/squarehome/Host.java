/*
 * Sets up the Android side under Robolectric for the launcher tests: apps go into the shadow
 * package manager, MainActivity is started as the HOME activity, and the main looper is run until
 * the board is built. Apps must be installed before startHome, since the launcher reads the
 * package manager while loading. settle polls a condition while idling the looper and giving
 * background threads time, later advances the looper clock, and drawFrame lets view animations see
 * the frame time. squares, labels and find read the resulting view tree for assertions.
 */
package com.ss.squarehome;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Android's part under Robolectric: installs other apps in the package manager, starts the launcher
 * as the HOME activity and runs its posted and background work.
 */
public class Host {

	public static ShadowPackageManager pm() {
		return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
	}

	/** Installs an app with one activity answering MAIN/LAUNCHER and the extra actions/categories given. */
	public static ComponentName installApp(String pkg, String label, long installTime, String... filters) {
		// The component is always pkg + ".Main", which matches the "com.example.x/.Main" strings
		// the board JSON in the tests names.
		ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		ActivityInfo ai = new ActivityInfo();
		ai.packageName = pkg;
		ai.name = cn.getClassName();
		ai.nonLocalizedLabel = label;
		ai.exported = true;
		ai.applicationInfo = new ApplicationInfo();
		ai.applicationInfo.packageName = pkg;
		ai.applicationInfo.nonLocalizedLabel = label;
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		// First install and last update get the same time.
		pi.firstInstallTime = pi.lastUpdateTime = installTime;
		pi.applicationInfo = ai.applicationInfo;
		// The package goes in first, then its activity, and only then the filters for that
		// activity's component.
		pm().installPackage(pi);
		pm().addOrUpdateActivity(ai);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		pm().addIntentFilterForActivity(cn, f);
		// A category string becomes a MAIN filter with that category plus LAUNCHER and DEFAULT;
		// anything else becomes an action filter with DEFAULT. CATEGORY_APP_BROWSER gives MAIN
		// with APP_BROWSER, LAUNCHER and DEFAULT, and ACTION_DIAL gives DIAL with DEFAULT.
		for (String s : filters) {
			IntentFilter g = new IntentFilter();
			if (s.startsWith("android.intent.category."))
				g.addAction(Intent.ACTION_MAIN);
			if (s.startsWith("android.intent.category.")) g.addCategory(s); else g.addAction(s);
			if (s.startsWith("android.intent.category.")) g.addCategory(Intent.CATEGORY_LAUNCHER);
			g.addCategory(Intent.CATEGORY_DEFAULT);
			pm().addIntentFilterForActivity(cn, g);
		}
		return cn;
	}

	/** A few apps that the default board finds by their roles. */
	public static void installSomeApps() {
		// Phone answers DIAL, Browser the browser category and Settings the settings action; Notes
		// gets only the launcher filter, so no role of the default board matches it.
		installApp("com.example.phone", "Phone", 0, Intent.ACTION_DIAL);
		installApp("com.example.browser", "Browser", 0, Intent.CATEGORY_APP_BROWSER);
		installApp("com.example.settings", "Settings", 0, android.provider.Settings.ACTION_SETTINGS);
		installApp("com.example.notes", "Notes", 0);
	}

	/** Starts MainActivity as Android starts the HOME activity and waits until the board and the apps are loaded. */
	public static ActivityController<MainActivity> startHome() {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, home).setup();
		// Waits until Application reports the app list loaded and the board has at least one
		// square; the 2000 ms after that let delayed work run.
		settle(() -> Application.isApplicationsLoaded() && !squares(c.get()).isEmpty());
		later(2000);
		return c;
	}

	public interface Condition { boolean holds(); }

	/** Runs posted work until the condition holds (background threads get time too), at most 15 s. */
	public static void settle(Condition c) {
		// The 15 s limit is wall-clock time; the 20 ms sleeps between idles let background threads
		// post their results. An interrupt returns without asserting.
		long end = System.currentTimeMillis() + 15000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.holds()) return;
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("condition not reached");
	}

	/** Lets the given time pass on the main looper (animations, delayed work). */
	public static void later(long ms) {
		// idleFor moves the main looper's clock forward and runs every task that comes due within
		// that time.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** Draws a frame as the window's view root does, with the frame time that animations read. */
	public static void drawFrame(View root, android.graphics.Canvas canvas) {
		// mDrawingTime in the root's attach info is set to the current uptime before drawing, so
		// animations read the right frame time; the root must be attached to a window, or it has
		// no attach info.
		Object attachInfo = org.robolectric.util.ReflectionHelpers.getField(root, "mAttachInfo");
		org.robolectric.util.ReflectionHelpers.setField(attachInfo, "mDrawingTime", android.os.SystemClock.uptimeMillis());
		root.draw(canvas);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Board board(MainActivity a) {
		return (Board) a.findViewById(R.id.board);
	}

	/** The tiles of the main board, in child order. */
	public static List<Square> squares(MainActivity a) {
		List<Square> l = new ArrayList<Square>();
		Board b = board(a);
		// A missing board gives an empty list; only direct children that are Square count, so
		// labels and other views are skipped.
		for (int i = 0; b != null && i < b.getChildCount(); i++)
			if (b.getChildAt(i) instanceof Square) l.add((Square) b.getChildAt(i));
		return l;
	}

	/** Labels of the board's form tiles (apps and shortcuts), others by kind. */
	public static List<String> labels(MainActivity a) {
		List<String> l = new ArrayList<String>();
		for (Square s : squares(a))
			l.add(s instanceof SquareForm ? ((SquareForm) s).getLabel() : s.getClass().getSimpleName());
		return l;
	}

	/** The first view of the class under the root, depth first. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View root, Class<T> c) {
		// Depth-first with the root itself checked first; the first match wins, and null means no
		// view of the class.
		if (c.isInstance(root)) return (T) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T t = find(((ViewGroup) root).getChildAt(i), c);
				if (t != null) return t;
			}
		return null;
	}
}
