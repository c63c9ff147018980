/*
 * Wraps one launcher activity and lazily resolves its label, icon and install time, caching each
 * until setActivityInfo or resetIcon clears it. Custom overrides come from the static iconMap and
 * labelMap, which every instance shares and which are keyed by the component's short flattened
 * name. getLabel and getIcon consult these maps before the package's own data. Application creates
 * the instances, copies stored run counts into runCount, and reads getInstallTime and runCount
 * when sorting.
 */
package com.ss.squarehome;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.ss.iconpack.IconPack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One launcher activity in the app drawer. Custom icons and labels are kept in the static maps,
 * keyed by getAppKey(), which MainActivity saves as "icons" and "labels" and Application loads at
 * start.
 */
public class AppInfo extends DrawerItem {

	/**
	 * An app counts as new for this long after its first install, until it is run from here.
	 */
	private static final long NEW_PERIOD = 3 * 24 * 60 * 60 * 1000L;

	/**
	 * Static, and replaced wholesale by Application.onCreate, so code must read AppInfo.iconMap
	 * each time rather than keep a reference to the old object.
	 */
	public static JSONObject iconMap = new JSONObject();
	public static JSONObject labelMap = new JSONObject();

	public ActivityInfo activityInfo;

	/**
	 * Launch count kept by Application (increaseRun).
	 */
	int runCount;

	private String key;
	private String label;
	private Drawable icon;
	/**
	 * -1 means not looked up yet; 0 means looked up but unknown.
	 */
	private long installTime = -1;

	AppInfo(ActivityInfo activityInfo, PackageManager pm) {
		setActivityInfo(activityInfo, pm);
	}

	/**
	 * Key of a component: the short flattened form of its package and class, e.g.
	 * "com.android.settings/.Settings".
	 */
	static String makeKey(String pname, String cname) {
		return new ComponentName(pname, cname).flattenToShortString();
	}

	/**
	 * Called again when the package changes: the label is read anew, icon and install time are
	 * loaded on next use.
	 */
	void setActivityInfo(ActivityInfo activityInfo, PackageManager pm) {
		this.activityInfo = activityInfo;
		this.key = makeKey(U.getPackageName(activityInfo), U.getClassName(activityInfo));
		CharSequence l = activityInfo.loadLabel(pm);
		// A null label here makes getLabel try loadLabel again later.
		this.label = l == null ? null : l.toString();
		resetIcon();
		installTime = -1;
	}

	public String getAppKey() {
		return key;
	}

	private ComponentName getComponent() {
		return new ComponentName(U.getPackageName(activityInfo), U.getClassName(activityInfo));
	}

	/**
	 * The custom label when one is set, else the activity's label.
	 */
	public String getLabel(Context context) {
		// optString with a "" default lets both a missing and an empty custom label fall through
		// to the activity's label.
		String custom = labelMap.optString(key, "");
		if (custom.length() > 0)
			return custom;
		if (label == null) {
			CharSequence l = activityInfo.loadLabel(context.getPackageManager());
			// Cached as "" when loadLabel gives null, so later calls do not retry.
			label = l == null ? "" : l.toString();
		}
		return label;
	}

	/**
	 * The custom icon when one is set and loads, else the icon pack's or the app's own icon. The
	 * drawable is cached, so every call hands out the same instance until the icon is reset.
	 */
	public synchronized Drawable getIcon(Context context) {
		if (icon == null) {
			String path = iconMap.optString(key, "");
			if (path.length() > 0)
				icon = U.loadIcon(context, path);
			// If the custom path fails to load, the default icon is used; the path itself stays in
			// iconMap.
			if (icon == null)
				icon = loadDefaultIcon(context);
		}
		return icon;
	}

	/**
	 * The icon shown when no custom icon is set: the icon pack's icon for this activity, or its
	 * own icon.
	 */
	public Drawable loadDefaultIcon(Context context) {
		Drawable d = activityInfo.loadIcon(context.getPackageManager());
		return IconPack.getIcon(context, d, getComponent());
	}

	synchronized void resetIcon() {
		icon = null;
	}

	/**
	 * @param path
	 *            image file or "res://" name of the icon; "" goes back to the default icon
	 */
	public void setCustomIcon(Context context, String path) throws JSONException {
		if (path == null || path.length() == 0)
			iconMap.remove(key);
		else
			iconMap.put(key, path);
		// Drops the cached drawable so the next getIcon reads the new path.
		resetIcon();
	}

	/**
	 * An empty or blank label removes the custom label.
	 */
	public void setCustomLabel(Context context, String customLabel) throws JSONException {
		// No cache is reset here, because getLabel reads labelMap on every call.
		if (customLabel == null || customLabel.trim().length() == 0)
			labelMap.remove(key);
		else
			labelMap.put(key, customLabel);
	}

	/**
	 * First install time of the package, 0 when unknown.
	 */
	long getInstallTime(Context context) {
		if (installTime < 0) {
			// Set to 0 before the lookup, so a missing package or an old API level is not looked
			// up again.
			installTime = 0;
			// PackageInfo.firstInstallTime exists from API level 9.
			if (U.getAPILevel() >= 9) {
				try {
					installTime = context.getPackageManager().getPackageInfo(U.getPackageName(activityInfo), 0).firstInstallTime;
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
		}
		return installTime;
	}

	/**
	 * New: first installed within NEW_PERIOD and not yet run from this launcher.
	 */
	public boolean isNew(Context context) {
		if (runCount > 0)
			return false;
		long t = getInstallTime(context);
		// Example: installed 2 days ago, 172,800,000 ms is less than NEW_PERIOD of 259,200,000 ms,
		// so the app is new. An unknown time of 0 is never new.
		return t > 0 && System.currentTimeMillis() - t < NEW_PERIOD;
	}

	/**
	 * Builds the tile that the board takes when this app is dropped on it.
	 */
	public void prepareSquare(Context context) {
		// Stored in DrawerItem.square, which getExtraObject hands to the drop target during the
		// drag.
		square = new SquareApp(context, this);
	}
}
