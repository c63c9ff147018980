/*
 * Tests the board's editing on a fixed saved board: selection mode and its menu bar, folders being
 * opened, edited, shown as thumbnails and dragged out of, group labels being renamed, and groups
 * being divided and removed. home installs the apps and writes BOARD to the "board" file before
 * startHome, so MainActivity loads it. Every action is followed by frames, which draws the decor
 * view while the looper advances, so view animations run to their end. Results are checked through
 * saved, a compact text of the board file, and restart shows they load again.
 */
package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Selection mode, folders, groups and labels. */
@RunWith(RobolectricTestRunner.class)
public class SelectionFolderTest {

	/**
	 * A tile of type 0 naming com.example.p's Main activity; BOARD uses unquoted keys and single
	 * quotes, which org.json's parser accepts.
	 */
	static String app(String p) {
		return "{type:0,cmp:'com.example." + p + "/.Main'}";
	}

	/** Home: Phone, Browser, folder Tools (five tiles); Two: folder One (Notes), A. */
	static final String BOARD = "{groups:[{label:'Home',squares:[" + app("phone") + "," + app("browser")
			+ ",{type:4,label:'Tools',squares:[" + app("settings") + "," + app("notes") + "," + app("a") + ","
			+ app("b") + "," + app("c") + "]}]},{label:'Two',squares:[{type:4,label:'One',squares:["
			+ app("notes") + "]}," + app("a") + "]}]}";

	private ActivityController<MainActivity> c;

	private MainActivity home() throws Exception {
		Host.installSomeApps();
		// Apps a, b and c get the labels "A", "B" and "C".
		for (String p : new String[] {"a", "b", "c"})
			Host.installApp("com.example." + p, p.toUpperCase(), 0);
		U.saveJSONObject(RuntimeEnvironment.getApplication(), new JSONObject(BOARD), "board");
		c = Host.startHome();
		frames(c.get(), 500);
		return c.get();
	}

	/** A new MainActivity, which loads the saved board. */
	private MainActivity restart() {
		// Lets posted work run before the old activity is torn down; the new one then loads the
		// board from the file.
		Host.later(100);
		c.pause().stop().destroy();
		c = Host.startHome();
		frames(c.get(), 500);
		return c.get();
	}

	static void touch(MainActivity a, int action, int x, int y) throws InterruptedException {
		// a down within 150 ms (wall clock) of the last up counts as a multi-tap
		if (action == MotionEvent.ACTION_DOWN) Thread.sleep(160);
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		// Coordinates go through the activity, which hands the event to its window.
		a.dispatchTouchEvent(e);
		e.recycle();
		Host.idle();
	}

	static void tap(MainActivity a, View v) throws InterruptedException {
		// The centre of v's screen rectangle as given by U.getScreenRectOf.
		Rect r = U.getScreenRectOf(v);
		touch(a, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		touch(a, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
		frames(a, 800);
	}

	/** Lets ms pass with frames drawn, so view animations run. */
	static void frames(MainActivity a, int ms) {
		View d = a.getWindow().getDecorView();
		// The bitmap matches the decor view, so the view must already have a size above zero.
		Canvas c = new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888));
		// One frame per 50 ms, rounded up: 500 ms draw 10 frames and 3500 ms draw 70.
		for (int i = 0; i < ms; i += 50) {
			Host.drawFrame(d, c);
			Host.later(50);
		}
	}

