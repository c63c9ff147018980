/*
 * Drives the launcher under Robolectric through a long press on a drawer item, the quick action
 * bar that opens, and the change-icon and rename dialogs behind it. It then checks three things:
 * the JSON the launcher saved, the drawer item and the board tile. The helpers build on each
 * other: start installs apps and opens home, longPress collects the popup's titles, quick clicks
 * one of them and returns the newest dialog, and ok confirms that dialog and lets the clock run.
 * The ManagedDialogs shadow brings back the framework's own managed dialog calls so the dialogs
 * receive their args. The first test packages a real APK by running aapt, so aapt must be on the
 * path.
 */
package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.iconpack.PickIconActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * An app's icon and name changed from the drawer; the app and shortcut pickers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp", shadows = AppIconTest.ManagedDialogs.class)
public class AppIconTest {

	/**
	 * Robolectric's Activity shadow creates a managed dialog through onCreateDialog(int), without
	 * its args, and prepares it only once; Android's own showDialog/dismissDialog run instead.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		/**
		 * The Activity this shadow stands for; every reflector call below is made on it.
		 */
		@RealObject Activity real;

		@ForType(Activity.class)
		interface Framework {
			@Direct boolean showDialog(int id, Bundle args);
			@Direct void dismissDialog(int id);
		}

