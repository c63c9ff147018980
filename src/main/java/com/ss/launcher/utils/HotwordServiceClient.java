/*
 * Manages the binding to the hotword service and the state of one detection request. The activity
 * calls onCreate to bind, requestHotwordDetection whenever it wants detection on or off, and
 * onDestroy to stop and unbind. The wanted state is kept in detect, and sendRequest delivers it
 * only when a service binder exists and the state differs from the last one sent. A connection
 * made later delivers the pending state.
 */
package com.ss.launcher.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client of the Google app's hotword ("OK Google") service. The activity binds to the service
 * while OK Google is on and asks it to detect the hotword while its window has the focus.
 * The request is a one-way Binder call of the service's interface
 * (requestHotwordDetection(String packageName, boolean detect)); a request made before the
 * service is connected is sent when it connects.
 */
public class HotwordServiceClient {

	private static final String GOOGLE_PACKAGE = "com.google.android.googlequicksearchbox";
	private static final String ACTION_HOTWORD_SERVICE = "com.google.android.googlequicksearchbox.HOTWORD_SERVICE";
	private static final String HOTWORD_SERVICE_DESCRIPTOR = "com.google.android.hotword.service.IHotwordService";
	/**
	 * The request method is the first method of the service interface, so it uses the first call
	 * transaction code.
	 */
	private static final int TRANSACTION_REQUEST_HOTWORD_DETECTION = IBinder.FIRST_CALL_TRANSACTION;
	private static final String VOICE_SEARCH_SETTINGS = "com.google.android.voicesearch.VoiceSearchPreferences";

	/**
	 * activity is non-null only while bound and is used for the package name and for unbinding.
	 */
	private Activity activity;
	private boolean bound = false;
	private IBinder service;
	private boolean detect = false;
	// The state last sent to the service, null if none since it connected.
	private Boolean sent = null;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// sent is reset so that the current wanted state is always delivered to a freshly
			// connected service.
			service = binder;
			sent = null;
			sendRequest();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect, requests are held in detect until the service connects again.
			service = null;
			sent = null;
		}
	};

	private static Intent getServiceIntent() {
		Intent intent = new Intent(ACTION_HOTWORD_SERVICE);
		intent.setPackage(GOOGLE_PACKAGE);
		return intent;
	}

	/**
	 * @return true when the Google app with its hotword service is installed
	 */
	public static boolean isAvailable(Context context) {
		try {
			// resolveService gives null when no installed app answers the intent. Any failure of
			// the lookup also counts as unavailable.
			return context.getPackageManager().resolveService(getServiceIntent(), 0) != null;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return intent of the Google app's voice search settings
	 */
	public static Intent getGoogleSearchSettingsIntent() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(GOOGLE_PACKAGE, VOICE_SEARCH_SETTINGS));
		return intent;
	}

	/**
	 * @return false when the Google app's voice search settings cannot be opened
	 */
	public static boolean startVoiceSearchSettingsActivity(Activity activity) {
		Intent intent = getGoogleSearchSettingsIntent();
		PackageManager pm = activity.getPackageManager();
		// The resolve check lets a missing settings screen return false without relying on the
		// exception.
		if (pm.resolveActivity(intent, 0) == null)
			return false;
		try {
			activity.startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException e) {
			return false;
		}
		catch (SecurityException e) {
			return false;
		}
	}

	/**
	 * Binds to the hotword service; does nothing while bound.
	 */
	public void onCreate(Activity activity) {
		if (bound)
			return;
		this.activity = activity;
		try {
			// bindService can fail by returning false or by throwing; both leave the client
			// unbound.
			bound = activity.bindService(getServiceIntent(), connection, Context.BIND_AUTO_CREATE);
		}
		catch (Exception e) {
			e.printStackTrace();
			bound = false;
		}
		// Clearing activity keeps sendRequest silent while unbound.
		if (!bound)
			this.activity = null;
	}

	/**
	 * Stops the detection and unbinds; does nothing while not bound.
	 */
	public void onDestroy() {
		if (!bound)
			return;
		// Detection is switched off before unbinding, while the binder is still usable.
		detect = false;
		sendRequest();
		try {
			activity.unbindService(connection);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		bound = false;
		service = null;
		sent = null;
		activity = null;
	}

	/**
	 * @param detect true to have the hotword detected for this app, false to stop it
	 */
	public void requestHotwordDetection(boolean detect) {
		// The wish is stored even when not yet connected, so onServiceConnected can send it later.
		this.detect = detect;
		sendRequest();
	}

	private void sendRequest() {
		if (service == null || activity == null)
			return;
		// Duplicate requests are skipped. Example: sent is TRUE and detect is true, so nothing is
		// sent; detect becomes false, and one request is made.
		if (sent != null && sent.booleanValue() == detect)
			return;

		Parcel data = Parcel.obtain();
		try {
			data.writeInterfaceToken(HOTWORD_SERVICE_DESCRIPTOR);
			data.writeString(activity.getPackageName());
			// A boolean travels as an int, 1 or 0, as in an AIDL-written call.
			data.writeInt(detect ? 1 : 0);
			// A one-way call takes no reply parcel and does not wait for the service.
			service.transact(TRANSACTION_REQUEST_HOTWORD_DETECTION, data, null, IBinder.FLAG_ONEWAY);
			sent = Boolean.valueOf(detect);
		}
		catch (RemoteException e) {
			e.printStackTrace();
			// After a failure the state is treated as unknown, so the next request tries again
			// even with the same value.
			sent = null;
		}
		finally {
			data.recycle();
		}
	}
}
