/*
 * Tests that start the home screen over a saved board of app tiles, give each tile a form, feed
 * that form's source and compare the texts the tile shows. The sources are sticky battery
 * broadcasts, the shadow ActivityManager's memory info, test content providers at the calendar and
 * media store authorities, and a counts broadcast from the notification app. Each test writes the
 * board file with board() before Host.startHome. Forms are changed through the real touch path:
 * options() long-presses the tile, clicks Options in the popup bar, then picks a menu item.
 * texts() flattens a tile into its visible, non-empty texts, joined by spaces in view order.
 */
package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Tile forms: the options of an app tile open the form selector; forms with data providers
 * show what their sources give (battery broadcast, memory info, calendar, notification counts).
 */
@RunWith(RobolectricTestRunner.class)
public class TileFormTest {

	@Test
	public void formSelectorOfAnAppTile() throws Exception {
		Host.installSomeApps();
		MainActivity a = Host.startHome().get();
		// The battery level is sent before any form is picked, so the tile can show it right after
		// the form changes: 37 of a scale of 50 reads as 74 %.
		battery(37, 50, BatteryManager.BATTERY_STATUS_CHARGING);
		Square phone = Host.squares(a).get(0);
		// Opens the Form item of the first tile's options menu; the selector then appears as its
		// own window holding a GridView.
		options(a, phone, R.string.menu_form);
		GridView g = selector(a);
		StringBuilder titles = new StringBuilder(), locked = new StringBuilder();
		// In each selector cell, child 1 is the title and child 2 is the marker that shows only on
		// forms that need the key; the loop records every title and the positions whose marker is
		// visible.
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			ViewGroup cell = (ViewGroup) g.getAdapter().getView(i, null, g);
			titles.append(((TextView) cell.getChildAt(1)).getText()).append(',');
			if (cell.getChildAt(2).getVisibility() == View.VISIBLE) locked.append(i).append(',');
		}
		assertEquals("Standard,Standard,Standard,Standard,Auto image,Auto image,Missed calls,Missed calls,"
				+ "Unread messages,Unread messages,Unread Gmail,Unread Gmail,Battery level,Battery level,"
				+ "Date and time,Date and time,Date and time,User image,User image,Memory usage,CPU usage,CPU usage,",
				titles.toString());
		// Only positions 0–3, 12 and 14 are free, so each title that appears twice has one free
		// entry and one locked entry.
		assertEquals("4,5,6,7,8,9,10,11,13,15,16,17,18,19,20,21,", locked.toString());

		// A free form: the tile shows the battery level and the board keeps the form.
		g.performItemClick(null, 12, 12);
		// After half a second the selector window is gone from the window manager, so selector()
		// returns null.
		Host.later(500);
		assertNull(selector(a));
		assertEquals("74 % Charging Phone", texts(phone));
		org.json.JSONObject saved = U.loadJSONObject(a, "board", false).getJSONArray("groups").getJSONObject(0).getJSONArray("squares").getJSONObject(0);
		// The form is saved into the board file as a layout number plus a pId: 12 and 5 for this
		// entry.
		assertEquals("com.example.phone/.Main 12 5", saved.getString("cmp") + " " + saved.getInt("layout") + " " + saved.getInt("pId"));