		/**
		 * Replaces ShadowActivity's version, so the framework calls onCreateDialog(int, Bundle)
		 * with the args and prepares the dialog on every show.
		 */
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Framework.class, real).showDialog(id, args);
		}

		/**
		 * Stays paired with showDialog so that both calls use the same framework bookkeeping of
		 * managed dialogs.
		 */
		@Implementation
		protected void dismissDialog(int id) {
			reflector(Framework.class, real).dismissDialog(id);
		}
	}

	/** An icon pack app (a host), built by aapt: drawable "icon_cat" (96 px) listed in its appfilter. */
	static void installIconPack() throws Exception {
		// The temporary directory holds a minimal aapt project; the manifest and resources must be
		// written before aapt runs.
		File dir = Files.createTempDirectory("iconpack").toFile();
		new File(dir, "res/drawable").mkdirs();
		new File(dir, "res/xml").mkdirs();
		Files.write(new File(dir, "AndroidManifest.xml").toPath(), "<manifest package='com.example.icons'/>".getBytes());
		// An existing app image is reused as the pack's only icon; the 96 px width asserted later
		// comes from this file.
		Files.copy(new File("src/main/res/drawable/art_widget_preview.png").toPath(), new File(dir, "res/drawable/icon_cat.png").toPath());
		Files.write(new File(dir, "res/xml/appfilter.xml").toPath(), "<resources><item drawable='icon_cat'/></resources>".getBytes());
		// The working directory is the project folder, so the relative paths resolve there;
		// inheritIO shows aapt's output in the test log.
		Process p = new ProcessBuilder("aapt", "package", "-M", "AndroidManifest.xml", "-S", "res", "-F", "icons.apk").directory(dir).inheritIO().start();
		// A non-zero exit, such as a failed resource compile, stops the test here instead of
		// failing later with missing resources.
		assertEquals(0, p.waitFor());
		Host.installApp("com.example.icons", "Icons", 0, "org.adw.launcher.THEMES");
		ApplicationInfo ai = Host.pm().getInternalMutablePackageInfo("com.example.icons").applicationInfo;
		// Points the installed package at the built APK, so a package context created for it loads
		// that APK's resources.
		ai.sourceDir = ai.publicSourceDir = new File(dir, "icons.apk").getPath();
		// Must come after the sourceDir change, because createPackageContext reads it; registering
		// the Resources lets lookups by package name find the pack's drawables.
		ShadowPackageManager.resources.put("com.example.icons", RuntimeEnvironment.getApplication().createPackageContext("com.example.icons", 0).getResources());
	}

	static MainActivity start() {
		Host.installSomeApps();
		return Host.startHome().get();
	}

	private static void touch(MainActivity a, int action, Rect r) {
		// Down time and event time are the same, and the pointer sits at the centre of the item's
		// screen rectangle.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, r.centerX(), r.centerY(), 0);
		a.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The drawer item showing the label. */
	static View item(ViewGroup list, String label) {
		// Only children that are currently laid out are searched, so an item scrolled off screen
		// gives null.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.text);
			if (t != null && t.getText().toString().equals(label)) return list.getChildAt(i);
		}
		return null;
	}

	static Drawable drawerIcon(AppListView l, String label) {
		// The icon slot is a ViewGroup, and the shown drawable is the background of its first
		// child.
		return ((ViewGroup) item(l, label).findViewById(R.id.icon)).getChildAt(0).getBackground();
	}

	static Square tile(MainActivity a, String label) {
		// Only SquareForm tiles are compared by label; the first match wins.
		for (Square s : Host.squares(a))
			if (s instanceof SquareForm && ((SquareForm) s).getLabel().equals(label)) return s;
		return null;
	}

	/** Titles of the quick action bar after a long press on the app in the drawer. */
	static List<String> longPress(MainActivity a, AppListView l, String label) throws InterruptedException {
		Thread.sleep(200); // MainActivity takes a touch within 150 ms (wall clock) of the last one as a multi-tap
		Rect r = U.getScreenRectOf(item(l, label));
		touch(a, MotionEvent.ACTION_DOWN, r);
		// The 1500 ms hold between down and up turns the touch into a long press instead of a tap.
		Host.later(1500);
		touch(a, MotionEvent.ACTION_UP, r);
		Host.idle();
		// The application's latest popup is taken to be the quick action bar, and it must still be
		// showing.
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(w.isShowing());
		ViewGroup t = (ViewGroup) w.getContentView().findViewById(R.id.tracks);
		List<String> titles = new ArrayList<String>();
		// Titles keep the child order, so quick can map a title's index back to the child it
		// clicks.
		for (int i = 0; i < t.getChildCount(); i++)
			titles.add(((TextView) t.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
		return titles;
	}

	/** Taps the quick action item of the app; returns the dialog it shows, if any. */
	static AlertDialog quick(MainActivity a, AppListView l, String label, int action) throws InterruptedException {
		// Clearing the dialog list makes the result null for actions that open no dialog, such as
		// app info, instead of returning a stale dialog.
		ShadowDialog.reset();
		int i = longPress(a, l, label).indexOf(a.getString(action));
		ViewGroup t = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		// The index is taken from the title list built by longPress, so the action must be offered
		// for this app.
		t.getChildAt(i).performClick();
		Host.idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the confirm run before the caller reads saved state or views.
		Host.later(200);
	}

	static JSONObject saved(String name) {
		return U.loadJSONObject(RuntimeEnvironment.getApplication(), name, false);
	}

	@Test
	public void changeIconAndName() throws Exception {
		installIconPack();
		MainActivity a = start();
		AppListView l = (AppListView) AppDrawerTest.open(a).getCurrentListView();

		AlertDialog d = quick(a, l, "Phone", R.string.menu_change_icon);
		d.findViewById(R.id.btnIconPack).performClick();
		// The icon-pack button starts the picker for a result; the same intent is replayed into a
		// real PickIconActivity, which picks the first pack and then its first icon.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		PickIconActivity p = Robolectric.buildActivity(PickIconActivity.class, pick).setup().get();
		((ListView) p.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		((GridView) p.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
		// Passes the picker's own result code and intent back to the launcher, just as the system
		// would.
		shadowOf(a).receiveResult(pick, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		// The preview already shows the 96 px pack icon before OK, so the dialog took the picker's
		// result.
		assertEquals(96, ((ImageView) d.findViewById(R.id.iconNew)).getDrawable().getIntrinsicWidth());
		ok(d);
		assertEquals("res://com.example.icons:drawable/icon_cat", saved("icons").getString("com.example.phone/.Main"));
		assertEquals(96, drawerIcon(l, "Phone").getIntrinsicWidth());
		assertEquals(96, tile(a, "Phone").findViewById(R.id.icon).getBackground().getIntrinsicWidth());

		d = quick(a, l, "Phone", R.string.menu_rename);
		// An empty field shows the current label as its hint.
		assertEquals("Phone", ((EditText) d.findViewById(R.id.editLabel)).getHint().toString());
		d.findViewById(R.id.btnMic).performClick();
		Intent speech = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
		// The speech result list holds the single phrase "Call", which becomes the new label when
		// OK is pressed.
		shadowOf(a).receiveResult(speech, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("Call"))));
		ok(d);
		assertEquals("Call", saved("labels").getString("com.example.phone/.Main"));
		assertNotNull(item(l, "Call"));
		assertNotNull(tile(a, "Call"));
	}

	@Test
	public void iconChoicesAndOtherActions() throws Exception {
		MainActivity a = start();
		AppListView l = (AppListView) AppDrawerTest.open(a).getCurrentListView();
		// The app's own icon width is the baseline to compare against once a custom icon is set
		// and then reset.
		int own = drawerIcon(l, "Notes").getIntrinsicWidth();

		// An image from the gallery; a cancelled second pick keeps it.
		File image = new File(a.getCacheDir(), "cat.png");
		Files.copy(new File("src/main/res/drawable/ic_new.png").toPath(), image.toPath());
		AlertDialog d = quick(a, l, "Notes", R.string.menu_change_icon);
		d.findViewById(R.id.btnImage).performClick();
		Intent get = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		// The gallery answer is a file URI; the saved value is the plain file path, as asserted
		// below.
		shadowOf(a).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		d.findViewById(R.id.btnImage).performClick();
		// The second pick is cancelled with null data, and the dialog keeps the image chosen
		// first.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		ok(d);
		assertEquals(image.getPath(), saved("icons").getString("com.example.notes/.Main"));
		assertNotEquals(own, drawerIcon(l, "Notes").getIntrinsicWidth());

		// The next app starts from its own icon, not from the choice made for Notes.
		ok(quick(a, l, "Browser", R.string.menu_change_icon));
		// Confirming the Browser dialog without a choice stores nothing, so the choice made for
		// Notes was not carried into it.
		assertFalse(saved("icons").has("com.example.browser/.Main"));

		// "Default" drops the custom icon; a blank name drops the custom name.
		d = quick(a, l, "Notes", R.string.menu_change_icon);
		d.findViewById(R.id.btnDefault).performClick();
		ok(d);
		assertFalse(saved("icons").has("com.example.notes/.Main"));
		assertEquals(own, drawerIcon(l, "Notes").getIntrinsicWidth());
		d = quick(a, l, "Notes", R.string.menu_rename);
		((EditText) d.findViewById(R.id.editLabel)).setText("Memo");
		ok(d);
		d = quick(a, l, "Memo", R.string.menu_rename);
		assertEquals("Memo", ((EditText) d.findViewById(R.id.editLabel)).getText().toString());
		((EditText) d.findViewById(R.id.editLabel)).setText(" ");
		ok(d);
		assertFalse(saved("labels").has("com.example.notes/.Main"));
		assertNotNull(item(l, "Notes"));

		// App info and uninstall start the system screens.
		quick(a, l, "Notes", R.string.menu_app_info);
		Intent info = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
		// App details are opened with a package: data URI for the app's package.
		assertEquals("package:com.example.notes", info.getDataString());
		quick(a, l, "Notes", R.string.menu_uninstall);
		assertEquals(Intent.ACTION_DELETE, shadowOf(a).getNextStartedActivity().getAction());

		// A locked layout offers neither.
		U.dismissQuickAction();
		// The lock is set through the options menu; long presses after it still show the quick
		// action bar.
		shadowOf(a).clickMenuItem(R.string.menu_lock);
		List<String> titles = longPress(a, l, "Notes");
		assertTrue(titles.contains(a.getString(R.string.menu_app_info)));
		assertFalse(titles.contains(a.getString(R.string.menu_change_icon)) || titles.contains(a.getString(R.string.menu_rename)));
	}

	/** The pickers' item text stands apart from the window background of their theme. */
	static void assertReadable(Activity picker, ListView list) {
		// The window background comes from the theme's colorBackground, or 0 when the theme lacks
		// it.
		int bg = picker.getTheme().obtainStyledAttributes(new int[] {android.R.attr.colorBackground}).getColor(0, 0);
		int fg = ((TextView) list.getChildAt(0).findViewById(R.id.text)).getCurrentTextColor();
		assertTrue(Integer.toHexString(fg) + " on " + Integer.toHexString(bg),
				Math.abs(Color.red(fg) + Color.green(fg) + Color.blue(fg) - Color.red(bg) - Color.green(bg) - Color.blue(bg)) > 384);
	}

	@Test
	public void pickAppAndShortcut() {
		Host.installSomeApps();
		// The contacts app handles ACTION_CREATE_SHORTCUT, which is what puts it in the shortcut
		// picker below.
		ComponentName contacts = Host.installApp("com.example.contacts", "Contacts", 0, Intent.ACTION_CREATE_SHORTCUT);

		// The app picker lists the installed apps by name (MainActivity never ran) and returns the chosen one's launch intent.
		ApplicationSelectionActivity apps = Robolectric.buildActivity(ApplicationSelectionActivity.class).setup().get();
		// Gives the picker time to load its list before the rows are read.
		Host.later(100);
		ListView list = apps.getListView();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) shown.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
		// Only the first five rows are checked, and they must be in alphabetical order.
		assertEquals(Arrays.asList("Browser", "Contacts", "Notes", "Phone", "Settings"), shown.subList(0, 5));
		assertReadable(apps, list);
		View notes = item(list, "Notes");
		list.performItemClick(notes, list.getPositionForView(notes), 0);
		assertEquals(Activity.RESULT_OK, shadowOf(apps).getResultCode());
		// The launch intent travels as a parcelable extra under the key
		// "com.ss.squarehome.intent".
		Intent launch = shadowOf(apps).getResultIntent().getParcelableExtra("com.ss.squarehome.intent");
		assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), launch.getComponent());
		assertEquals(Intent.ACTION_MAIN, launch.getAction());
		assertTrue(apps.isFinishing());

		// The shortcut picker asks the chosen provider and hands its shortcut on; a provider giving nothing cancels.
		Intent made = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Mom")
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse("content://contacts/people/1")));
		// Runs twice: once with a provider that returns a shortcut, and once with one that returns
		// null data.
		for (Intent answer : new Intent[] {made, null}) {
			ShortcutSelectionActivity s = Robolectric.buildActivity(ShortcutSelectionActivity.class).setup().get();
			Host.later(100);
			list = s.getListView();
			View v = item(list, "Contacts");
			assertReadable(s, list);
			list.performItemClick(v, list.getPositionForView(v), 0);
			Intent ask = shadowOf(s).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_CREATE_SHORTCUT, ask.getAction());
			assertEquals(contacts, ask.getComponent());
			shadowOf(s).receiveResult(ask, Activity.RESULT_OK, answer);
			assertTrue(s.isFinishing());
			// Null data gives RESULT_CANCELED even though the provider answered RESULT_OK.
			assertEquals(answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, shadowOf(s).getResultCode());
			if (answer != null)
				assertEquals("Mom", shadowOf(s).getResultIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		}
	}
}
