/*
 * Tests that tap tiles and resize tiles and their widgets on a running home screen. They use
 * helpers and the field c statically imported from TileDragTest and SelectionFolderTest. Boards
 * are given as JSON with single quotes; the type numbers used are 0 for apps, 1 for widgets, 3 for
 * shortcuts and 5 for photo shows. Resizing is driven by raw touches on the resizer's handles:
 * press() lands on a handle and moves, pull() also lifts. After each test, close() pauses, stops
 * and destroys c and clears it.
 */
package com.ss.squarehome;

import static com.ss.squarehome.SelectionFolderTest.frames;
import static com.ss.squarehome.SelectionFolderTest.touch;
import static com.ss.squarehome.TileDragTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tiles tapped, and tiles and widgets resized.
 */
@RunWith(RobolectricTestRunner.class)
public class TileUseTest {

	@After
	public void close() {
		// Runs even when a test fails, so a later test never meets a leftover c.
		if (c != null) c.pause().stop().destroy();
		c = null;
	}

	@Test
	public void useTile() throws Exception {
		// A folder with one 8x8 picture for the photo-show tile to show.
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos");
		dir.mkdirs();
		try (FileOutputStream o = new FileOutputStream(new File(dir, "a.png"))) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		installWidget(false);
		// Tile 2 names com.android.mms, which is not installed. The widget has id -1, so it is not
		// yet bound.
		MainActivity a = home("{'groups':[{'label':'A','squares':[{'cmp':'com.example.phone/.Main','type':0},"
				+ "{'type':3,'label':'Mom','intent':'content://contacts/people/1'},{'cmp':'com.android.mms/.message','type':0},"
				+ "{'type':1,'id':-1,'pname':'com.example.clock','cname':'com.example.clock.Widget','width':-1,'height':-1},"
				+ "{'type':5,'path':'" + dir.getAbsolutePath() + "'}]}]}");
		ShadowActivity sa = shadowOf(a);

		// The app tile turns away (3D) and its app starts with the launch transition; the run is counted.
		Square phone = tile(a, "Phone");
		// With tile animation on, the app starts with the app_in transition and its run count goes
		// to 1. The tile stays invisible until 1700 ms of frames have passed.
		tap(a, phone);
		assertEquals(new ComponentName("com.example.phone", "com.example.phone.Main"), sa.getNextStartedActivity().getComponent());
		assertEquals(R.anim.app_in, sa.getPendingTransitionEnterAnimationResourceId());
		assertEquals(1, ((Application) a.getApplication()).findAppInfo("com.example.phone", "com.example.phone.Main").runCount);
		assertEquals(View.INVISIBLE, phone.getVisibility());
		frames(a, 1700);
		assertEquals(View.VISIBLE, phone.getVisibility());

		tap(a, tile(a, "Mom"));
		Intent i = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " content://contacts/people/1", i.getAction() + " " + i.getData());

