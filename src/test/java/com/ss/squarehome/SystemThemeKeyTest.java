/*
 * Checks how the home activity reacts to outside apps and events. These cover theme apps answered
 * through a content provider, icon packs read from another app's assets, and package, screen,
 * media, contact, locale and lifecycle events. They also cover the prompts shown while the key app
 * is absent or too old. Fake apps come from AppRes, which installs a package and registers its
 * Resources with ShadowPackageManager, and from provider classes whose answers come from the
 * static fields resMap and contactName. Each test therefore sets those fields before the activity
 * starts, then drives it with broadcasts, taps and scheduler waits.
 */
package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;

/** Themes and icon packs, system events, and key checks without the key app. */
@RunWith(RobolectricTestRunner.class)
public class SystemThemeKeyTest {

	/** Resources of another app (a host): its named values, drawables as solid colours, assets from a zip. */
	static class AppRes extends Resources {
		/**
		 * The only package getIdentifier answers for; asking for any other package gives 0.
		 */
		final String pkg;
		/**
		 * Flat list alternating names and values, so a name at index i has its value at index i +
		 * 1.
		 */
		final List<Object> named;

		/** namesAndValues: "type/name", value, ... (drawables: a colour) */
		AppRes(String pkg, String[] assets, Object... namesAndValues) throws Exception {
			// Display metrics and configuration are taken from the test application's own
			// resources.
			super(assetManager(assets), RuntimeEnvironment.getApplication().getResources().getDisplayMetrics(),
					RuntimeEnvironment.getApplication().getResources().getConfiguration());
			this.pkg = pkg;
			this.named = Arrays.asList(namesAndValues);
			PackageInfo pi = new PackageInfo();
			pi.packageName = pkg;
			pi.applicationInfo = new ApplicationInfo();
			pi.applicationInfo.packageName = pkg;
			// The package is installed and this object registered under its name, so Robolectric's
			// package manager hands it out as that app's resources.
			Host.pm().installPackage(pi);
			ShadowPackageManager.resources.put(pkg, this);
		}

		/** assets: name, content, ... */
		static AssetManager assetManager(String[] assets) throws Exception {
			// Assets are written into a temporary zip under an assets/ prefix, which the
			// AssetManager is given as its only asset path; the file is deleted when the JVM
			// exits.
			File zip = File.createTempFile("assets", ".zip");
			zip.deleteOnExit();
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
				// Arguments come in name and content pairs, and content is stored as UTF-8 bytes.
				for (int i = 0; i < assets.length; i += 2) {
					out.putNextEntry(new ZipEntry("assets/" + assets[i]));
					out.write(assets[i + 1].getBytes("UTF-8"));
				}
			}
			AssetManager am = AssetManager.class.newInstance();
			am.addAssetPath(zip.getAbsolutePath());
			return am;
		}

		@Override
		public int getIdentifier(String name, String type, String p) {
			// Example: with named starting "string/label", "Blue", the name is at index 0, so the
			// id is 0x7f010000 + 1, and value of that id reads named.get(1), which is "Blue". An
			// unknown name or another package gives 0.
			int i = named.indexOf(type + "/" + name);
			return pkg.equals(p) && i >= 0 ? 0x7f010000 + i + 1 : 0;
		}

		Object value(int id) {
			int i = id - 0x7f010000;
			// Offset 0 and offsets past the list end throw NotFoundException, since no value sits
			// there.
			if (i < 1 || i >= named.size()) throw new NotFoundException("#" + id);
			return named.get(i);
		}

		@Override
		public int getInteger(int id) { return (Integer) value(id); }

		@Override
		public String getString(int id) { return (String) value(id); }

