/*
 * Exercises widget tiles, photo-show tiles and the install-shortcut broadcast on the home activity
 * under Robolectric. home installs apps, optionally saves a board JSON as "board", starts the
 * activity and runs frames. restart tears down the controller kept in c and starts again, so each
 * test can check that what it built survives storage. provider registers widget providers in the
 * shadow widget manager, with drawables resolvable through the package manager. widgetPage and
 * dropWidget then drive the drawer and a drag that puts a widget on the board. Binding,
 * configuration and folder-picker answers are fed back through receiveResult, and the toasts and
 * tiles that follow are checked.
 */
package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.squarehome.widget.SquarePhotoShow;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** Widgets, photo show, install-shortcut broadcast. */
@RunWith(RobolectricTestRunner.class)
public class WidgetPhotoShortcutTest {

	/**
	 * The controller of the running activity is held here so that restart can tear down the same
	 * instance home started.
	 */
	private ActivityController<MainActivity> c;

	private MainActivity home(String board) throws Exception {
		Host.installSomeApps();
		// The board is saved before startHome so it is read at start; null leaves the board that
		// the start itself sets up.
		if (board != null)
			U.saveJSONObject(RuntimeEnvironment.getApplication(), new JSONObject(board), "board");
		c = Host.startHome();
		SelectionFolderTest.frames(c.get(), 500);
		return c.get();
	}

	private MainActivity restart() {
		// This runs before the teardown, so whatever Host.later lets run happens while the old
		// activity is still alive.
		Host.later(100);
		// A full pause, stop and destroy followed by a new start means the new activity only has
		// what was stored.
		c.pause().stop().destroy();
		c = Host.startHome();
		return c.get();
	}

	static ShadowAppWidgetManager widgets() {
		// AppWidgetManager.getInstance gives the application's one manager, so providers and bind
		// settings persist across calls within a test.
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
	}

	/** A widget provider of an installed app; with preview, its image is registered in the package manager. */
	static AppWidgetProviderInfo provider(String pkg, String label, int preview, boolean configure) {
		Host.installApp(pkg, label, 0);
		AppWidgetProviderInfo w = new AppWidgetProviderInfo();
		w.provider = new ComponentName(pkg, pkg + ".Widget");
		w.label = label;
		w.minWidth = 150;
		w.minHeight = 70;
		w.previewImage = preview;
		// The icon id and the preview id resolve only through the addDrawableResolution calls
		// below: the icon to blue, the preview to green. Tests can then tell which image a page
		// entry shows.
		w.icon = 0x7f020009;
		// A configure component makes the launcher start that activity after binding, with the
		// widget id, before it adds a tile.
		if (configure) w.configure = new ComponentName(pkg, pkg + ".Config");
		Host.pm().addDrawableResolution(pkg, 0x7f020009, new ColorDrawable(0xff0000ff));
		if (preview != 0) Host.pm().addDrawableResolution(pkg, preview, new ColorDrawable(0xff00ff00));
		widgets().addInstalledProvider(w);
		return w;
	}

	/** Opens the drawer on its widgets page. */
	static View widgetPage(MainActivity a) {
		a.findViewById(R.id.btnAppDrawer).performClick();
		SelectionFolderTest.frames(a, 800);
		a.findViewById(R.id.tabWidgets).performClick();
		SelectionFolderTest.frames(a, 800);
		// The page is the drawer's current list view once the widgets tab is open, found through
		// the AppDrawer in the decor view.
		return (View) Host.find(a.getWindow().getDecorView(), AppDrawer.class).getCurrentListView();
	}

	/** Drags the widget entry showing label from the widgets page onto the first tile's place. */
	static void dropWidget(MainActivity a, String label) throws InterruptedException {
		Rect to = U.getScreenRectOf(Host.squares(a).get(0));
		SelectionFolderTest.drag(a, SelectionFolderTest.item(widgetPage(a), label), to.centerX() + 30, to.centerY(),
				to.centerX(), to.centerY());
	}

