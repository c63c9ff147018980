/*
 * Holds the launcher's process-wide model of installed apps: appMap of AppInfo by component key,
 * committed and pending hidden sets, run counts in the "runs" preferences, and a cached
 * shortcut-provider list. Loading happens in two stages. loadNotHiddens fills the map early;
 * startLoadingAllApps then loads everything on a worker thread under loadLock and prunes stale
 * entries, and getInstalledActivities and getHiddens wait on the same lock. Package broadcasts
 * update single packages, clear the shortcut cache and fire app-changed callbacks, which always
 * run on the main thread, as run-changed callbacks do.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.ss.iconpack.IconPack;
import com.ss.launcher.utils.HotwordServiceClient;

import org.json.JSONObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The process-wide state of the launcher: installed launcher activities (visible and hidden), run
 * counts, shortcut providers and widget providers, kept up to date from package broadcasts.
 */
public class Application extends android.app.Application {

	/**
	 * Package of the separate key app that hasKey looks for.
	 */
	private static final String KEY_PACKAGE = "com.ss.squarehome.key";
	/**
	 * In "runs", each app key maps to its launch count. In "hiddens", each hidden app key maps to
	 * true; only the keys are read back.
	 */
	private static final String PREFS_RUNS = "runs";
	private static final String PREFS_HIDDENS = "hiddens";

	private static Handler handler;
	/**
	 * Volatile because it is set on the loader thread and read from any thread.
	 */
	private static volatile boolean applicationsLoaded = false;

	/**
	 * Guards appMap, hiddens and pendingHiddens.
	 */
	private final Object lock = new Object();
	/**
	 * Serialises full loads, so ensureAllLoaded and startLoadingAllApps never load at the same
	 * time, and a caller of ensureAllLoaded waits for a running load.
	 */
	private final Object loadLock = new Object();
	private final HashMap<String, AppInfo> appMap = new HashMap<String, AppInfo>();
	/**
	 * Committed hidden app keys, as stored.
	 */
	private final HashSet<String> hiddens = new HashSet<String>();
	/**
	 * Hidden app keys being edited in the drawer's hide mode.
	 */
	private final HashSet<String> pendingHiddens = new HashSet<String>();

	private final Object shortcutsLock = new Object();
	/**
	 * null means stale; getShortcuts rebuilds the list on next use.
	 */
	private ArrayList<ShortcutInfo> shortcuts;

	private final ArrayList<Runnable> appChangedCallbacks = new ArrayList<Runnable>();
	private final ArrayList<Runnable> runChangedCallbacks = new ArrayList<Runnable>();

	private SharedPreferences runPrefs;
	private SharedPreferences hiddenPrefs;

	private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onPackagesChanged(intent);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		applicationsLoaded = false;

		P.initialize(this);
		// The screens' defaults (the same as P's) are stored once, before anything listens, so that
		// opening the preferences writes nothing and MainActivity does not restart for it.
		if (!getSharedPreferences(PreferenceManager.KEY_HAS_SET_DEFAULT_VALUES, MODE_PRIVATE).getBoolean(PreferenceManager.KEY_HAS_SET_DEFAULT_VALUES, false))
			for (int xml : new int[] { R.xml.prefs_general, R.xml.prefs_theme, R.xml.prefs_gestures, R.xml.prefs_voice })
				PreferenceManager.setDefaultValues(this, xml, true);

		runPrefs = getSharedPreferences(PREFS_RUNS, MODE_PRIVATE);
		hiddenPrefs = getSharedPreferences(PREFS_HIDDENS, MODE_PRIVATE);
		synchronized (lock) {
			// The keys of the hiddens file are the hidden app keys, and the pending set starts out
			// equal to the committed one.
			hiddens.addAll(hiddenPrefs.getAll().keySet());
			pendingHiddens.addAll(hiddens);
		}

		// Replaces the static maps. Any failure to read gives an empty map, so custom icons and
		// labels are simply absent.
		AppInfo.iconMap = loadMap("icons");
		AppInfo.labelMap = loadMap("labels");

