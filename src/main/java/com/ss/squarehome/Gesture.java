/*
 * Turns one finger's touch stream into a short direction code and reports it when the finger
 * lifts. All state is static and shared by the calls: ACTION_DOWN clears the last touch and sets
 * the anchor, each move goes through onMove, which appends a letter whenever the finger travels
 * the threshold from the anchor, and ACTION_UP judges the lift point, resets, then reports. A
 * second finger, a cancel event or a sideways first stroke ends the touch without a report.
 */
package com.ss.squarehome;

import android.view.MotionEvent;

import java.lang.ref.WeakReference;

/**
 * Recognizes one-finger swipes on the home screen. A gesture starts with a vertical stroke, "d"
 * (down) or "u" (up), and may turn once into a second stroke: "du", "dl", "dr", "ud", "ul", "ur".
 * A stroke counts when the finger moves the threshold in one direction; the last letter is the
 * direction the finger last went. The code is reported when the finger is lifted.
 * A first stroke that goes sideways is no gesture (the board scrolls), and a third stroke makes
 * the touch report nothing.
 */
public class Gesture {

	public interface GestureListener {
		public void onGesture(String code);
	}

	private static final int MAX_STROKES = 2;

	private static float threshold = 100;
	/**
	 * Held weakly, so a listener referenced nowhere else is not kept alive here; once it is
	 * collected, codes are dropped.
	 */
	private static WeakReference<GestureListener> refListener;

	private static boolean tracking = false;
	private static boolean invalid = false;
	private static StringBuilder code = new StringBuilder(MAX_STROKES);
	// Where the current stroke began or the furthest point it has reached.
	private static float anchorX, anchorY;

	private Gesture() {
	}

	public static void setThreshold(float px) {
		threshold = px;
	}

	public static void setListener(GestureListener listener) {
		refListener = listener != null ? new WeakReference<GestureListener>(listener) : null;
	}

	/**
	 * @return true while a touch has made at least one stroke; it then belongs to the gesture
	 */
	public static boolean isStarted() {
		return tracking && code.length() > 0;
	}

	/**
	 * Drops the touch in progress; nothing is reported until the next touch starts.
	 */
	public static void cancel() {
		tracking = false;
		invalid = false;
		code.setLength(0);
	}

	public static void onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			cancel();
			tracking = true;
			anchorX = ev.getRawX();
			anchorY = ev.getRawY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Swipes are one-finger only.
			cancel();
			break;
		case MotionEvent.ACTION_MOVE:
			if (tracking)
				onMove(ev.getRawX(), ev.getRawY());
			break;
		case MotionEvent.ACTION_UP:
			if (tracking) {
				// The lift point is judged too, so a stroke finished only in the last stretch
				// still counts.
				onMove(ev.getRawX(), ev.getRawY());
				String result = invalid ? "" : code.toString();
				// State is reset before the listener runs, so the listener sees no touch in
				// progress.
				cancel();
				GestureListener listener = refListener != null ? refListener.get() : null;
				if (result.length() > 0 && listener != null)
					listener.onGesture(result);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			cancel();
			break;
		}
	}

	private static void onMove(float x, float y) {
		// 0 stands for no stroke yet; it matches none of the letters below.
		char last = code.length() > 0 ? code.charAt(code.length() - 1) : 0;
		float dx = x - anchorX;
		float dy = y - anchorY;
		// Going on mainly in the same direction moves the anchor to the new furthest point.
		if (last == 'd' && dy > 0 && dy >= Math.abs(dx) || last == 'u' && dy < 0 && -dy >= Math.abs(dx)
				|| last == 'r' && dx > 0 && dx >= Math.abs(dy) || last == 'l' && dx < 0 && -dx >= Math.abs(dy)) {
			anchorX = x;
			anchorY = y;
			return;
		}

		// The larger axis must reach the threshold: with 100, a move of (60, 90) from the anchor
		// is no stroke, (30, 110) is.
		if (Math.max(Math.abs(dx), Math.abs(dy)) < threshold)
			return;

		char dir;
		// Ties go vertical: (100, 100) gives 'd'.
		if (Math.abs(dy) >= Math.abs(dx))
			dir = dy > 0 ? 'd' : 'u';
		else
			dir = dx > 0 ? 'r' : 'l';

		if (last == 0 && (dir == 'l' || dir == 'r')) {
			// horizontal scrolling of the board, not a gesture
			cancel();
			return;
		}
		// With threshold 100, down at (0,0), a move to (10,120) adds 'd' and anchors there; a move
		// to (130,130) no longer goes mainly down, so it adds 'r' and the code is "dr". A further
		// turn sets invalid, which only cancel clears.
		if (code.length() < MAX_STROKES)
			code.append(dir);
		else
			invalid = true;
		anchorX = x;
		anchorY = y;
	}
}