		@Override
		public Drawable getDrawable(int id) { return new ColorDrawable((Integer) value(id)); }
	}

	/**
	 * The single answer of every ThemeProvider to getResMap. Tests assign it before starting the
	 * activity, and every theme installed afterwards sees the same Bundle.
	 */
	static Bundle resMap;

	/** A theme app's content provider (a host): answers "getResMap". */
	public static class ThemeProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Bundle call(String method, String arg, Bundle extras) {
			// Only the getResMap method is answered; any other method gets null, and the query,
			// insert, update and delete stubs do nothing.
			return "getResMap".equals(method) ? resMap : null;
		}
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Display name returned for the contact with key k1; reassigning it and notifying the resolver
	 * acts as a rename.
	 */
	static String contactName;

	/** The contacts provider (a host): one contact, lookup key "k1". */
	public static class ContactsProvider extends ThemeProvider {
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// The cursor has exactly the requested columns. One row holding contactName is added
			// only when the first selection argument is k1; otherwise, or with no arguments, the
			// cursor is empty.
			MatrixCursor c = new MatrixCursor(p);
			if (a != null && "k1".equals(a[0])) c.addRow(new Object[] { contactName });
			return c;
		}
	}

	private static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app()).edit();
	}

	/** A theme app with its label, drawable "wallpaper", required launcher version (0: none) and provider. */
	private static AppRes installTheme(String pkg, int requiredVersion) throws Exception {
		// With requiredVersion 0 the name slot becomes "-", so looking up integer/required_version
		// finds nothing and returns 0. The font asset holds only "-", but its path resolves.
		AppRes res = new AppRes(pkg, new String[] { "fonts/theme.ttf", "-" }, "string/label", "Blue",
				"drawable/wallpaper", 0xFF123456, requiredVersion > 0 ? "integer/required_version" : "-", requiredVersion);
		// The provider is registered with the package name as its authority, so calls to that
		// theme's provider return resMap.
		Robolectric.setupContentProvider(ThemeProvider.class, pkg);
		return res;
	}

	private static ActivityController<MainActivity> startHome(String theme) {
		// The theme preference is committed before the activity is built, so the first start
		// already reads it.
		prefs().putString("theme", theme).commit();
		return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
	}

	/** The alert showing the message, null if none. */
	private static AlertDialog showing(int msg) {
		// Dialogs are matched by message text against the string of msg, and only while they are
		// still showing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing()
					&& app().getString(msg).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return (AlertDialog) d;
		return null;
	}

	private static AppListView openDrawer(MainActivity a) {
		// After the drawer button's click, one second of scheduler time lets the drawer open
		// before the AppListView is searched for in the whole window.
		a.findViewById(R.id.btnAppDrawer).performClick();
		Host.later(1000);
		return Host.find(a.getWindow().getDecorView(), AppListView.class);
	}

	private static List<String> apps(AppListView l) {
		List<String> r = new ArrayList<String>();
		// Only AppInfo items count; other adapter entries are skipped.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) instanceof AppInfo)
				r.add(((AppInfo) l.getAdapter().getItem(i)).getLabel(app()));
		return r;
	}

	/** The view showing the text, depth first. */
	private static View text(View v, String text) {
		// The match is on the exact full text, and the first match in depth-first order wins.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = text(((ViewGroup) v).getChildAt(i), text);
				if (r != null) return r;
			}
		return null;
	}

	private static SquareForm tile(MainActivity a, String label) {
		for (Square s : Host.squares(a))
			if (s instanceof SquareForm && label.equals(((SquareForm) s).getLabel())) return (SquareForm) s;
		return null;
	}

	private static void broadcast(String action, String data) {
		// A data URI is set only when given, for example package:com.example.camera for package
		// events; Host.idle then runs the work the receivers queued.
		Intent i = new Intent(action);
		if (data != null) i.setData(Uri.parse(data));
		app().sendBroadcast(i);
		Host.idle();
	}

	@Test
	public void themeAppGivesItsColoursDrawablesAndTypeface() throws Exception {
		Host.installSomeApps();
		AppRes res = installTheme("com.example.theme", 1);
		// resMap maps the label colour key to green and the wallpaper key to the theme's own
		// drawable id, which AppRes turns back into 0xFF123456. It maps the typeface key to the
		// font asset's path.
		resMap = new Bundle();
		resMap.putInt(Integer.toString(T.C_LABEL), 0xFF00FF00);
		resMap.putInt(Integer.toString(T.D_WALLPAPER), res.getIdentifier("wallpaper", "drawable", "com.example.theme"));
		resMap.putString(T.TYPEFACE, "fonts/theme.ttf");
		prefs().putString("theme", "com.example.theme").commit();
		MainActivity a = Host.startHome().get();
		// The root background shows that the wallpaper came through the theme's Resources.
		assertEquals(0xFF123456, ((ColorDrawable) a.getRoot().getBackground()).getColor());
		Label label = Host.find(Host.board(a), Label.class);
		assertEquals(0xFF00FF00, label.getCurrentTextColor());
		assertEquals("fonts/theme.ttf", ((ShadowTypeface) shadowOf(label.getTypeface())).getFontDescription().getFamilyName());
		// No piracy dialog is expected, since resMap has no pirated flag.
		assertNull(showing(R.string.dlg_msg_pirated));
	}

	@Test
	public void themeResultCodesLeadToTheirDialogs() throws Exception {
		resMap = new Bundle();
		installTheme("com.example.newer", 2); // needs launcher version 2
		ActivityController<MainActivity> c = startHome("com.example.newer");
		assertNotNull(showing(R.string.dlg_msg_too_low_version));
		// Each case destroys its activity before the next start, so the dialogs found belong to
		// one theme at a time.
		c.pause().stop().destroy();

		// A store app with a VIEW filter for the market scheme makes market links resolve to an
		// activity before a missing theme is chosen.
		ComponentName store = Host.installApp("com.example.store", "Store", 0);
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme("market");
		Host.pm().addIntentFilterForActivity(store, f);
		c = startHome("com.example.gone");
		// com.example.gone was never installed; the negative button of the not-installed dialog is
		// pressed.
		showing(R.string.dlg_msg_theme_not_installed).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertEquals("No goes back to the default theme", "", P.getTheme(app()));
		c.pause().stop().destroy();

		installTheme("com.example.pirated", 1);
		// The flag goes into the shared Bundle, so this theme and any later theme in this test see
		// it.
		resMap.putBoolean("pirated", true);
		c = startHome("com.example.pirated");
		showing(R.string.dlg_msg_pirated).dismiss();
		Host.idle();
		// Dismissing the piracy dialog is expected to open the system's app-management screen and
		// finish the home activity.
		assertEquals("com.android.settings.applications.ManageApplications", shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();

		installTheme("com.example.broken", 0);
		// This theme declares no required version, and its start is expected to show the msg02
		// toast.
		startHome("com.example.broken");
		assertTrue(ShadowToast.showedToast(app().getString(R.string.msg02)));
	}

	@Test
	public void iconPackIconsOnTilesAndInTheDrawer() throws Exception {
		Host.installSomeApps();
		// The pack's appfilter.xml maps the browser and notes components to its red and blue
		// drawables; the phone has no entry.
		new AppRes("com.example.pack", new String[] { "appfilter.xml", "<resources>"
				+ "<item component=\"ComponentInfo{com.example.browser/com.example.browser.Main}\" drawable=\"browser\"/>"
				+ "<item component=\"ComponentInfo{com.example.notes/com.example.notes.Main}\" drawable=\"notes\"/></resources>" },
				"drawable/browser", 0xFFFF0000, "drawable/notes", 0xFF0000FF);
		ActivityController<MainActivity> c = Host.startHome();
		// The pack is chosen after start. The preference change restarts the activity, and settle
		// runs until the new instance has tiles.
		prefs().putString("iconPack", "com.example.pack").commit();
		Host.settle(() -> !Host.squares(c.get()).isEmpty()); // restarted
		MainActivity a = c.get();
		assertEquals(0xFFFF0000, ((ColorDrawable) tile(a, "Browser").findViewById(R.id.icon).getBackground()).getColor());
		// Phone has no entry in the pack, so its icon background is not one of the pack's colour
		// drawables.
		assertFalse(tile(a, "Phone").findViewById(R.id.icon).getBackground() instanceof ColorDrawable);
		AppListView l = openDrawer(a);
		View notes = (View) text(l, "Notes").getParent();
		// The drawer item is the parent of the Notes text; its icon background sits on the first
		// child of the item's first child.
		assertEquals(0xFF0000FF, ((ColorDrawable) ((ViewGroup) ((ViewGroup) notes).getChildAt(0)).getChildAt(0).getBackground()).getColor());

		// Choosing a package that does not exist is expected to show the msg04 toast.
		prefs().putString("iconPack", "com.example.nopack").commit();
		assertTrue(ShadowToast.showedToast(app().getString(R.string.msg04)));
	}

	private static void tap(MainActivity a, View v) {
		// The touch lands 10 px right of and below the view's top-left corner, with the up 50 ms
		// after the down. Half a second of scheduler time follows so the click is handled.
		int[] p = new int[2];
		v.getLocationOnScreen(p);
		long t = android.os.SystemClock.uptimeMillis();
		a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, p[0] + 10, p[1] + 10, 0));
		a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, p[0] + 10, p[1] + 10, 0));
		Host.later(500);
	}

	@Test
	public void packageEventsRefreshDrawerAndTilesAndRestartForTheTheme() throws Exception {
		Host.installSomeApps();
		// A theme is active, so a change event for its package can be told apart from one for an
		// ordinary app.
		installTheme("com.example.theme", 1);
		resMap = new Bundle();
		prefs().putString("theme", "com.example.theme").commit();
		ActivityController<MainActivity> c = Host.startHome();
		MainActivity a = c.get();
		// Camera is put in the package manager first, so the added broadcast can find it.
		Host.installApp("com.example.camera", "Camera", 0);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "package:com.example.camera");
		// Browser's tile survives an unrelated install; removing its package then drops it from
		// the board.
		assertNotNull(tile(a, "Browser"));
		Host.pm().removePackage("com.example.browser");
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "package:com.example.browser");
		assertNull("the tile has no app now", tile(a, "Browser"));
		List<String> apps = apps(openDrawer(a));
		assertTrue(apps.contains("Camera"));
		assertFalse(apps.contains("Browser"));
		assertTrue(apps.contains("Notes"));

		// A change to an ordinary app keeps the same activity instance, while a change to the
		// active theme's package replaces it.
		broadcast(Intent.ACTION_PACKAGE_CHANGED, "package:com.example.notes");
		Host.idle();
		assertSame(a, c.get());
		broadcast(Intent.ACTION_PACKAGE_CHANGED, "package:com.example.theme");
		Host.idle();
		assertNotSame("restarted for its theme", a, c.get());
	}

	@Test
	public void screenOffMediaContactsLocaleAndStopReachTheHomeScreen() throws Exception {
		Host.installSomeApps();
		ActivityController<MainActivity> c = Host.startHome();
		MainActivity a = c.get();
		prefs().putInt("rowNum", 2).commit(); // a board wider than the screen
		Board b = Host.board(a);
		// Tiles 3 and 4 are merged into a folder, which is then tapped open into folderSpace.
		Host.squares(a).get(3).setChecked(true);
		Host.squares(a).get(4).setChecked(true);
		b.startSelecting();
		b.onMerge();
		Host.later(1000);
		tap(a, Host.find(b, SquareFolder.class));
		ViewGroup folderSpace = (ViewGroup) a.findViewById(R.id.folderSpace);
		assertEquals(1, folderSpace.getChildCount());
		Space space = (Space) b.getParent();
		// The board's Space is scrolled sideways so the screen-off reset can be seen.
		space.scrollTo(200, 0);
		assertTrue(space.getScrollX() > 0);
		openDrawer(a);
		// Screen-off is expected to close the drawer and the open folder, and scroll the board
		// back to 0.
		broadcast(Intent.ACTION_SCREEN_OFF, null);
		assertNull(Host.find(a.getWindow().getDecorView(), AppDrawer.class));
		assertEquals(0, folderSpace.getChildCount());
		assertEquals(0, space.getScrollX());
		broadcast(Intent.ACTION_SCREEN_ON, null);

		// a tile's picture is loaded again when the card is mounted
		File pic = new File(app().getExternalFilesDir(null), "pic.png");
		// A PNG from the app's resources is copied to external storage to be the picked picture.
		Files.copy(new File("src/main/res/drawable/ic_no_image.png").toPath(), pic.toPath());
		SquareForm browser = tile(a, "Browser");
		browser.onChangeBackground(a);
		// The picker started by onChangeBackground is answered with the file URI, which gives the
		// tile a BitmapDrawable background.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		Drawable bg = browser.getChildAt(0).getBackground();
		assertTrue(bg instanceof BitmapDrawable);
		broadcast(Intent.ACTION_MEDIA_MOUNTED, "file:///sdcard");
		// After the mount event the background is a new object, so the picture was loaded again.
		assertNotSame(bg, browser.getChildAt(0).getBackground());

		// a contact's tile follows the contact's name
		contactName = "Ann";
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// The shortcut's lookup URI carries key k1, which ContactsProvider answers with
		// contactName.
		a.onInstallShortcut(new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "A.").putExtra(Intent.EXTRA_SHORTCUT_INTENT,
				new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/contacts/lookup/k1/7"))));
		Host.later(500);
		assertNotNull(tile(a, "Ann"));
		contactName = "Anna";
		// A change notified on the contacts Data URI makes the tile read the name again.
		app().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
		Host.later(500);
		assertNotNull(tile(a, "Anna"));

		c.pause().stop();
		// Stopping the activity starts BackgroundService, and starting it again stops that
		// service.
		assertEquals(BackgroundService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		c.start();
		assertEquals(BackgroundService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		c.resume();

		Configuration cfg = new Configuration(a.getResources().getConfiguration());
		cfg.setLocale(Locale.FRANCE);
		// A locale change recreates the activity; settle runs until a different instance has its
		// tiles.
		c.configurationChange(cfg);
		Host.settle(() -> c.get() != a && !Host.squares(c.get()).isEmpty());
	}

	@Test
	public void keyChecksWithoutTheKeyApp() {
		Host.installSomeApps();
		ActivityController<MainActivity> c = Host.startHome();
		MainActivity a = c.get();
		// Without the key app the first prompt appears at start, and its positive button opens a
		// link whose data ends with the key package's id.
		showing(R.string.dlg_msg_get_key1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(shadowOf(app()).getNextStartedActivity().getDataString().endsWith("id=com.ss.squarehome.key"));
		// A pause and resume do not bring the prompt back.
		c.pause().resume();
		assertNull("once per version", showing(R.string.dlg_msg_get_key1));

		broadcast("com.ss.squarehome.key.STATUS_CHANGED", null);
		// While no key app is installed, a key status change gives no msg107 toast.
		assertFalse(ShadowToast.showedToast(a.getString(R.string.msg107)));

		SquareForm phone = tile(a, "Phone");
		String form = phone.toJSONObject().toString();
		a.registerForContextMenu(phone);
		a.openContextMenu(phone);
		// Choosing the form menu opens a selector window, found as a GridView among
		// WindowManagerGlobal's root views.
		a.onContextItemSelected(new RoboMenuItem(R.id.menuForm));
		Host.idle();
		GridView selector = null;
		for (View v : WindowManagerGlobal.getInstance().getWindowViews())
			if (v instanceof GridView) selector = (GridView) v;
		selector.performItemClick(null, 4, 4); // the first auto-image form
		// Picking item 4 shows the second key prompt and leaves the tile's JSON unchanged.
		assertNotNull(showing(R.string.dlg_msg_get_key2));
		assertEquals(form, phone.toJSONObject().toString());

		PreferencesActivity13 prefs = Robolectric.buildActivity(PreferencesActivity13.class).setup().get();
		Host.idle();
		PreferenceFragment general = (PreferenceFragment) prefs.getFragmentManager().getFragments().get(0);
		// The general preferences page keeps tileSpacing disabled and offers getKey.
		assertFalse(general.findPreference("tileSpacing").isEnabled());
		assertNotNull(general.findPreference("getKey"));
	}

	@Test
	public void anOldKeyAppIsAskedToUpdateAndUnlocksNothing() {
		PackageInfo key = new PackageInfo();
		key.packageName = "com.ss.squarehome.key";
		// A key app with versionCode 2 is installed before start. It gets the third prompt instead
		// of the first, and hasKey stays false.
		key.versionCode = 2;
		key.applicationInfo = new ApplicationInfo();
		key.applicationInfo.packageName = key.packageName;
		Host.pm().installPackage(key);
		Host.installSomeApps();
		MainActivity a = Host.startHome().get();
		assertNotNull(showing(R.string.dlg_msg_get_key3));
		assertNull(showing(R.string.dlg_msg_get_key1));
		assertFalse(((Application) a.getApplication()).hasKey());
		broadcast("com.ss.squarehome.key.STATUS_CHANGED", null);
		assertFalse(ShadowToast.showedToast(a.getString(R.string.msg107)));
	}
}