	/** Long-presses v, drags it through the points (x, y, ...) and lets it go at the last one. */
	static void drag(MainActivity a, View v, int... xy) throws InterruptedException {
		Rect r = U.getScreenRectOf(v);
		touch(a, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		// Holding still for 1000 ms turns the press into a long press before the first move; each
		// point then gets 600 ms of frames. xy must hold at least one pair, since the finger lifts
		// at the last one.
		Host.later(1000);
		for (int k = 0; k < xy.length; k += 2) {
			touch(a, MotionEvent.ACTION_MOVE, xy[k], xy[k + 1]);
			frames(a, 600);
		}
		touch(a, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
		frames(a, 600);
	}

	/** The clickable view around the text under root. */
	static View item(View root, String text) {
		// A matching TextView is returned when it is clickable, otherwise its parent.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root.isClickable() ? root : (View) root.getParent();
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = item(((ViewGroup) root).getChildAt(i), text);
			if (v != null) return v;
		}
		return null;
	}

	/** Long-presses v (a tile or a label), lifts the finger and taps the quick action item. */
	static void quick(MainActivity a, View v, int title) throws InterruptedException {
		Rect r = U.getScreenRectOf(v);
		touch(a, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		Host.later(1000);
		touch(a, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
		// The quick action popup is the latest popup window; its item is found by the title
		// string.
		item(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), a.getString(title)).performClick();
		frames(a, 500);
	}

	static Square tile(Board b, String label) {
		for (int i = 0; i < b.getChildCount(); i++) {
			View s = b.getChildAt(i);
			// Form tiles and folders match on their label; other kinds of square never match.
			if (s instanceof SquareForm ? label.equals(((SquareForm) s).getLabel())
					: s instanceof SquareFolder && label.equals(((SquareFolder) s).getLabel()))
				return (Square) s;
		}
		return null;
	}

	static Label label(Board b, String text) {
		for (int i = 0; i < b.getChildCount(); i++)
			if (b.getChildAt(i) instanceof Label && text.equals(((Label) b.getChildAt(i)).getText().toString()))
				return (Label) b.getChildAt(i);
		return null;
	}

	/** The open folder's board. */
	static Board folder(MainActivity a) {
		// getChildAt gives null when folderSpace is empty, so this is null while no folder is
		// open.
		return (Board) ((ViewGroup) a.findViewById(R.id.folderSpace)).getChildAt(0);
	}

	/** The selector window that Board shows at the bottom of the screen. */
	static GridView selector() {
		// The selector is the first GridView among all window views, or null once it has closed.
		for (View v : WindowManagerGlobal.getInstance().getWindowViews())
			if (v instanceof GridView) return (GridView) v;
		return null;
	}

	/** The saved groups as "label:[tile, ...]", folders as "label(tile, ...)". */
	static String saved() throws Exception {
		JSONArray g = U.loadJSONObject(RuntimeEnvironment.getApplication(), "board", false).getJSONArray("groups");
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < g.length(); i++)
			l.add(g.getJSONObject(i).optString("label") + ":" + tiles(g.getJSONObject(i).getJSONArray("squares")));
		return l.toString();
	}

	static String tiles(JSONArray a) throws Exception {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			// A form tile becomes its short package name, "com.example.notes/.Main" giving
			// "notes"; a folder becomes its label and its tiles in brackets, as "Tools(settings,
			// notes, a, b, c)".
			String s = o.has("cmp") ? o.getString("cmp").replaceAll("com.example.|/.Main", "")
					: o.optString("label") + "(" + tiles(o.getJSONArray("squares")).replaceAll("\\[|\\]", "") + ")";
			// A style is appended after "#": a phone tile with style 6 gives "phone#6".
			l.add(o.has("style") ? s + "#" + o.getInt("style") : s);
		}
		return l.toString();
	}

	@Test
	public void selectionMergesTilesIntoFolder() throws Exception {
		// Phone starts the selection and Browser and A are added, A from group Two; the merged
		// folder gets no label and stands where Phone stood, so A leaves Two.
		MainActivity a = home();
		Board b = Host.board(a);
		quick(a, tile(b, "Phone"), R.string.menu_select);
		assertTrue(b.isSelecting());
		tap(a, tile(b, "Browser"));
		tap(a, tile(b, "A"));
		a.getMenuBar().findViewById(R.id.menuMerge).performClick();
		frames(a, 500);
		assertFalse(b.isSelecting());
		// the folder takes the first selected tile's place
		assertEquals("[Home:[(phone, browser, a), Tools(settings, notes, a, b, c)], Two:[One(notes)]]", saved());
		a = restart();
		assertEquals(3, ((SquareFolder) Host.squares(a).get(0)).size());
	}

	@Test
	public void selectionTogglesRemovesAndStyles() throws Exception {
		MainActivity a = home();
		Board b = Host.board(a);
		quick(a, tile(b, "Tools"), R.string.menu_select);
		// a folder takes no style
		assertFalse(a.getMenuBar().findViewById(R.id.menuStyle).isEnabled());
		tap(a, tile(b, "Tools"));
		assertFalse(a.getMenuBar().isEnabled());
		tap(a, tile(b, "Phone"));
		tap(a, tile(b, "A"));
		assertTrue(a.getMenuBar().findViewById(R.id.menuStyle).isEnabled());
		a.getMenuBar().findViewById(R.id.menuStyle).performClick();
		GridView g = selector();
		// Fifteen styles are offered; item 6 goes to both selected tiles, which then save with
		// "#6", and the selector closes.
		assertEquals(15, g.getAdapter().getCount());
		g.performItemClick(null, 6, 6);
		Host.later(100);
		assertEquals("[Home:[phone#6, browser, Tools(settings, notes, a, b, c)], Two:[One(notes), a#6]]", saved());
		assertNull(selector());
		// back ends the selection with nothing checked
		quick(a, tile(b, "Browser"), R.string.menu_select);
		a.onBackPressed();
		assertFalse(b.isSelecting() || tile(b, "Browser").isChecked());
		quick(a, tile(b, "Browser"), R.string.menu_select);
		tap(a, tile(b, "One"));
		// Browser and folder One are selected and removed together, One with its tile.
		a.getMenuBar().findViewById(R.id.menuRemove).performClick();
		frames(a, 300);
		assertEquals("[Home:[phone#6, Tools(settings, notes, a, b, c)], Two:[a#6]]", saved());
	}

