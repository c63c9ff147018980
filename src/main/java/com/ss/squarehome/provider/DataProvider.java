/*
 * Base of the tile data providers: create maps a provider id to its subclass, and each subclass
 * implements bind. A subclass declares how it follows its source through getInterval (polling) and
 * getIntentFilter (broadcasts). Between onStart and onStop, a timer on the main thread and a
 * receiver on the application context both end in requestBind, which hands the redraw to the
 * square through onProviderChanged. Subclasses that override onStart or onStop without calling
 * super do not get this following.
 */
package com.ss.squarehome.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.squarehome.MainActivity;
import com.ss.squarehome.R;
import com.ss.squarehome.SquareForm;

/**
 * Source of the values a tile form shows beside the icon and label (battery level, time, counts,
 * pictures...). Ids are the provider ids of C.SQUARE_FORM and the indices of
 * R.array.data_providers. bind fills whichever of the views value1, unit, text2 and image the form
 * has; between onStart and onStop the provider follows its source and redraws the tile.
 */
public abstract class DataProvider {
	public static final int STANDARD = 0;
	public static final int AUTO_IMAGE = 1;
	public static final int MISSED_CALLS = 2;
	public static final int UNREAD_MESSAGES = 3;
	public static final int UNREAD_GMAILS = 4;
	public static final int BATTERY_LEVEL = 5;
	public static final int DATE_TIME = 6;
	public static final int USER_IMAGE = 7;
	public static final int MEMORY_USAGE = 8;
	public static final int CPU_USAGE = 9;
	/**
	 * Number of ids, one past the last.
	 */
	public static final int COUNT = 10;

	/**
	 * null for the standard forms, which show only icon and label.
	 */
	public static DataProvider create(SquareForm square, int id) {
		switch (id) {
		case AUTO_IMAGE: return new AutoImage(square);
		case MISSED_CALLS:
		case UNREAD_MESSAGES:
		case UNREAD_GMAILS: return new NotiCount(square, id);
		case BATTERY_LEVEL: return new BatteryLevel(square);
		case DATE_TIME: return new DateTime(square);
		case USER_IMAGE: return new UserImage(square);
		case MEMORY_USAGE: return new MemoryUsage(square);
		case CPU_USAGE: return new CpuUsage(square);
		default: return null;
		}
	}

	protected final SquareForm square;
	/**
	 * One handler on the main looper for all providers, made on first use, so tick always runs on
	 * the UI thread.
	 */
	private static Handler handler;

	protected DataProvider(SquareForm square) {
		this.square = square;
	}

	protected Context getContext() {
		return square.getContext();
	}

	protected static Handler getHandler() {
		if (handler == null) handler = new Handler(Looper.getMainLooper());
		return handler;
	}

	/**
	 * Fills the form's views from the source.
	 */
	public abstract void bind(View form);

	/**
	 * running guards the tick chain: a tick that is already posted does nothing once onStop has
	 * cleared this flag.
	 */
	private boolean running = false;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (running) {
				requestBind();
				// The tick reposts itself. Because onStart posts the first tick with no delay, a
				// polled source is drawn right away and then every getInterval milliseconds.
				getHandler().postDelayed(tick, getInterval());
			}
		}
	};

	/**
	 * Milliseconds between two readings of a source that is polled, 0 for none.
	 */
	protected long getInterval() {
		return 0;
	}

	/**
	 * Broadcasts after which the values are drawn again, null for none.
	 */
	protected IntentFilter getIntentFilter() {
		return null;
	}

	private boolean registered = false;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			requestBind();
		}
	};

	/**
	 * The tile is shown: follow the source.
	 */
	public void onStart() {
		// The !running check keeps a second onStart from starting a second tick chain.
		if (getInterval() > 0 && !running) {
			running = true;
			getHandler().post(tick);
		}
		IntentFilter filter = getIntentFilter();
		if (filter != null && !registered) {
			getContext().getApplicationContext().registerReceiver(receiver, filter);
			registered = true;
			// Drawn once at registration, so the tile does not wait for the first broadcast.
			requestBind();
		}
	}

	public void onStop() {
		running = false;
		getHandler().removeCallbacks(tick);
		if (registered) {
			registered = false;
			try {
				getContext().getApplicationContext().unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The form was chosen in the form selector. True when the provider goes on with its own flow
	 * and saves the board itself.
	 */
	public boolean onSelected(MainActivity activity) {
		return false;
	}

	/**
	 * Counter of the tile's folder thumbnail, null for none.
	 */
	public String getCounterText() {
		return null;
	}

	/**
	 * Draws the values again.
	 */
	protected void requestBind() {
		square.onProviderChanged();
	}

	protected static void setText(View form, int id, CharSequence text) {
		View v = form.findViewById(id);
		// A form without the view, or with a non-text view under that id, is left unchanged, so
		// one bind serves forms with different layouts.
		if (v instanceof TextView) ((TextView) v).setText(text);
	}

	/**
	 * Shows the bitmap in the form's image, or the no-image placeholder for null.
	 */
	protected void setImage(View form, Bitmap bitmap) {
		View v = form.findViewById(R.id.image);
		if (v instanceof ImageView) {
			ImageView image = (ImageView) v;
			if (bitmap != null) {
				// A real picture fills the view and is cropped at the edges; the placeholder is
				// centered without being scaled up.
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setImageDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
			} else {
				image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				image.setImageResource(R.drawable.ic_no_image);
			}
		}
	}

	/**
	 * Pixel size of the tile's picture: the size the tile is laid out at (0 before the square
	 * size is known: no limit).
	 */
	protected int getImageWidth() {
		return square.measureWidth();
	}

	protected int getImageHeight() {
		return square.measureHeight();
	}
}
