/*
 * Horizontal scroller for the home screen that tilts its content around the Y axis in proportion
 * to scroll speed while the user scrolls, and can drive the system wallpaper offset. onTouchEvent
 * marks user scrolling, the programmatic smoothScroll methods clear that flag, and dispatchDraw
 * reads it to decide whether to tilt.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class Space extends HorizontalScrollView {

	/**
	 * Cap in degrees on the tilt; lowered to 5 on one device model.
	 */
	private int maxSlope = 10;
	private boolean scrollByUser = false;
	private int oldx = 0;
	private long lastTime = 0;
	private int slope = 0;
	private Matrix matrix = new Matrix();
	private Camera camera = new Camera();
	private boolean swScroller = false;

	public Space(Context context) {
		super(context);

		if (Build.MODEL.equals("SHIELD"))
			maxSlope = 5;
	}

	public Space(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (Build.MODEL.equals("SHIELD"))
			maxSlope = 5;
	}

	public Space(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (Build.MODEL.equals("SHIELD"))
			maxSlope = 5;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches are refused during a drag or gesture so the page does not scroll under them.
		if (MainActivity.dnd.isDragging() || Gesture.isStarted())
			return false;

		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				scrollByUser = true;
				break;
		}
		return super.onTouchEvent(ev);
	}

	public void smoothScrollTo(int x) {
		scrollByUser = false;
		smoothScrollTo(x, 0);
	}

	public void smoothScrollBy(int dx) {
		scrollByUser = false;
		smoothScrollBy(dx, 0);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (!P.sloped() || !scrollByUser || MainActivity.dnd.isDragging())
			super.dispatchDraw(canvas);
		else {
			int x = getScrollX();
			long prevTime = lastTime;
			lastTime = System.currentTimeMillis();
			long dt = lastTime - prevTime;
			float velocity = 0;
			if (dt > 0)
				velocity = (float) (x - oldx) / dt;
			oldx = x;
			float α = 0.2f;
			slope = (int)(slope * (1 - α)) + (int)(1000 * velocity * α);

			if (slope != 0) {
				canvas.save();

				camera.save();
				camera.rotateY(slope < 0 ? Math.max(-maxSlope, slope / 400) : Math.min(maxSlope, slope / 400));
				camera.getMatrix(matrix);
				camera.restore();

				// The pivot is the visible centre; scrollX is added because the canvas is in
				// scrolled coordinates.
				float centerX = getWidth() / 2f + getScrollX();
				float centerY = getHeight() / 2;

				matrix.preTranslate(-centerX, -centerY);
				matrix.postTranslate(centerX, centerY);

				canvas.save();
				canvas.concat(matrix);
			}
			super.dispatchDraw(canvas);

			// Both saves are restored, and another frame is requested about 14 ms after the last
			// one so the tilt keeps easing back while slope decays.
			if (slope != 0) {
				canvas.restore();
				canvas.restore();
				long diff = System.currentTimeMillis() - lastTime;
				postInvalidateDelayed(14 - diff);
			}				
		}
	}

	public void setSystemWallpaperScroller(boolean swScroller) {
		this.swScroller = swScroller;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (swScroller && oldl != l)
			adjustSystemWallpaperPosition();
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public void adjustSystemWallpaperPosition() {
		if (P.scrollWallpaper()) {
			int x = getScrollX();
			// The wallpaper offset is the scroll fraction, e.g. content 3000 wide in a 1000 view
			// at scrollX 500 gives 500/2000 = 0.25; overscroll below zero clamps to 0.
			int max = getChildAt(0).getWidth() - getWidth();
			if (max > 0)
				Wallpaper.scrollTo((float)Math.max(0, x) / max);
			else
				Wallpaper.scrollTo(0f);
		} else
			Wallpaper.scrollToCenter();
	}
}
