/*
 * Runs voice commands on the home screen through the platform SpeechRecognizer. startListening
 * starts a session and pulses the mic button; the recognizer then calls onResults or onError on
 * this object, which clear listening and stop the pulse. execute puts results found in the static
 * vocabulary first, then tries each result against the user commands and the tile labels. On no
 * match, onFailed may post listenAgain to start a new session. onStart and onStop create and
 * destroy the recognizer, and the listening flag makes callbacks of a cancelled session do
 * nothing.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Voice commands of the home screen. The speech recognizer listens while the mic button pulses.
 * Each thing heard, best guess first, is tried against the user commands ("userCmd1".."userCmd5",
 * JSON {"command": spoken phrase, "intent": target intent URI}) and then against the labels of
 * the tiles; the first match runs. When nothing matches, it listens again if listenOnFailed is on.
 * Labels and phrases are compared with clearSymbols and without case.
 */
public class VoiceCommand implements RecognitionListener {

	/**
	 * The keys are tried in this order, so when two commands share a phrase the lower-numbered one
	 * wins.
	 */
	private static final String[] USER_COMMAND_KEYS = {
		P.KEY_USER_COMMAND1, P.KEY_USER_COMMAND2, P.KEY_USER_COMMAND3, P.KEY_USER_COMMAND4, P.KEY_USER_COMMAND5
	};

	/**
	 * The recognizer is asked for up to five alternatives, each of which may match.
	 */
	private static final int MAX_RESULTS = 5;

	/**
	 * Phrases the user may say (app labels and user commands), null while not loaded.
	 */
	private static ArrayList<String> vocabulary = null;

	private MainActivity activity;
	private SpeechRecognizer recognizer;
	/**
	 * The handler is bound to the thread that builds this object; listenAgain runs there.
	 */
	private Handler handler = new Handler();
	/**
	 * Set only after a session has started, and cleared by the first result, error or
	 * stopListening; it blocks a second session and makes late callbacks of a cancelled one return
	 * at once.
	 */
	private boolean listening = false;

	/**
	 * A single Runnable instance is kept so removeCallbacks can cancel a pending retry.
	 */
	private Runnable listenAgain = new Runnable() {
		@Override
		public void run() {
			listen();
		}
	};

	public VoiceCommand(MainActivity activity) {
		this.activity = activity;
	}

	public static boolean isAvailable(Context context) {
		try {
			// Any exception from the check counts as not available.
			return SpeechRecognizer.isRecognitionAvailable(context);
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Collects the labels of the installed apps and the user command phrases; the recognizer is
	 * then biased towards them and results among them are tried first.
	 * @return false when speech recognition is not available or there is nothing to load
	 */
	public static boolean loadVocabulary(Context context) {
		if (!isAvailable(context))
			return false;

		// The list is filled locally and assigned only when complete, so inVocabulary never sees
		// it half built.
		ArrayList<String> list = new ArrayList<String>();
		Application app = (Application)context.getApplicationContext();
		List<AppInfo> apps = app.getInstalledActivities();
		if (apps != null)
			for (int i = 0; i < apps.size(); i++)
				addPhrase(list, apps.get(i).getLabel(context));
		// User command phrases come after the app labels; addPhrase keeps one copy of a phrase,
		// ignoring case.
		for (int i = 0; i < USER_COMMAND_KEYS.length; i++) {
			JSONObject o = P.getUserCommand(context, USER_COMMAND_KEYS[i]);
			if (o != null)
				addPhrase(list, o.optString(UserCommandPreference.COMMAND, ""));
		}

		// An empty list returns false and leaves any earlier vocabulary in place.
		if (list.size() == 0)
			return false;
		vocabulary = list;
		return true;
	}

	public static void unloadVocabulary() {
		vocabulary = null;
	}

	/**
	 * Phrases are cleaned the same way as the results in execute, so the comparisons line up; the
	 * duplicate check is a linear scan over the list.
	 */
	private static void addPhrase(ArrayList<String> list, String phrase) {
		String s = clearSymbols(phrase);
		if (s.length() == 0)
			return;
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).equalsIgnoreCase(s))
				return;
		list.add(s);
	}

