/*
 * Drives drag-and-drop and long-press flows on the home board with built touch events, and checks
 * results through the board JSON saved under "board". Each test writes a board with home, which
 * installs sample apps, saves the JSON and starts the activity through start. The controller sits
 * in the static field c, so restart and the @After close can end it. Gestures are built from touch
 * and frames, shared with SelectionFolderTest. grab long-presses and begins a drag, dropAt and
 * dropInto finish it, and quick opens the quick-action bar and clicks an entry. saved turns the
 * stored JSON into a short string, and restart shows changes survive a reload.
 */
package com.ss.squarehome;

import static org.junit.Assert.*;
import static com.ss.squarehome.SelectionFolderTest.frames;
import static com.ss.squarehome.SelectionFolderTest.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Tiles added by dragging from the drawer pages, and tiles long-pressed and moved.
 */
@RunWith(RobolectricTestRunner.class)
public class TileDragTest {

	/** Group A: Phone, Browser, Notes; group B: Settings and folder F holding Notes. */
	static final String BOARD = "{'groups':[{'label':'A','squares':[{'cmp':'com.example.phone/.Main','type':0},"
			+ "{'cmp':'com.example.browser/.Main','type':0},{'cmp':'com.example.notes/.Main','type':0}]},"
			+ "{'label':'B','squares':[{'cmp':'com.example.settings/.Main','type':0},"
			+ "{'type':4,'label':'F','squares':[{'cmp':'com.example.notes/.Main','type':0}]}]}]}";

	/**
	 * The running controller, used by helpers and tests; close ends it after each test so no
	 * activity carries into the next.
	 */
	static ActivityController<MainActivity> c;

	static MainActivity home(String board) throws Exception {
		Host.installSomeApps();
		// The board is written before start, so the activity loads it when it starts.
		U.saveJSONObject(RuntimeEnvironment.getApplication(), new JSONObject(board), "board");
		return start();
	}

	/** Starts MainActivity and waits until the board thread has attached every group. */
	static MainActivity start() {
		c = Host.startHome();
		final Board b = Host.board(c.get());
		// The board's private initialized field is read by reflection, and settle keeps running
		// the scheduler until it is true.
		Host.settle(() -> (Boolean) org.robolectric.util.ReflectionHelpers.getField(b, "initialized"));
		return c.get();
	}

	/** Closes the activity as the system does; its board stops resizing, dragging and selecting. */
	@After
	public void close() {
		// Pause, stop and destroy run in that order; c is cleared, so a later close with nothing
		// started does nothing.
		if (c != null) c.pause().stop().destroy();
		c = null;
	}

	/** Closes the activity and starts a new one, which loads the saved board. */
	static MainActivity restart() {
		// 100 ms of scheduler time lets queued work of the old activity run before it is
		// destroyed.
		Host.later(100);
		c.pause().stop().destroy();
		return start();
	}

