/*
 * Robolectric tests that drive MainActivity through Host: each test installs apps in the package
 * manager, starts the launcher as the HOME activity, then checks the default board, renaming a
 * group label, the options menu and its lock toggle, configuration changes, and how the "board"
 * JSON file under getFilesDir is written, read back or replaced when it cannot be used. The
 * helpers tap, label and menu wrap touch dispatch, lookup of the first group label and picking a
 * menu item. Each helper ends by running the main looper, so posted work is done before the next
 * assertion.
 */
package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home screen, saved board, options menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * The application context, used for file paths in tests that need them before any activity
	 * exists.
	 */
	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A single tap (MainActivity counts a down within 150 ms of the last up as a multi-tap). */
	private static void tap(View v) throws InterruptedException {
		// Sleeping past the 150 ms window keeps two taps made one after another from being merged
		// into a multi-tap.
		Thread.sleep(200);
		int[] p = new int[2];
		v.getLocationOnScreen(p);
		// The centre of v in screen coordinates; a view at (100, 40) with size 200x80 is hit at
		// (200, 80). Events go to the root view, so the activity's own hit testing picks the
		// target.
		float x = p[0] + v.getWidth() / 2f, y = p[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 50 ms after the down in event time, far short of a long press; the
		// following 500 ms on the main looper let click handlers and animations finish.
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.later(500);
	}

	/**
	 * The first Label met depth-first in the board, which is the first group's label.
	 */
	private static Label label(MainActivity a) {
		return Host.find(Host.board(a), Label.class);
	}

	/** Picks an item of the options menu as the window's menu panel does. */
	private static void menu(MainActivity a, int id) {
		// Menu item ids here are string resource ids; performPanelIdentifierAction returns false
		// when no item has the id, so the assertion catches a missing item.
		assertTrue(a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
		Host.idle();
	}

	@Test
	public void homeScreenShowsDefaultBoardAndDock() {
		Host.installSomeApps();
		// A solid green icon lets the test tell that the tile shows the package manager's unbadged
		// icon as its icon background.
		Host.pm().setUnbadgedApplicationIcon("com.example.phone", new ColorDrawable(0xff00ff00));
		MainActivity a = Host.startHome().get();
		// the default board's targets replaced by the installed apps of the same role; absent ones blank
		assertEquals(Arrays.asList("Phone", "", "Browser", "", "", "", "", "", "Settings"), Host.labels(a));
		assertEquals(a.getString(R.string.home), label(a).getText().toString());
		Square phone = Host.squares(a).get(0);
		assertEquals("Phone", ((TextView) phone.findViewById(R.id.text1)).getText().toString());
		assertEquals(0xff00ff00, ((ColorDrawable) phone.findViewById(R.id.icon).getBackground()).getColor());
		// The search area holds one child while search is not hidden; the mic button stays
		// invisible until KEY_VOICE_COMMAND is on.
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.search)).getChildCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnAppDrawer).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btnMic).getVisibility());
		// The mic turns visible right after commit, without a restart, so MainActivity reacts to
		// this preference change while running.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean(P.KEY_VOICE_COMMAND, true).commit();
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnMic).getVisibility());
	}

	@Test
	public void changedBoardIsSavedAndLoaded() throws Exception {
		Host.installSomeApps();
		ActivityController<MainActivity> c = Host.startHome();
		MainActivity a = c.get();
		tap(label(a));
		EditText e = Host.find(Host.board(a), EditText.class);
		e.setText("Mine");
		// Only the ACTION_DOWN of enter is sent, and that alone ends the edit and saves the board.
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Host.idle();
		// The raw bytes of the file are parsed rather than going through U.loadJSONObject, so the
		// form on disk is what gets checked.
		JSONObject o = new JSONObject(new String(Files.readAllBytes(new File(a.getFilesDir(), "board").toPath())));
		assertEquals("Mine", o.getJSONArray("groups").getJSONObject(0).getString("label"));
		List<String> tiles = Host.labels(a);
		// The first activity is destroyed before the second starts, so the tiles and label of the
		// second can only come from the saved file.
		c.pause().stop().destroy();
		MainActivity b = Host.startHome().get();
		assertEquals(tiles, Host.labels(b));
		assertEquals("Mine", label(b).getText().toString());
	}

	@Test
	public void optionsMenu() {
		MainActivity a = Host.startHome().get();
		menu(a, R.string.menu_settings);
		// getNextStartedActivity hands out started intents in order, one per call, so each check
		// sees the intent of the item just picked.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		menu(a, R.string.menu_preferences);
		assertEquals(PreferencesActivity13.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		menu(a, R.string.menu_about);
		Intent about = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, about.getAction());
		assertEquals(Uri.parse(a.getString(R.string.official_site)), about.getData());
		menu(a, R.string.menu_wallpaper);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The wallpaper dialog offers three choices, the second of them the custom wallpaper.
		assertEquals(3, d.getListView().getAdapter().getCount());
		assertEquals(a.getString(R.string.menu_custom_wallpaper), d.getListView().getAdapter().getItem(1).toString());
		d.dismiss();
		// The same menu id toggles the lock both ways; its title switches between menu_unlock and
		// menu_lock and each switch shows its own toast, msg09 on lock and msg10 on unlock.
		menu(a, R.string.menu_lock);
		assertTrue(P.isLocked(a));
		assertEquals(a.getString(R.string.msg09), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.menu_unlock), shadowOf(a).getOptionsMenu().findItem(R.string.menu_lock).getTitle());
		menu(a, R.string.menu_lock);
		assertFalse(P.isLocked(a));
		assertEquals(a.getString(R.string.msg10), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.menu_lock), shadowOf(a).getOptionsMenu().findItem(R.string.menu_lock).getTitle());
	}

	@Test
	public void lockedLayoutRefusesRenaming() throws Exception {
		Host.installSomeApps();
		MainActivity a = Host.startHome().get();
		menu(a, R.string.menu_lock);
		// While locked, a tap on the group label opens no editor; after unlocking the same tap
		// opens one.
		tap(label(a));
		assertNull(Host.find(Host.board(a), EditText.class));
		menu(a, R.string.menu_lock);
		tap(label(a));
		assertNotNull(Host.find(Host.board(a), EditText.class));
	}

	@Test
	public void configurationChangesKeepTheBoard() {
		Host.installSomeApps();
		ActivityController<MainActivity> c = Host.startHome();
		MainActivity a = c.get();
		// a keyboard slid out: the same home screen recomputes its margins
		Configuration k = new Configuration(a.getResources().getConfiguration());
		k.keyboardHidden = Configuration.KEYBOARDHIDDEN_NO;
		c.configurationChange(k);
		Host.later(500);
		// assertSame shows the keyboard change did not recreate MainActivity, and the first tile's
		// positive width shows the layout was done again.
		assertSame(a, c.get());
		assertTrue(Host.squares(a).get(0).getWidth() > 0);
		// another language closes the preferences screen (SystemThemeKeyTest restarts the home screen)
		ActivityController<PreferencesActivity13> p = Robolectric.buildActivity(PreferencesActivity13.class).setup();
		Configuration l = new Configuration(k);
		l.setLocale(Locale.FRANCE);
		p.configurationChange(l);
		// The preferences screen finishes itself on a locale change rather than being recreated.
		assertTrue(p.get().isFinishing());
	}

	@Test
	public void unreadableBoardFallsBack() throws Exception {
		Host.installSomeApps();
		File f = new File(app().getFilesDir(), "board");
		// a group without squares and a tile of an unknown type are dropped
		Files.write(f.toPath(), ("{\"groups\":[{\"label\":\"Bad\"},{\"label\":\"Good\",\"squares\":"
				+ "[{\"type\":9},{\"type\":0,\"cmp\":\"com.example.notes/.Main\"}]}]}").getBytes());
		ActivityController<MainActivity> c = Host.startHome();
		assertEquals("Good", label(c.get()).getText().toString());
		// Only Notes is left: the group without "squares" and the tile of type 9 are both dropped,
		// and "Good" becomes the first group.
		assertEquals(Arrays.asList("Notes"), Host.labels(c.get()));
		c.pause().stop().destroy();
		// an unreadable file: one empty group with the home label
		Files.write(f.toPath(), "{groups:[".getBytes());
		// Built directly instead of by Host.startHome, whose wait needs at least one square and
		// would never end on this empty board; settle waits for the label instead.
		final MainActivity b = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Host.settle(() -> label(b) != null);
		assertEquals(b.getString(R.string.home), label(b).getText().toString());
		assertTrue(Host.squares(b).isEmpty());
	}

	@Test
	public void jsonFilesDefaultsAndFailures() throws Exception {
		Context c = app();
		// With false, a missing or unparsable file gives null; with true it gives a default, an
		// empty object for "labels" and the default board with nine squares in its first group for
		// "board".
		assertNull(U.loadJSONObject(c, "labels", false));
		assertEquals(0, U.loadJSONObject(c, "labels", true).length());
		assertEquals(9, U.loadJSONObject(c, "board", true).getJSONArray("groups").getJSONObject(0).getJSONArray("squares").length());
		Files.write(new File(c.getFilesDir(), "labels").toPath(), "[1,".getBytes());
		assertNull(U.loadJSONObject(c, "labels", false));
		assertEquals(0, U.loadJSONObject(c, "labels", true).length());
		U.saveJSONObject(c, new JSONObject().put("k", "v"), "labels");
		assertEquals("v", U.loadJSONObject(c, "labels", false).getString("k"));
		// "labels" is a file by now, so a path beneath it cannot be written: saveJSONObject
		// returns false and the path form of loadJSONObject throws IOException.
		String inFile = new File(new File(c.getFilesDir(), "labels"), "x").getPath();
		assertFalse(U.saveJSONObject(new JSONObject(), inFile));
		try {
			U.loadJSONObject(inFile);
			fail();
		} catch (IOException expected) {
		}
	}
}
