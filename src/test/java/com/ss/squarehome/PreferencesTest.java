/*
 * Tests PreferencesActivity13 as opened from MainActivity's options menu, with the home activity
 * kept in the field home so the tests can check that changes reach it. Helpers pick a tab through
 * the action bar and fetch its fragment by tag, click preference rows through the list adapter,
 * and confirm dialogs with their positive button. Results of the selection activities are handed
 * back by hand with receiveResult, since Robolectric does not run those activities by itself.
 * Backup and restore use a JSON file under external storage.
 */
package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Preferences, and backup and restore, started from MainActivity's options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/**
	 * Set by openPreferences, so every test must call it before using home.
	 */
	private ActivityController<MainActivity> home;

	/** Home screen, options menu "Preferences", the screen it starts. */
	private PreferencesActivity13 openPreferences() {
		Host.installSomeApps();
		home = Host.startHome();
		shadowOf(home.get()).clickMenuItem(R.string.menu_preferences);
		Intent i = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(PreferencesActivity13.class.getName(), i.getComponent().getClassName());
		home.pause().stop();
		PreferencesActivity13 p = Robolectric.buildActivity(PreferencesActivity13.class, i).setup().get();
		Host.idle();
		return p;
	}

	private static PreferenceFragment tab(PreferencesActivity13 p, int t) {
		p.getActionBar().setSelectedNavigationItem(t);
		Host.later(500);
		// The tag is the name FragmentPagerAdapter gives the page fragment at position t of a
		// pager whose view id is 100; the 500 ms let the page switch complete first.
		return (PreferenceFragment) p.getFragmentManager().findFragmentByTag("android:switcher:100:" + t);
	}

	/** Taps the row of the preference in the tab's list. */
	private static void click(PreferenceFragment f, String key) {
		ListView list = Host.find(f.getView(), ListView.class);
		ListAdapter ad = list.getAdapter();
		// Rows that are not a Preference with this key are skipped; when none matches, the test
		// fails naming the key.
		for (int i = 0; i < ad.getCount(); i++)
			if (ad.getItem(i) instanceof Preference && key.equals(((Preference) ad.getItem(i)).getKey())) {
				list.performItemClick(null, i, ad.getItemId(i));
				Host.idle();
				return;
			}
		fail("no preference " + key);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/** The next activity started for result of the given class (earlier plain starts are skipped). */
	private static IntentForResult startedForResult(Activity a, Class<?> c) {
		IntentForResult r;
		// Each call takes one recorded start off the list, so starts of other activities are
		// dropped until one for class c turns up; null means none was left, and the assertion
		// fails.
		do r = shadowOf(a).getNextStartedActivityForResult();
		while (r != null && !c.getName().equals(r.intent.getComponent().getClassName()));
		assertNotNull(r);
		return r;
	}

	private static boolean mainRestartsOnResume() {
		// MainActivity's static restartOnResume flag, read by reflection; false means the home
		// screen will not restart when it resumes.
		return (Boolean) ReflectionHelpers.getStaticField(MainActivity.class, "restartOnResume");
	}

	private static File backupFile() {
		// The backup file sits at SquareHome_backup/prefs under the external storage directory.
		return new File(Environment.getExternalStorageDirectory(), "SquareHome_backup/prefs");
	}

	private static JSONObject readBackup() throws Exception {
		// Read as UTF-8 text and parsed as a JSON object.
		return new JSONObject(new String(java.nio.file.Files.readAllBytes(backupFile().toPath()), "UTF-8"));
	}

	@Test
	public void preferencesWriteWhatMainActivityReads() {
		PreferencesActivity13 p = openPreferences();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(p);
		assertEquals(4, p.getActionBar().getTabCount());
		assertEquals("Voice", p.getActionBar().getTabAt(3).getText());
		// only looking at the tabs writes nothing, so the home screen keeps running as it is
		HashMap<String, Object> before = new HashMap<String, Object>(prefs.getAll());
		// Tabs are visited from the last to the first, and each holds a "getKey" item.
		for (int t = 3; t >= 0; t--)
			assertNotNull(tab(p, t).findPreference("getKey"));
		assertEquals(before, prefs.getAll());
		assertFalse(mainRestartsOnResume());

		PreferenceFragment general = tab(p, 0);
		click(general, "hideSearch");
		assertTrue(P.isSearchHidden(p));
		// Clicking the checkbox row empties the home screen's search area at once, with no
		// restart.
		assertEquals(0, ((ViewGroup) home.get().findViewById(R.id.search)).getChildCount());

		// Square size is read before the change so the shrink can be compared.
		int size = Square.getSquareSize();
		click(general, "rowNum");
		SeekBar seek = (SeekBar) dialog().findViewById(R.id.seekValue);
		// The seek bar at its maximum gives eight rows, and more rows make each square smaller.
		seek.setProgress(seek.getMax());
		ok(dialog());
		assertEquals(8, P.getRowNum());
		assertTrue(Square.getSquareSize() < size);

		PreferenceFragment gestures = tab(p, 2);
		click(gestures, "d");
		// The position clicked is P.ACTION_OPEN_DRAWER itself, so the list order matches the
		// action constants and the stored action equals the clicked position.
		shadowOf(dialog().getListView()).performItemClick(P.ACTION_OPEN_DRAWER);
		assertEquals(P.ACTION_OPEN_DRAWER, P.getGestureAction(p, "d"));
		assertEquals(p.getString(R.string.open_app_drawer), gestures.findPreference("d").getSummary());
		assertFalse(mainRestartsOnResume());
	}

	@Test
	public void backupThenRestoreBringsValuesBack() throws Exception {
		PreferencesActivity13 p = openPreferences();
		PreferenceFragment general = tab(p, 0);
		click(general, "hideSearch");
		click(general, "backup");
		ok(dialog());
		assertEquals(p.getString(R.string.success), ShadowToast.getTextOfLatestToast());
		assertTrue(readBackup().getBoolean("hideSearch"));

		click(general, "hideSearch");
		PreferenceManager.getDefaultSharedPreferences(p).edit().putInt("rowNum", 3).commit();
		assertFalse(P.isSearchHidden(p));
		click(general, "restore");
		ok(dialog());
		assertEquals(p.getString(R.string.success), ShadowToast.getTextOfLatestToast());
		assertTrue(P.isSearchHidden(p));
		// rowNum returns to ROW_NUM_DEFAULT, so restore writes values from the file over the ones
		// written after the backup.
		assertEquals(P.ROW_NUM_DEFAULT, P.getRowNum());
		assertEquals(0, ((ViewGroup) home.get().findViewById(R.id.search)).getChildCount());
		// A successful restore finishes the preferences screen and the home screen's search area
		// is empty again.
		assertTrue(p.isFinishing());
	}

	@Test
	public void restoreRefusesMissingOrIncompleteBackup() throws Exception {
		PreferencesActivity13 p = openPreferences();
		PreferenceFragment general = tab(p, 0);
		// With no backup file, restore shows the failed toast and the screen stays open.
		backupFile().delete();
		click(general, "restore");
		ok(dialog());
		assertEquals(p.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());

		// a backup without a key that backup always writes is rejected as a whole
		click(general, "backup");
		ok(dialog());
		JSONObject o = readBackup();
		// The backup loses KEY_WALLPAPER but gains hideSearch = true; hideSearch staying false
		// after restore shows that no value of a refused file is applied.
		o.remove(P.KEY_WALLPAPER);
		o.put(P.KEY_HIDE_SEARCH, true);
		assertTrue(U.saveJSONObject(o, backupFile().getPath()));
		click(general, "restore");
		ok(dialog());
		assertEquals(p.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
		assertFalse(P.isSearchHidden(p));
		assertFalse(p.isFinishing());
	}

	@Test
	public void lockedItemsWithoutKeyAndGetKeyOpensStore() {
		// Without the key app the locked preferences are disabled and "sloped" carries an icon,
		// while rowNum, textSize and the "d" and "u" gestures stay usable.
		PreferencesActivity13 p = openPreferences();
		PreferenceFragment general = tab(p, 0);
		assertFalse(general.findPreference("tileSpacing").isEnabled());
		assertFalse(general.findPreference("sloped").isEnabled());
		assertNotNull(general.findPreference("sloped").getIcon());
		assertTrue(general.findPreference("rowNum").isEnabled());
		PreferenceFragment theme = tab(p, 1);
		for (String k : new String[] { "iconSize", "iconSizeInAppDrawer", "grayscaleIcon" })
			assertFalse(k, theme.findPreference(k).isEnabled());
		assertTrue(theme.findPreference("textSize").isEnabled());
		PreferenceFragment gestures = tab(p, 2);
		for (String k : new String[] { "t2", "t3", "du", "dl", "dr", "ud", "ul", "ur", "geo1", "geo2", "geo3" })
			assertFalse(k, gestures.findPreference(k).isEnabled());
		assertTrue(gestures.findPreference("d").isEnabled());
		assertTrue(gestures.findPreference("u").isEnabled());

		// Cleared first so no earlier dialog can pass the null check after the disabled row is
		// clicked.
		ShadowAlertDialog.reset();
		click(gestures, "t2");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Cleared so the next started activity is the one "getKey" starts, a VIEW intent whose
		// data ends with the key package's id.
		shadowOf(p).clearNextStartedActivities();
		click(gestures, "getKey");
		Intent store = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().endsWith("id=com.ss.squarehome.key"));
	}

	@Test
	public void gestureAndUserCommandPickThroughPreferencesHost() {
		// The contacts app answers ACTION_CREATE_SHORTCUT, so it is listed in
		// ShortcutSelectionActivity later in this test.
		Host.installApp("com.example.contacts", "Contacts", 0, Intent.ACTION_CREATE_SHORTCUT);
		PreferencesActivity13 p = openPreferences();
		PreferenceFragment gestures = tab(p, 2);
		// The app choice sits right after the fixed actions: with N entries in actions_for_gesture
		// it is at position N.
		int application = p.getResources().getStringArray(R.array.actions_for_gesture).length;

		// an app picked in ApplicationSelectionActivity becomes the gesture's intent
		click(gestures, "u");
		shadowOf(dialog().getListView()).performItemClick(application);
		IntentForResult r = startedForResult(p, ApplicationSelectionActivity.class);
		ApplicationSelectionActivity apps = Robolectric.buildActivity(ApplicationSelectionActivity.class, r.intent).setup().get();
		ListAdapter list = apps.getListView().getAdapter();
		int browser = 0;
		while (!"Browser".equals(((AppInfo) list.getItem(browser)).getLabel(apps))) browser++;
		shadowOf(apps.getListView()).performItemClick(browser);
		// The selection activity's result code and intent are passed to the preferences screen by
		// hand, as Android would deliver them.
		shadowOf(p).receiveResult(r.intent, shadowOf(apps).getResultCode(), shadowOf(apps).getResultIntent());
		assertEquals(P.GESTURE_INTENT, P.getGestureType(p, "u"));
		assertEquals("com.example.browser", P.getGestureIntent(p, "u").getComponent().getPackageName());
		assertEquals("Browser", gestures.findPreference("u").getSummary());

		// a cancelled pick leaves the old choice
		click(gestures, "d");
		shadowOf(dialog().getListView()).performItemClick(application);
		r = startedForResult(p, ApplicationSelectionActivity.class);
		shadowOf(p).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		// A cancelled result leaves "d" with the action it held before the pick.
		assertEquals(P.ACTION_EXPAND_NOTI, P.getGestureAction(p, "d"));

		// a user command's target from ShortcutSelectionActivity
		PreferenceFragment voice = tab(p, 3);
		click(voice, "userCmd1");
		// Kept in a variable because the target list dialog opens on top of it and becomes the
		// latest dialog.
		AlertDialog cmd = dialog();
		((EditText) cmd.findViewById(R.id.editVoiceCmd)).setText("call mom");
		cmd.findViewById(R.id.btnTarget).performClick();
		// Item 1 of the target dialog starts ShortcutSelectionActivity for a result.
		shadowOf(dialog().getListView()).performItemClick(1);
		r = startedForResult(p, ShortcutSelectionActivity.class);
		ShortcutSelectionActivity shortcuts = Robolectric.buildActivity(ShortcutSelectionActivity.class, r.intent).setup().get();
		shadowOf(shortcuts.getListView()).performItemClick(0);
		// Picking the first listed shortcut source starts that app's CREATE_SHORTCUT activity for
		// a result.
		IntentForResult create = shadowOf(shortcuts).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_SHORTCUT, create.intent.getAction());
		Intent shortcut = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("content://contacts/people/1"));
		// The shortcut's intent and name go back to ShortcutSelectionActivity, which turns them
		// into its own result; that result is then passed on to the preferences screen.
		shadowOf(shortcuts).receiveResult(create.intent, Activity.RESULT_OK,
				new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Mom"));
		shadowOf(p).receiveResult(r.intent, shadowOf(shortcuts).getResultCode(), shadowOf(shortcuts).getResultIntent());
		// The command is saved only when the command dialog is confirmed, holding the typed text
		// and the shortcut intent as its toUri(0) string.
		ok(cmd);
		JSONObject o = P.getUserCommand(p, "userCmd1");
		assertEquals("call mom", o.optString("command"));
		assertEquals(shortcut.toUri(0), o.optString("intent"));
	}
}
