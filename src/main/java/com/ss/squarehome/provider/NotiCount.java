/*
 * Keeps the three notification counts in static arrays shared by all NotiCount tiles. One app-wide
 * receiver writes each count and its arrival time, then asks every tile in shown to redraw.
 * onStart adds the tile to shown, makes sure the receiver exists and requests the service binding
 * through MainActivity. onStop only takes the tile out of shown, so the receiver and the binding
 * stay in place.
 */
package com.ss.squarehome.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Toast;

import com.ss.noti.INotiService;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.P;
import com.ss.squarehome.R;
import com.ss.squarehome.SquareForm;

import java.util.ArrayList;

/**
 * Missed calls, unread messages or unread Gmail: the counts of the notification-count app (a
 * separate app). Its service is bound through MainActivity.getNotiService with the launcher's
 * package name; the service sends the counts to that package as the broadcast ACTION_COUNTS, on
 * binding and whenever a count changes (resetAllCounts included), each count in its extra of
 * EXTRAS. A count older than P.getMaxNotiDuration is shown as 0. Without the service installed the
 * tile shows no count and choosing the form says msg_noti_service_required.
 */
class NotiCount extends DataProvider {
	public static final String ACTION_COUNTS = "com.ss.noti.ACTION_COUNTS";
	/**
	 * Indexed by provider id - MISSED_CALLS.
	 */
	public static final String[] EXTRAS = { "com.ss.noti.EXTRA_MISSED_CALLS",
		"com.ss.noti.EXTRA_UNREAD_MESSAGES", "com.ss.noti.EXTRA_UNREAD_GMAILS" };
	private static final int[] CAPTIONS = { R.string.missed_calls_text,
		R.string.unread_messages_text, R.string.unread_gmails };

	/**
	 * counts and changed are indexed like EXTRAS; changed holds the time, in milliseconds, when
	 * each count last arrived.
	 */
	private static final int[] counts = new int[EXTRAS.length];
	private static final long[] changed = new long[EXTRAS.length];
	private static final ArrayList<NotiCount> shown = new ArrayList<NotiCount>();
	private static BroadcastReceiver receiver = null;
	private static Context receiverContext = null;

	private final int index;

	NotiCount(SquareForm square, int id) {
		super(square);
		// For example UNREAD_GMAILS (4) gives index 2.
		index = id - MISSED_CALLS;
	}

	/**
	 * The app-wide receiver of the counts, registered once per application context like the
	 * service binding it goes with.
	 */
	private static void registerReceiver(Context context) {
		// A new receiver is made only when there is none yet or the application context differs
		// from the one holding the current receiver.
		if (receiver == null || receiverContext != context.getApplicationContext()) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					long now = System.currentTimeMillis();
					for (int i = 0; i < EXTRAS.length; i++) {
						if (intent.hasExtra(EXTRAS[i])) {
							// Only the counts present as extras are updated, and negative values
							// become 0.
							counts[i] = Math.max(0, intent.getIntExtra(EXTRAS[i], 0));
							changed[i] = now;
						}
					}
					// The loop runs over a copy, so a tile that stops during a redraw can leave
					// shown without disturbing the iteration.
					for (NotiCount p : new ArrayList<NotiCount>(shown)) p.requestBind();
				}
			};
			receiverContext = context.getApplicationContext();
			receiverContext.registerReceiver(receiver, new IntentFilter(ACTION_COUNTS));
		}
	}

	static boolean isServiceInstalled(Context context) {
		return context.getPackageManager().resolveService(new Intent(INotiService.class.getName()), 0) != null;
	}

	/**
	 * The count, 0 when it is older than the longest time a notification is counted.
	 */
	int getCount() {
		// Expiry is applied on read: with a one-hour maximum, a count last sent 61 minutes ago is
		// reset to 0 and stays 0 until a new broadcast.
		if (counts[index] > 0 && System.currentTimeMillis() - changed[index] > P.getMaxNotiDuration(getContext()))
			counts[index] = 0;
		return counts[index];
	}

	@Override
	public void onStart() {
		// The contains check keeps a repeated onStart from adding the tile twice.
		if (!shown.contains(this)) shown.add(this);
		registerReceiver(getContext());
		if (isServiceInstalled(getContext())) {
			try {
				MainActivity.getNotiService(getContext());
			} catch (RuntimeException e) {
				// The service refused the binding (e.g. a permission of its own).
				e.printStackTrace();
			}
		}
		// Draws the last known counts at once instead of waiting for a broadcast.
		requestBind();
	}

	@Override
	public void onStop() {
		shown.remove(this);
	}

	@Override
	public boolean onSelected(MainActivity activity) {
		if (!isServiceInstalled(activity))
			activity.showToast(R.string.msg_noti_service_required, Toast.LENGTH_LONG);
		// Returns false so the caller saves the board, since no further flow follows.
		return false;
	}

	@Override
	public String getCounterText() {
		int count = getCount();
		return count > 0 ? Integer.toString(count) : null;
	}

	@Override
	public void bind(View form) {
		Context c = getContext();
		if (!isServiceInstalled(c)) {
			setText(form, R.id.value1, "");
			setText(form, R.id.text2, c.getString(R.string.msg_noti_service_required));
		} else {
			setText(form, R.id.value1, Integer.toString(getCount()));
			setText(form, R.id.text2, c.getString(CAPTIONS[index]));
		}
	}
}
