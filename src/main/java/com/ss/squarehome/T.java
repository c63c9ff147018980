/*
 * Resolves the colors, color state lists, drawables, typefaces and flags used to style the
 * launcher's views, taking them from an installed theme package and falling back to built-in
 * resources. loadThemes must run first: it fills the shared static fields base and appDrawer
 * through Theme.load, which reads the package's resources and fetches a Bundle from the theme's
 * content provider. Each getter checks a saved preference override first (tile styles only), then
 * the selected Theme's Bundle under the decimal string of the integer key, then a hard-coded
 * default. The apply methods combine these getters to style tiles, labels and the search button.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class T {

	/**
	 * Number of tile styles; the D_SQUARE_BG, D_SQUARE_FG, C_SQUARE_P and C_SQUARE_S groups each
	 * hold this many consecutive keys, so a style index from 0 to 14 is added to the first key of
	 * a group.
	 */
	public static final int SIZE_SQUARE_STYLES = 15;

	/**
	 * Drawable keys; a theme's Bundle is looked up by their decimal string, so D_TAB_BG is read
	 * under "7".
	 */
	public static final int D_WALLPAPER = 0;
	public static final int D_SEARCH_ART = 2;
	public static final int D_APPDRAWER_ICON = 3;
	public static final int D_MENUITEM_BACKGROUND = 4;
	public static final int D_MENU_BACKGROUND = 5;
	public static final int D_ICON_QUESTION = 6;
	public static final int D_TAB_BG = 7;
	public static final int D_APPDRAWER_BG = 8;
	public static final int D_TABITEM_BG = 9;
	public static final int D_TAB_FRAME = 10;
	/**
	 * The tile backgrounds run 11 to 25 without gaps; getDrawable and applySquareDrawables rely on
	 * this, e.g. style index 4 gives D_SQUARE_BG1 + 4 = 15 = D_SQUARE_BG5.
	 */
	public static final int D_SQUARE_BG1 = 11;
	public static final int D_SQUARE_BG2 = 12;
	public static final int D_SQUARE_BG3 = 13;
	public static final int D_SQUARE_BG4 = 14;
	public static final int D_SQUARE_BG5 = 15;
	public static final int D_SQUARE_BG6 = 16;
	public static final int D_SQUARE_BG7 = 17;
	public static final int D_SQUARE_BG8 = 18;
	public static final int D_SQUARE_BG9 = 19;
	public static final int D_SQUARE_BG10 = 20;
	public static final int D_SQUARE_BG11 = 21;
	public static final int D_SQUARE_BG12 = 22;
	public static final int D_SQUARE_BG13 = 23;
	public static final int D_SQUARE_BG14 = 24;
	public static final int D_SQUARE_BG15 = 25;
	/**
	 * The tile foregrounds run 31 to 45, so the same style index picks the matching foreground,
	 * e.g. 31 + 4 = 35 = D_SQUARE_FG5.
	 */
	public static final int D_SQUARE_FG1 = 31;
	public static final int D_SQUARE_FG2 = 32;
	public static final int D_SQUARE_FG3 = 33;
	public static final int D_SQUARE_FG4 = 34;
	public static final int D_SQUARE_FG5 = 35;
	public static final int D_SQUARE_FG6 = 36;
	public static final int D_SQUARE_FG7 = 37;
	public static final int D_SQUARE_FG8 = 38;
	public static final int D_SQUARE_FG9 = 39;
	public static final int D_SQUARE_FG10 = 40;
	public static final int D_SQUARE_FG11 = 41;
	public static final int D_SQUARE_FG12 = 42;
	public static final int D_SQUARE_FG13 = 43;
	public static final int D_SQUARE_FG14 = 44;
	public static final int D_SQUARE_FG15 = 45;

	public static final int D_WIDGET_PREVIEW_ART = 101;

	/**
	 * Tile text colors of the first group; key minus C_SQUARE_P1 forms the preference name, so
	 * C_SQUARE_P4 is read as "tileText1_3".
	 */
	public static final int C_SQUARE_P1 = 1001;
	public static final int C_SQUARE_P2 = 1002;
	public static final int C_SQUARE_P3 = 1003;
	public static final int C_SQUARE_P4 = 1004;
	public static final int C_SQUARE_P5 = 1005;
	public static final int C_SQUARE_P6 = 1006;
	public static final int C_SQUARE_P7 = 1007;
	public static final int C_SQUARE_P8 = 1008;
	public static final int C_SQUARE_P9 = 1009;
	public static final int C_SQUARE_P10 = 1010;
	public static final int C_SQUARE_P11 = 1011;
	public static final int C_SQUARE_P12 = 1012;
	public static final int C_SQUARE_P13 = 1013;
	public static final int C_SQUARE_P14 = 1014;
	public static final int C_SQUARE_P15 = 1015;
	/**
	 * Tile text colors of the second group, read from preferences as "tileText2_" plus key minus
	 * C_SQUARE_S1.
	 */
	public static final int C_SQUARE_S1 = 1021;
	public static final int C_SQUARE_S2 = 1022;
	public static final int C_SQUARE_S3 = 1023;
	public static final int C_SQUARE_S4 = 1024;
	public static final int C_SQUARE_S5 = 1025;
	public static final int C_SQUARE_S6 = 1026;
	public static final int C_SQUARE_S7 = 1027;
	public static final int C_SQUARE_S8 = 1028;
	public static final int C_SQUARE_S9 = 1029;
	public static final int C_SQUARE_S10 = 1030;
	public static final int C_SQUARE_S11 = 1031;
	public static final int C_SQUARE_S12 = 1032;
	public static final int C_SQUARE_S13 = 1033;
	public static final int C_SQUARE_S14 = 1034;
	public static final int C_SQUARE_S15 = 1035;

	public static final int C_LABEL = 1041;
	public static final int C_LABEL_SHADOW = 1042;

	/**
	 * Color state list keys; the theme Bundle maps them to a resource id inside the theme package.
	 */
	public static final int CS_SEARCH_TEXT = 1043;
	public static final int CS_TAB_TEXT = 1044;
	public static final int CS_APP_LIST_TEXT = 1045;
	public static final int CS_SHORTCUT_LIST_TEXT = 1046;
	public static final int CS_WIDGET_LIST_TEXT = 1047;

	/**
	 * String keys of the theme Bundle holding settings rather than resources.
	 */
	public static final String TYPEFACE = "typeface";
	public static final String TYPEFACE_STYLE = "typefaceStyle";
	public static final String USE_LIGHT_THEME = "lightTheme";
	public static final String FIT_WALLPAPER = "fitWallpaper";
	public static final String COLOR_MATRIX = "colorMatrix";
	public static final String ICON_INITIAL = "iconInitial";

	/**
	 * Return codes of Theme.load and loadThemes; only RESULT_SUCCESS leaves a theme usable.
	 */
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_LOWER_VERSION = 1;
	public static final int RESULT_NOT_FOUND = 2;
	public static final int RESULT_PIRATED = 3;
	public static final int RESULT_FAILED = 4;

	/**
	 * Holds one loaded theme. A null theme field means no theme is active, and every getter of T
	 * tests it before touching resMap or themeRes.
	 */
	public static class Theme
	{
		private String theme = null;
		private String title = null;
		private Resources themeRes = null;
		private Bundle resMap = null;
		private Typeface typeface = null;

		public String getTheme() { return theme; }
		public String getTitle() { return title; }
		public Resources getResources() { return themeRes; }
		public Bundle getMap() { return resMap; }
		public Typeface getTypeface() { return typeface; }

		@SuppressLint("NewApi")
		public int load(Context c, String theme)
		{
			// A null or empty package name clears all fields and still returns RESULT_SUCCESS,
			// which the getters treat as using the built-in defaults.
			this.theme = theme;
			if (this.theme == null || this.theme.length() == 0)
			{
				this.theme = null;
				this.title = null;
				this.resMap = null;
				this.themeRes = null;
				this.typeface = null;
			}
			else
			{
				PackageInfo themeInfo = null;
				PackageManager pm = c.getPackageManager();
				try
				{
					themeInfo = pm.getPackageInfo(this.theme, 0);
					themeRes = pm.getResourcesForApplication(themeInfo.applicationInfo);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// Clearing theme is what makes the getters ignore this object, since they test
					// it before reading the other fields.
					this.theme = null;
					this.title = null;
					return RESULT_NOT_FOUND;
				}
	
				try
				{
					// Compares the host app's versionCode with the theme's integer resource
					// "required_version"; host 20 against required 25 returns
					// RESULT_LOWER_VERSION. If the resource is absent, getIdentifier gives 0,
					// getInteger throws, and the catch below returns RESULT_FAILED.
					int version = pm.getPackageInfo(c.getPackageName(), 0).versionCode;
					int minVersion = themeRes.getInteger(themeRes.getIdentifier("required_version", "integer", this.theme));
					if (version < minVersion)
					{
						this.theme = null;
						this.title = null;
						this.themeRes = null;
						return RESULT_LOWER_VERSION;
					}
	
					int resId = themeRes.getIdentifier("label", "string", themeInfo.packageName);
					this.title = themeRes.getString(resId);
					// The theme's content provider is addressed with the package name as its
					// authority.
					StringBuffer buf = new StringBuffer("content://").append(this.theme);
					// ContentResolver.call exists only from API 11, so older platforms run a query
					// and take the Bundle from the cursor's extras; newer ones call "getResMap"
					// with the host version as a string argument.
					if (U.getAPILevel() < 11)
					{
						Cursor cursor = c.getContentResolver().query(Uri.parse(buf.toString()), null, null, null, null);
						this.resMap = cursor.getExtras();
						cursor.close();
					}
					else
					{
						this.resMap = c.getContentResolver().call(Uri.parse(buf.toString()), "getResMap", Integer.toString(version), null); 
					}
	
					// A true "pirated" entry in the returned Bundle clears every field and returns
					// RESULT_PIRATED.
					if (this.resMap.containsKey("pirated") && this.resMap.getBoolean("pirated") == true)
					{
						this.theme = null;
						this.title = null;
						this.themeRes = null;
						this.resMap = null;
						return RESULT_PIRATED;
					}

					// The typeface file is taken from the theme package's assets at the path
					// stored under TYPEFACE; running out of memory leaves the typeface null so
					// getTypeface falls back.
					if (this.resMap.containsKey(TYPEFACE))
					{
						try { this.typeface = Typeface.createFromAsset(this.themeRes.getAssets(), this.resMap.getString(TYPEFACE)); }
						catch (OutOfMemoryError e) { this.typeface = null; }
					}
					else this.typeface = null;
				}
				catch (Exception e)
				{
					// Any other failure, such as a missing "label" string or a null Bundle from
					// the provider, clears every field and returns RESULT_FAILED.
					e.printStackTrace();
					this.theme = null;
					this.title = null;
					this.themeRes = null;
					this.resMap = null;
					this.typeface = null;
					return RESULT_FAILED;
				}
			}
			
			return RESULT_SUCCESS;
		}
	}
	
	/**
	 * Home screen theme; appDrawer is either a separate Theme or this same object. Both stay null
	 * until loadThemes runs.
	 */
	private static Theme base;
	private static Theme appDrawer;
	/**
	 * Cached filter built lazily by getColorFilter; loadThemes resets it so a newly loaded theme's
	 * matrix is used.
	 */
	private static ColorMatrixColorFilter colorFilter = null;
	
	private T() { }
	
	private static Theme getTheme(boolean isAppDrawer) { return (isAppDrawer == true)? appDrawer : base; }
	
	/**
	 * The app drawer theme is loaded only after the base theme succeeds. On base failure appDrawer
	 * stays null and base keeps a cleared theme, so every getter falls back to defaults. The
	 * result is the first code other than RESULT_SUCCESS, or RESULT_SUCCESS.
	 */
	public static int loadThemes(Context c)
	{
		colorFilter = null;
		base = new Theme();
		appDrawer = null;
		
		int result;
		if ((result = base.load(c, P.getTheme(c))) == RESULT_SUCCESS)
		{
			if (P.usingDifferentTheme(c) == true)
			{
				String appDrawerTheme = P.getAppDrawerTheme(c);
				appDrawer = new Theme();
				if ((result = appDrawer.load(c, appDrawerTheme)) != RESULT_SUCCESS)
					return result;
			}
			else appDrawer = base;
		}
		
		return result;
	}
	
	public static int getColor(Context c, int key, boolean isAppDrawer)
	{
		// Preference overrides apply only while P.customizedTileStyles(c) is true and the key
		// exists; otherwise the lookup falls through to the theme and then the default.
		if (key >= C_SQUARE_P1 && key <= C_SQUARE_P15 && P.customizedTileStyles(c) == true)
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
			String skey = "tileText1_" + (key - C_SQUARE_P1);
			if (sp.contains(skey) == true) 
				return sp.getInt(skey, getDefaultColor(key));
		}
		else if (key >= C_SQUARE_S1 && key <= C_SQUARE_S15 && P.customizedTileStyles(c) == true)
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
			String skey = "tileText2_" + (key - C_SQUARE_S1);
			if (sp.contains(skey) == true) 
				return sp.getInt(skey, getDefaultColor(key));
		}

		// Here the Bundle value is the color itself, whereas getColorStateList and getDrawable
		// treat it as a resource id in the theme package.
		Theme theme = getTheme(isAppDrawer);
		if (theme != null && theme.theme != null)
		{
			String skey = Integer.toString(key);
			if (theme.resMap.containsKey(skey))
				return theme.resMap.getInt(skey);
		}
		
		return getDefaultColor(key);
	}
	
	/**
	 * Everything is white unless listed: C_SQUARE_P3 gives DKGRAY, C_SQUARE_S3 gives GRAY, and any
	 * other second-group key such as C_SQUARE_S5 reaches the default branch and gives LTGRAY. Keys
	 * outside these groups also give white.
	 */
	public static int getDefaultColor(int key)
	{
		int ret = Color.WHITE;
		switch (key)
		{
		case C_SQUARE_P3:
		case C_SQUARE_P6:
		case C_SQUARE_P11:
		case C_SQUARE_P14:
			ret = Color.DKGRAY;
			break;
		case C_SQUARE_S3:
		case C_SQUARE_S6:
		case C_SQUARE_S11:
		case C_SQUARE_S14:
			ret = Color.GRAY;
			break;
		case C_LABEL:
			ret = 0xFFC0C0C0;
			break;
		case C_LABEL_SHADOW:
			ret = Color.BLACK;
			break;
		default:
			if (key >= C_SQUARE_S1 && key <= C_SQUARE_S15) ret = Color.LTGRAY;
			break;
		}
		
		return ret;
	}
	
	/**
	 * The Bundle value is resolved as a color state list resource in the theme package.
	 */
	public static ColorStateList getColorStateList(Context c, int key, boolean isAppDrawer)
	{
		ColorStateList list = null;
		Theme theme = getTheme(isAppDrawer);
		if (theme != null && theme.theme != null)
		{
			String skey = Integer.toString(key);
			if (theme.resMap.containsKey(skey))
				list = theme.themeRes.getColorStateList(theme.resMap.getInt(skey));
		}
		
		// Falls back to built-in lists, which exist only for CS_SEARCH_TEXT and CS_TAB_TEXT; other
		// keys return null.
		if (list == null) list = getDefaultColorStateList(c, key);
		
		return list;
	}
	
	private static ColorStateList getDefaultColorStateList(Context c, int key)
	{
		ColorStateList ret = null;
		
		switch (key)
		{
		case CS_SEARCH_TEXT:
			ret = c.getResources().getColorStateList(R.color.colors_search);
			break;
		case CS_TAB_TEXT:
			ret = c.getResources().getColorStateList(R.color.colors_tab);
			break;
		}
		
		return ret;
	}

	public static Drawable getDrawable(Context c, int key, boolean isAppDrawer)
	{
		// A saved tile background becomes a flat ColorDrawable; D_SQUARE_BG3 reads
		// "tileBackground_2". Foreground keys have no preference override.
		if (key >= D_SQUARE_BG1 && key <= D_SQUARE_BG15 && P.customizedTileStyles(c) == true)
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
			String skey = "tileBackground_" + (key - D_SQUARE_BG1);
			if (sp.contains(skey) == true) 
				return new ColorDrawable(sp.getInt(skey, Color.TRANSPARENT));
		}

		Drawable ret = null;

		Theme theme = getTheme(isAppDrawer);
		if (theme != null && theme.theme != null)
		{
			String skey = Integer.toString(key);
			if (theme.resMap.containsKey(skey))
			{
				// Running out of memory while decoding leaves ret null so the built-in drawable is
				// used instead.
				try { ret = theme.themeRes.getDrawable(theme.resMap.getInt(skey)); }
				catch (OutOfMemoryError e) { ret = null; }
			}
		}
		
		if (ret == null) ret = getDefaultDrawable(c, key);
		
		// mutate gives the caller its own drawable state, so changing alpha or filters on it does
		// not affect other drawables loaded from the same resource.
		return (ret == null)? null : ret.mutate();
	}
	
	/**
	 * No case covers the D_SQUARE_FG keys, so a foreground is null unless the theme supplies one.
	 */
	private static Drawable getDefaultDrawable(Context c, int key)
	{
		Drawable ret = null;
		
		switch (key)
		{
		case D_WALLPAPER:
			ret = c.getResources().getDrawable(R.drawable.wallpaper);
			break;
		case D_SEARCH_ART:
			ret = c.getResources().getDrawable(R.drawable.art_search_selector);
			break;
		case D_APPDRAWER_ICON:
			ret = c.getResources().getDrawable(R.drawable.ic_app_drawer_selector);
			break;
		case D_MENU_BACKGROUND:
			ret = c.getResources().getDrawable(R.drawable.quickaction_slider_btn_normal);
			break;
		case D_MENUITEM_BACKGROUND:
			ret = c.getResources().getDrawable(android.R.drawable.menuitem_background);
			break;
		case D_ICON_QUESTION:
			ret = c.getResources().getDrawable(R.drawable.ic_question);
			break;
		case D_TAB_BG:
			ret = c.getResources().getDrawable(R.drawable.bg_tab);
			break;
		case D_APPDRAWER_BG:
			ret = c.getResources().getDrawable(android.R.drawable.screen_background_dark);
			break;
		case D_TABITEM_BG:
			ret = c.getResources().getDrawable(R.drawable.bg_tab_selector);
			break;
		case D_TAB_FRAME:
			ret = c.getResources().getDrawable(R.drawable.bg_tab_frame);
			break;
		case D_SQUARE_BG1:
			ret = c.getResources().getDrawable(R.drawable.bg_s_1);
			break;
		case D_SQUARE_BG2:
			ret = c.getResources().getDrawable(R.drawable.bg_s_2);
			break;
		case D_SQUARE_BG3:
			ret = c.getResources().getDrawable(R.drawable.bg_s_3);
			break;
		case D_SQUARE_BG4:
			ret = c.getResources().getDrawable(R.drawable.bg_s_4);
			break;
		case D_SQUARE_BG5:
			ret = c.getResources().getDrawable(R.drawable.bg_s_5);
			break;
		case D_SQUARE_BG6:
			ret = c.getResources().getDrawable(R.drawable.bg_s_6);
			break;
		case D_SQUARE_BG7:
			ret = c.getResources().getDrawable(R.drawable.bg_s_7);
			break;
		case D_SQUARE_BG8:
			ret = c.getResources().getDrawable(R.drawable.bg_s_8);
			break;
		case D_SQUARE_BG9:
			ret = c.getResources().getDrawable(R.drawable.bg_s_9);
			break;
		case D_SQUARE_BG10:
			ret = c.getResources().getDrawable(R.drawable.bg_s_10);
			break;
		case D_SQUARE_BG11:
			ret = c.getResources().getDrawable(R.drawable.bg_s_11);
			break;
		case D_SQUARE_BG12:
			ret = c.getResources().getDrawable(R.drawable.bg_s_12);
			break;
		case D_SQUARE_BG13:
			ret = c.getResources().getDrawable(R.drawable.bg_s_13);
			break;
		case D_SQUARE_BG14:
			ret = c.getResources().getDrawable(R.drawable.bg_s_14);
			break;
		case D_SQUARE_BG15:
			ret = c.getResources().getDrawable(R.drawable.bg_s_15);
			break;
		case D_WIDGET_PREVIEW_ART:
			ret = c.getResources().getDrawable(R.drawable.art_widget_preview);
			break;
		}
		
		return ret;
	}

	/**
	 * A custom typeface returned by P takes priority, then the theme's, then Typeface.DEFAULT, so
	 * the result is never null.
	 */
	public static Typeface getTypeface(Context c, boolean isAppDrawer)
	{
		Typeface t = P.getCustomTypeface(c);
		if (t == null)
		{
			Theme theme = (isAppDrawer == true)? appDrawer : base;
			if (theme != null && theme.theme != null)
				t = theme.typeface;
	
			if (t == null) t = Typeface.DEFAULT;
		}

		return t;
	}
	
	/**
	 * The theme's TYPEFACE_STYLE is used only when P.customizedTypeface(c) is false; a missing
	 * entry gives Typeface.NORMAL.
	 */
	public static int getTypefaceStyle(Context c, boolean isAppDrawer)
	{
		int style = Typeface.NORMAL;
		if (P.customizedTypeface(c) == true)
			style = P.getCustomTypefaceStyle(c);
		else
		{
			Theme theme = (isAppDrawer == true)? appDrawer : base;
			if (theme != null && theme.theme != null)
				style = theme.resMap.getInt(TYPEFACE_STYLE, Typeface.NORMAL);
		}

		return style;
	}
	
	/**
	 * These flags come only from the base theme; without one, light theme is off and wallpaper
	 * fitting is on.
	 */
	public static boolean useLightTheme()
	{
		return (base != null && base.theme != null)? base.resMap.getBoolean(USE_LIGHT_THEME, false) : false;
	}
	
	public static boolean fitWallpaperToScreen() { return (base != null && base.theme != null)? base.resMap.getBoolean(FIT_WALLPAPER, true) : true; }
	
	public static ColorMatrixColorFilter getColorFilter()
	{
		if (base != null && base.theme != null)
		{
			// The matrix is built once per loadThemes from the float array under COLOR_MATRIX;
			// when the key is absent the method keeps returning null.
			if (colorFilter == null && base.resMap.containsKey(COLOR_MATRIX) == true)
			{
				ColorMatrix cm = new ColorMatrix();
				cm.set(base.resMap.getFloatArray(COLOR_MATRIX));
				colorFilter = new ColorMatrixColorFilter(cm);
			}
			return colorFilter;
		}
		
		return null;
	}
	
	public static boolean iconInitial(boolean isAppDrawer)
	{
		Theme theme = (isAppDrawer == true)? appDrawer : base;
		return (theme != null && theme.theme != null)? theme.resMap.getBoolean(ICON_INITIAL, false) : false;
	}
	
	/**
	 * index is a tile style from 0 to 14; the background goes on the view and the foreground on
	 * its child R.id.fg_effect.
	 */
	public static void applySquareDrawables(Context c, View s, int index)
	{
		if (s == null) return;
		
		s.setPadding(0, 0, 0, 0);
		U.setBackground(s, T.getDrawable(c, D_SQUARE_BG1 + index, false));
		U.setBackground(s.findViewById(R.id.fg_effect), T.getDrawable(c, D_SQUARE_FG1 + index, false));
	}

	public static void applyLabelStyle(Context c, TextView view)
	{
		// adjust label size
		float marginTop = P.getMarginTop(c);
		// With a square size of 200 px and marginTop 0.3, space is 60 and the divisor is 4, so
		// padding is 15 and the text is 60 - 30 = 30 px. With marginTop 1.0, space is 200, the
		// divisor is 3, padding is 66 and the text is 68 px.
		float space = Square.getSquareSize() * marginTop;
		int padding = (int) (space / (4f - (marginTop - 0.3f) / 0.7f));
		view.setPadding(0, padding, 0, 0);
		view.setTypeface(getTypeface(c, false), getTypefaceStyle(c, false));
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((int) space) - padding * 2);
		boolean customColor = P.customizedLabel(c);
		// When P.customizedLabel(c) is true, the label and shadow colors come from P and the theme
		// is bypassed.
		view.setTextColor(customColor? P.getLabelColor(c) : T.getColor(c, C_LABEL, false));
		view.setShadowLayer(1f, 0f, 0f, customColor? P.getLabelShadowColor(c) : T.getColor(c, C_LABEL_SHADOW, false));
		view.setMaxLines(1);
		view.setEllipsize(TextUtils.TruncateAt.END);
	}

	public static void applyLabelEditorStyle(Context c, EditText e)
	{
		// Reuses the label sizing, font and colors, then swaps in an edit background and keeps the
		// text on one scrolling line.
		applyLabelStyle(c, e);
		e.setBackgroundResource(R.drawable.bg_edit);
		e.setHorizontallyScrolling(true);
	}
	
	public static void applyGoogleSearchStyle(Context c, Button b)
	{
		// The search art and the text colors come from the base theme, with the built-in selector
		// and colors_search list as defaults.
		U.setBackground(b, T.getDrawable(c, D_SEARCH_ART, false));
		b.setText("Google");
		b.setTypeface(getTypeface(c, false), getTypefaceStyle(c, false));
		b.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
		b.setTextColor(getColorStateList(c, CS_SEARCH_TEXT, false));
		b.setFocusable(false);
	}
}
