/*
 * Wraps the app's default SharedPreferences in static getters and setters, each reading its key
 * with a fixed default. Four values are also cached in fields: row count, slope flag, wallpaper
 * scrolling and the custom typeface. initialize must run first to fill that cache and seed
 * first-run values; after that the cache stays current only if every preference change is passed
 * to onSharedPreferenceChanged. Each gesture code uses three keys: "gtype_"+code for its kind, the
 * bare code for an action number or intent URI, and "gname_"+code for an intent's label. backup
 * writes a chosen set of keys, tile styles and thirteen gestures to a JSON file on external
 * storage, and restore reads them back into one editor that is committed only if every step
 * succeeds.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The android.preference classes used here are deprecated, hence the class-wide suppression.
 */
@SuppressWarnings("deprecation")
public class P {
	/**
	 * Used before initialize runs and whenever a stored row count falls outside 2 to 8.
	 */
	public static final int ROW_NUM_DEFAULT = 4;
	/**
	 * Values stored under KEY_WALLPAPER; getWallpaper falls back to WALLPAPER_THEME when nothing
	 * is stored.
	 */
	public static final int WALLPAPER_CUSTOM = 1;
	public static final int WALLPAPER_THEME = 0;
	public static final int WALLPAPER_SYSTEM = 2;
	/**
	 * Action numbers stored under a gesture's bare code when its "gtype_" entry is GESTURE_ACTION;
	 * ACTION_NONE is also what getGestureAction returns for a missing or unreadable entry.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_LOCK_UNLOCK = 2;
	public static final int ACTION_OPEN_DRAWER = 3;
	public static final int ACTION_OPEN_PREFERENCES = 4;
	public static final int ACTION_OPEN_MENU = 5;
	public static final int ACTION_LISTEN_VOICE_CMD = 6;
	public static final int ACTION_EXPAND_NOTI = 1;

	/**
	 * Sort orders stored as an int under KEY_SORT_APPS; backup uses BY_NAME when the key is
	 * absent.
	 */
	public static final int BY_INSTALL = 2;
	public static final int BY_RUN = 1;

	public static final int BY_NAME = 0;
	
	public static final String KEY_THEME = "theme";
	public static final String KEY_THEME_APP_DRAWER = "theme.appDrawer";
	public static final String KEY_ICONPACK = "iconPack";
	public static final String KEY_SLOPED = "sloped";
	public static final String KEY_SCROLL_WALLPAPER = "scrollWp";
	public static final String KEY_TILE_ANIMATION = "tileAnimation";
	public static final String KEY_WALLPAPER = "wallpaper";
	public static final String KEY_TABLET_MODE = "tablet";
	public static final String KEY_FULL_SCREEN = "fullScreen";
	public static final String KEY_HIDE_SEARCH = "hideSearch";
	public static final String KEY_HIDE_APPDRAWER_BTN = "hideAppDrawerButton";
	public static final String KEY_APPDRAWER_ICON = "appDrawerIcon";
	public static final String KEY_LOCKED = "locked";
	public static final String KEY_ROW_NUM = "rowNum";
	public static final String KEY_USER_COMMAND1 = "userCmd1";
	public static final String KEY_USER_COMMAND2 = "userCmd2";
	public static final String KEY_USER_COMMAND3 = "userCmd3";
	public static final String KEY_USER_COMMAND4 = "userCmd4";
	public static final String KEY_USER_COMMAND5 = "userCmd5";
	public static final String KEY_USE_DIFFERENT_THEME = "useDifferentTheme";
	public static final String KEY_OK_GOOGLE = "okGoogle";
	public static final String KEY_VOICE_COMMAND = "voiceCmdOn";
	public static final String KEY_BLUR_WALLPAPER = "blurWallpaper";
	public static final String KEY_24_HOUR_FORMAT = "24HourFormat";
	public static final String KEY_DISABLE_TILE_MENU_WHEN_LOCKED = "disableTileMenuWhenLocked";
	public static final String KEY_GRAYSCALE_ICON = "grayscaleIcon";
	public static final String KEY_ICON_SIZE = "iconSize";
	public static final String KEY_ICON_SIZE_IN_APPDRAWER = "iconSizeInAppDrawer";
	public static final String KEY_TEXT_SIZE = "textSize";
	public static final String KEY_APP_DRAWER_STYLE = "appDrawerStyle";
	public static final String KEY_APP_DRAWER_CATEGORIZED = "appDrawerCategorized";
	public static final String KEY_GESTURE_VIBRATE = "gestureVibrate";
	public static final String KEY_LISTEN_ON_RESUME = "listenOnResume";
	public static final String KEY_LISTEN_ON_FAILED = "listenOnFailed";
	public static final String KEY_SORT_APPS = "sortApps";
	public static final String KEY_CUSTOM_TYPEFACE = "customTypeface";
	public static final String KEY_FONT = "font";
	public static final String KEY_BOLD = "bold";
	public static final String KEY_ITALIC = "italic";
	public static final String KEY_CUSTOM_LABEL = "customLabel";
	public static final String KEY_LABEL_COLOR = "labelColor";
	public static final String KEY_LABEL_SHADOW_COLOR = "labelShadowColor";
	public static final String KEY_CUSTOM_TILE_STYLES = "customTileStyles";
	/**
	 * These prefixes are completed with a tile style index from 0 up to T.SIZE_SQUARE_STYLES minus
	 * one, for example "tileText1_3".
	 */
	public static final String KEY_TILE_BACKGROUND_PREFIX = "tileBackground_";
	public static final String KEY_TILE_TEXT1_PREFIX = "tileText1_";
	public static final String KEY_TILE_TEXT2_PREFIX = "tileText2_";
	public static final String KEY_TILE_SPACING = "tileSpacing";
	public static final String KEY_MARGIN_TOP = "marginTop";
	public static final String KEY_MARGIN_BOTTOM = "marginBottom";
	public static final String KEY_MAX_NOTI_DURATION = "notiDuration";
	public static final String KEY_TRANSLUCENT_DECOR = "translucentDecor";

