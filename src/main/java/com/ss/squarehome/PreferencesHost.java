/*
 * Implemented by the activity showing preference screens, so code inside a screen can receive the
 * result of an activity it starts.
 */
package com.ss.squarehome;

import android.content.Intent;

/**
 * A preferences screen that can hand the result of the next activity it started to a listener.
 */
public interface PreferencesHost {

	public interface OnActivityResultListener {
		/**
		 * @return true when the result is consumed and the listener is kept
		 */
		public boolean onActivityResult(int requestCode, int resultCode, Intent data);
	}

	public void setNextOnActivityResultListener(OnActivityResultListener listener);
}