		// An unbound widget asks for its binding.
		tap(a, tile(a, "SquareAppWidget"));
		i = sa.getNextStartedActivityForResult().intent;
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, i.getAction());
		assertEquals("com.example.clock", ((ComponentName) i.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER)).getPackageName());
		sa.receiveResult(i, Activity.RESULT_OK, null);
		assertNotNull(Host.find(tile(a, "SquareAppWidget"), android.appwidget.AppWidgetHostView.class));
		a.onBackPressed();

		final Square photo = tile(a, "SquarePhotoShow");
		// Waits until the photo show has loaded a picture; before that, a tap has nothing to open.
		Host.settle(() -> ReflectionHelpers.getField(photo, "photo") != null);
		tap(a, photo);
		i = sa.getNextStartedActivity();
		assertEquals("image/* " + new File(dir, "a.png").getAbsolutePath(), i.getType() + " " + i.getData().getPath());

		// A tile whose app is not installed offers the store.
		tap(a, Host.squares(a).get(2));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.dlg_title_not_installed), shadowOf(d).getTitle());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(sa.getNextStartedActivity().getData().toString().endsWith("id=com.android.mms"));
	}

	@Test
	public void tapRules() throws Exception {
		Host.installApp("com.example.plain", "Plain", 0);
		File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty");
		empty.mkdirs();
		// Turns tile animation off before the activity starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(P.KEY_TILE_ANIMATION, false).commit();
		// Index 1 is a widget whose app is installed but has no such provider. Index 2 is a widget
		// whose app is missing. The photo show points at an empty folder.
		MainActivity a = home("{'groups':[{'squares':[{'cmp':'com.example.phone/.Main','type':0},"
				+ "{'type':1,'id':-1,'pname':'com.example.plain','cname':'com.example.plain.W','width':-1,'height':-1},"
				+ "{'type':1,'id':-1,'pname':'com.example.gone','cname':'com.example.gone.W','width':-1,'height':-1},"
				+ "{'type':5,'path':'" + empty.getAbsolutePath() + "'}]}]}");
		ShadowActivity sa = shadowOf(a);
		// Without tile animation the app starts at once, without the launch transition.
		Square phone = tile(a, "Phone");
		tap(a, phone);
		assertEquals("com.example.phone", sa.getNextStartedActivity().getComponent().getPackageName());
		assertNotEquals(R.anim.app_in, sa.getPendingTransitionEnterAnimationResourceId());
		assertEquals(View.VISIBLE, phone.getVisibility());
		// A widget whose app is installed but has no such provider does nothing; a photo show
		// with no picture opens nothing.
		AlertDialog keyPrompt = ShadowAlertDialog.getLatestAlertDialog();
		tap(a, Host.squares(a).get(1));
		tap(a, tile(a, "SquarePhotoShow"));
		assertNull(sa.getNextStartedActivity());
		assertSame(keyPrompt, ShadowAlertDialog.getLatestAlertDialog());
		// A widget whose app is gone offers the store.
		tap(a, Host.squares(a).get(2));
		assertEquals(a.getString(R.string.dlg_title_not_installed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/**
	 * Widget id 5 is bound ahead of time by homeWithWidget(), so this widget shows at once.
	 */
	static final String RESIZE_BOARD = "{'groups':[{'label':'A','squares':[{'cmp':'com.example.phone/.Main','type':0},"
			+ "{'type':1,'id':5,'pname':'com.example.clock','cname':'com.example.clock.Widget','width':-1,'height':-1},"
			+ "{'cmp':'com.example.notes/.Main','type':0}]}]}";

	static MainActivity homeWithWidget() throws Exception {
		AppWidgetProviderInfo w = installWidget(false);
		shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).bindAppWidgetId(5, w.provider);
		return home(RESIZE_BOARD);
	}

	/** Drags the resizer's handle by (dx, dy) and lifts. */
	static void pull(MainActivity a, int handle, int dx, int dy) throws InterruptedException {
		Rect r = press(a, handle, dx, dy);
		touch(a, MotionEvent.ACTION_UP, r.centerX() + dx, r.centerY() + dy);
		// Lifting must release the resizer; the next pull() assumes it is free.
		assertFalse(Resize.isHeld());
	}

	/** Drags the handle by (dx, dy) and holds it; returns where it was. */
	static Rect press(MainActivity a, int handle, int dx, int dy) throws InterruptedException {
		Rect r = at(Host.board(a).findViewById(handle));
		touch(a, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		touch(a, MotionEvent.ACTION_MOVE, r.centerX() + dx, r.centerY() + dy);
		return r;
	}

	static void tapCenter(MainActivity a) throws InterruptedException {
		tap(a, Host.board(a).findViewById(R.id.btnCenter));
	}

	@Test
	public void resizeTile() throws Exception {
		MainActivity a = homeWithWidget();
		int size = Square.getSquareSize();
		hold(a, tile(a, "Phone"));
		// Pulling the bottom-right handle one square in each direction turns the 1x1 tile into
		// 2x2.
		pull(a, R.id.pickerRB, size, size);
		a.onBackPressed();
		// The widget inside its tile: the widget button of the resizer, then the right handle.
		hold(a, tile(a, "SquareAppWidget"));
		// The widget button moves the resizer onto the widget inside the tile. There, a 10 px pull
		// on the right handle makes the widget 20 px narrower.
		tapCenter(a);
		pull(a, R.id.pickerR, -10, 0);
		a.onBackPressed();
		// After a restart the sizes come from the saved board, which proves they were stored; the
		// widget's width is also read from the file.
		a = restart();
		Square phone = tile(a, "Phone");
		assertEquals(2 * size, phone.getWidth());
		assertEquals(2 * size, phone.getHeight());
		View hv = Host.find(tile(a, "SquareAppWidget"), android.appwidget.AppWidgetHostView.class);
		assertEquals(size - 20, hv.getWidth());
		assertEquals(size - 20, U.loadJSONObject(a, "board", false).getJSONArray("groups").getJSONObject(0)
				.getJSONArray("squares").getJSONObject(1).getInt("width"));
	}

	@Test
	public void resizeRules() throws Exception {
		MainActivity a = homeWithWidget();
		int size = Square.getSquareSize();
		Square phone = tile(a, "Phone");
		hold(a, phone);
		// Whole squares, rounded: 0.4 square more keeps 1, 0.6 more makes 2; never below 1.
		pull(a, R.id.pickerR, size * 4 / 10, 0);
		assertEquals(1, phone.widthNum());
		pull(a, R.id.pickerR, size * 6 / 10, 0);
		assertEquals(2, phone.widthNum());
		// Pulling three squares inwards stops at 1x1.
		pull(a, R.id.pickerRB, -3 * size, -3 * size);
		assertEquals("1x1", phone.widthNum() + "x" + phone.heightNum());
		// The left and top handles move their own edge while held; the opposite edge stays.
		ViewGroup.MarginLayoutParams f = (ViewGroup.MarginLayoutParams) Host.board(a).findViewById(R.id.resizer).getLayoutParams();
		// The right and bottom edges of the resizer frame, from its margins, before the left and
		// top handles are pulled.
		int right = f.leftMargin + f.width, bottom = f.topMargin + f.height;
		Rect r = press(a, R.id.pickerL, -size / 2, 0);
		assertEquals(right, f.leftMargin + f.width);
		touch(a, MotionEvent.ACTION_UP, r.centerX() - size / 2, r.centerY());
		r = press(a, R.id.pickerT, 0, -size / 2);
		assertEquals(bottom, f.topMargin + f.height);
		touch(a, MotionEvent.ACTION_UP, r.centerX(), r.centerY() - size / 2);
		// A tap on another tile moves the resizer there.
		tap(a, tile(a, "Notes"));
		// Tapping another tile while the resizer is up moves the resizer to that tile and starts
		// no app.
		assertSame(tile(a, "Notes"), Resize.getSource());
		assertNull(shadowOf(a).getNextStartedActivity());
		a.onBackPressed();

		// A widget tile is at most as many squares as the longer screen side holds.
		Square w = tile(a, "SquareAppWidget");
		hold(a, w);
		// A press on the widget button that slides away is no click, and the button shows unpressed.
		View btn = Host.board(a).findViewById(R.id.btnCenter);
		r = press(a, R.id.btnCenter, size, 0);
		touch(a, MotionEvent.ACTION_UP, r.centerX() + size, r.centerY());
		assertFalse(btn.isPressed() || Resize.isHeld());
		pull(a, R.id.pickerRB, 10 * size, 10 * size);
		// Integer division of the longer screen side by the square size gives the most squares per
		// side.
		int max = Math.max(a.getResources().getDisplayMetrics().widthPixels, a.getResources().getDisplayMetrics().heightPixels) / size;
		assertEquals(max + "x" + max, w.widthNum() + "x" + w.heightNum());
		// Returns the widget tile to its smallest size before the widget inside is resized.
		pull(a, R.id.pickerRB, -10 * size, -10 * size);
		// The widget inside is at least 50 dp; the widget button there makes it fill the tile again.
		tapCenter(a);
		pull(a, R.id.pickerR, -size, 0);
		View hv = Host.find(w, android.appwidget.AppWidgetHostView.class);
		// A pull of a whole square stops at 50 dp.
		assertEquals((int) U.PixelFromDP(a, 50), hv.getLayoutParams().width);
		tapCenter(a);
		// -1 is MATCH_PARENT, so the widget fills its tile again.
		assertEquals(-1, hv.getLayoutParams().width);
	}
}