	static SquareAppWidget widgetTile(MainActivity a) {
		// This returns the first widget tile in board order; null means no widget tile, which the
		// tests check for.
		for (Square s : Host.squares(a))
			if (s instanceof SquareAppWidget) return (SquareAppWidget) s;
		return null;
	}

	@Test
	public void widgetPageListsProvidersAndTileHostsWidget() throws Exception {
		provider("com.example.notesw", "Notes widget", 0, false);
		AppWidgetProviderInfo clock = provider("com.example.clock", "Clock widget", 0x7f020001, false);
		MainActivity a = home(null);
		GridView page = (GridView) widgetPage(a);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < page.getChildCount(); i++)
			titles.add(((TextView) page.getChildAt(i).findViewById(R.id.textTitle)).getText().toString());
		// Blank and Photo show come first. The providers follow Clock before Notes, not in the
		// order they were registered.
		assertEquals("[Blank, Photo show, Clock widget, Notes widget]", titles.toString());
		// the provider's preview, or its icon on the preview background
		ImageView clockPreview = (ImageView) page.getChildAt(2).findViewById(R.id.imagePreview);
		// Clock has a preview, so the entry shows the green preview drawable.
		assertEquals(0xff00ff00, ((ColorDrawable) clockPreview.getDrawable()).getColor());
		ImageView notesPreview = (ImageView) page.getChildAt(3).findViewById(R.id.imagePreview);
		// Notes has no preview, so the blue icon is shown instead, with a background behind it.
		assertEquals(0xff0000ff, ((ColorDrawable) notesPreview.getDrawable()).getColor());
		assertNotNull(notesPreview.getBackground());
		a.onBackPressed();
		SelectionFolderTest.frames(a, 800);

