/*
 * Checks how touch strokes on the home screen become direction codes, and that those codes run the
 * action or app set for them. It also covers voice results that launch a tile or a user command,
 * the hotword service being told about focus, and a swipe that expands the status bar and resets
 * notification counts. The stroke helper builds an interpolated MotionEvent sequence and sends it
 * either through MainActivity or straight to Gesture. Settings go into the default
 * SharedPreferences before the behaviour that reads them runs. StatusBar.expanded is static and
 * shared across tests, so a test resets it before counting.
 */
package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;

import com.ss.noti.INotiService;
import com.ss.utils.HangulMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowToast;

/** Gestures, voice commands and notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GestureVoiceTest.StatusBar.class)
public class GestureVoiceTest {

	/** The system's status bar (a host): counts the expand requests it gets. */
	@Implements(StatusBarManager.class)
	public static class StatusBar extends ShadowStatusBarManager {
		/**
		 * Static, because the shadow instance belongs to one manager object while the test reads
		 * the count from outside it.
		 */
		static int expanded;

		@Implementation
		protected void expandNotificationsPanel() {
			expanded++;
		}
	}

	private final List<String> codes = new ArrayList<String>();
	/**
	 * Records each recognised code in order; a stroke that yields no code adds nothing.
	 */
	private final Gesture.GestureListener listener = codes::add;

	private static android.content.SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	/** A finger stroke on the screen through the points (x, y, x, y, ...), each move in steps. */
	private static void stroke(Object target, float... p) {
		// Every event shares down time t, and each one's event time is 16 ms times its index in
		// the list.
		long t = SystemClock.uptimeMillis();
		List<MotionEvent> l = new ArrayList<MotionEvent>();
		l.add(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		// Each segment is split into four moves. For (0,0,0,100) the moves land at y 25, 50, 75
		// and 100 at t+16 through t+64, and the UP follows at t+80.
		for (int i = 2; i < p.length; i += 2)
			for (int s = 1; s <= 4; s++)
				l.add(MotionEvent.obtain(t, t + l.size() * 16, MotionEvent.ACTION_MOVE,
						p[i - 2] + (p[i] - p[i - 2]) * s / 4, p[i - 1] + (p[i + 1] - p[i - 1]) * s / 4, 0));
		l.add(MotionEvent.obtain(t, t + l.size() * 16, MotionEvent.ACTION_UP, p[p.length - 2], p[p.length - 1], 0));
		for (MotionEvent e : l)
			if (target instanceof MainActivity) ((MainActivity) target).dispatchTouchEvent(e); else Gesture.onTouchEvent(e);
		Host.idle();
	}

	private static Intent started() {
		// Returns the next started intent and removes it from the queue, or null when nothing was
		// started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static long vibrated() {
		// Reads the duration of the last vibration, which is 0 if none occurred.
		return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	private static boolean drawerOpen(MainActivity a) {
		// The drawer counts as open only while an AppDrawer is present in the window's view tree.
		return Host.find(a.getWindow().getDecorView(), AppDrawer.class) != null;
	}

	@Test
	public void swipesRunTheActionOrAppSetForThem() {
		Host.installSomeApps();
		MainActivity a = Host.startHome().get();
		// An upward swipe with no action set for it opens the options menu.
		stroke(a, 160, 400, 160, 200);
		assertNotNull("swipe up opens the options menu", shadowOf(a).getOptionsMenu().findItem(R.string.menu_preferences));

		Intent notes = a.getPackageManager().getLaunchIntentForPackage("com.example.notes");
		P.setGestureIntent(a, "d", "Notes", notes);
		prefs().putBoolean("gestureVibrate", false).commit();
		stroke(a, 160, 100, 160, 300);
		assertEquals("com.example.notes", started().getComponent().getPackageName());
		// With vibration off the duration stays 0; after it is switched on, the same stroke
		// vibrates for 25 ms.
		assertEquals(0, vibrated());
		prefs().putBoolean("gestureVibrate", true).commit();
		stroke(a, 160, 100, 160, 300);
		assertEquals("com.example.notes", started().getComponent().getPackageName());
		assertEquals(25, vibrated());

		P.setGestureAction(a, "u", P.ACTION_OPEN_DRAWER);
		stroke(a, 160, 400, 160, 200);
		Host.later(500);
		assertTrue(drawerOpen(a));
	}

	@Test
	public void strokesGiveTheirCodes() {
		// With a threshold of 50, the 40 px stroke further down is too short to give a code.
		Gesture.setThreshold(50);
		Gesture.setListener(listener);
		stroke(null, 0, 0, 0, 100);
		stroke(null, 0, 100, 0, 0);
		stroke(null, 0, 0, 0, 100, -100, 100);
		stroke(null, 0, 0, 0, 100, 100, 100);
		stroke(null, 0, 0, 0, 100, 0, 0);
		stroke(null, 0, 100, 0, 0, 0, 100);
		stroke(null, 0, 100, 0, 0, 100, 0);
		stroke(null, 0, 0, 0, 200, 0, 300); // one stroke going on
		stroke(null, 0, 0, 100, 0); // sideways: the board scrolls
		stroke(null, 0, 0, 100, 0, 100, 100);
		stroke(null, 0, 0, 0, 40); // too short
		stroke(null, 0, 0, 0, 100, 0, 0, 0, 100); // three strokes
		// The first eight strokes give these codes in order; the sideways strokes, the short one
		// and the three-part one add nothing.
		assertEquals(Arrays.asList("d", "u", "dl", "dr", "du", "ud", "ur", "d"), codes);
	}

	@Test
	public void tapSensorAndTwoStrokeCodesDoNothingWithoutTheKeyApp() {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		Host.installSomeApps();
		// All of these codes open the drawer, yet none of them may fire in this test.
		for (String code : new String[] { "t2", "t3", "du", "geo1", "geo2", "geo3" })
			P.setGestureAction(RuntimeEnvironment.getApplication(), code, P.ACTION_OPEN_DRAWER);
		ActivityController<MainActivity> c = Host.startHome();
		MainActivity a = c.get();
		c.windowFocusChanged(true);
		for (int taps = 2; taps <= 3; taps++) {
			for (int i = 0; i < taps; i++)
				stroke(a, 300, 440, 300, 440);
			Host.later(300);
		}
		stroke(a, 160, 100, 160, 300, 160, 100);
		// face up, face down (geo1), face up (geo2), then shaken (geo3)
		float[][] moves = { { 0, 0, 9.8f }, { 0, 0, -9.8f }, { 0, 0, 9.8f } };
		long t = SystemClock.elapsedRealtimeNanos();
		// There are 98 readings 50 ms apart. i/30 picks the pose for readings 0 to 89, and
		// readings 90 to 97 alternate between a sideways 25 on x and face up, which is the shake.
		for (int i = 0; i < 98; i++, t += 50000000L)
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setTimestamp(t)
					.setValues(i < 90 ? moves[i / 30] : i % 2 == 0 ? new float[] { 25, 0, 9.8f } : moves[0]).build());
		Host.later(500);
		assertFalse(drawerOpen(a));

		P.setGestureAction(a, "d", P.ACTION_OPEN_DRAWER);
		stroke(a, 160, 100, 160, 300);
		Host.later(500);
		// The same drawer action, mapped to the plain code "d", does fire.
		assertTrue("a one-stroke code needs no key", drawerOpen(a));
	}

	/** Installs a speech recognition service (a host) and turns voice commands on. */
	private static void installRecognizer() {
		ComponentName svc = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
		Host.installApp(svc.getPackageName(), "Speech", 0);
		Host.pm().addServiceIfNotPresent(svc);
		// The service answers the RecognitionService interface, which gives SpeechRecognizer a
		// recognizer to find.
		Host.pm().addIntentFilterForService(svc, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		prefs().putBoolean("voiceCmdOn", true).commit();
	}

	/** The recognizer hears the given phrases (best first). */
	private static void hear(String... phrases) {
		Bundle b = new Bundle();
		b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(phrases)));
		// Results go to the most recently created recognizer, so the mic must have been tapped
		// first.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
		Host.idle();
	}

	@Test
	public void spokenTileLabelOrCommandRunsIt() throws Exception {
		installRecognizer();
		Host.installSomeApps();
		Intent notes = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.example.notes");
		// A user command is saved as JSON holding the spoken phrase and the target intent in URI
		// form.
		prefs().putString("userCmd1", new org.json.JSONObject().put("command", "Take a note").put("intent", notes.toUri(0)).toString()).commit();
		// The board has a Browser tile and a tile labelled Radio for com.example.radio.
		U.saveJSONObject(RuntimeEnvironment.getApplication(), new org.json.JSONObject("{'groups':[{'squares':[{'cmp':'com.example.browser/.Main','type':0},"
				+ "{'cmp':'com.example.radio/.Main','type':0,'customLabel':'Radio'}]}]}"), "board");
		ActivityController<MainActivity> c = Host.startHome();
		MainActivity a = c.get();
		View mic = a.getVoiceCommandButton();
		assertEquals(View.VISIBLE, mic.getVisibility());

		mic.performClick();
		// A running animation on the mic means it is listening; it stops once a result launches
		// something.
		assertNotNull("listening", mic.getAnimation());
		// The first alternative matches nothing, and the second one, "Browser", launches the
		// Browser tile.
		hear("brow sir", "Browser");
		assertEquals("com.example.browser", started().getComponent().getPackageName());
		assertNull(mic.getAnimation());
		mic.performClick();
		// Case and the trailing "!" do not stop the phrase from matching the saved command.
		hear("take a note!");
		assertEquals(notes.getComponent(), started().getComponent());
		// A renamed tile whose app is gone offers the store, as a tap on it does.
		mic.performClick();
		hear("radio");
		assertEquals(a.getString(R.string.dlg_title_not_installed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		mic.performClick();
		// While listenOnFailed keeps its default, each miss shows the try-again toast and starts
		// listening again.
		for (int i = 0; i < 5; i++) {
			hear("xyzzy");
			assertEquals(a.getString(R.string.tryAgain), ShadowToast.getTextOfLatestToast());
			assertNotNull("listens again", mic.getAnimation());
		}
		prefs().putBoolean("listenOnFailed", false).commit();
		hear("xyzzy");
		// With listenOnFailed off, a miss shows the heard text, stops listening and starts
		// nothing.
		assertEquals("xyzzy", ShadowToast.getTextOfLatestToast());
		assertNull(mic.getAnimation());
		assertNull(started());

		prefs().putBoolean("listenOnResume", true).commit();
		c.pause().resume();
		// After the pause and resume, 3000 ms pass before listening is expected to have started.
		Host.later(3000);
		assertNotNull("listens on resume", mic.getAnimation());
	}

	@Test
	public void okGoogleAsksTheGoogleAppForHotwordsWhileFocused() {
		final List<String> calls = new ArrayList<String>();
		Binder hotword = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
				// Each call must carry the hotword service descriptor; the package name and the
				// int flag are recorded.
				data.enforceInterface("com.google.android.hotword.service.IHotwordService");
				calls.add(data.readString() + " " + data.readInt());
				return true;
			}
		};
		Intent i = new Intent("com.google.android.googlequicksearchbox.HOTWORD_SERVICE").setPackage("com.google.android.googlequicksearchbox");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(i,
				new ComponentName(i.getPackage(), "HotwordService"), hotword);
		prefs().putBoolean("okGoogle", true).commit();
		Host.installSomeApps();
		ActivityController<MainActivity> c = Host.startHome();
		// Calls made during startup are dropped, so only the focus changes and the pause are
		// counted.
		calls.clear();
		c.windowFocusChanged(true);
		c.windowFocusChanged(false);
		c.windowFocusChanged(true);
		c.pause();
		// Gaining focus sends 1, and losing focus or pausing sends 0.
		assertEquals(Arrays.asList("com.ss.squarehome 1", "com.ss.squarehome 0", "com.ss.squarehome 1", "com.ss.squarehome 0"), calls);
	}

	@Test
	public void swipeDownExpandsTheNotificationPanelAndResetsCounts() {
		final int[] resets = { 0 };
		INotiService.Stub noti = new INotiService.Stub() {
			@Override
			public void resetAllCounts() {
				resets[0]++;
			}
		};
		ComponentName svc = new ComponentName("com.ss.noti", "com.ss.noti.NotiService");
		Host.pm().addServiceIfNotPresent(svc);
		Host.pm().addIntentFilterForService(svc, new IntentFilter(INotiService.class.getName()));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(INotiService.class.getName()).setPackage("com.ss.noti"), svc, noti);
		Host.installSomeApps();
		ActivityController<MainActivity> c = Host.startHome();
		MainActivity a = c.get();
		StatusBar.expanded = 0;
		// A downward swipe with no action set expands the notification panel.
		stroke(a, 160, 100, 160, 300);
		assertEquals(1, StatusBar.expanded);

		// Once the notification service is bound, the next swipe also resets its counts exactly
		// once.
		MainActivity.getNotiService(a); // as the count tiles bind it
		Host.idle();
		stroke(a, 160, 100, 160, 300);
		assertEquals(2, StatusBar.expanded);
		assertEquals(1, resets[0]);

		// The panel still expands when full screen is turned on.
		prefs().putBoolean("fullScreen", true).commit();
		stroke(a, 160, 100, 160, 300);
		assertEquals("expanded over a full screen", 3, StatusBar.expanded);
		c.pause().stop().destroy(); // unbinds and drops the overlay
		Host.idle();
	}

	@Test
	public void spokenAndTypedLabelsMatch() {
		// Symbols are dropped and surrounding spaces trimmed; "Tools & Settings" keeps a single
		// space between the words, and null becomes an empty string.
		assertEquals("Gmail", VoiceCommand.clearSymbols(" G-mail "));
		assertEquals("Tools Settings", VoiceCommand.clearSymbols("Tools & Settings"));
		assertEquals("", VoiceCommand.clearSymbols(null));
		assertEquals('\u3131', HangulMatcher.getStartCodeChar('\uAC00')); // first syllable
		assertEquals('\u314E', HangulMatcher.getStartCodeChar('\uD7A3')); // last syllable
		assertEquals('\u314E', HangulMatcher.getStartCodeChar('\uD55C'));
		assertEquals('A', HangulMatcher.getStartCodeChar('A'));
		assertEquals('\u3131', HangulMatcher.getStartCodeChar('\u3131'));
		assertTrue(U.isMatched("\uCE74\uCE74\uC624\uD1A1", "\u314B\u314B"));
		assertFalse(U.isMatched("\uCE74\uCE74\uC624", "\u314B\u3131"));
	}
}
