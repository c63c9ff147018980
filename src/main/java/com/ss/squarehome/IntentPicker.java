/*
 * Runs a picker activity from a preference screen and turns its result into a name and an intent.
 * getActivity finds the hosting activity, startForResult registers a listener for one request code
 * on it before starting the activity, and pick decodes the result, differently for applications
 * and shortcuts, before calling back.
 */
package com.ss.squarehome;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * Starts ApplicationSelectionActivity or ShortcutSelectionActivity from a preference screen and
 * hands the picked intent and its name on. The result comes back through the PreferencesHost that
 * shows the screen.
 */
@SuppressWarnings("deprecation")
final class IntentPicker {

	interface OnIntentPickedListener {
		void onIntentPicked(String name, Intent intent);
	}

	private IntentPicker() {
	}

	/**
	 * @return the activity behind a preference's context (the preference activity hosting the screen)
	 */
	static Activity getActivity(Context context) {
		// Unwraps context wrappers until an Activity appears; a context that is no wrapper ends
		// the walk with null.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity)
				return (Activity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/**
	 * Starts an activity for result and lets listener take the result of requestCode. Returns false
	 * when the activity could not be started.
	 */
	static boolean startForResult(Context context, Intent intent, final int requestCode, final PreferencesHost.OnActivityResultListener listener) {
		Activity activity = getActivity(context);
		// Covers a null activity too; nothing is started and no listener is registered.
		if (!(activity instanceof PreferencesHost))
			return false;
		final PreferencesHost host = (PreferencesHost) activity;
		host.setNextOnActivityResultListener(new PreferencesHost.OnActivityResultListener() {
			@Override
			public boolean onActivityResult(int code, int resultCode, Intent data) {
				// Results of other request codes are left unconsumed.
				if (code != requestCode)
					return false;
				listener.onActivityResult(code, resultCode, data);
				return true;
			}
		});
		try {
			activity.startActivityForResult(intent, requestCode);
			return true;
		}
		catch (Exception e) {
			// No result will come, so the registered listener is removed again.
			host.setNextOnActivityResultListener(null);
			U.toast(context, e.toString());
			return false;
		}
	}

	/**
	 * Picks an application (shortcut false) or a shortcut (shortcut true). The listener is called
	 * only when something was picked.
	 */
	static boolean pick(final Context context, final boolean shortcut, final OnIntentPickedListener l) {
		Intent intent = new Intent(context, shortcut ? ShortcutSelectionActivity.class : ApplicationSelectionActivity.class);
		// Resource ids serve as request codes, so the two kinds of pick never share one.
		final int requestCode = shortcut ? R.string.select_shortcut : R.string.select_application;
		return startForResult(context, intent, requestCode, new PreferencesHost.OnActivityResultListener() {
			@Override
			public boolean onActivityResult(int code, int resultCode, Intent data) {
				// A canceled picker or an empty result is consumed without calling l.
				if (resultCode != Activity.RESULT_OK || data == null)
					return true;
				Intent picked;
				String name;
				if (shortcut) {
					// ShortcutSelectionActivity hands on the ACTION_CREATE_SHORTCUT result unchanged.
					picked = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
					name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
				}
				else {
					// Applications come back under this extra; their name is the label of the
					// activity the intent resolves to.
					picked = data.getParcelableExtra("com.ss.squarehome.intent");
					name = getActivityLabel(context, picked);
				}
				if (picked != null)
					l.onIntentPicked(name, picked);
				return true;
			}
		});
	}

	private static String getActivityLabel(Context context, Intent intent) {
		if (intent == null)
			return null;
		PackageManager pm = context.getPackageManager();
		ResolveInfo ri = pm.resolveActivity(intent, 0);
		if (ri != null) {
			CharSequence label = ri.loadLabel(pm);
			if (label != null)
				return label.toString();
		}
		// With no resolvable label the package name stands in, and an intent without a component
		// gets no name.
		return intent.getComponent() != null ? intent.getComponent().getPackageName() : null;
	}
}
