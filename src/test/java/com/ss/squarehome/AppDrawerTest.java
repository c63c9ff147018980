/*
 * Robolectric tests that drive the app drawer through MainActivity as a user would. Helpers click
 * its button, swipe the pager, type into the search bar and tap list rows, then read back the
 * labels, section headers, badges and icon alpha the views show. Each test installs fake apps
 * through Host, starts the home activity, opens the drawer and checks tabs, search, sorting, the
 * new-app badge or hide mode, including how hidden apps are stored. Each helper calls Host.later
 * after its action, before the views are read.
 */
package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app drawer, its app list and hiding apps, from MainActivity's app-drawer button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class AppDrawerTest {

	/**
	 * Searches the whole window's view tree; the tests expect null here once the drawer has
	 * closed.
	 */
	static AppDrawer drawer(MainActivity a) {
		return Host.find(a.getWindow().getDecorView(), AppDrawer.class);
	}

	static AppDrawer open(MainActivity a) {
		// Opens through the real dock button, then calls Host.later(1000) before looking the
		// drawer up.
		a.findViewById(R.id.btnAppDrawer).performClick();
		Host.later(1000);
		return drawer(a);
	}

	private static void texts(View v, int id, List<String> out) {
		// Only views shown now count, so rows hidden by a search or on a tab out of sight are left
		// out; the walk visits every child, not only list rows.
		if (v.getId() == id && v.isShown()) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), id, out);
	}

	/** Labels of the items a drawer page shows, in order. */
	static List<String> shown(View page) {
		List<String> l = new ArrayList<String>();
		// Widget rows carry their label in textTitle, while app and shortcut rows carry it in
		// text.
		texts(page, page instanceof WidgetListView ? R.id.textTitle : R.id.text, l);
		return l;
	}

	/** A finger swiping the view from right to left. */
	static void swipe(View v) {
		// Moves from 90% to 10% of the width at mid height. On a 480 px wide view, x goes from 432
		// to 48 in ten 38.4 px moves 10 ms apart, with the up event at 110 ms.
		float fromX = v.getWidth() * 0.9f, toX = v.getWidth() * 0.1f;
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
		Host.later(1000);
	}

	static String checkedTab(AppDrawer d) {
		// Joins the text of every checked tab, so two checked tabs give a string that matches
		// neither tab name and fails the comparison.
		String s = "";
		for (int id : new int[] {R.id.tabApps, R.id.tabShortcuts, R.id.tabWidgets})
			if (((CheckBox) d.findViewById(id)).isChecked()) s += ((CheckBox) d.findViewById(id)).getText();
		return s;
	}

	static void search(AppDrawer d, String text) {
		((EditText) bar(d).findViewById(R.id.editSearch)).setText(text);
		Host.later(200);
	}

	static List<String> headers(AppListView l) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < l.getChildCount(); i++) {
			// Only the visible children are walked; rows for which getHeaderAt gives null have no
			// header and are skipped.
			View h = l.getHeaderAt(i);
			if (h != null) r.add(((TextView) h.findViewById(R.id.textHeader)).getText().toString());
		}
		return r;
	}

	static View item(AppListView l, String label) {
		return AppIconTest.item(l, label);
	}

	static void tap(AppListView l, String label) {
		View v = item(l, label);
		// Goes through the list's item-click path with the row's real position and id, as a touch
		// on the row would.
		int pos = l.getPositionForView(v);
		l.performItemClick(v, pos, l.getItemIdAtPosition(pos));
		Host.later(200);
	}

	static boolean badge(AppListView l, String label) {
		// The badge counts as shown when the row's imageNew view is visible.
		return item(l, label).findViewById(R.id.imageNew).getVisibility() == View.VISIBLE;
	}

	static int alpha(AppListView l, String label) {
		// Reads the alpha of the background of the icon container's first child: 255 is normal,
		// and 50 is the dimmed look the hide tests expect.
		return ((ViewGroup) item(l, label).findViewById(R.id.icon)).getChildAt(0).getBackground().getAlpha();
	}

	/** Picks the sort order in the menu that the drawer's sort item opens. */
	static void sortBy(AppDrawer d, int item) {
		// The sort item opens a dialog whose list order matches items, so the index of the wanted
		// id is the index clicked; an id not in items clicks nothing.
		bar(d).findViewById(R.id.menuSort).performClick();
		int[] items = {R.id.menuSortByName, R.id.menuSortByRun, R.id.menuSortByInstall};
		for (int i = 0; i < items.length; i++)
			if (items[i] == item) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		Host.later(200);
	}

	static void menu(AppDrawer d, int id) {
		bar(d).findViewById(id).performClick();
		Host.later(200);
	}

	static List<String> list(String... s) {
		return Arrays.asList(s);
	}

	static View bar(AppDrawer d) {
		// The bar is the first child of scrollMenu. The tests compare it with each page's
		// getMenuBar to see that the page installed its own bar.
		return ((ViewGroup) d.findViewById(R.id.scrollMenu)).getChildAt(0);
	}

	@Test
	public void appDrawer() {
		Host.installSomeApps();
		Host.installApp("com.example.contacts", "Contacts", 0, Intent.ACTION_CREATE_SHORTCUT);
		AppWidgetProviderInfo w = new AppWidgetProviderInfo();
		w.provider = new ComponentName("com.example.clock", "com.example.clock.Widget");
		w.label = "Clock";
		w.minWidth = w.minHeight = 100;
		// The fake package manager resolves this preview resource id to a green drawable, so the
		// widget page has a preview to load.
		w.previewImage = 0x7f020001;
		Host.pm().addDrawableResolution("com.example.clock", 0x7f020001, new ColorDrawable(0xff00ff00));
		shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).addInstalledProvider(w);
		ActivityController<MainActivity> c = Host.startHome();
		MainActivity a = c.get();

		AppDrawer d = open(a);
		// The dock hides while the drawer is open and shows again after it closes.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.dock).getVisibility());
		assertEquals(a.getString(R.string.tab_apps), checkedTab(d));
		assertTrue(d.getCurrentListView() instanceof AppListView);
		assertSame(d.getCurrentListView().getMenuBar(), bar(d));
		View apps = (View) d.getCurrentListView();
		assertTrue(shown(apps).containsAll(list("Browser", "Contacts", "Notes", "Phone", "Settings")));

		// A search left behind on the apps page is cleared when its bar is left.
		search(d, "on");
		assertEquals(list("Contacts", "Phone"), shown(apps));
		// Switching tabs leaves the apps bar, which clears the "on" search, so all apps show again
		// below.
		d.findViewById(R.id.tabShortcuts).performClick();
		Host.later(500);
		assertEquals(a.getString(R.string.tab_shortcuts), checkedTab(d));
		assertSame(d.getCurrentListView().getMenuBar(), bar(d));
		// The shortcuts bar has no sort item.
		assertNull(bar(d).findViewById(R.id.menuSort));
		assertTrue(shown((View) d.getCurrentListView()).contains("Contacts"));
		assertTrue(shown(apps).containsAll(list("Browser", "Contacts", "Notes", "Phone", "Settings")));

		// Swiping brings the widgets page to the front, which loads the providers' previews.
		ViewPager pager = (ViewPager) d.findViewById(R.id.pagerList);
		swipe(pager);
		assertEquals(a.getString(R.string.tab_widgets), checkedTab(d));
		WidgetListView widgets = (WidgetListView) d.getCurrentListView();
		assertSame(widgets.getMenuBar(), bar(d));
		int clock = shown(widgets).indexOf("Clock");
		assertTrue(clock >= 0);
		// The preview is the green drawable registered above.
		assertNotNull(((ImageView) widgets.getChildAt(clock).findViewById(R.id.imagePreview)).getDrawable());

		// Back first clears a search, then closes the drawer; Home closes it too.
		search(d, "zz");
		a.onBackPressed();
		assertSame(d, drawer(a));
		assertEquals("", ((EditText) bar(d).findViewById(R.id.editSearch)).getText().toString());
		a.onBackPressed();
		Host.later(1000);
		assertNull(drawer(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.dock).getVisibility());
		assertNotNull(open(a));
		// A new Home intent while the drawer is open closes it.
		c.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
		Host.later(1000);
		assertNull(drawer(a));

		// Locked: the apps page only, no tabs.
		shadowOf(a).clickMenuItem(R.string.menu_lock);
		d = open(a);
		assertEquals(View.GONE, d.findViewById(R.id.layoutTabs).getVisibility());
		pager = (ViewPager) d.findViewById(R.id.pagerList);
		assertEquals(1, pager.getAdapter().getCount());
		swipe(pager);
		assertTrue(d.getCurrentListView() instanceof AppListView);
	}

	@Test
	public void appList() {
		Host.installSomeApps();
		// Installed a minute ago, so Zoo counts as new.
		Host.installApp("com.example.zoo", "Zoo", System.currentTimeMillis() - 60000);
		// Categorized mode adds section headers to the app list.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(P.KEY_APP_DRAWER_CATEGORIZED, true).commit();
		MainActivity a = Host.startHome().get();
		AppDrawer d = open(a);
		AppListView l = (AppListView) d.getCurrentListView();
		String self = a.getString(R.string.app_name);
		// The new app leads, the rest follow by name, and the launcher's own entry comes last.
		assertEquals(list("Zoo", "Browser", "Notes", "Phone", "Settings", self), shown(l));
		assertEquals(list(a.getString(R.string.category_new), "B", "N", "P", "S"), headers(l));
		assertTrue(badge(l, "Zoo"));
		assertFalse(badge(l, "Phone"));

		tap(l, "Settings");
		// Tapping a row starts that app's main activity.
		assertEquals(new ComponentName("com.example.settings", "com.example.settings.Main"), shadowOf(a).getNextStartedActivity().getComponent());
		sortBy(d, R.id.menuSortByRun);
		// In run order, Settings, run once, moves up behind the new app, while the others keep
		// name order.
		assertEquals(list("Zoo", "Settings", "Browser", "Notes", "Phone", self), shown(l));
		// In run order the whole list sits under one header named after that order.
		assertEquals(list(a.getString(R.string.menu_sort_by_run)), headers(l));
	}

	@Test
	public void sortOrdersAndNewApps() {
		long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
		Host.installApp("com.example.b", "Bee", now - 10 * day);
		Host.installApp("com.example.a", "Ant", now - 10 * day);
		Host.installApp("com.example.c", "Cat", now - day);
		Host.installApp("com.example.d", "Dog", now - 5 * day);
		MainActivity a = Host.startHome().get();
		AppDrawer d = open(a);
		AppListView l = (AppListView) d.getCurrentListView();
		// Installed within three days and never run: new, pulled to the front.
		assertEquals(list("Cat", "Ant", "Bee", "Dog"), shown(l).subList(0, 4));
		assertTrue(badge(l, "Cat"));
		assertFalse(badge(l, "Dog"));

		// Bee runs twice, Dog and Cat once each, and Ant never.
		tap(l, "Bee");
		tap(l, "Bee");
		tap(l, "Dog");
		tap(l, "Cat");
		// Running a new app drops its badge.
		assertFalse(badge(l, "Cat"));
		sortBy(d, R.id.menuSortByRun);
		// By runs: Bee (2) leads, Cat and Dog (1) follow, and Ant (0) comes last.
		assertEquals(list("Bee", "Cat", "Dog", "Ant"), shown(l).subList(0, 4));
		sortBy(d, R.id.menuSortByInstall);
		// Newest install first: Cat at 1 day, Dog at 5 days, then Ant and Bee, which share 10
		// days.
		assertEquals(list("Cat", "Dog", "Ant", "Bee"), shown(l).subList(0, 4));
		// The chosen order is saved under KEY_SORT_APPS; install order, third in the dialog, is
		// stored as 2.
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(a).getInt(P.KEY_SORT_APPS, 0));
		sortBy(d, R.id.menuSortByName);
		assertEquals(list("Ant", "Bee", "Cat", "Dog"), shown(l).subList(0, 4));
	}

	@Test
	@Config(qualifiers = "ko-w480dp-h1200dp")
	public void searchMatchesAndHangulHeaders() {
		// Installed with time 0, so none of these counts as new and no new group appears.
		Host.installApp("com.example.k", "\uce74\uce74\uc624\ud1a1", 0); // KaKaOTok
		Host.installApp("com.example.h", "\ud55c\uae00", 0); // HanGeul
		Host.installApp("com.example.e", "Kakao", 0);
		Host.installApp("com.example.contacts", "Contacts", 0, Intent.ACTION_CREATE_SHORTCUT);
		AppWidgetProviderInfo w = new AppWidgetProviderInfo();
		w.provider = new ComponentName("com.example.clock", "com.example.clock.Widget");
		w.label = "Clock";
		shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).addInstalledProvider(w);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(P.KEY_APP_DRAWER_CATEGORIZED, true).commit();
		MainActivity a = Host.startHome().get();
		AppDrawer d = open(a);
		AppListView l = (AppListView) d.getCurrentListView();
		// Hangul labels group under their initial consonant.
		assertTrue(headers(l).containsAll(list("\u314b", "\u314e", "K")));

		search(d, "\u314b\u314b"); // initials of KaKa
		// A run of initials matches labels whose syllables start with those consonants, here the
		// first two.
		assertEquals(list("\uce74\uce74\uc624\ud1a1"), shown(l));
		search(d, "\u314e\uae00"); // initial + syllable
		assertEquals(list("\ud55c\uae00"), shown(l));
		// Latin search ignores case: "kA" finds Kakao but not the Hangul label.
		search(d, "kA");
		assertEquals(list("Kakao"), shown(l));
		// Letters that no label holds in that order give an empty list.
		search(d, "kx");
		assertEquals(list(), shown(l));

		// The shortcut and widget pages are searched through their own bars, again ignoring case.
		d.findViewById(R.id.tabShortcuts).performClick();
		search(d, "CON");
		assertEquals(list("Contacts"), shown((View) d.getCurrentListView()));
		d.findViewById(R.id.tabWidgets).performClick();
		search(d, "lo");
		assertEquals(list("Clock"), shown((View) d.getCurrentListView()));
	}

	@Test
	public void hideApps() {
		Host.installSomeApps();
		MainActivity a = Host.startHome().get();
		AppDrawer d = open(a);
		AppListView l = (AppListView) d.getCurrentListView();
		// Hide mode swaps in a bar with a done item and disables the other tabs.
		menu(d, R.id.menuHide);
		assertNotNull(bar(d).findViewById(R.id.menuHideDone));
		assertFalse(d.findViewById(R.id.tabShortcuts).isEnabled());
		tap(l, "Notes");
		tap(l, "Phone");
		// A second tap toggles Phone back, so only Notes ends up dimmed to alpha 50.
		tap(l, "Phone");
		assertEquals(50, alpha(l, "Notes"));
		assertEquals(255, alpha(l, "Phone"));
		menu(d, R.id.menuHideDone);
		// After done, Notes is gone from the list and the rest close up.
		assertEquals(list("Browser", "Phone", "Settings"), shown(l).subList(0, 3));
		assertTrue(d.findViewById(R.id.tabShortcuts).isEnabled());
		assertNotNull(bar(d).findViewById(R.id.menuHide));
		// Hidden apps are saved in the "hiddens" preferences, keyed by the component in
		// package/.class form.
		assertTrue(a.getSharedPreferences("hiddens", 0).contains("com.example.notes/.Main"));
	}

	@Test
	public void hiddenSetRollbackAndCommit() {
		Host.installSomeApps();
		ActivityController<MainActivity> c = Host.startHome();
		MainActivity a = c.get();
		AppDrawer d = open(a);
		AppListView l = (AppListView) d.getCurrentListView();
		// Back leaves hide mode undoing the toggles; the drawer stays. Back reaches the hide bar,
		// which has no search field, before the keyboard when the focus is on it.
		menu(d, R.id.menuHide);
		tap(l, "Notes");
		assertTrue(bar(d).findViewById(R.id.menuClear).requestFocus());
		// Back is sent both before the IME and through onBackPressed; the test checks only the
		// result.
		a.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.onBackPressed();
		Host.later(200);
		assertSame(d, drawer(a));
		assertNotNull(bar(d).findViewById(R.id.menuHide));
		assertTrue(shown(l).contains("Notes"));

		menu(d, R.id.menuHide);
		// Hide mode starts again from the saved set, so the undone Notes toggle is gone.
		assertEquals(255, alpha(l, "Notes"));
		tap(l, "Notes");
		tap(l, "Phone");
		menu(d, R.id.menuHideDone);
		assertFalse(shown(l).contains("Notes") || shown(l).contains("Phone"));
		// In hide mode the hidden apps follow the others, dimmed; clearing undims them, but closing
		// the drawer (Home) before "done" keeps them hidden.
		menu(d, R.id.menuHide);
		List<String> all = shown(l);
		assertEquals(list("Notes", "Phone"), all.subList(all.size() - 2, all.size()));
		assertEquals(50, alpha(l, "Phone"));
		// Clear undims every row at once.
		menu(d, R.id.menuClear);
		assertEquals(255, alpha(l, "Phone"));
		c.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
		Host.later(1000);
		d = open(a);
		l = (AppListView) d.getCurrentListView();
		// The cleared toggles were never saved, so both apps stay hidden.
		assertFalse(shown(l).contains("Notes") || shown(l).contains("Phone"));
		// Clear and done show them all again.
		menu(d, R.id.menuHide);
		menu(d, R.id.menuClear);
		menu(d, R.id.menuHideDone);
		assertTrue(shown(l).containsAll(list("Notes", "Phone")));
		// Committing an empty set empties the hiddens preferences.
		assertTrue(a.getSharedPreferences("hiddens", 0).getAll().isEmpty());
	}
}
