/*
 * Turns raw accelerometer samples into three discrete callbacks. onCreate looks up the sensor and
 * stores the listener; startDetection resets all filter, position and shake state and registers at
 * game rate; stopDetection unregisters. Each sample in onSensorChanged updates a low-pass gravity
 * estimate and feeds the remaining linear acceleration to detectShake. Unless a shake is under way
 * or its quiet time runs, the sample then feeds gravity's z to detectPosition. Both detectors
 * report through fire.
 */
package com.ss.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Detects from the accelerometer when the device is turned over or shaken:
 * 1 = the screen is turned face down, 2 = it is turned face up again (from face down),
 * 3 = the device is shaken.
 * A position counts when it has lasted a while, so a quick flip passes through the positions in
 * between without an event, and the position found when detection starts reports nothing.
 */
public class GeoSensorEventDetector implements SensorEventListener {

	public interface GeoSensorEventListener {
		public void onGeoSensorEvent(int event);
	}

	private static final int EVENT_SCREEN_DOWNWARD = 1;
	private static final int EVENT_SCREEN_UPWARD = 2;
	private static final int EVENT_SHAKE = 3;

	private static final int POSITION_UNKNOWN = 0;
	private static final int POSITION_UP = 1;
	private static final int POSITION_DOWN = 2;
	private static final int POSITION_OTHER = 3;

	// Gravity along z beyond this (about 50 degrees from flat) is face up or face down.
	private static final float FLAT_Z = SensorManager.GRAVITY_EARTH * 0.77f;
	// A flat position counts after this time, a tilted one after the longer one.
	private static final long FLAT_STABLE_NS = 300000000L;
	private static final long OTHER_STABLE_NS = 1000000000L;
	// Time constant of the low-pass filter that separates gravity from movement.
	private static final float GRAVITY_TIME_CONSTANT = 0.2f;
	/**
	 * dt used when the timestamp does not move forward, such as equal or out-of-order timestamps.
	 */
	private static final float NOMINAL_DT = 0.02f;

	// A shake is SHAKE_PEAKS jolts above SHAKE_ACCEL within SHAKE_WINDOW_NS.
	private static final float SHAKE_ACCEL = SensorManager.GRAVITY_EARTH * 1.2f;
	private static final int SHAKE_PEAKS = 4;
	private static final long SHAKE_WINDOW_NS = 1200000000L;
	// No further event for this long after a shake.
	private static final long SHAKE_QUIET_NS = 1000000000L;

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private GeoSensorEventListener listener;
	/**
	 * True only while a registration succeeded. It prevents a second registration and drops
	 * samples that still arrive after stop.
	 */
	private boolean detecting = false;

	/**
	 * Null until the first sample after start, which seeds the filter with that raw sample.
	 */
	private float[] gravity;
	private long lastTime;

	/**
	 * position is the last stable position. candidate is the one being timed since candidateSince,
	 * and it becomes position once it has lasted long enough.
	 */
	private int position;
	private int candidate;
	private long candidateSince;

	/**
	 * overShakeAccel is whether the previous sample was above the threshold, so a jolt counts
	 * once, on its rising edge. peaks are counted from firstPeakTime, and quietUntil blocks new
	 * shakes and position changes.
	 */
	private boolean overShakeAccel;
	private int peaks;
	private long firstPeakTime;
	private long quietUntil;

	public void onCreate(Context context, GeoSensorEventListener listener) {
		this.listener = listener;
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		// A missing service or sensor leaves accelerometer null, and startDetection then does
		// nothing.
		accelerometer = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
	}