		// A locked form asks for the key and leaves the tile as it is.
		options(a, phone, R.string.menu_form);
		// Position 13 is the locked Battery level entry; it raises the key dialog and leaves form
		// 12 on the tile.
		selector(a).performItemClick(null, 13, 13);
		Host.idle();
		assertEquals(a.getString(R.string.dlg_msg_get_key2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("74 % Charging Phone", texts(phone));
	}

	@Test
	public void batteryAndMemoryTilesReadTheirSources() throws Exception {
		Host.installSomeApps();
		board("{'cmp':'com.example.phone/.Main','layout':12,'pId':5}", "{'cmp':'com.example.browser/.Main','layout':19,'pId':8}",
				"{'cmp':'com.example.notes/.Main','layout':99,'pId':3}");
		MainActivity a = Host.startHome().get();
		List<Square> s = Host.squares(a);
		// With no battery broadcast sent yet, the form reads Unknown.
		assertEquals("Unknown Phone", texts(s.get(0)));
		battery(37, 50, BatteryManager.BATTERY_STATUS_CHARGING);
		assertEquals("74 % Charging Phone", texts(s.get(0)));
		// The status extra sets the word after the level: Charging, Full, or Battery for
		// discharging.
		battery(100, 100, BatteryManager.BATTERY_STATUS_FULL);
		assertEquals("100 % Full Phone", texts(s.get(0)));
		battery(20, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals("20 % Battery Phone", texts(s.get(0)));

		// 1 GB free out of 4 GB means 3 GB are used, which the tile shows as 75 %, followed by the
		// free amount as 1.0 GB.
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.availMem = 1024L * 1024 * 1024;
		mi.totalMem = 4 * mi.availMem;
		shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
		// Nothing tells the tile that the memory info changed, so the clock is moved on 6 s before
		// the tile is read.
		Host.later(6000);
		assertEquals("75 % 1.0 GB available memory Browser", texts(s.get(1)));

		// An unknown form falls back to the first standard one: icon and label only.
		assertNull(s.get(2).findViewById(R.id.value1));
		assertEquals("Notes", texts(s.get(2)));
	}

	@Test
	public void nextEventTellsWhenInWords() throws Exception {
		Host.installSomeApps();
		board("{'cmp':'com.example.notes/.Main','layout':16,'pId':6}");
		MainActivity a = Host.startHome().get();
		Square notes = Host.squares(a).get(0);
		// Before a calendar provider exists, the form reads Unknown.
		assertEquals("Next event Unknown Notes", texts(notes));
		// From here on, calendar queries reach Events, which answers with whatever Events.next
		// holds when the query runs.
		Robolectric.buildContentProvider(Events.class).create(CalendarContract.AUTHORITY);
		String[] expected = { "Next event No upcoming events Notes", "Next event in 1 min Call Notes",
			"Next event in 1 h Lunch Notes", "Next event in 3 d Trip Notes", "Next event Today Meeting Notes",
			"Next event in 1 d Holiday Notes" };
		// Each entry is a title and a start offset from the query time, matched to expected[i]. No
		// row gives No upcoming events. 30 s ahead gives in 1 min, 90 min gives in 1 h, and 3 d 1
		// h gives in 3 d. An event that began 10 min ago gives Today. A null offset makes an
		// all-day event tomorrow, which gives in 1 d.
		Object[][] events = { null, { "Call", 30 * 1000L }, { "Lunch", 90 * 60 * 1000L },
			{ "Trip", (3 * 24 + 1) * 3600 * 1000L }, { "Meeting", -10 * 60 * 1000L }, { "Holiday", null } };
		for (int i = 0; i < events.length; i++) {
			Events.next = events[i];
			// A time tick is what makes the tile query again; the text is checked once the looper
			// is idle.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			Host.idle();
			assertEquals(expected[i], texts(notes));
		}
	}

	@Test
	public void countTilesNeedTheNotificationService() throws Exception {
		Host.installSomeApps();
		board("{'cmp':'com.example.phone/.Main','layout':7,'pId':2}", "{'cmp':'com.example.notes/.Main','layout':9,'pId':3}");
		MainActivity a = Host.startHome().get();
		List<Square> s = Host.squares(a);
		String required = a.getString(R.string.msg_noti_service_required);
		// Until a service matching INotiService is found, both count forms show the
		// required-service message ahead of the label.
		assertEquals(required + " Phone", texts(s.get(0)));
		assertEquals(required + " Notes", texts(s.get(1)));

		installNotiService();
		// Missed calls go to the Phone tile (layout 7) and unread messages to the Notes tile
		// (layout 9).
		a.sendBroadcast(new Intent("com.ss.noti.ACTION_COUNTS").putExtra("com.ss.noti.EXTRA_MISSED_CALLS", 3)
				.putExtra("com.ss.noti.EXTRA_UNREAD_MESSAGES", 12));
		Host.idle();
		assertEquals("3 missed calls Phone", texts(s.get(0)));
		assertEquals("12 unread messages Notes", texts(s.get(1)));
	}

	/** Every form that shows a value shows it whole inside a 1x1 tile, apart from its icon and label. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void valueFormsFitA1x1Tile() throws Exception {
		Host.installSomeApps();
		// One tile for each layout whose form shows a value.
		int[] layouts = { 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 19, 20, 21 };
		String[] tiles = new String[layouts.length];
		// Looks up each layout's pId in C.SQUARE_FORM, where form[0] is the layout and form[1] is
		// the pId.
		for (int i = 0; i < layouts.length; i++)
			for (int[] form : C.SQUARE_FORM)
				if (form[0] == layouts[i]) tiles[i] = "{'cmp':'com.example.phone/.Main','layout':" + form[0] + ",'pId':" + form[1] + "}";
		board(tiles);
		installNotiService();
		MainActivity a = Host.startHome().get();
		// The values are made as wide as they can get: 100 % Full, and counts of 99.
		battery(100, 100, BatteryManager.BATTERY_STATUS_FULL);
		Intent counts = new Intent("com.ss.noti.ACTION_COUNTS");
		for (String extra : new String[] { "MISSED_CALLS", "UNREAD_MESSAGES", "UNREAD_GMAILS" })
			counts.putExtra("com.ss.noti.EXTRA_" + extra, 99);
		a.sendBroadcast(counts);
		List<Square> s = Host.squares(a);
		// the widest time of a 12-hour clock
		((TextView) s.get(8).findViewById(R.id.value1)).setText("12:37");
		((TextView) s.get(8).findViewById(R.id.unit)).setText("PM");
		Host.later(500);
		int[] ids = { R.id.icon, R.id.value1, R.id.unit, R.id.text2, R.id.text1 };
		// Each tile must be exactly one square wide. Every view checked must lie inside the tile.
		// Value and unit text must fit the inner width of their view. No two views may overlap.
		for (int i = 0; i < layouts.length; i++) {
			Square t = s.get(i);
			assertEquals(Square.getSquareSize(), t.getWidth());
			List<Rect> shown = new ArrayList<Rect>();
			for (int id : ids) {
				TextView v = (TextView) t.findViewById(id);
				// The icon is always checked; the other views are checked only when they hold
				// text.
				if (v == null || id != R.id.icon && v.getText().length() == 0) continue;
				Rect r = new Rect();
				v.getDrawingRect(r);
				// Turns the view's own rectangle into tile coordinates, so the containment and
				// overlap tests work in one space.
				t.offsetDescendantRectToMyCoords(v, r);
				String what = "form " + layouts[i] + " " + v.getResources().getResourceEntryName(id) + " " + r.toShortString();
				assertTrue(what, new Rect(0, 0, t.getWidth(), t.getHeight()).contains(r));
				if (id == R.id.value1 || id == R.id.unit)
					assertTrue(what, v.getPaint().measureText(v.getText().toString()) <= v.getWidth() - v.getTotalPaddingLeft() - v.getTotalPaddingRight());
				for (Rect o : shown) assertFalse(what + " on " + o.toShortString(), Rect.intersects(r, o));
				shown.add(r);
			}
		}
		// Index 0 is layout 6 and index 6 is layout 12, so these values also prove the sources
		// reached the tiles.
		assertEquals("99 Phone", texts(s.get(0)));
		assertEquals("100 % Full Phone", texts(s.get(6)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pictureTilesAreCutToTheirTile() throws Exception {
		Host.installSomeApps();
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
		// A 300x150 red picture; a square tile has to crop it.
		Bitmap red = Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream f = new FileOutputStream(pic)) { red.compress(Bitmap.CompressFormat.PNG, 100, f); }
		// Layout 17 points at the picture file and layout 18 at a path that does not exist. Layout
		// 4 is an Auto image form, which has no path.
		board("{'cmp':'com.example.phone/.Main','layout':17,'pId':7,'pInfo':'" + pic + "'}",
				"{'cmp':'com.example.notes/.Main','layout':18,'pId':7,'pInfo':'/none.png'}", "{'cmp':'com.example.browser/.Main','layout':4,'pId':1}");
		MainActivity a = Host.startHome().get();
		List<Square> s = Host.squares(a);
		int size = Square.getSquareSize();
		// The picture is cut to exactly one square, and it still samples as red.
		assertEquals(size + "x" + size + " red", picture(s.get(0)));
		assertEquals("placeholder", picture(s.get(1)));
		// The auto image has no media store to read yet, so it still shows the placeholder.
		assertEquals("placeholder", picture(s.get(2)));

		// The auto image comes from the newest pictures of the media store, as a copy cut to the tile.
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		Media.path = pic.getPath();
		// Screen off and then on makes the auto image look up the media store again.
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.idle();
		assertEquals(size + "x" + size + " red", picture(s.get(2)));
		// The auto image is shown from a copy stored under files/autoImages.
		File[] copies = new File(a.getFilesDir(), "autoImages").listFiles();
		assertEquals(1, copies.length);
		// Backdates the copy by 25 h; the next screen-off removes it.
		copies[0].setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle();
		assertFalse(copies[0].exists());
	}

	/** The media store of the host: one picture. */
	public static class Media extends ContentProvider {
		/**
		 * Read by query(); it must be set before the screen broadcasts.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			// The row assumes the projection asks for an id column and then a path column, in that
			// order.
			c.addRow(new Object[] { 7, path });
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Calendar instances of the host's calendar provider: the next event, begin relative to the time asked. */
	public static class Events extends ContentProvider {
		static Object[] next;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			// The first selection argument carries the query time in milliseconds; begin offsets
			// are counted from it.
			long now = Long.parseLong(args[0]);
			if (next != null && next[1] != null) {
				long begin = now + (Long) next[1];
				// Four values in the order title, begin, end, all-day flag; a timed event lasts
				// one hour.
				c.addRow(new Object[] { next[0], begin, begin + 3600 * 1000L, 0 });
			} else if (next != null) {
				// All-day events begin at midnight UTC of their (local) day: tomorrow here.
				Calendar local = Calendar.getInstance();
				local.setTimeInMillis(now);
				local.add(Calendar.DAY_OF_MONTH, 1);
				Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				utc.clear();
				utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
				c.addRow(new Object[] { next[0], utc.getTimeInMillis(), utc.getTimeInMillis() + 24 * 3600 * 1000L, 1 });
			}
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The notification-count app's service, as the package manager finds it. */
	private static void installNotiService() {
		// Registers the service with an intent filter on INotiService's class name, so the app
		// finds it by that action.
		android.content.ComponentName cn = new android.content.ComponentName("com.ss.noti", "com.ss.noti.NotiService");
		Host.pm().addServiceIfNotPresent(cn);
		Host.pm().addIntentFilterForService(cn, new IntentFilter(com.ss.noti.INotiService.class.getName()));
	}

	private static void battery(int level, int scale, int status) {
		// Sticky, so a receiver registered later still gets the last level; idle() delivers it to
		// receivers already registered.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
				.putExtra(BatteryManager.EXTRA_STATUS, status));
		Host.idle();
	}

	/** Writes the saved board: one group of the given tiles (app tiles, JSON with ' for "). */
	private static void board(String... squares) throws Exception {
		StringBuilder b = new StringBuilder("{'groups':[{'label':'Home','squares':[");
		// Adds 'type':0 inside each tile's opening brace, making every entry an app tile.
		for (String s : squares) b.append(s.replace("{", "{'type':0,")).append(',');
		// Drops the trailing comma, so callers must pass at least one tile.
		b.setLength(b.length() - 1);
		try (FileWriter w = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "board"))) {
			// Every single quote becomes a double quote, so no value may itself contain one.
			w.write(b.append("]}]}").toString().replace('\'', '"'));
		}
	}

	/** The texts the tile shows, in view order, empty ones left out. */
	private static String texts(View v) {
		List<String> l = new ArrayList<String>();
		collect(v, l);
		return String.join(" ", l);
	}

	private static void collect(View v, List<String> l) {
		// Visibility is checked only on the view itself, not on its parents; children are visited
		// after their parent, in child order.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0)
			l.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), l);
	}

	/** Size and colour of the tile's picture, or "placeholder". */
	private static String picture(Square s) {
		ImageView v = (ImageView) s.findViewById(R.id.image);
		// Any scale type other than CENTER_CROP counts as the placeholder.
		if (v.getScaleType() != ImageView.ScaleType.CENTER_CROP) return "placeholder";
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		// Samples the pixel at (2, 2): red means a red channel above 0xf0 and green plus blue
		// below 0x10.
		int c = b.getPixel(2, 2);
		return b.getWidth() + "x" + b.getHeight() + (Color.red(c) > 0xf0 && Color.green(c) + Color.blue(c) < 0x10 ? " red" : " other");
	}

	/** The form selector window the board opened, or null. */
	private static GridView selector(MainActivity a) {
		// Returns the first GridView among the root views of all open windows.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews())
			if (v instanceof GridView) return (GridView) v;
		return null;
	}

	/** Long-presses the tile, presses Options in its quick action bar and the item of the options menu. */
	private static void options(MainActivity a, Square s, int item) throws Exception {
		Thread.sleep(200);
		Rect r = U.getScreenRectOf(s);
		touch(a, MotionEvent.ACTION_DOWN, r);
		// Holds the finger 100 ms past the long-press timeout, so the press counts as a long press
		// before the finger lifts.
		Host.later(ViewConfiguration.getLongPressTimeout() + 100);
		touch(a, MotionEvent.ACTION_UP, r);
		Host.idle();
		// The quick action bar is the latest popup window the application opened.
		View bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertTrue(clickText(bar, a.getString(R.string.menu_options)));
		Host.idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks every menu row whose text equals the wanted string.
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (menu.getListView().getItemAtPosition(i).toString().equals(a.getString(item)))
				menu.getListView().performItemClick(null, i, i);
		Host.idle();
	}

	private static void touch(MainActivity a, int action, Rect r) {
		// A single-pointer event at the centre of the rectangle, with down time and event time
		// both set to now.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, r.centerX(), r.centerY(), 0);
		a.dispatchTouchEvent(e);
		e.recycle();
	}

	private static boolean clickText(View root, String text) {
		// Climbs from the matching text view to its first clickable ancestor; such an ancestor
		// must exist, or the loop fails on a null parent.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			View v = root;
			while (!v.isClickable()) v = (View) v.getParent();
			return v.performClick();
		}
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				if (clickText(((ViewGroup) root).getChildAt(i), text)) return true;
		return false;
	}
}