	/** The parent of the text view showing text under root. */
	static View item(View root, String text) {
		// The text view's parent is returned, so callers get the whole list or bar item; the
		// search is depth first and the first match wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return (View) root.getParent();
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = item(((ViewGroup) root).getChildAt(i), text);
				if (v != null) return v;
			}
		return null;
	}

	/** The board tile showing label (apps, shortcuts), or the first of that class name. */
	static Square tile(MainActivity a, String label) {
		for (Square s : Host.squares(a))
			if (s instanceof SquareForm ? label.equals(((SquareForm) s).getLabel()) : s.getClass().getSimpleName().equals(label))
				return s;
		return null;
	}

	static Rect at(View v) {
		return U.getScreenRectOf(v);
	}

	/** Long-presses v and starts dragging it. */
	static void grab(MainActivity a, View v) throws InterruptedException {
		Rect r = at(v);
		longPress(a, v);
		// After the long press a 12 px downward move starts the drag, then 800 ms of frames let it
		// take hold.
		touch(a, MotionEvent.ACTION_MOVE, r.centerX(), r.centerY() + 12);
		frames(a, 800);
	}

	/** Moves the dragged object to (x, y) and drops it there. */
	static void dropAt(MainActivity a, int x, int y) throws InterruptedException {
		// The first move goes to (x, y). After 300 ms of frames, a one-pixel move right and the
		// lift follow, so the drop lands at (x + 1, y).
		touch(a, MotionEvent.ACTION_MOVE, x, y);
		frames(a, 300);
		touch(a, MotionEvent.ACTION_MOVE, x + 1, y);
		touch(a, MotionEvent.ACTION_UP, x + 1, y);
		frames(a, 500);
	}

	static void longPress(MainActivity a, View v) throws InterruptedException {
		Rect r = at(v);
		// Down at the view's centre with no up; a second of scheduler time lets the long press
		// fire.
		touch(a, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		Host.later(1000);
	}

	/** Long-presses v and lifts the finger without moving. */
	static void hold(MainActivity a, View v) throws InterruptedException {
		longPress(a, v);
		// The lift is at the same centre, so no move happens between press and lift.
		touch(a, MotionEvent.ACTION_UP, at(v).centerX(), at(v).centerY());
	}

	static void tap(MainActivity a, View v) throws InterruptedException {
		Rect r = at(v);
		touch(a, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		// Down and up come with no time between them, so this is a click and not a long press.
		touch(a, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
	}

	/** Opens the drawer on a tab; returns its page. */
	static View openDrawer(MainActivity a, int tab) {
		a.findViewById(R.id.btnAppDrawer).performClick();
		// Frames run after each click so the drawer, then the tab's page, can open before the
		// current list view is read.
		frames(a, 800);
		a.findViewById(tab).performClick();
		frames(a, 800);
		return (View) Host.find(a.getWindow().getDecorView(), AppDrawer.class).getCurrentListView();
	}

	/** Opens the drawer on a tab, long-presses the item showing label and drags it to (x, y). */
	static void dragFromDrawer(MainActivity a, int tab, String label, int x, int y) throws InterruptedException {
		grab(a, item(openDrawer(a, tab), label));
		dropAt(a, x, y);
	}

	/** Titles of the quick action bar on screen. */
	static List<String> quickItems() {
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		List<String> l = new ArrayList<String>();
		// The list is empty when no popup was shown or the latest one is closed.
		if (w == null || !w.isShowing()) return l;
		ViewGroup t = (ViewGroup) w.getContentView().findViewById(R.id.tracks);
		for (int i = 0; i < t.getChildCount(); i++)
			l.add(((TextView) t.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
		return l;
	}

	/**
	 * Moves the dragged object over the cell (col, row) of the group labelled label, measured from
	 * the label as the groups move under it, and drops it there. Column -1 is the gap before it.
	 */
	static void dropInto(MainActivity a, String label, int col, int row) throws InterruptedException {
		int size = Square.getSquareSize(), x = 0, y = 0;
		// Two passes, each measuring the label again, since the dragged tile makes the groups
		// move. Example with size 100, label left 40 and bottom 200: cell (0, 3) gives x = 40 + 0
		// + 50 = 90 and y = 200 + 300 + 50 = 550. Column -1 gives x = 40 - 16 = 24, just left of
		// the group. The second pass moves one pixel further so it is a new position.
		for (int i = 0; i < 2; i++) {
			Rect l = null;
			for (int j = 0; j < Host.board(a).getChildCount(); j++)
				if (Host.board(a).getChildAt(j) instanceof Label && label.equals(((Label) Host.board(a).getChildAt(j)).getText().toString()))
					l = at(Host.board(a).getChildAt(j));
			x = col < 0 ? l.left - size / 6 : l.left + col * size + size / 2;
			y = l.bottom + row * size + size / 2;
			touch(a, MotionEvent.ACTION_MOVE, x + i, y);
			frames(a, 300);
		}
		// The lift is at x + 1, where the second pass left the touch.
		touch(a, MotionEvent.ACTION_UP, x + 1, y);
		frames(a, 500);
	}

	/** Long-presses the tile, lifts the finger and taps the quick action item. */
	static void quick(MainActivity a, Square s, int title) throws InterruptedException {
		// hold leaves the bar open; the entry is found by its text and clicked, then queued work
		// and 500 ms of frames run.
		hold(a, s);
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		item(w.getContentView(), a.getString(title)).performClick();
		Host.idle();
		frames(a, 500);
	}

	/** A widget provider "Clock" of com.example.clock, with a configuration activity or not. */
	static AppWidgetProviderInfo installWidget(boolean configure) {
		String pkg = "com.example.clock";
		AppWidgetProviderInfo w = new AppWidgetProviderInfo();
		w.provider = new ComponentName(pkg, pkg + ".Widget");
		w.label = "Clock";
		// Minimum size is 100 by 100. The configure component is set only when asked, which adds a
		// configuration activity after binding.
		w.minWidth = w.minHeight = 100;
		if (configure) w.configure = new ComponentName(pkg, pkg + ".Config");
		shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).addInstalledProvider(w);
		return w;
	}

	/** The saved board, e.g. "A[phone,browser] B[settings,F[notes]]"; other tiles by type number. */
	static String saved() throws Exception {
		// Each group's label is joined with its tile list, so an unlabelled group prints as just
		// the list.
		JSONArray g = U.loadJSONObject(RuntimeEnvironment.getApplication(), "board", false).getJSONArray("groups");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < g.length(); i++)
			b.append(i > 0 ? " " : "").append(g.getJSONObject(i).optString("label"))
					.append(describe(g.getJSONObject(i).getJSONArray("squares")));
		return b.toString();
	}

	private static String describe(JSONArray a) throws Exception {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			String cmp = o.optString("cmp");
			// Type 0 is an app, shown as its cmp minus the 12-character com.example. prefix and
			// the class, so com.example.phone/.Main gives phone. Type 4 is a folder, shown as its
			// label and nested tiles. Type 3 is shown by its label, and any other type as # and
			// its number.
			l.add(o.getInt("type") == 0 ? cmp.substring(12, cmp.indexOf('/'))
					: o.getInt("type") == 4 ? o.optString("label") + describe(o.getJSONArray("squares"))
					: o.getInt("type") == 3 ? o.getString("label") : "#" + o.getInt("type"));
		}
		// List.toString puts ", " between items; removing spaces gives [phone,browser].
		return l.toString().replace(" ", "");
	}

	@Test
	public void addTilesByDragAndDrop() throws Exception {
		Host.installApp("com.example.contacts", "Contacts", 0, Intent.ACTION_CREATE_SHORTCUT);
		AppWidgetProviderInfo w = installWidget(true);
		MainActivity a = home("{'groups':[{'label':'A','squares':[{'cmp':'com.example.phone/.Main','type':0}]}]}");
		ShadowActivity sa = shadowOf(a);
		// Every drop targets Phone's original centre, so each new tile lands first in group A.
		Rect first = at(tile(a, "Phone"));
		int x = first.centerX(), y = first.centerY();

		dragFromDrawer(a, R.id.tabApps, "Notes", x, y);
		assertEquals("A[notes,phone]", saved());

		// A shortcut tile is kept once the provider's result comes back.
		dragFromDrawer(a, R.id.tabShortcuts, "Contacts", x, y);
		// The drop starts the contacts app's shortcut activity for a result, and the reply names
		// the shortcut Mom.
		ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
		assertEquals(new ComponentName("com.example.contacts", "com.example.contacts.Main"), r.intent.getComponent());
		assertEquals(Intent.ACTION_CREATE_SHORTCUT, r.intent.getAction());
		Intent data = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Mom")
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse("content://contacts/people/1")));
		sa.receiveResult(r.intent, Activity.RESULT_OK, data);
		frames(a, 300);
		assertEquals("A[Mom,notes,phone]", saved());

		// A widget tile: the user allows the binding, then the provider's configuration ends.
		dragFromDrawer(a, R.id.tabWidgets, "Clock", x, y);
		// The widget first asks for binding permission. After the OK, the provider's configure
		// activity runs for the same widget id.
		r = sa.getNextStartedActivityForResult();
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, r.intent.getAction());
		int id = r.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		sa.receiveResult(r.intent, Activity.RESULT_OK, null);
		r = sa.getNextStartedActivityForResult();
		assertEquals(w.configure, r.intent.getComponent());
		sa.receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		frames(a, 300);
		assertEquals("A[#1,Mom,notes,phone]", saved());

		// Blank and photo-show tiles come from the widget tab's built-in entries.
		dragFromDrawer(a, R.id.tabWidgets, a.getString(R.string.blank), x, y);
		// A photo-show tile asks for its folder at once.
		dragFromDrawer(a, R.id.tabWidgets, a.getString(R.string.photo_show), x, y);
		assertEquals("com.ss.utils.FileChoiceActivity", sa.getNextStartedActivityForResult().intent.getComponent().getClassName());

		a = restart();
		// After the reload #5 is the photo show, #2 the blank tile and #1 the widget, matching the
		// class names in the labels.
		assertEquals("A[#5,#2,#1,Mom,notes,phone]", saved());
		assertEquals("[SquarePhotoShow, SquareBlank, SquareAppWidget, Mom, Notes, Phone]", Host.labels(a).toString());
		SquareAppWidget s = (SquareAppWidget) tile(a, "SquareAppWidget");
		// The saved id is the one granted at binding, and a host view is attached again after the
		// restart.
		assertEquals(id, s.toJSONObject().getInt("id"));
		assertNotNull(Host.find(s, android.appwidget.AppWidgetHostView.class));
	}

	@Test
	public void tileQuickActionAndMoving() throws Exception {
		MainActivity a = home(BOARD);
		ShadowActivity sa = shadowOf(a);
		int size = Square.getSquareSize();
		hold(a, tile(a, "Phone"));
		// An app tile's bar has six entries, and each quick call reopens it on the same tile.
		assertEquals("[Select, Options, Remove, Divide, App info, Uninstall]", quickItems().toString());
		quick(a, tile(a, "Phone"), R.string.menu_app_info);
		Intent i = sa.getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
		assertEquals("com.example.phone", i.getData().getSchemeSpecificPart());
		quick(a, tile(a, "Phone"), R.string.menu_uninstall);
		i = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE + " com.example.phone", i.getAction() + " " + i.getData().getSchemeSpecificPart());
		quick(a, tile(a, "Phone"), R.string.menu_options);
		// Options opens a dialog titled with the same string; back closes it.
		assertEquals(a.getString(R.string.menu_options), shadowOf(org.robolectric.shadows.ShadowDialog.getLatestDialog()).getTitle());
		a.onBackPressed();
		quick(a, tile(a, "Phone"), R.string.menu_select);
		assertTrue(Host.board(a).isSelecting() && tile(a, "Phone").isChecked());
		a.onBackPressed();

		// Moves: within group A, onto Settings in group B, into the gap before group B.
		grab(a, tile(a, "Phone"));
		// Row 3 is past A's three tiles, so Phone moves to A's end.
		dropInto(a, "A", 0, 3);
		assertEquals("A[browser,notes,phone] B[settings,F[notes]]", saved());
		grab(a, tile(a, "Phone"));
		dropInto(a, "B", 0, 0);
		assertEquals("A[browser,notes] B[phone,settings,F[notes]]", saved());
		grab(a, tile(a, "Phone"));
		// Column -1 is the gap before B, so Phone forms a new unlabelled group.
		dropInto(a, "B", -1, 0);
		assertEquals("A[browser,notes] [phone] B[settings,F[notes]]", saved());
		quick(a, tile(a, "Browser"), R.string.menu_remove);

		// Into the open folder F: an app dragged from the drawer.
		tap(a, tile(a, "SquareFolder"));
		frames(a, 1000);
		Rect r = at(Host.find(a.findViewById(R.id.folderSpace), SquareApp.class));
		// Browser is dropped one tile below the folder's first app, inside the open folder space.
		dragFromDrawer(a, R.id.tabApps, "Browser", r.centerX(), r.centerY() + size);
		a.onBackPressed();
		a.onBackPressed();
		frames(a, 1000);
		// Divide moves the folder out into a group of its own, as the saved board after the reload
		// shows.
		quick(a, tile(a, "SquareFolder"), R.string.menu_divide);
		a = restart();
		// Browser was removed from A, so the only browser left is the one dropped into F.
		assertEquals("A[notes] [phone] B[settings] [F[notes,browser]]", saved());
		assertEquals("[Notes, Phone, Settings, SquareFolder]", Host.labels(a).toString());
	}

	@Test
	public void quickActionRules() throws Exception {
		MainActivity a = home("{'groups':[{'squares':[{'cmp':'com.example.phone/.Main','type':0},{'type':2},"
				+ "{'type':4,'label':'F','squares':[{'cmp':'com.example.notes/.Main','type':0}]}]}]}");
		// A blank tile has neither options nor a package.
		hold(a, tile(a, "SquareBlank"));
		// A blank tile gets no Options, App info or Uninstall.
		assertEquals("[Select, Remove, Divide]", quickItems().toString());
		a.onBackPressed();
		// Inside a folder there is no divide.
		tap(a, tile(a, "SquareFolder"));
		frames(a, 1000);
		hold(a, Host.find(a.findViewById(R.id.folderSpace), SquareApp.class));
		assertEquals("[Select, Options, Remove, App info, Uninstall]", quickItems().toString());
		a.onBackPressed();
		a.onBackPressed();
		frames(a, 1000);

		// Locked: app info and uninstall only, and no drag (so no resizer after the lift).
		P.setLocked(a, true);
		hold(a, tile(a, "Phone"));
		assertEquals("[App info, Uninstall]", quickItems().toString());
		assertFalse(Resize.isStarted());
		android.preference.PreferenceManager.getDefaultSharedPreferences(a).edit()
				.putBoolean(P.KEY_DISABLE_TILE_MENU_WHEN_LOCKED, true).commit();
		// The bar is dismissed before the next hold so quickItems reads the new state.
		U.dismissQuickAction();
		hold(a, tile(a, "Phone"));
		assertEquals("[]", quickItems().toString());
		// A locked drawer shows only the apps page; an app long-pressed there is not dragged.
		longPress(a, item(openDrawer(a, R.id.tabApps), "Notes"));
		// On a locked drawer a long-pressed app is not dragged, and the tab row is gone.
		assertFalse(MainActivity.dnd.isDragging());
		assertEquals(View.GONE, a.findViewById(R.id.layoutTabs).getVisibility());
	}

	@Test
	public void cancelledDragsAndConfigurations() throws Exception {
		Host.installApp("com.example.contacts", "Contacts", 0, Intent.ACTION_CREATE_SHORTCUT);
		installWidget(true);
		MainActivity a = home(BOARD);
		ShadowActivity sa = shadowOf(a);
		Square phone = tile(a, "Phone");
		Rect p = at(phone);
		// A drag ended by the system, and a drop on the dock, put the tile back; nothing is saved.
		grab(a, phone);
		// ACTION_CANCEL sent mid-drag ends the drag.
		touch(a, MotionEvent.ACTION_CANCEL, 0, 0);
		frames(a, 300);
		assertFalse(MainActivity.dnd.isDragging());
		grab(a, phone);
		// Dropping over the dock puts the tile back at its old rectangle and full opacity, and the
		// saved JSON still equals BOARD.
		dropAt(a, p.centerX(), at(a.findViewById(R.id.dock)).centerY());
		assertEquals(p, at(phone));
		assertEquals(1f, phone.getAlpha(), 0);
		assertEquals(new JSONObject(BOARD).toString(), U.loadJSONObject(a, "board", false).toString());

		// The provider's result is cancelled: the shortcut tile goes.
		dragFromDrawer(a, R.id.tabShortcuts, "Contacts", p.centerX(), p.centerY());
		// The shortcut tile exists while the result is pending, and goes once the result is
		// cancelled.
		assertNotNull(tile(a, "Contacts"));
		ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
		sa.receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		assertNull(tile(a, "Contacts"));
		// The widget's configuration is cancelled: the widget tile goes.
		dragFromDrawer(a, R.id.tabWidgets, "Clock", p.centerX(), p.centerY());
		r = sa.getNextStartedActivityForResult();
		// Binding is allowed and then the configuration is cancelled, which removes the widget
		// tile.
		sa.receiveResult(r.intent, Activity.RESULT_OK, null);
		r = sa.getNextStartedActivityForResult();
		sa.receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		assertNull(tile(a, "SquareAppWidget"));
		a.onBackPressed();
		a = restart();
		// After the reload the board holds only the original tiles in their order.
		assertEquals("A[phone,browser,notes] B[settings,F[notes]]", saved());

		// The popup-widget entry, not installed, offers the store instead of a drag.
		longPress(a, item(openDrawer(a, R.id.tabShortcuts), a.getString(R.string.popup_widget)));
		assertFalse(MainActivity.dnd.isDragging());
		assertEquals(a.getString(R.string.dlg_title_not_installed),
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