	private static boolean inVocabulary(String s) {
		// The field is read once, so a concurrent unloadVocabulary cannot null it during the loop.
		ArrayList<String> v = vocabulary;
		if (v != null)
			for (int i = 0; i < v.size(); i++)
				if (v.get(i).equalsIgnoreCase(s))
					return true;
		return false;
	}

	/**
	 * Keeps letters, digits and marks; drops other symbols and joins the words with single
	 * spaces. "G-mail " gives "Gmail", "Tools & Settings" gives "Tools Settings".
	 * @return never null ("" for null)
	 */
	public static String clearSymbols(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		// space only marks that whitespace was seen; a single space is written before the next
		// kept character and only if text already precedes it, so "  Mail   App " gives "Mail
		// App". Dropped symbols do not set it, which joins "G-mail" into "Gmail".
		boolean space = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// isSpaceChar also covers no-break spaces, which isWhitespace does not.
			if (Character.isWhitespace(c) || Character.isSpaceChar(c))
				space = true;
			else if (Character.isLetterOrDigit(c) || isMark(c)) {
				if (space && sb.length() > 0)
					sb.append(' ');
				space = false;
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Combining marks are kept so letters written with separate accents stay intact.
	 */
	private static boolean isMark(char c) {
		int type = Character.getType(c);
		return type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
				|| type == Character.ENCLOSING_MARK;
	}

	public void onStart() {
		createRecognizer();
	}

	/**
	 * Stops listening and releases the recognizer; onStart or startListening makes a new one.
	 */
	public void onStop() {
		stopListening();
		if (recognizer != null) {
			recognizer.destroy();
			recognizer = null;
		}
	}

	private boolean createRecognizer() {
		// The recognizer is made once and reused; after onStop the next listen makes a new one.
		if (recognizer == null && isAvailable(activity)) {
			try {
				recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
				recognizer.setRecognitionListener(this);
			}
			catch (Exception e) {
				e.printStackTrace();
				// A failed creation leaves recognizer null, so listen returns without starting.
				recognizer = null;
			}
		}
		return recognizer != null;
	}

	public void startListening() {
		// A start by the user cancels any pending automatic retry first.
		handler.removeCallbacks(listenAgain);
		listen();
	}

	@SuppressLint("InlinedApi")
	private void listen() {
		// Returns while a session is running or when no recognizer can be made.
		if (listening || !createRecognizer())
			return;

		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// The recognizer listens in the device's default locale.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, U.getLanguageTag(Locale.getDefault()));
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, MAX_RESULTS);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
		// Biasing strings exist from API 33.
		if (vocabulary != null && U.getAPILevel() >= 33)
			intent.putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, new ArrayList<String>(vocabulary));

		try {
			// listening is set only after startListening returned normally, so a thrown call
			// leaves the state idle with no pulse.
			recognizer.startListening(intent);
		}
		catch (Exception e) {
			e.printStackTrace();
			return;
		}
		listening = true;
		startAnimation();
	}

	/**
	 * Cancels the listening in progress and a pending listen-again; nothing is run.
	 */
	public void stopListening() {
		handler.removeCallbacks(listenAgain);
		if (listening) {
			listening = false;
			if (recognizer != null)
				recognizer.cancel();
			stopAnimation();
		}
	}

	private void startAnimation() {
		ImageView btn = activity.getVoiceCommandButton();
		if (btn != null) {
			Animation ani = new AlphaAnimation(1f, 0.2f);
			ani.setDuration(400);
			ani.setRepeatMode(Animation.REVERSE);
			ani.setRepeatCount(Animation.INFINITE);
			btn.startAnimation(ani);
		}
	}

