/*
 * Static helpers for the separate popup-widget app. One checks whether the app is installed and
 * signed with this app's key and returns its version code or an error code; the other opens its
 * store listing.
 */
package com.ss.popupWidget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;

/**
 * Helpers about the separate Popup Widget app, which the shortcut list offers.
 */
public class Utils {

	private static final String PACKAGE_NAME = "com.ss.popupWidget";

	/**
	 * Negative codes used as results of checkInstallation in place of a version code.
	 */
	private static final int NOT_INSTALLED = -1;
	private static final int NOT_GENUINE = -2;

	private Utils() {
	}

	/**
	 * The app is genuine when it is signed by the same signer as this app.
	 * @return version code of the installed app, -1 if it is not installed, -2 if it is not
	 *         genuine
	 */
	@SuppressWarnings("deprecation")
	public static int checkInstallation(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo info;
		try {
			info = pm.getPackageInfo(PACKAGE_NAME, 0);
		}
		catch (NameNotFoundException e) {
			return NOT_INSTALLED;
		}
		// The signature check runs only after the package lookup succeeded. An installed but
		// differently signed package therefore returns -2, not -1.
		if (pm.checkSignatures(context.getPackageName(), PACKAGE_NAME) != PackageManager.SIGNATURE_MATCH)
			return NOT_GENUINE;
		return info.versionCode;
	}

	/**
	 * Opens the app's page in the store app, or on the store's web site when no store app is
	 * installed.
	 */
	public static void openMarketToDownload(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME));
		// NEW_TASK lets this start from any Context, not only an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			// With no app for the store scheme, the same intent is reused with the web address. If
			// that also fails, the error is only logged.
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE_NAME));
			try {
				context.startActivity(intent);
			}
			catch (ActivityNotFoundException e2) {
				e2.printStackTrace();
			}
		}
	}
}