	/**
	 * Cached copies read by the no-argument getters; they keep these defaults until initialize
	 * runs, and restore does not update them.
	 */
	private static int rowNum = ROW_NUM_DEFAULT;
	private static boolean sloped = false;
	private static boolean scrollWp = true;
	private static Typeface typeface = null;

	/**
	 * Values stored under "gtype_"+code; GESTURE_NONE is also the result when that key is absent.
	 */
	public static final int GESTURE_NONE = 0;
	public static final int GESTURE_ACTION = 1;
	public static final int GESTURE_INTENT = 2;

	/**
	 * Every member is static, so no instance is ever needed.
	 */
	private P() {
		
	}
	
	/**
	 * Loads the cached fields first, then runs first-run setup at most once, guarded by the stored
	 * "initialized" flag.
	 */
	public static void initialize(Context context) {
		SharedPreferences prefs = getPrefs(context);
		// Load frequently used options
		rowNum = prefs.getInt(KEY_ROW_NUM, rowNum);
		// A stored 1 or 9 becomes 4 here, while a stored 6 is kept.
		validateRowNum();
		// The cached slope flag can only be true when U.getAPILevel() returns 11 or more, whatever
		// value is stored.
		sloped = U.getAPILevel() >= 11 && prefs.getBoolean(KEY_SLOPED, sloped);
		scrollWp = prefs.getBoolean(KEY_SCROLL_WALLPAPER, scrollWp);
		typeface = loadCustomTypeface(prefs);

		// When the "lastShownSupport" key already exists, the flag is set here, so the block below
		// is skipped and neither default gestures nor the tablet flag get written.
		if (prefs.contains("lastShownSupport")) {
			Editor e = prefs.edit();
			e.putBoolean("initialized", true);
			e.commit();
		}
		// First run: seeds the "d" and "u" gestures and stores the tablet flag from U.onTablet, so
		// isTabletMode later reads a stored value rather than its fallback.
		if (!prefs.getBoolean("initialized", false)) {
			initializeGestures(prefs);
			Editor e = prefs.edit();
			e.putBoolean("initialized", true);
			e.putBoolean(KEY_TABLET_MODE, U.onTablet(context));
			e.commit();
		}
	}

	/**
	 * Replaces rather than clamps: any value outside 2..8 goes back to ROW_NUM_DEFAULT, so 9
	 * becomes 4, not 8.
	 */
	private static void validateRowNum() {
		if (rowNum < 2 || rowNum > 8)
			rowNum = ROW_NUM_DEFAULT;
	}
	