	private void stopAnimation() {
		ImageView btn = activity.getVoiceCommandButton();
		if (btn != null)
			btn.clearAnimation();
	}

	/**
	 * Runs the first thing heard that names a user command or a tile.
	 * @return true if one was run
	 */
	private boolean execute(List<String> results) {
		// Example: results ["call mom", "Calculator"] with "Calculator" in the vocabulary give the
		// candidates ["Calculator", "call mom"].
		ArrayList<String> candidates = new ArrayList<String>();
		// Phrases of the vocabulary first, each group in the recognizer's order.
		for (int i = 0; i < results.size(); i++) {
			String s = clearSymbols(results.get(i));
			if (s.length() > 0 && inVocabulary(s))
				candidates.add(s);
		}
		// The second pass adds the other results; contains is case-sensitive, so only exact
		// repeats are skipped.
		for (int i = 0; i < results.size(); i++) {
			String s = clearSymbols(results.get(i));
			if (s.length() > 0 && !candidates.contains(s))
				candidates.add(s);
		}

		for (int i = 0; i < candidates.size(); i++) {
			String spoken = candidates.get(i);
			// When a user command's target does not start, the same phrase is still tried as a
			// tile label before the next candidate.
			Intent intent = findUserCommand(spoken);
			if (intent != null && U.startActivitySafely(activity, null, intent))
				return true;
			Square s = activity.findSquareBySpokenLabel(spoken);
			if (s != null) {
				s.onVoiceCommand(activity);
				return true;
			}
		}
		return false;
	}

	/**
	 * @return target of the user command whose phrase is spoken, null if none
	 */
	private Intent findUserCommand(String spoken) {
		for (int i = 0; i < USER_COMMAND_KEYS.length; i++) {
			JSONObject o = P.getUserCommand(activity, USER_COMMAND_KEYS[i]);
			if (o == null)
				continue;
			// The stored phrase is cleaned like the spoken one, so a stored "G-mail" matches a
			// heard "Gmail".
			if (clearSymbols(o.optString(UserCommandPreference.COMMAND, "")).equalsIgnoreCase(spoken)) {
				try {
					// A target that does not parse is logged and the next key is tried.
					return Intent.parseUri(o.optString(UserCommandPreference.INTENT, ""), 0);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Nothing heard matched. With listenOnFailed it listens again (stopListening, called when the
	 * home screen pauses, cancels that), else it shows what was heard.
	 */
	private void onFailed(List<String> results) {
		// A retry is posted only for a failure from a running session, so onStop's stopListening
		// also removes it.
		if (P.listenOnFailed(activity)) {
			Toast.makeText(activity, R.string.tryAgain, Toast.LENGTH_SHORT).show();
			// Started after the recognizer has finished this session.
			handler.post(listenAgain);
		}
		else if (results != null && results.size() > 0)
			U.toast(activity, results.get(0));
	}

	@Override
	public void onResults(Bundle bundle) {
		// A late callback after stopListening or onStop is ignored.
		if (!listening)
			return;
		listening = false;
		stopAnimation();

		// Missing results are treated like a failed match, with nothing heard to show.
		ArrayList<String> results = bundle != null ? bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
		if (results == null || !execute(results))
			onFailed(results);
	}

	@Override
	public void onError(int error) {
		if (!listening)
			return;
		listening = false;
		stopAnimation();

		// Heard but not recognized counts as a failure; silence and errors of the recognizer
		// just stop listening.
		if (error == SpeechRecognizer.ERROR_NO_MATCH)
			onFailed(null);
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		// The button already pulses from startListening.
	}

	@Override
	public void onBeginningOfSpeech() {
		// Nothing to show until the results.
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		// The button pulses at a fixed rate, not with the voice level.
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		// Audio is not kept.
	}

	@Override
	public void onEndOfSpeech() {
		// Results or an error follow.
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
		// Only final results are matched.
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		// No recognizer-specific events are used.
	}
}
