/*
 * Static values and one path helper shared across the package, with no state beyond the one filter
 * built once at class load.
 */
package com.ss.squarehome;

import java.io.File;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Constants shared by the launcher's classes.
 */
public class C {

	/**
	 * Draws an icon in shades of gray (saturation 0).
	 */
	public static final ColorFilter CF_GRAYSCALE;
	static {
		ColorMatrix m = new ColorMatrix();
		// Saturation 0 gives each pixel one luminance value in all three colour channels; alpha is
		// unchanged.
		m.setSaturation(0);
		CF_GRAYSCALE = new ColorMatrixColorFilter(m);
	}

	/**
	 * Item layouts of the app drawer, indexed by P.getAppDrawerStyle().
	 */
	public static final int[] APP_DRAWER_ITEM_LAYOUTS = { R.layout.item_apps, R.layout.item_apps_1 };

	/**
	 * Forms of app and shortcut tiles, one row each: {layout number NN of square_layout_NN (kept
	 * as "layout"), data provider id (kept as "pId", index into R.array.data_providers), 1 when
	 * usable without the key}.
	 */
	public static final int[][] SQUARE_FORM = {
		{ 0, 0, 1 }, { 1, 0, 1 }, { 2, 0, 1 }, { 3, 0, 1 },	// standard
		{ 4, 1, 0 }, { 5, 1, 0 },							// auto image
		{ 6, 2, 0 }, { 7, 2, 0 },							// missed calls
		{ 8, 3, 0 }, { 9, 3, 0 },							// unread messages
		{ 10, 4, 0 }, { 11, 4, 0 },							// unread gmails
		{ 12, 5, 1 }, { 13, 5, 0 },							// battery level
		{ 14, 6, 1 }, { 15, 6, 0 }, { 16, 6, 0 },			// date and time
		{ 17, 7, 0 }, { 18, 7, 0 },							// user image
		{ 19, 8, 0 },										// memory usage
		{ 20, 9, 0 }, { 21, 9, 0 }							// cpu usage
	};

	/**
	 * @return file that a picked custom wallpaper is copied to and cropped in place
	 */
	public static String getCustomWallpaperPath(Context context) {
		// The files directory is the app's private internal storage, so the copy stays when the
		// picked source is deleted.
		return new File(context.getFilesDir(), "wallpaper").getAbsolutePath();
	}
}
