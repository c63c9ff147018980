/*
 * Shows and edits the action bound to one gesture code, taken from the preference key. The summary
 * is read back from P each time it is asked for, and a tap opens a list of the fixed actions
 * followed by two entries that go through IntentPicker. Both paths write to P and call
 * notifyChanged so the summary is drawn again.
 */
package com.ss.squarehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Sets what a gesture does. The key is the gesture code ("t2", "d", "geo1"...). The choice is an
 * action of R.array.actions_for_gesture (index = P.ACTION_*), an application or a shortcut, and is
 * stored with P.setGestureAction / P.setGestureIntent.
 */
@SuppressWarnings("deprecation")
public class GesturePreference extends Preference {

	public GesturePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// P writes the values, under keys of its own.
		setPersistent(false);
	}

	@Override
	public CharSequence getSummary() {
		Context c = getContext();
		String code = getKey();
		switch (P.getGestureType(c, code)) {
		case P.GESTURE_ACTION:
			String[] actions = c.getResources().getStringArray(R.array.actions_for_gesture);
			int action = P.getGestureAction(c, code);
			// Indexes at or below ACTION_NONE, or past the end of the array, fall through to the
			// none summary.
			if (action > P.ACTION_NONE && action < actions.length)
				return actions[action];
			break;
		case P.GESTURE_INTENT:
			String name = P.getGestureIntentName(c, code);
			if (name != null)
				return name;
			Intent intent = P.getGestureIntent(c, code);
			// Without a stored name, a component intent shows its package and any other intent its
			// URI.
			if (intent != null)
				return intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.toUri(0);
			break;
		}
		return c.getString(R.string.pref_gesture_none_summary);
	}

	@Override
	protected void onClick() {
		final Context c = getContext();
		final String[] actions = c.getResources().getStringArray(R.array.actions_for_gesture);
		// Two extra entries follow the actions: application at actions.length, shortcut at
		// actions.length + 1.
		String[] items = new String[actions.length + 2];
		System.arraycopy(actions, 0, items, 0, actions.length);
		items[actions.length] = c.getString(R.string.application);
		items[actions.length + 1] = c.getString(R.string.shortcut);

		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(getTitle());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which < actions.length) {
					P.setGestureAction(c, getKey(), which);
					notifyChanged();
				}
				else {
					// which > actions.length is true only for the shortcut entry, which picks a
					// shortcut rather than an application.
					IntentPicker.pick(c, which > actions.length, new IntentPicker.OnIntentPickedListener() {
						@Override
						public void onIntentPicked(String name, Intent intent) {
							P.setGestureIntent(c, getKey(), name, intent);
							notifyChanged();
						}
					});
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		AlertDialog dlg = builder.create();
		if (T.useLightTheme())
			dlg.setInverseBackgroundForced(true);
		dlg.show();
	}
}
