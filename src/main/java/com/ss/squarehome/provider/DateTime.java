/*
 * Fills clock, date and next-event tiles. While the tile is shown, DataProvider registers the time
 * broadcasts of getIntentFilter, and each broadcast makes bind redraw. bind branches on the form's
 * layout tag; the event branch queries CalendarContract.Instances over the next 30 days and turns
 * the first instance into a relative time through formatWhen. Formats follow the default locale
 * and the 24-hour setting read from P.
 */
package com.ss.squarehome.provider;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;

import com.ss.squarehome.P;
import com.ss.squarehome.R;
import com.ss.squarehome.SquareForm;
import com.ss.squarehome.U;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The clock and the date, and the next event of the device's calendars. What a form shows is
 * named by the tag of its layout: "clock" (time, AM/PM, date), "date" (day of the month, long
 * date) or "event" (next event: when, title). Redrawn every minute and when time or zone is set.
 */
class DateTime extends DataProvider {
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	// Events are looked for in the coming 30 days.
	private static final long EVENT_RANGE = 30 * DAY;

	DateTime(SquareForm square) {
		super(square);
	}

	@Override
	protected IntentFilter getIntentFilter() {
		// ACTION_TIME_TICK arrives once a minute and reaches only receivers registered in code,
		// which is how DataProvider registers this filter.
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_DATE_CHANGED);
		return filter;
	}

	@Override
	public void bind(View form) {
		Context c = getContext();
		long now = System.currentTimeMillis();
		Date date = new Date(now);
		Object tag = form.getTag();
		// Any other tag, including none, draws the clock.
		if ("event".equals(tag)) {
			setText(form, R.id.unit, c.getString(R.string.next_event));
			bindNextEvent(form, now);
		} else if ("date".equals(tag)) {
			setText(form, R.id.value1, new SimpleDateFormat("d", Locale.getDefault()).format(date));
			setText(form, R.id.text2, new SimpleDateFormat(c.getString(R.string.date_format_long), Locale.getDefault()).format(date));
		} else {
			View value = form.findViewById(R.id.value1);
			if (value != null) value.setContentDescription(c.getString(R.string.time));
			setText(form, R.id.value1, formatTime(date));
			// In 24-hour format the unit view is emptied, because the hour alone tells the time of
			// day.
			setText(form, R.id.unit, P.use24HourFormat(c) ? "" : formatAmPm(now));
			setText(form, R.id.text2, new SimpleDateFormat(c.getString(R.string.date_format), Locale.getDefault()).format(date));
		}
	}

	private String formatTime(Date date) {
		String pattern = P.use24HourFormat(getContext()) ? "H:mm" : "h:mm";
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	private static String formatAmPm(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// Calendar.AM_PM is 0 or 1 and indexes the locale's two AM/PM strings.
		return new DateFormatSymbols(Locale.getDefault()).getAmPmStrings()[cal.get(Calendar.AM_PM)];
	}

	/**
	 * The first event of the visible calendars that has not ended yet: its title and when it
	 * starts, relative to now.
	 */
	@SuppressLint("NewApi")
	private void bindNextEvent(View form, long now) {
		Context c = getContext();
		// CalendarContract exists only from API 14; on older devices the tile says unknown.
		if (U.getAPILevel() < 14) {
			setText(form, R.id.value1, "");
			setText(form, R.id.text2, c.getString(R.string.unknown));
			return;
		}
		Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
		// The instances URI takes the window as two path segments: now and now plus EVENT_RANGE.
		ContentUris.appendId(builder, now);
		ContentUris.appendId(builder, now + EVENT_RANGE);
		String[] projection = { CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
				CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY };
		// END > now keeps events already under way and drops ended ones, and VISIBLE = 1 keeps
		// only visible calendars. With rows sorted by BEGIN, the first row starts earliest and may
		// have begun before now.
		String selection = CalendarContract.Instances.END + " > ? AND " + CalendarContract.Instances.VISIBLE + " = ?";
		String[] args = { Long.toString(now), "1" };
		Cursor cursor = null;
		try {
			cursor = c.getContentResolver().query(builder.build(), projection, selection, args,
					CalendarContract.Instances.BEGIN + " ASC");
			if (cursor == null) {
				setText(form, R.id.value1, "");
				setText(form, R.id.text2, c.getString(R.string.unknown));
			} else if (!cursor.moveToFirst()) {
				setText(form, R.id.value1, "");
				setText(form, R.id.text2, c.getString(R.string.no_event));
			} else {
				String title = cursor.getString(0);
				long begin = cursor.getLong(1);
				// Column 3 is ALL_DAY; END in column 2 is used only by the selection.
				boolean allDay = cursor.getInt(3) != 0;
				setText(form, R.id.value1, formatWhen(begin, allDay, now));
				setText(form, R.id.text2, title == null ? "" : title);
			}
		} catch (Exception e) {
			// No calendar provider or no permission to read it.
			e.printStackTrace();
			setText(form, R.id.value1, "");
			setText(form, R.id.text2, c.getString(R.string.unknown));
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * "Today" for an event under way or an all-day event of today, else the time until it starts:
	 * minutes under an hour, hours under a day, days beyond.
	 */
	private String formatWhen(long begin, boolean allDay, long now) {
		Context c = getContext();
		if (allDay) {
			// All-day events start at midnight UTC of their day.
			Calendar event = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			event.setTimeInMillis(begin);
			Calendar today = Calendar.getInstance();
			today.setTimeInMillis(now);
			Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			day.clear();
			// Today's local date is set as midnight UTC, the same base as an all-day event, so the
			// difference is whole days: an event on tomorrow's date gives 1, one on today's date
			// gives 0.
			day.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
			long days = (event.getTimeInMillis() - day.getTimeInMillis()) / DAY;
			// An all-day event that began on an earlier day and is still running gives a negative
			// count, and it also shows today.
			return days <= 0 ? c.getString(R.string.today) : c.getString(R.string.day_later, (int) days);
		}
		long diff = begin - now;
		if (diff <= 0) return c.getString(R.string.today);
		// Rounded up, so an event 30 seconds away is "in 1 min".
		if (diff < HOUR) return c.getString(R.string.minute_later, (int) ((diff + MINUTE - 1) / MINUTE));
		// Hours and days are truncated: 90 minutes shows 1 hour, and 47 hours shows 1 day.
		if (diff < DAY) return c.getString(R.string.hour_later, (int) (diff / HOUR));
		return c.getString(R.string.day_later, (int) (diff / DAY));
	}
}