		// The chosen icon pack ("" = none) is loaded before any icon is.
		IconPack.loadIconPack(this, P.getIconPack(this));

		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry "package:<name>" as data, and a filter with a data scheme
		// matches only intents that have data. The external-storage broadcasts carry none, so they
		// need the second filter without a scheme.
		filter.addDataScheme("package");
		registerReceiver(packageReceiver, filter);
		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
		filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
		registerReceiver(packageReceiver, filter);
	}

	private JSONObject loadMap(String name) {
		JSONObject o = null;
		try {
			o = U.loadJSONObject(this, name, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both a null result and an exception yield an empty object, never null.
		return o == null ? new JSONObject() : o;
	}

	/**
	 * @return handler of the main thread
	 */
	public static Handler getHandler() {
		// Created here as well, in case this is called before onCreate has run.
		if (handler == null)
			handler = new Handler(Looper.getMainLooper());
		return handler;
	}

	/**
	 * @return true once all installed launcher activities are loaded
	 */
	public static boolean isApplicationsLoaded() {
		return applicationsLoaded;
	}

	/**
	 * The key app must be installed and signed with this app's own signature.
	 */
	public boolean hasKey() {
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(KEY_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		// Installed alone is not enough; both installed packages must carry matching signatures.
		return pm.checkSignatures(getPackageName(), KEY_PACKAGE) == PackageManager.SIGNATURE_MATCH;
	}

	// ---- installed apps

	private static List<ResolveInfo> queryLauncherActivities(PackageManager pm) {
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return pm.queryIntentActivities(intent, 0);
	}

	/**
	 * Loads the launcher activities that are not hidden, with their labels and icons. Runs on a
	 * worker thread, before the full load, so the drawer can show them early.
	 */
	public void loadNotHiddens() {
		PackageManager pm = getPackageManager();
		List<ResolveInfo> list = queryLauncherActivities(pm);
		for (ResolveInfo ri : list) {
			String key = AppInfo.makeKey(U.getPackageName(ri.activityInfo), U.getClassName(ri.activityInfo));
			// Only the hidden check holds the lock. Label and icon loading, which is slow, runs
			// outside it and does not block other threads.
			synchronized (lock) {
				if (hiddens.contains(key))
					continue;
			}
			AppInfo ai = addApplication(ri.activityInfo, pm);
			// Loading the label and icon now caches them before the drawer draws the item.
			ai.getLabel(this);
			ai.getIcon(this);
		}
	}

	/**
	 * Loads every launcher activity on a new thread, drops the ones no longer installed, then on
	 * the main thread tells the app-changed callbacks and runs onLoaded (may be null).
	 */
	public void startLoadingAllApps(final Runnable onLoaded) {
		new Thread() {
			@Override
			public void run() {
				// Held for the whole load, so ensureAllLoaded waits instead of loading a second
				// time.
				synchronized (loadLock) {
					loadAllApps();
				}
				// The callbacks and onLoaded run on the main thread after the load.
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						onAppChanged();
						if (onLoaded != null)
							onLoaded.run();
					}
				});
			}
		}.start();
	}

	private void loadAllApps() {
		PackageManager pm = getPackageManager();
		List<ResolveInfo> list = queryLauncherActivities(pm);
		HashSet<String> keys = new HashSet<String>();
		ArrayList<AppInfo> loaded = new ArrayList<AppInfo>(list.size());
		for (ResolveInfo ri : list) {
			// addApplication reuses an existing AppInfo, so entries added by loadNotHiddens keep
			// their cached label and icon.
			AppInfo ai = addApplication(ri.activityInfo, pm);
			keys.add(ai.getAppKey());
			loaded.add(ai);
		}
		synchronized (lock) {
			// Removing from keySet removes the map entries of activities the query no longer
			// returns.
			appMap.keySet().retainAll(keys);
		}
		for (AppInfo ai : loaded) {
			ai.getLabel(this);
			ai.getIcon(this);
		}
		// Set only after every label and icon is cached.
		applicationsLoaded = true;
	}

	private void ensureAllLoaded() {
		synchronized (loadLock) {
			// With no full load completed, this loads synchronously on the calling thread. If a
			// load is already running, the call waits on loadLock and then finds the flag set.
			if (!applicationsLoaded)
				loadAllApps();
		}
	}

	/**
	 * @return the known AppInfo of the activity, or a new one that is registered
	 */
	public AppInfo addApplication(ActivityInfo activityInfo, PackageManager pm) {
		String key = AppInfo.makeKey(U.getPackageName(activityInfo), U.getClassName(activityInfo));
		synchronized (lock) {
			AppInfo ai = appMap.get(key);
			if (ai == null) {
				ai = new AppInfo(activityInfo, pm);
				// A new entry takes the stored run count. An existing entry keeps its own, which
				// increaseRun keeps in step.
				ai.runCount = runPrefs.getInt(key, 0);
				appMap.put(key, ai);
			}
			return ai;
		}
	}

	public AppInfo findAppInfo(String key) {
		if (key == null)
			return null;
		synchronized (lock) {
			return appMap.get(key);
		}
	}

	public AppInfo findAppInfo(String pname, String cname) {
		// A null name gives null rather than a key built from it.
		if (pname == null || cname == null)
			return null;
		return findAppInfo(AppInfo.makeKey(pname, cname));
	}

	/**
	 * @return all installed launcher activities, hidden ones too; loads them first if needed
	 */
	public ArrayList<AppInfo> getInstalledActivities() {
		ensureAllLoaded();
		synchronized (lock) {
			// Returns a copy, so callers can iterate without the lock; the AppInfo objects
			// themselves are shared.
			return new ArrayList<AppInfo>(appMap.values());
		}
	}

	/**
	 * @return the apps not hidden, sorted by the "sortApps" preference
	 */
	public Collection<AppInfo> getNotHiddens() {
		// No ensureAllLoaded here: before the full load, this holds only what loadNotHiddens
		// added. Filtering uses the committed set, not the pending one.
		ArrayList<AppInfo> list = new ArrayList<AppInfo>();
		synchronized (lock) {
			for (AppInfo ai : appMap.values()) {
				if (!hiddens.contains(ai.getAppKey()))
					list.add(ai);
			}
		}
		sortAppInfoList(list);
		return list;
	}

	/**
	 * @return the apps hidden as committed, unsorted
	 */
	public List<AppInfo> getHiddens() {
		ensureAllLoaded();
		ArrayList<AppInfo> list = new ArrayList<AppInfo>();
		synchronized (lock) {
			for (AppInfo ai : appMap.values()) {
				if (hiddens.contains(ai.getAppKey()))
					list.add(ai);
			}
		}
		return list;
	}

	/**
	 * Sorts by the "sortApps" preference: 0 label, 1 run count (most first), 2 install time
	 * (latest first). Ties go by label.
	 */
	public void sortAppInfoList(List<AppInfo> list) {
		// The Collator orders labels by the default locale's rules rather than by raw character
		// codes.
		final Collator collator = Collator.getInstance(Locale.getDefault());
		final Context context = this;
		final Comparator<AppInfo> byLabel = new Comparator<AppInfo>() {
			@Override
			public int compare(AppInfo lhs, AppInfo rhs) {
				return collator.compare(lhs.getLabel(context), rhs.getLabel(context));
			}
		};
		// An unknown sort value falls through to label order.
		switch (PreferenceManager.getDefaultSharedPreferences(this).getInt(P.KEY_SORT_APPS, P.BY_NAME)) {
		case P.BY_RUN:
			Collections.sort(list, new Comparator<AppInfo>() {
				@Override
				public int compare(AppInfo lhs, AppInfo rhs) {
					// Example: run counts of 5 and 2 give -1, so the app with 5 comes first. Equal
					// counts are compared by label.
					if (lhs.runCount != rhs.runCount)
						return lhs.runCount > rhs.runCount ? -1 : 1;
					return byLabel.compare(lhs, rhs);
				}
			});
			break;
		case P.BY_INSTALL:
			Collections.sort(list, new Comparator<AppInfo>() {
				@Override
				public int compare(AppInfo lhs, AppInfo rhs) {
					long l = lhs.getInstallTime(context);
					long r = rhs.getInstallTime(context);
					// An unknown install time of 0 sorts after every known one.
					if (l != r)
						return l > r ? -1 : 1;
					return byLabel.compare(lhs, rhs);
				}
			});
			break;
		default:
			Collections.sort(list, byLabel);
			break;
		}
	}

	// ---- hidden apps: edited in a pending set, then committed or rolled back

	public boolean isHidden(AppInfo ai) {
		synchronized (lock) {
			// Reads the pending set, so hide mode shows edits before they are committed, while
			// getHiddens and getNotHiddens use the committed set.
			return pendingHiddens.contains(ai.getAppKey());
		}
	}

	public void setHidden(AppInfo ai, boolean hidden) {
		synchronized (lock) {
			if (hidden)
				pendingHiddens.add(ai.getAppKey());
			else
				pendingHiddens.remove(ai.getAppKey());
		}
	}

	public void clearHiddens() {
		synchronized (lock) {
			// Empties only the pending set; after commitHiddens, no app is hidden.
			pendingHiddens.clear();
		}
	}

	/**
	 * Makes the pending set the hidden apps and stores it.
	 */
	public void commitHiddens() {
		SharedPreferences.Editor e = hiddenPrefs.edit();
		// Clearing first makes the file match the pending set exactly, so keys unhidden since the
		// last commit are removed.
		e.clear();
		synchronized (lock) {
			hiddens.clear();
			hiddens.addAll(pendingHiddens);
			for (String key : hiddens)
				e.putBoolean(key, true);
		}
		e.commit();
	}

	public void rollbackHiddens() {
		synchronized (lock) {
			pendingHiddens.clear();
			pendingHiddens.addAll(hiddens);
		}
	}

	// ---- run counts

	/**
	 * Counts one launch of the activity, stores it and tells the run-changed callbacks.
	 */
	public void increaseRun(String pname, String cname) {
		String key = AppInfo.makeKey(pname, cname);
		// Counts from the stored value rather than from AppInfo, so a launch is counted even when
		// the app is not in appMap.
		int run = runPrefs.getInt(key, 0) + 1;
		runPrefs.edit().putInt(key, run).commit();
		AppInfo ai = findAppInfo(key);
		if (ai != null)
			ai.runCount = run;
		runCallbacks(runChangedCallbacks);
	}

	public void registerOnRunChanged(Runnable r) {
		synchronized (runChangedCallbacks) {
			// A duplicate registration is ignored, so each callback runs once per event.
			if (!runChangedCallbacks.contains(r))
				runChangedCallbacks.add(r);
		}
	}

	public void unregisterOnRunChanged(Runnable r) {
		synchronized (runChangedCallbacks) {
			runChangedCallbacks.remove(r);
		}
	}

	// ---- app changes

	public void registerCallbackOnAppChanged(Runnable r) {
		synchronized (appChangedCallbacks) {
			if (!appChangedCallbacks.contains(r))
				appChangedCallbacks.add(r);
		}
	}

	public void unregisterCallbackOnAppChanged(Runnable r) {
		synchronized (appChangedCallbacks) {
			appChangedCallbacks.remove(r);
		}
	}

	private void onAppChanged() {
		runCallbacks(appChangedCallbacks);
	}

	/**
	 * Runs the callbacks on the main thread. One unregistered by an earlier one is skipped.
	 */
	private void runCallbacks(final ArrayList<Runnable> callbacks) {
		// From any other thread, the whole call is re-posted, so callbacks always run on the main
		// thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					runCallbacks(callbacks);
				}
			});
			return;
		}
		Runnable[] a;
		synchronized (callbacks) {
			// Iterating a snapshot lets callbacks register or unregister during the loop without a
			// ConcurrentModificationException.
			a = callbacks.toArray(new Runnable[callbacks.size()]);
		}
		for (Runnable r : a) {
			synchronized (callbacks) {
				if (!callbacks.contains(r))
					continue;
			}
			r.run();
		}
	}

	private void onPackagesChanged(Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)
				|| Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
			// Without a package list there is nothing to update, and no callback fires.
			String[] list = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
			if (list == null)
				return;
			boolean available = Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action);
			for (String pname : list)
				updatePackage(pname, available);
		} else {
			if (intent.getData() == null)
				return;
			// The data is "package:<name>", so the scheme-specific part is the package name.
			String pname = intent.getData().getSchemeSpecificPart();
			if (pname == null)
				return;
			if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				// An update sends removed then added, both replacing: the added one does it.
				if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
					return;
				updatePackage(pname, false);
			} else
				updatePackage(pname, true);
		}
		// The shortcut providers may have changed along with the package.
		synchronized (shortcutsLock) {
			shortcuts = null;
		}
		onAppChanged();
	}

	/**
	 * Brings the package's launcher activities up to date: the ones it now has are added or
	 * refreshed (keeping the same AppInfo), the others are dropped.
	 */
	private void updatePackage(String pname, boolean installed) {
		PackageManager pm = getPackageManager();
		// For a removal the list stays null, so keys stays empty and every entry of the package is
		// dropped below.
		List<ResolveInfo> list = installed ? U.findActivitiesForPackage(pm, pname) : null;
		HashSet<String> keys = new HashSet<String>();
		if (list != null) {
			for (ResolveInfo ri : list) {
				String key = AppInfo.makeKey(U.getPackageName(ri.activityInfo), U.getClassName(ri.activityInfo));
				keys.add(key);
				AppInfo ai = findAppInfo(key);
				// Existing entries are refreshed in place, so AppInfo references held elsewhere
				// remain the live ones.
				if (ai == null)
					addApplication(ri.activityInfo, pm);
				else
					ai.setActivityInfo(ri.activityInfo, pm);
			}
		}
		synchronized (lock) {
			Iterator<AppInfo> it = appMap.values().iterator();
			while (it.hasNext()) {
				AppInfo ai = it.next();
				// Drops entries of this package that are no longer among its launcher activities,
				// for example one disabled by a package change.
				if (U.getPackageName(ai.activityInfo).equals(pname) && !keys.contains(ai.getAppKey()))
					it.remove();
			}
		}
	}

	/**
	 * Drops every cached icon (after the icon pack changed); they are loaded again on use.
	 */
	public void reloadAllIcons() {
		synchronized (lock) {
			// Under lock because appMap can change on other threads; resetIcon also synchronises
			// on each AppInfo.
			for (AppInfo ai : appMap.values())
				ai.resetIcon();
		}
		synchronized (shortcutsLock) {
			// Clearing the cache makes getShortcuts build fresh ShortcutInfo objects.
			shortcuts = null;
		}
	}

	// ---- shortcuts and widgets

	/**
	 * @return the activities answering ACTION_CREATE_SHORTCUT, sorted by label
	 */
	public Collection<ShortcutInfo> getShortcuts() {
		synchronized (shortcutsLock) {
			if (shortcuts == null) {
				List<ResolveInfo> list = getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0);
				shortcuts = new ArrayList<ShortcutInfo>(list.size());
				for (ResolveInfo ri : list)
					shortcuts.add(new ShortcutInfo(ri.activityInfo));
				final Collator collator = Collator.getInstance(Locale.getDefault());
				final Context context = this;
				Collections.sort(shortcuts, new Comparator<ShortcutInfo>() {
					@Override
					public int compare(ShortcutInfo lhs, ShortcutInfo rhs) {
						return collator.compare(lhs.getLabel(context), rhs.getLabel(context));
					}
				});
			}
			// Returns a copy, so callers never see the cache being replaced or changed.
			return new ArrayList<ShortcutInfo>(shortcuts);
		}
	}

	/**
	 * @return the installed app widget providers, sorted by label
	 */
	public Collection<WidgetInfo> getAppWidgets() {
		List<AppWidgetProviderInfo> providers = AppWidgetManager.getInstance(this).getInstalledProviders();
		ArrayList<WidgetInfo> list = new ArrayList<WidgetInfo>();
		if (providers != null) {
			for (AppWidgetProviderInfo info : providers)
				list.add(new WidgetInfoAppWidget(info));
		}
		final Collator collator = Collator.getInstance(Locale.getDefault());
		final Context context = this;
		Collections.sort(list, new Comparator<WidgetInfo>() {
			@Override
			public int compare(WidgetInfo lhs, WidgetInfo rhs) {
				return collator.compare(lhs.getLabel(context), rhs.getLabel(context));
			}
		});
		return list;
	}

	// ---- toasts

	public void showToast(int strId, int duration) {
		showToast(getString(strId), duration);
	}

	public void showToast(final String str, final int duration) {
		// Toasts are shown on the main thread; calls from other threads are posted there.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					showToast(str, duration);
				}
			});
			return;
		}
		Toast.makeText(this, str, duration).show();
	}

	// ---- backup and restore of the preferences

	public static void onBackup(Context context) {
		boolean ok = P.backup(context);
		Toast.makeText(context, ok ? R.string.success : R.string.failed, Toast.LENGTH_LONG).show();
	}

	/**
	 * @return true when the preferences were restored (the caller closes its screen)
	 */
	public static boolean onRestore(Context context) {
		boolean ok = P.restore(context);
		if (ok) {
			// restore writes the stored values only; P's cached ones are read again here
			P.initialize(context);
		}
		Toast.makeText(context, ok ? R.string.success : R.string.failed, Toast.LENGTH_LONG).show();
		return ok;
	}

	/**
	 * Posts a notification with the given id that tells how to turn on "OK Google" detection of
	 * the Google app; a tap opens the Google app's voice settings.
	 *
	 * @return false when the Google app's hotword service is not there
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static boolean showHotwordRecognitionNotification(Activity activity, int id) {
		// Notification.Builder needs API level 11.
		if (U.getAPILevel() < 11 || !HotwordServiceClient.isAvailable(activity))
			return false;

		String text = activity.getString(R.string.msg106);
		Notification.Builder builder = new Notification.Builder(activity)
				.setSmallIcon(R.drawable.ic_mic)
				.setContentTitle(activity.getString(R.string.app_name))
				.setContentText(text)
				.setAutoCancel(true);
		// BigTextStyle, available from API level 16, lets the expanded notification show the whole
		// message.
		if (U.getAPILevel() >= 16)
			builder.setStyle(new Notification.BigTextStyle().bigText(text));

		Intent settings = HotwordServiceClient.getGoogleSearchSettingsIntent();
		// The tap action is set only when some activity resolves the settings intent; otherwise a
		// tap only dismisses the notification.
		if (settings != null && activity.getPackageManager().resolveActivity(settings, 0) != null) {
			// NEW_TASK is added because the activity is started from a notification, outside any
			// task.
			settings = new Intent(settings).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			// FLAG_IMMUTABLE exists from API level 23.
			if (U.getAPILevel() >= 23)
				flags |= PendingIntent.FLAG_IMMUTABLE;
			// Using id as the request code keeps pending intents for different notification ids
			// apart.
			builder.setContentIntent(PendingIntent.getActivity(activity, id, settings, flags));
		}

		// build() exists from API level 16; older levels use getNotification.
		Notification n = U.getAPILevel() >= 16 ? builder.build() : builder.getNotification();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, n);
		return true;
	}
}