	public void startDetection() {
		if (detecting || accelerometer == null)
			return;
		gravity = null;
		// An unknown position means the first stable position is only recorded, not reported.
		position = candidate = POSITION_UNKNOWN;
		overShakeAccel = false;
		peaks = 0;
		quietUntil = 0;
		// The result is kept, so a failed registration leaves detecting false and a later start
		// can try again.
		detecting = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stopDetection() {
		if (detecting) {
			sensorManager.unregisterListener(this);
			detecting = false;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (!detecting || event.values == null || event.values.length < 3)
			return;
		if (event.sensor != null && event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
			return;

		// A missing timestamp falls back to the elapsed-realtime clock in nanoseconds.
		long time = event.timestamp > 0 ? event.timestamp : SystemClock.elapsedRealtimeNanos();
		float[] v = event.values;
		if (gravity == null)
			gravity = new float[] { v[0], v[1], v[2] };
		else {
			float dt = (time - lastTime) / 1e9f;
			if (dt <= 0)
				dt = NOMINAL_DT;
			// alpha = T / (T + dt). At dt 0.02 s it is 0.2 / 0.22 ≈ 0.909, so each sample moves
			// the estimate about 9% toward the raw reading; longer gaps weight the new reading
			// more.
			float alpha = GRAVITY_TIME_CONSTANT / (GRAVITY_TIME_CONSTANT + dt);
			for (int i = 0; i < 3; i++)
				gravity[i] = alpha * gravity[i] + (1 - alpha) * v[i];
		}
		lastTime = time;

		// What remains after removing gravity is the device's own movement; on the first sample it
		// is zero.
		float lx = v[0] - gravity[0];
		float ly = v[1] - gravity[1];
		float lz = v[2] - gravity[2];
		// While a shake is under way or its quiet time runs, the position is not updated, since
		// shaking swings the gravity estimate.
		if (detectShake(time, (float)Math.sqrt(lx * lx + ly * ly + lz * lz)))
			return;
		if (time >= quietUntil)
			detectPosition(time, gravity[2]);
	}

	/**
	 * @param accel size of the acceleration apart from gravity
	 * @return true while shaking or just after a shake
	 */
	private boolean detectShake(long time, float accel) {
		boolean over = accel > SHAKE_ACCEL;
		// Counts a peak only on the sample that crosses the threshold, not on every sample above
		// it.
		if (over && !overShakeAccel) {
			// The count restarts when a peak falls more than 1.2 s after the first one. Peaks at
			// 0, 0.5 and 1.5 s leave the count at 1, with the window starting at 1.5 s.
			if (peaks == 0 || time - firstPeakTime > SHAKE_WINDOW_NS) {
				peaks = 0;
				firstPeakTime = time;
			}
			peaks++;
			// The fourth peak within the window fires, but not during the quiet time; after
			// firing, the count restarts.
			if (peaks >= SHAKE_PEAKS && time >= quietUntil) {
				peaks = 0;
				quietUntil = time + SHAKE_QUIET_NS;
				// Shaking moves the device through all positions: start them anew afterwards.
				candidate = POSITION_UNKNOWN;
				fire(EVENT_SHAKE);
			}
		}
		overShakeAccel = over;
		// True during the quiet time, or once two or more peaks lie within the window. A starting
		// shake already holds off position changes, but a single jolt does not.
		return time < quietUntil || peaks > 1 && time - firstPeakTime <= SHAKE_WINDOW_NS;
	}

	/**
	 * @param z gravity along the axis out of the screen, positive when the screen faces up
	 */
	private void detectPosition(long time, float z) {
		// FLAT_Z is about 7.55 m/s²: z 9.0 is UP, z -8.0 is DOWN, and z 3.0 is OTHER.
		int p = z > FLAT_Z ? POSITION_UP : z < -FLAT_Z ? POSITION_DOWN : POSITION_OTHER;
		// A new reading only starts its timer; nothing fires until the same position is read again
		// after the time has passed.
		if (p != candidate) {
			candidate = p;
			candidateSince = time;
			return;
		}
		// A tilted candidate must last 1 s and a flat one 0.3 s. A candidate equal to the stable
		// position changes nothing.
		if (p == position || time - candidateSince < (p == POSITION_OTHER ? OTHER_STABLE_NS : FLAT_STABLE_NS))
			return;

		int old = position;
		position = p;
		// The first stable position after start is stored silently, so a device already face down
		// reports nothing.
		if (old == POSITION_UNKNOWN)
			return;
		// Face down fires from any other known position, but face up fires only when coming from
		// face down, so UP after OTHER is silent.
		if (p == POSITION_DOWN)
			fire(EVENT_SCREEN_DOWNWARD);
		else if (p == POSITION_UP && old == POSITION_DOWN)
			fire(EVENT_SCREEN_UPWARD);
	}

	private void fire(int event) {
		if (listener != null)
			listener.onGeoSensorEvent(event);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// The thresholds are coarse enough for any accuracy.
	}
}