		// the user allowed this launcher to bind widgets
		widgets().setAllowedToBindAppWidgets(true);
		shadowOf(MainActivity.widgetHost).setAppWidgetIdToAllocate(7);
		dropWidget(a, "Clock widget");
		AppWidgetHostView hv = Host.find(widgetTile(a), AppWidgetHostView.class);
		// The tile's host view must carry exactly the id the host was told to allocate.
		assertEquals(7, hv.getAppWidgetId());
		assertEquals(clock.provider, hv.getAppWidgetInfo().provider);
		// After restart, the same id and provider must come back from the saved board.
		a = restart();
		hv = Host.find(widgetTile(a), AppWidgetHostView.class);
		assertEquals(7, hv.getAppWidgetId());
		assertEquals(clock.provider, hv.getAppWidgetInfo().provider);
	}

	@Test
	public void widgetNotBoundOrNotConfiguredLeavesNoTile() throws Exception {
		AppWidgetProviderInfo w = provider("com.example.clock", "Clock widget", 0, true);
		MainActivity a = home(null);
		ShadowActivity sa = shadowOf(a);
		shadowOf(MainActivity.widgetHost).setAppWidgetIdToAllocate(3);
		// the user refuses the binding
		dropWidget(a, "Clock widget");
		ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, r.intent.getAction());
		assertEquals(w.provider, r.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
		// Robolectric's manager binds the id even when binding is not allowed; the system does not
		((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getField(widgets(), "widgetInfos")).remove(3);
		sa.receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		SelectionFolderTest.frames(a, 300);
		// The refusal is reported with msg01, and no tile is added.
		assertEquals(a.getString(R.string.msg01), ShadowToast.getTextOfLatestToast());
		assertNull(widgetTile(a));
		// bound, but its configuration is cancelled
		widgets().setAllowedToBindAppWidgets(true);
		dropWidget(a, "Clock widget");
		r = sa.getNextStartedActivityForResult();
		// After binding, the configure activity is started with widget id 3, and no tile is added
		// yet.
		assertEquals(w.configure, r.intent.getComponent());
		assertEquals(3, r.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		sa.receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		SelectionFolderTest.frames(a, 300);
		assertNull(widgetTile(a));
		// Both failures left nothing to save: not even a board file exists.
		assertFalse(new File(a.getFilesDir(), "board").exists());
	}

	static void picture(File f, int w, int h, String format) throws Exception {
		// ImageIO writes real image files. Each picture's width is later used to tell them apart:
		// 10 for a.png, 30 for b.jpg, 40 for c.gif.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, f);
	}

	/** Lets time pass until the image view shows another drawable than old. */
	static Bitmap nextPicture(ImageView v, Drawable old) throws InterruptedException {
		// The loop polls for up to 15 seconds of real time. Each round runs Host.later(100) and
		// sleeps 10 ms, giving worker threads time to finish loading.
		for (long end = System.currentTimeMillis() + 15000; v.getDrawable() == old && System.currentTimeMillis() < end;) {
			Host.later(100);
			Thread.sleep(10);
		}
		assertNotSame(old, v.getDrawable());
		// The cast fails the test if the new drawable is not a bitmap.
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	@Test
	public void photoShowCyclesPicturesOfChosenFolder() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		File trip = new File(ext, "Trip");
		new File(trip, "sub").mkdirs();
		new File(ext, "Empty").mkdirs();
		picture(new File(trip, "a.png"), 10, 20, "png");
		picture(new File(trip, "sub/b.jpg"), 30, 10, "jpg");
		picture(new File(trip, "c.gif"), 40, 40, "gif");
		MainActivity a = home("{groups:[{label:'Home',squares:[" + SelectionFolderTest.app("phone") + ",{type:5,path:'"
				+ new File(ext, "Empty") + "'}]}]}");
		Square tile = Host.squares(a).get(1);
		SelectionFolderTest.quick(a, tile, R.string.menu_options);
		assertEquals(a.getString(R.string.select_photo_folder), ShadowToast.getTextOfLatestToast());
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertTrue(r.intent.getBooleanExtra("folderChoice", false));

		// the folder picker opens beside the old folder; the user goes into Trip and selects it
		Activity picker = Robolectric.buildActivity(com.ss.utils.FileChoiceActivity.class, r.intent).setup().get();
		ListView l = (ListView) picker.findViewById(R.id.listFiles);
		int i = 0;
		while (!trip.equals(l.getAdapter().getItem(i))) i++;
		l.performItemClick(null, i, i);
		picker.findViewById(R.id.btnSelect).performClick();
		// The picker's own result code and intent are handed back to the home activity.
		shadowOf(a).receiveResult(r.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		// .png and .jpg in turn, also from subfolders; other files are left out
		ImageView v = (ImageView) tile.getChildAt(0);
		List<String> shown = new ArrayList<String>();
		for (int k = 0; k < 4; k++) {
			Bitmap b = nextPicture(v, v.getDrawable());
			// Pictures are named by width: c.gif, at width 40, would be added as "other" and fail
			// the final check.
			String name = b.getWidth() == 10 ? "a.png" : b.getWidth() == 30 ? "b.jpg" : "other";
			if (!shown.contains(name)) shown.add(name);
			// a tap opens the picture on show
			SelectionFolderTest.tap(a, tile);
			// The picture is opened from the application context, so the start appears on the
			// application's shadow.
			Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals(name, new File(open.getData().getPath()).getName());
			// Time moves ahead so the show turns to its next picture before the next round.
			Host.later(6000);
		}
		// Sorting makes the check independent of show order: exactly the png and the jpg must have
		// appeared.
		java.util.Collections.sort(shown);
		assertEquals("[a.png, b.jpg]", shown.toString());
		a = restart();
		v = (ImageView) Host.squares(a).get(1).getChildAt(0);
		Bitmap b = nextPicture(v, v.getDrawable());
		// After restart the tile remembers Trip and shows one of its pictures.
		assertTrue(b.getWidth() == 10 || b.getWidth() == 30);
	}

	@Test
	public void photoShowOfOnePictureKeepsIt() throws Exception {
		File one = new File(Environment.getExternalStorageDirectory(), "One");
		one.mkdirs();
		picture(new File(one, "a.png"), 10, 20, "png");
		MainActivity a = home("{groups:[{label:'Home',squares:[{type:5,path:'" + one + "'}]}]}");
		Square tile = Host.squares(a).get(0);
		ImageView v = (ImageView) tile.getChildAt(0);
		// each turn finds the one picture again, and a tap opens it
		nextPicture(v, v.getDrawable());
		// A second change proves the show swaps in a new drawable even when the folder holds only
		// one picture.
		nextPicture(v, v.getDrawable());
		SelectionFolderTest.tap(a, tile);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("a.png", new File(open.getData().getPath()).getName());
	}

	@Test
	public void droppedPhotoShowLooksAsAfterRestart() throws Exception {
		MainActivity a = home(null);
		dropWidget(a, a.getString(R.string.photo_show));
		Drawable dropped = Host.find(Host.board(a), SquarePhotoShow.class).getChildAt(0).getBackground();
		assertNotNull(dropped);
		a = restart();
		Drawable loaded = Host.find(Host.board(a), SquarePhotoShow.class).getChildAt(0).getBackground();
		// The background comes from bg_s_1 both on the dropped tile and on the one loaded after
		// restart.
		assertEquals(R.drawable.bg_s_1, shadowOf(dropped).getCreatedFromResId());
		assertEquals(R.drawable.bg_s_1, shadowOf(loaded).getCreatedFromResId());
	}

	static Intent install(String name, String uri, Boolean duplicate) {
		Intent i = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		i.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		// When duplicate is null the extra is left out, so the receiver's default applies.
		if (duplicate != null) i.putExtra("duplicate", duplicate.booleanValue());
		return i;
	}

	static void send(Intent i) {
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		// Host.later runs after the broadcast so the receiver's work and its toast happen before
		// checks.
		Host.later(200);
	}

	@Test
	public void installShortcutBroadcastAddsTile() throws Exception {
		MainActivity a = home("{groups:[{label:'Home',squares:[" + SelectionFolderTest.app("phone") + "]}]}");
		send(install("News", "https://example.com/news", null));
		// msg27, formatted with the shortcut's name, confirms the new tile.
		assertEquals(String.format(a.getString(R.string.msg27), "News"), ShadowToast.getTextOfLatestToast());
		// "duplicate" false refuses a shortcut already there; by default it is added again
		send(install("News", "https://example.com/news", false));
		// The second News is refused with msg28, because one with the same name and intent already
		// exists.
		assertEquals(a.getString(R.string.msg28), ShadowToast.getTextOfLatestToast());
		send(install("Mail", "mailto:me@example.com", false));
		send(install("News", "https://example.com/news", true));
		// Mail is added even with duplicate false, since it is new. News with true is added again,
		// appended after Mail.
		assertEquals("[Phone, News, Mail, News]", Host.labels(a).toString());
		P.setLocked(a, true);
		send(install("Maps", "geo:0,0", null));
		// While locked, the shortcut is refused with msg09 and no tile is added; the labels after
		// restart show that.
		assertEquals(a.getString(R.string.msg09), ShadowToast.getTextOfLatestToast());
		a = restart();
		assertEquals("[Phone, News, Mail, News]", Host.labels(a).toString());
		SelectionFolderTest.frames(a, 500);
		SelectionFolderTest.tap(a, Host.squares(a).get(2));
		// The third tile, at index 2, is Mail; a tap starts its stored intent with the mailto
		// data.
		assertEquals("mailto:me@example.com", shadowOf(a).getNextStartedActivity().getDataString());
	}
}