	/**
	 * Must receive every change for the cache to stay in step; other keys are ignored here because
	 * their getters read storage on every call.
	 */
	public static void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(KEY_ROW_NUM)) {
			rowNum = sharedPreferences.getInt(KEY_ROW_NUM, rowNum);
			validateRowNum();
		}
		else if (key.equals(KEY_SLOPED))
			sloped = U.getAPILevel() >= 11 && sharedPreferences.getBoolean(KEY_SLOPED, sloped);
		else if (key.equals(KEY_SCROLL_WALLPAPER))
			scrollWp = sharedPreferences.getBoolean(KEY_SCROLL_WALLPAPER, scrollWp);
		else if (key.equals(KEY_CUSTOM_TYPEFACE) || key.equals(KEY_FONT) || key.equals(KEY_BOLD) || key.equals(KEY_ITALIC))
			typeface = loadCustomTypeface(sharedPreferences);
	}

	/**
	 * Every getter goes through this, so uncached values are read fresh on each call.
	 */
	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean isLocked(Context context) {
		return getPrefs(context).getBoolean(KEY_LOCKED, false);
	}

	/**
	 * commit writes synchronously before returning; the same holds for the other setters in this
	 * class.
	 */
	public static void setLocked(Context context, boolean locked) {
		Editor e = getPrefs(context).edit();
		e.putBoolean(KEY_LOCKED, locked);
		e.commit();
	}

	public static int getRowNum() {
		return rowNum;
	}

	/**
	 * Stored as a percentage int: 100 gives 1.0 and 75 gives 0.75. The two margin getters below
	 * use the same scale.
	 */
	public static float getTileSpacing(Context context) {
		return getPrefs(context).getInt(KEY_TILE_SPACING, 100) / 100f;
	}

	public static float getMarginTop(Context context) {
		return getPrefs(context).getInt(KEY_MARGIN_TOP, 100) / 100f;
	}

	public static float getMarginBottom(Context context) {
		return getPrefs(context).getInt(KEY_MARGIN_BOTTOM, 100) / 100f;
	}

	/**
	 * Returns null when the custom flag is off, or when createFromFile throws for any reason, such
	 * as a missing or unreadable path; callers of getCustomTypeface have to handle null.
	 */
	private static Typeface loadCustomTypeface(SharedPreferences prefs) {
		Typeface typeface = null;
		if (prefs.getBoolean(KEY_CUSTOM_TYPEFACE, false)) {
			try {
				String path = prefs.getString(KEY_FONT, null);
				typeface = Typeface.createFromFile(path);
			}
			catch (Exception e) {
			}
		}
		return typeface;
	}

	public static boolean customizedTypeface(Context context) {
		return getPrefs(context).getBoolean(KEY_CUSTOM_TYPEFACE, false);
	}

	/**
	 * Returns the cached typeface; the context argument is not used.
	 */
	public static Typeface getCustomTypeface(Context ctx) {
		return typeface;
	}

	/**
	 * The flags are OR-ed together, so bold plus italic gives BOLD | ITALIC, which is 3, the value
	 * of Typeface.BOLD_ITALIC.
	 */
	public static int getCustomTypefaceStyle(Context ctx) {
		SharedPreferences prefs = getPrefs(ctx);
		int style = Typeface.NORMAL;
		if (prefs.getBoolean(KEY_BOLD, false))
			style |= Typeface.BOLD;
		if (prefs.getBoolean(KEY_ITALIC, false))
			style |= Typeface.ITALIC;
		return style;
	}

	public static boolean customizedLabel(Context context) {
		return getPrefs(context).getBoolean(KEY_CUSTOM_LABEL, false);
	}
	
	public static int getLabelColor(Context context) {
		return getPrefs(context).getInt(KEY_LABEL_COLOR, Color.BLACK);
	}

	public static int getLabelShadowColor(Context context) {
		return getPrefs(context).getInt(KEY_LABEL_SHADOW_COLOR, Color.TRANSPARENT);
	}

	public static boolean customizedTileStyles(Context context) {
		return getPrefs(context).getBoolean(KEY_CUSTOM_TILE_STYLES, false);
	}
	public static boolean sloped() {
		return sloped;
	}

	public static boolean scrollWallpaper() {
		return scrollWp;
	}

	public static boolean tileAnimation(Context context) {
		return getPrefs(context).getBoolean(KEY_TILE_ANIMATION, true);
	}

	public static boolean isSearchHidden(Context context) {
		return getPrefs(context).getBoolean(KEY_HIDE_SEARCH, false);
	}

	public static boolean isAppDrawerButtonHidden(Context context) {
		return getPrefs(context).getBoolean(KEY_HIDE_APPDRAWER_BTN, false);
	}

	/**
	 * Null when no path is stored; otherwise whatever U.loadIcon returns for that path.
	 */
	public static Drawable getAppDrawerIcon(Context context) {
		String path = getPrefs(context).getString(KEY_APPDRAWER_ICON, null);
		return path != null ? U.loadIcon(context, path) : null;
	}

	/**
	 * The U.onTablet fallback applies only while the key was never written; initialize writes it
	 * on first run.
	 */
	public static boolean isTabletMode(Context context) {
		return getPrefs(context).getBoolean(KEY_TABLET_MODE, U.onTablet(context));
	}
	
	public static boolean isFullScreen(Context context) {
		return getPrefs(context).getBoolean(KEY_FULL_SCREEN, false);
	}

	public static boolean useTranslucentDecor(Context context) {
		return getPrefs(context).getBoolean(KEY_TRANSLUCENT_DECOR, true);
	}

	public static boolean blurWallpaper(Context context) {
		return getPrefs(context).getBoolean(KEY_BLUR_WALLPAPER, false);
	}

	public static boolean use24HourFormat(Context context) {
		return getPrefs(context).getBoolean(KEY_24_HOUR_FORMAT, false);
	}

	public static boolean isTileMenuDisabledWhenLocked(Context context) {
		return getPrefs(context).getBoolean(KEY_DISABLE_TILE_MENU_WHEN_LOCKED, false);
	}
	
	public static boolean grayscaleIcon(Context context) {
		return getPrefs(context).getBoolean(KEY_GRAYSCALE_ICON, false);
	}

	/**
	 * Same percentage scale as tile spacing: a stored 120 gives 1.2.
	 */
	public static float getIconScale(Context context) {
		return getPrefs(context).getInt(KEY_ICON_SIZE, 100) / 100f;
	}
	
	public static float getAppDrawerIconScale(Context context) {
		return getPrefs(context).getInt(KEY_ICON_SIZE_IN_APPDRAWER, 100) / 100f;
	}

	public static float getTextScale(Context context) {
		return getPrefs(context).getInt(KEY_TEXT_SIZE, 100) / 100f;
	}
	
	/**
	 * The style is stored as a string; a non-numeric stored string makes Integer.parseInt throw
	 * NumberFormatException to the caller.
	 */
	public static int getAppDrawerStyle(Context context) {
		return Integer.parseInt(getPrefs(context).getString(KEY_APP_DRAWER_STYLE, "0"));
	}
	
	public static boolean isAppDrawerCategorized(Context context) {
		return getPrefs(context).getBoolean(KEY_APP_DRAWER_CATEGORIZED, false);
	}

	public static boolean vibrateForGesture(Context context) {
		return getPrefs(context).getBoolean(KEY_GESTURE_VIBRATE, true);
	}

	public static boolean useOkGoogle(Context context) {
		return getPrefs(context).getBoolean(KEY_OK_GOOGLE, false);
	}

	public static boolean useVoiceCommand(Context context) {
		return getPrefs(context).getBoolean(KEY_VOICE_COMMAND, false);
	}

	public static boolean listenOnResume(Context context) {
		return getPrefs(context).getBoolean(KEY_LISTEN_ON_RESUME, false);
	}

	public static boolean listenOnFailed(Context context) {
		return getPrefs(context).getBoolean(KEY_LISTEN_ON_FAILED, true);
	}

	/**
	 * Returns null both when the key is absent and when the stored text is not valid JSON.
	 */
	public static JSONObject getUserCommand(Context context, String key) {
		String v = getPrefs(context).getString(key, null);
		if (v != null) {
			try {
				return new JSONObject(v);
			}
			catch (JSONException e) {
			}
		}
		return null;
	}

	public static int getWallpaper(Context context) {
		return getPrefs(context).getInt(KEY_WALLPAPER, WALLPAPER_THEME);
	}

	public static void setWallpaper(Context context, int type) {
		Editor e = getPrefs(context).edit();
		e.putInt(KEY_WALLPAPER, type);
		e.commit();
	}
	
	/**
	 * Codes longer than one character, such as "du" or "geo1", report GESTURE_NONE unless the
	 * package named in the call is installed; getPackageInfo signals its absence with
	 * NameNotFoundException. Single-character codes like "d" and "u" skip that check.
	 */
	public static int getGestureType(Context context, String code) {
		if (code.length() > 1) {
			try {
				context.getPackageManager().getPackageInfo("com.ss.squarehome.key", 0);
			} catch (NameNotFoundException e) {
				return GESTURE_NONE;
			}
		}
		return getPrefs(context).getInt("gtype_" + code, GESTURE_NONE);
	}
	
	/**
	 * Catches the ClassCastException from getInt when the code's key holds an intent URI string,
	 * and returns ACTION_NONE instead.
	 */
	public static int getGestureAction(Context context, String code) {
		try {
			return getPrefs(context).getInt(code, ACTION_NONE);
		}
		catch(Exception e) {
			return ACTION_NONE;
		}
	}
	
	/**
	 * The label key is cleared in both branches, since only intent gestures carry one; ACTION_NONE
	 * keeps an explicit GESTURE_NONE type rather than deleting the key.
	 */
	public static void setGestureAction(Context context, String code, int action) {
		Editor e = getPrefs(context).edit();
		if (action != ACTION_NONE) {
			e.putInt("gtype_" + code, GESTURE_ACTION);
			e.putInt(code, action);
		}
		else {
			e.putInt("gtype_" + code, GESTURE_NONE);
			e.remove(code);
		}
		e.remove("gname_" + code);
		e.commit();
	}
	
	/**
	 * Any failure, including a missing entry or an int stored under the key, yields null.
	 */
	public static Intent getGestureIntent(Context context, String code) {
		try {
			return Intent.parseUri(getPrefs(context).getString(code, null), 0);
		}
		catch(Exception e) {
			return null;
		}
	}
	
	public static String getGestureIntentName(Context context, String code) {
		return getPrefs(context).getString("gname_" + code, null);
	}

	/**
	 * A null intent removes all three keys, so getGestureType falls back to GESTURE_NONE; a null
	 * name clears any older label left from a previous intent.
	 */
	public static void setGestureIntent(Context context, String code, String name, Intent intent) {
		Editor e = getPrefs(context).edit();
		if (intent != null) {
			e.putInt("gtype_" + code, GESTURE_INTENT);
			if (name != null)
				e.putString("gname_" + code, name);
			else
				e.remove("gname_" + code);
			e.putString(code, intent.toUri(0));
		}
		else {
			e.remove("gtype_" + code);
			e.remove("gname_" + code);
			e.remove(code);
		}
		e.commit();
	}

	/**
	 * Runs only while "d" has no entry, and each default is written only if its "gtype_" key is
	 * absent, so a type set earlier is not overwritten.
	 */
	private static void initializeGestures(SharedPreferences prefs) {
		Editor e;
		if (!prefs.contains("d")) {
			e = prefs.edit();
			if (!prefs.contains("gtype_d")) {
				e.putInt("gtype_d", GESTURE_ACTION);
				e.putInt("d", ACTION_EXPAND_NOTI);
			}
			if (!prefs.contains("gtype_u")) {
				e.putInt("gtype_u", GESTURE_ACTION);
				e.putInt("u", ACTION_OPEN_MENU);
			}
			e.commit();
		}
	}
	
	/**
	 * Copies one gesture into o in the same three-key form used in storage; a JSONException
	 * removes all three keys for this code so no partial entry remains. Because the type comes
	 * from getGestureType, multi-character codes are saved as GESTURE_NONE when the package check
	 * fails.
	 */
	private static void backupGesture(Context context, JSONObject o, String code) {
		try {
			String name;
			switch (getGestureType(context, code)) {
			case GESTURE_ACTION:
				o.put("gtype_" + code, GESTURE_ACTION);
				o.put(code, getGestureAction(context, code));
				break;
			case GESTURE_INTENT:
				o.put("gtype_" + code, GESTURE_INTENT);
				name = getGestureIntentName(context, code);
				if (name != null)
					o.put("gname_" + code, name);
				o.put(code, getGestureIntent(context, code).toUri(0));
				break;
			default:
				o.put("gtype_" + code, GESTURE_NONE);
				break;
			}
		} catch (JSONException e) {
			o.remove("gtype_" + code);
			o.remove("gname_" + code);
			o.remove(code);
		}
	}

	/**
	 * With a readable "gtype_" entry, the stored kind decides which keys are written and which are
	 * cleared, and unknown type numbers count as NONE. A missing entry or any JSONException drops
	 * to the defaults below: "d" and "u" get their first-run actions, and other codes lose both
	 * keys.
	 */
	private static void restoreGesture(Editor editor, JSONObject o, String code) {
		String gtype = "gtype_" + code;
		String gname = "gname_" + code;
		try {
			if (o.has(gtype)) {
				switch(o.getInt(gtype)) {
				case GESTURE_ACTION:
					editor.putInt(gtype, GESTURE_ACTION);
					editor.remove(gname);
					editor.putInt(code, o.getInt(code));
					break;
				case GESTURE_INTENT:
					editor.putInt(gtype, GESTURE_INTENT);
					if (o.has(gname))
						editor.putString(gname, o.getString(gname));
					else
						editor.remove(gname);
					editor.putString(code, o.getString(code));
					break;
				default:
					editor.putInt(gtype, GESTURE_NONE);
					editor.remove(gname);
					editor.remove(code);
					break;
				}
				return;
			}
		}
		catch (JSONException e) {
		}
		// The label is cleared in every fallback case, since none of them is an intent gesture.
		editor.remove(gname);
		if (code.equals("d")) {
			editor.putInt("gtype_d", GESTURE_ACTION);
			editor.putInt("d", ACTION_EXPAND_NOTI);
		}
		else if (code.equals("u")) {
			editor.putInt("gtype_u", GESTURE_ACTION);
			editor.putInt("u", ACTION_OPEN_MENU);
		}
		else {
			editor.remove(gtype);
			editor.remove(code);
		}
	}

	/**
	 * Empty string when no theme is stored, including after resetTheme.
	 */
	public static String getTheme(Context context) {
		return getPrefs(context).getString(KEY_THEME, "");
	}

	public static boolean usingDifferentTheme(Context context) {
		return getPrefs(context).getBoolean(KEY_USE_DIFFERENT_THEME, false);
	}

	public static String getAppDrawerTheme(Context context) {
		return getPrefs(context).getString(KEY_THEME_APP_DRAWER, null);
	}

	public static void resetTheme(Context context) {
		Editor editor = getPrefs(context).edit();
		editor.remove(KEY_THEME);
		editor.commit();
	}

	public static String getIconPack(Context context) {
		return getPrefs(context).getString(KEY_ICONPACK, "");
	}
	
	/**
	 * A fixed file under the external storage root, shared by backup and restore.
	 */
	private static String getBackupPath() {
		return new StringBuffer(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/").append(
				"SquareHome_backup").append("/prefs").toString();
	}
	
	/**
	 * Returns false if any step throws, including the final write, after printing the stack trace.
	 * Keys added only when present in storage are removed again by restore when absent, so an
	 * unset value stays unset instead of turning into its default.
	 */
	public static boolean backup(Context context) {
		try {
			JSONObject o = new JSONObject();
			o.put(KEY_WALLPAPER, getWallpaper(context));
			o.put(KEY_TABLET_MODE, isTabletMode(context));
			o.put(KEY_FULL_SCREEN, isFullScreen(context));
			o.put(KEY_TRANSLUCENT_DECOR, useTranslucentDecor(context));
			o.put(KEY_HIDE_SEARCH, isSearchHidden(context));
			o.put(KEY_HIDE_APPDRAWER_BTN, isAppDrawerButtonHidden(context));
			if (getPrefs(context).contains(KEY_APPDRAWER_ICON))
				o.put(KEY_APPDRAWER_ICON, getPrefs(context).getString(KEY_APPDRAWER_ICON, ""));
			if (getPrefs(context).contains(KEY_SLOPED))
				o.put(KEY_SLOPED, sloped());
			// The slope and scrolling values come from the cache, not storage; a stored true slope
			// flag is saved as false when the API level check in initialize failed.
			o.put(KEY_SCROLL_WALLPAPER, scrollWallpaper());
			o.put(KEY_TILE_ANIMATION, tileAnimation(context));
			// Saves the validated cached count, so a stored 9 is backed up as 4.
			o.put(KEY_ROW_NUM, getRowNum());
			o.put(KEY_TILE_SPACING, getPrefs(context).getInt(KEY_TILE_SPACING, 100));
			o.put(KEY_SORT_APPS, getPrefs(context).getInt(KEY_SORT_APPS, BY_NAME));
			if (getPrefs(context).contains(KEY_OK_GOOGLE))
				o.put(KEY_OK_GOOGLE, useOkGoogle(context));
			if (getPrefs(context).contains(KEY_VOICE_COMMAND))
				o.put(KEY_VOICE_COMMAND, useVoiceCommand(context));
			if (getPrefs(context).contains(KEY_LISTEN_ON_RESUME))
				o.put(KEY_LISTEN_ON_RESUME, listenOnResume(context));
			if (getPrefs(context).contains(KEY_LISTEN_ON_FAILED))
				o.put(KEY_LISTEN_ON_FAILED, listenOnFailed(context));
			if (getPrefs(context).contains(KEY_USER_COMMAND1))
				o.put(KEY_USER_COMMAND1, getUserCommand(context, KEY_USER_COMMAND1).toString());
			if (getPrefs(context).contains(KEY_USER_COMMAND2))
				o.put(KEY_USER_COMMAND2, getUserCommand(context, KEY_USER_COMMAND2).toString());
			if (getPrefs(context).contains(KEY_USER_COMMAND3))
				o.put(KEY_USER_COMMAND3, getUserCommand(context, KEY_USER_COMMAND3).toString());
			if (getPrefs(context).contains(KEY_USER_COMMAND4))
				o.put(KEY_USER_COMMAND4, getUserCommand(context, KEY_USER_COMMAND4).toString());
			if (getPrefs(context).contains(KEY_USER_COMMAND5))
				o.put(KEY_USER_COMMAND5, getUserCommand(context, KEY_USER_COMMAND5).toString());
			// Written unconditionally, like wallpaper, tablet, full screen, hide search, row count
			// and sort order; restore reads these with strict getters, so a file lacking any of
			// them fails the whole restore.
			o.put(KEY_LOCKED, isLocked(context));
			if (getPrefs(context).contains(KEY_THEME))
				o.put(KEY_THEME, getTheme(context));
			if (getPrefs(context).contains(KEY_USE_DIFFERENT_THEME))
				o.put(KEY_USE_DIFFERENT_THEME, usingDifferentTheme(context));
			if (getPrefs(context).contains(KEY_THEME_APP_DRAWER))
				o.put(KEY_THEME_APP_DRAWER, getAppDrawerTheme(context));
			if (getPrefs(context).contains(KEY_ICONPACK))
				o.put(KEY_ICONPACK, getIconPack(context));
			o.put(KEY_APP_DRAWER_STYLE, getPrefs(context).getString(KEY_APP_DRAWER_STYLE, "0"));
			o.put(KEY_APP_DRAWER_CATEGORIZED, isAppDrawerCategorized(context));
			o.put(KEY_BLUR_WALLPAPER, blurWallpaper(context));
			o.put(KEY_24_HOUR_FORMAT, use24HourFormat(context));
			o.put(KEY_DISABLE_TILE_MENU_WHEN_LOCKED, isTileMenuDisabledWhenLocked(context));
			o.put(KEY_GRAYSCALE_ICON, grayscaleIcon(context));
			o.put(KEY_ICON_SIZE, getPrefs(context).getInt(KEY_ICON_SIZE, 100));
			o.put(KEY_ICON_SIZE_IN_APPDRAWER, getPrefs(context).getInt(KEY_ICON_SIZE_IN_APPDRAWER, 100));
			o.put(KEY_TEXT_SIZE, getPrefs(context).getInt(KEY_TEXT_SIZE, 100));
			o.put(KEY_CUSTOM_LABEL, customizedLabel(context));
			o.put(KEY_MARGIN_TOP, getPrefs(context).getInt(KEY_MARGIN_TOP, 100));
			o.put(KEY_MARGIN_BOTTOM, getPrefs(context).getInt(KEY_MARGIN_BOTTOM, 100));
			o.put(KEY_LABEL_COLOR, getLabelColor(context));
			o.put(KEY_LABEL_SHADOW_COLOR, getLabelShadowColor(context));
			o.put(KEY_CUSTOM_TILE_STYLES, customizedTileStyles(context));
			// The count must match the loop in restore.
			for (int i = 0; i < T.SIZE_SQUARE_STYLES; i++)
				backupTileStyle(context, o, i);
			
			o.put(KEY_GESTURE_VIBRATE, vibrateForGesture(context));
			// The same thirteen codes appear in restore in the same order.
			backupGesture(context, o, "t2");
			backupGesture(context, o, "t3");
			backupGesture(context, o, "d");
			backupGesture(context, o, "du");
			backupGesture(context, o, "dl");
			backupGesture(context, o, "dr");
			backupGesture(context, o, "u");
			backupGesture(context, o, "ud");
			backupGesture(context, o, "ul");
			backupGesture(context, o, "ur");
			backupGesture(context, o, "geo1");
			backupGesture(context, o, "geo2");
			backupGesture(context, o, "geo3");
			
			return U.saveJSONObject(o, getBackupPath());
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Only keys that exist in storage are copied, so a style left at its default stays absent
	 * after restore.
	 */
	private static void backupTileStyle(Context context, JSONObject o, int i) throws JSONException {
		SharedPreferences prefs = getPrefs(context);

		String key = KEY_TILE_TEXT1_PREFIX + i;
		if (prefs.contains(key))
			o.put(key, prefs.getInt(key, 0));

		key = KEY_TILE_TEXT2_PREFIX + i;
		if (prefs.contains(key))
			o.put(key, prefs.getInt(key, 0));

		key = KEY_TILE_BACKGROUND_PREFIX + i;
		if (prefs.contains(key))
			o.put(key, prefs.getInt(key, 0));
	}

	/**
	 * All writes go into one editor committed at the end, so any exception before commit, such as
	 * a missing file or an absent strict key, leaves storage unchanged and returns false.
	 */
	public static boolean restore(Context context) {
		boolean result = true;
		try {
			JSONObject o = U.loadJSONObject(getBackupPath());

			Editor editor = getPrefs(context).edit();

			// Set first so the restored store skips first-run gesture seeding and tablet detection
			// on the next initialize.
			editor.putBoolean("initialized", true);

			editor.putInt(KEY_WALLPAPER, o.getInt(KEY_WALLPAPER));
			editor.putBoolean(KEY_TABLET_MODE, o.getBoolean(KEY_TABLET_MODE));
			editor.putBoolean(KEY_FULL_SCREEN, o.getBoolean(KEY_FULL_SCREEN));
			// The safe helpers mirror backup's conditional keys: present values are written and
			// absent ones removed.
			restoreBooleanSafely(editor, o, KEY_TRANSLUCENT_DECOR);
			editor.putBoolean(KEY_HIDE_SEARCH, o.getBoolean(KEY_HIDE_SEARCH));
			restoreBooleanSafely(editor, o, KEY_HIDE_APPDRAWER_BTN);
			restoreStringSafely(editor, o, KEY_APPDRAWER_ICON);
			restoreBooleanSafely(editor, o, KEY_SLOPED);
			restoreBooleanSafely(editor, o, KEY_SCROLL_WALLPAPER);
			restoreBooleanSafely(editor, o, KEY_TILE_ANIMATION);
			editor.putInt(KEY_ROW_NUM, o.getInt(KEY_ROW_NUM));
			restoreIntSafely(editor, o, KEY_TILE_SPACING);
			editor.putInt(KEY_SORT_APPS, o.getInt(KEY_SORT_APPS));
			restoreBooleanSafely(editor, o, KEY_OK_GOOGLE);
			restoreBooleanSafely(editor, o, KEY_VOICE_COMMAND);
			restoreBooleanSafely(editor, o, KEY_LISTEN_ON_RESUME);
			restoreBooleanSafely(editor, o, KEY_LISTEN_ON_FAILED);
			restoreStringSafely(editor, o, KEY_USER_COMMAND1);
			restoreStringSafely(editor, o, KEY_USER_COMMAND2);
			restoreStringSafely(editor, o, KEY_USER_COMMAND3);
			restoreStringSafely(editor, o, KEY_USER_COMMAND4);
			restoreStringSafely(editor, o, KEY_USER_COMMAND5);
			editor.putBoolean(KEY_LOCKED, o.getBoolean(KEY_LOCKED));
			restoreStringSafely(editor, o, KEY_THEME);
			restoreBooleanSafely(editor, o, KEY_USE_DIFFERENT_THEME);
			restoreStringSafely(editor, o, KEY_THEME_APP_DRAWER);
			restoreStringSafely(editor, o, KEY_ICONPACK);
			restoreStringSafely(editor, o, KEY_APP_DRAWER_STYLE);
			restoreBooleanSafely(editor, o, KEY_APP_DRAWER_CATEGORIZED);
			restoreBooleanSafely(editor, o, KEY_BLUR_WALLPAPER);
			restoreBooleanSafely(editor, o, KEY_24_HOUR_FORMAT);
			restoreBooleanSafely(editor, o, KEY_DISABLE_TILE_MENU_WHEN_LOCKED);
			restoreBooleanSafely(editor, o, KEY_GRAYSCALE_ICON);
			restoreIntSafely(editor, o, KEY_ICON_SIZE);
			restoreIntSafely(editor, o, KEY_ICON_SIZE_IN_APPDRAWER);
			restoreIntSafely(editor, o, KEY_TEXT_SIZE);
			restoreBooleanSafely(editor, o, KEY_CUSTOM_LABEL);
			restoreIntSafely(editor, o, KEY_MARGIN_TOP);
			restoreIntSafely(editor, o, KEY_MARGIN_BOTTOM);
			restoreIntSafely(editor, o, KEY_LABEL_COLOR);
			restoreIntSafely(editor, o, KEY_LABEL_SHADOW_COLOR);
			restoreBooleanSafely(editor, o, KEY_CUSTOM_TILE_STYLES);
			for (int i = 0; i < T.SIZE_SQUARE_STYLES; i++)
				restoreTileStyle(editor, o, i);
			
			restoreBooleanSafely(editor, o, KEY_GESTURE_VIBRATE);
			restoreGesture(editor, o, "t2");
			restoreGesture(editor, o, "t3");
			restoreGesture(editor, o, "d");
			restoreGesture(editor, o, "du");
			restoreGesture(editor, o, "dl");
			restoreGesture(editor, o, "dr");
			restoreGesture(editor, o, "u");
			restoreGesture(editor, o, "ud");
			restoreGesture(editor, o, "ul");
			restoreGesture(editor, o, "ur");
			restoreGesture(editor, o, "geo1");
			restoreGesture(editor, o, "geo2");
			restoreGesture(editor, o, "geo3");

			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * A present value of the wrong type makes getBoolean throw JSONException, which aborts the
	 * whole restore; the int and string helpers behave the same way.
	 */
	private static void restoreBooleanSafely(Editor editor, JSONObject o, String key) throws JSONException {
		if (o.has(key))
			editor.putBoolean(key, o.getBoolean(key));
		else
			editor.remove(key);
	}

	private static void restoreStringSafely(Editor editor, JSONObject o, String key) throws JSONException {
		if (o.has(key))
			editor.putString(key, o.getString(key));
		else
			editor.remove(key);
	}

	private static void restoreIntSafely(Editor editor, JSONObject o, String key) throws JSONException {
		if (o.has(key))
			editor.putInt(key, o.getInt(key));
		else
			editor.remove(key);
	}

	private static void restoreTileStyle(Editor editor, JSONObject o, int i) throws JSONException {
		restoreIntSafely(editor, o, KEY_TILE_TEXT1_PREFIX + i);
		restoreIntSafely(editor, o, KEY_TILE_TEXT2_PREFIX + i);
		restoreIntSafely(editor, o, KEY_TILE_BACKGROUND_PREFIX + i);
	}

	/**
	 * Disables any preference whose key is listed in shouldBeLocked. From API level 11 it shows a
	 * lock icon; below that it appends the locked string to the title, and the endsWith check
	 * stops repeated calls from appending it twice.
	 */
	@SuppressLint("NewApi")
	public static void updateLocked(Preference pref) {
		if (shouldBeLocked(pref)) {
			if (U.getAPILevel() >= 11)
				pref.setIcon(R.drawable.ic_locked_small);
			else {
				String locked = pref.getContext().getString(R.string.locked);
				if (!pref.getTitle().toString().endsWith(locked))
					pref.setTitle(pref.getTitle().toString() + locked);
			}
			pref.setEnabled(false);
		}
	}

	/**
	 * The default is 24*60*60*1000 = 86,400,000 ms, one day, read as a long.
	 */
	public static long getMaxNotiDuration(Context context) {
		return getPrefs(context).getLong(KEY_MAX_NOTI_DURATION, 24 * 60 * 60 * 1000);
	}
	
	/**
	 * Matches the listed keys plus every key beginning with "geo"; the single-character codes "d"
	 * and "u" are not included, just as getGestureType never gates them.
	 */
	private static boolean shouldBeLocked(Preference pref) {
		String key = pref.getKey();
		return (key.equals(KEY_TILE_SPACING) || key.equals(KEY_SLOPED) || key.equals(KEY_ICON_SIZE) || key.equals(KEY_ICON_SIZE_IN_APPDRAWER) 
				|| key.equals(KEY_GRAYSCALE_ICON) || key.equals("t2") || key.equals("t3") || key.equals("du") || key.equals("dl") || key.equals("dr") 
				|| key.equals("ud") || key.equals("ul") || key.equals("ur") || key.startsWith("geo"));
	}
}