	@Test
	public void folderOpensAndKeepsEdits() throws Exception {
		MainActivity a = home();
		// Opening a folder hides the space view and shows the folder's own board in folderSpace.
		tap(a, tile(Host.board(a), "Tools"));
		Board fb = folder(a);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.space).getVisibility());
		assertNotNull(tile(fb, "Settings"));
		quick(a, tile(fb, "Notes"), R.string.menu_remove);
		// the folder's label is its group label on its board
		tap(a, label(fb, "Tools"));
		EditText e = Host.find(fb, EditText.class);
		e.setText("Util");
		// Enter goes through the activity, as a hardware key would, and ends the rename.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Host.idle();
		// Back closes the folder, and its edits, Notes gone and the new label "Util", stay in the
		// saved board.
		a.onBackPressed();
		frames(a, 800);
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.folderSpace)).getChildCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.space).getVisibility());
		assertEquals("[Home:[phone, browser, Util(settings, a, b, c)], Two:[One(notes), a]]", saved());
		a = restart();
		tap(a, tile(Host.board(a), "Util"));
		assertNull(tile(folder(a), "Notes"));
		assertNotNull(tile(folder(a), "C"));
	}

	static String thumbs(SquareFolder f) {
		// The folder's first child holds the thumbnail views, each with its label in text1.
		ViewGroup root = (ViewGroup) f.getChildAt(0);
		String s = "";
		for (int i = 0; i < root.getChildCount(); i++)
			s += ((TextView) root.getChildAt(i).findViewById(R.id.text1)).getText() + " ";
		return s.trim();
	}

	@Test
	public void folderThumbnailsTurnAndCustomFormNeedsKey() throws Exception {
		MainActivity a = home();
		SquareFolder f = (SquareFolder) tile(Host.board(a), "Tools");
		// a 1x1 folder shows four of its five tiles, and turns one of them every 3 s
		assertEquals("Settings Notes A B", thumbs(f));
		frames(a, 3500);
		assertTrue(thumbs(f), thumbs(f).matches("C \\w+ A B|C Settings \\w+ B"));

		quick(a, f, R.string.menu_options);
		GridView g = selector();
		assertEquals(SquareFolder.FORM_COUNT, g.getAdapter().getCount());
		// The custom image form needs the key: a get-key dialog shows, no picker is started, the
		// selector closes, four thumbnails remain and no "form" is written.
		g.performItemClick(null, SquareFolder.FORM_CUSTOM_IMAGE, 1);
		Host.idle();
		assertEquals(a.getString(R.string.dlg_title_get_key), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		assertNull(selector());
		assertEquals(4, ((ViewGroup) f.getChildAt(0)).getChildCount());
		assertFalse(U.loadJSONObject(a, "board", false).toString().contains("form"));
	}

	@Test
	public void lastTileDraggedOutTakesItsFolder() throws Exception {
		MainActivity a = home();
		Board b = Host.board(a);
		int size = Square.getSquareSize();
		// a drag that ends where nothing takes it puts the folder back, and the tiles after it move back too
		tap(a, tile(b, "One"));
		Rect r = U.getScreenRectOf(tile(folder(a), "Notes"));
		// The first point is half a square above Notes, out of the folder; the second is two
		// pixels inside the board's bottom edge, where nothing takes the drop.
		drag(a, tile(folder(a), "Notes"), r.centerX(), r.top - size / 2, r.centerX(), U.getScreenRectOf(b).bottom - 2);
		assertNull(folder(a));
		Rect t = new Rect();
		for (Square s : Host.squares(a)) {
			s.getTargetLayout(t);
			// Each tile's target layout equals its bounds, so no tile is left partway through a
			// move; One's bottom meeting A's top shows the tiles after the folder moved back.
			assertEquals(t, new Rect(s.getLeft(), s.getTop(), s.getRight(), s.getBottom()));
		}
		assertEquals(U.getScreenRectOf(tile(b, "One")).bottom, U.getScreenRectOf(tile(b, "A")).top);

		tap(a, tile(b, "One"));
		Rect p = U.getScreenRectOf(tile(b, "Phone"));
		// Dropped on Phone, Notes goes before Phone in Home, and One, now empty, is removed from
		// Two.
		drag(a, tile(folder(a), "Notes"), r.centerX(), r.top - size / 2, p.centerX(), p.centerY());
		assertNull(tile(b, "One"));
		assertEquals("[Home:[notes, phone, browser, Tools(settings, notes, a, b, c)], Two:[a]]", saved());
		a = restart();
		assertEquals("[Notes, Phone, Browser, SquareFolder, A]", Host.labels(a).toString());
	}

	@Test
	public void dragEndedWithoutDropAfterTileLeftFolder() throws Exception {
		MainActivity a = home();
		Board b = Host.board(a);
		int size = Square.getSquareSize();
		tap(a, tile(b, "Tools"));
		Rect r = U.getScreenRectOf(tile(folder(a), "Settings"));
		Rect p = U.getScreenRectOf(tile(b, "Phone"));
		drag(a, tile(folder(a), "Settings"), r.centerX(), r.top - size / 2, p.centerX(), p.centerY());
		String s = saved();
		assertEquals("[Home:[settings, phone, browser, Tools(notes, a, b, c)], Two:[One(notes), a]]", s);
		// the next drag on the main board that ends on the dock puts the tile back
		Square phone = tile(b, "Phone");
		Rect ph = U.getScreenRectOf(phone);
		// Phone is dragged half a square down and let go on the dock; it returns to its old
		// rectangle and the saved board is unchanged.
		drag(a, phone, ph.centerX(), ph.centerY() + size / 2, ph.centerX(), U.getScreenRectOf(a.findViewById(R.id.dock)).centerY());
		assertEquals(ph, U.getScreenRectOf(phone));
		assertEquals("[Settings, Phone, Browser, SquareFolder, SquareFolder, A]", Host.labels(a).toString());
		assertEquals(s, saved());
	}

	@Test
	public void labelTapEditsGroupName() throws Exception {
		MainActivity a = home();
		Board b = Host.board(a);
		Label l = label(b, "Home");
		tap(a, l);
		EditText e = Host.find(b, EditText.class);
		assertEquals("Home", e.getText().toString());
		// The label hides while the EditText in its place holds the group name.
		assertEquals(View.INVISIBLE, l.getVisibility());
		// enter does not end an empty name, nor adds a line to it
		e.setText("");
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// An empty name keeps the editor on the board and enter adds no line; "Work" then ends it
		// and sets the label.
		assertSame(b, e.getParent());
		assertEquals("", e.getText().toString());
		e.setText("Work");
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertNull(e.getParent());
		assertEquals("Work", l.getText().toString());
		// back, and a tap elsewhere, end it too
		tap(a, label(b, "Two"));
		e.setText("Play");
		a.onBackPressed();
		assertNull(e.getParent());
		tap(a, l);
		e.setText("Daily");
		// A tap away from the editor ends the edit as back does, and the label shows again; both
		// new names load after restart.
		touch(a, MotionEvent.ACTION_DOWN, 310, 200);
		touch(a, MotionEvent.ACTION_UP, 310, 200);
		assertNull(e.getParent());
		assertEquals(View.VISIBLE, l.getVisibility());
		Host.idle();
		a = restart();
		assertNotNull(label(Host.board(a), "Daily"));
		assertNotNull(label(Host.board(a), "Play"));
	}

	@Test
	public void groupsDivideGrowInGapsAndGo() throws Exception {
		MainActivity a = home();
		Board b = Host.board(a);
		// Dividing at Browser splits Home: Phone stays, and Browser with everything after it forms
		// a new group without a label.
		quick(a, tile(b, "Browser"), R.string.menu_divide);
		assertEquals("[Home:[phone], :[browser, Tools(settings, notes, a, b, c)], Two:[One(notes), a]]", saved());
		// a tile dropped in the gap before a group starts a new group there
		Rect two = U.getScreenRectOf(label(b, "Two"));
		Rect ph = U.getScreenRectOf(tile(b, "Phone"));
		// A is dropped a sixth of a square left of Two's label, in the gap before that group, so a
		// new unlabeled group holding only A is made there.
		drag(a, tile(b, "A"), two.left - Square.getSquareSize() / 6, ph.centerY());
		assertEquals("[Home:[phone], :[browser, Tools(settings, notes, a, b, c)], :[a], Two:[One(notes)]]", saved());
		// Removing a group's label removes the group with its tiles.
		quick(a, label(b, "Home"), R.string.menu_remove);
		quick(a, label(b, "Two"), R.string.menu_remove);
		assertEquals("[:[browser, Tools(settings, notes, a, b, c)], :[a]]", saved());
		// the last group stays
		quick(a, Host.find(b, Label.class), R.string.menu_remove);
		quick(a, Host.find(b, Label.class), R.string.menu_remove);
		assertEquals("[:[]]", saved());
		assertEquals(0, Host.squares(a).size());
	}
}
