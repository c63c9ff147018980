/*
 * Draws the home-screen wallpaper behind the child views in one of two ways: as the view
 * background, or as a detached ImageView painted by hand in dispatchDraw so it can slide as the
 * Space child scrolls sideways. setWallpaper picks the mode. adjustWallpaperSize sizes the image
 * to cover the view whenever the wallpaper or the view size changes, and drawTo shifts it in step
 * with the scroll position. setAppDrawerState lets the drawer, once fully open, be drawn on its
 * own.
 */
package com.ss.squarehome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class RootLayout extends RelativeLayout {

	public static final int CLOSED = 0;
	public static final int CLOSING = 1;
	public static final int OPEN = 2;

	private boolean fitToScreen;
	private ImageView wallpaper;
	private Space space;
	/**
	 * One of CLOSED, CLOSING or OPEN; only OPEN limits drawing to the drawer.
	 */
	private int appDrawerState;
	private View appDrawer;
	/**
	 * Last scroll offset for which the clip was widened, so the widening happens once per scroll
	 * change.
	 */
	private int prevScrollX = 0;

	public RootLayout(Context context) {
		super(context);
	}

	public RootLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RootLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAppDrawerState(int state) {
		appDrawerState = state;
		if (state == CLOSED)
			appDrawer = null;
		else
			appDrawer = findViewById(R.id.appDrawer);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Resolved on first draw, after the children exist.
		if (space == null)
			space = (Space)findViewById(R.id.space);

		if (wallpaper != null && !fitToScreen) {
			drawTo(canvas);
		}
		// While the drawer is fully open only it is drawn, skipping every other child; CLOSING
		// falls through to the normal pass so the home screen shows behind the closing drawer.
		if (appDrawerState == OPEN && appDrawer != null) {
			drawChild(canvas, appDrawer, getDrawingTime());
		} else {
			super.dispatchDraw(canvas);
		}
	}

	private Rect rect = new Rect();
	public void drawTo(Canvas canvas) {
		int w = wallpaper.getMeasuredWidth();
		int h = wallpaper.getMeasuredHeight();
		// Extra width of the wallpaper beyond the view. A narrower wallpaper (negative margin) or
		// disabled scrolling centres it; otherwise tx follows the scroll fraction, e.g. margin
		// 500, content 3000 wide in a 1000-wide Space, scrollX 1000 gives 500*1000/2000 = 250.
		float marginX = w - getWidth();
		float tx = 0;
		if (marginX < 0 || !P.scrollWallpaper())
			tx = marginX / 2;
		else {
			if(space.getChildCount() > 0) {
				int scrollRange = space.getChildAt(0).getWidth() - space.getWidth();
				if (scrollRange > 0)
					tx = marginX * space.getScrollX() / scrollRange;
				else
					tx = 0;
			}
		}
		float ty = h - getHeight();
		ty /= 2;
		canvas.save();
		// On API 19 and up, when the Space is shorter than this view and has scrolled since the
		// last widening, the clip is widened to the whole view so the shifted wallpaper is
		// repainted outside the dirty area.
		if (U.getAPILevel() >= 19) {
			if (space.getHeight() < getHeight() && 
					P.scrollWallpaper() &&
					space.getScrollX() != prevScrollX) {
				prevScrollX = space.getScrollX();
				rect.set(0, 0,  getWidth(), getHeight());
				canvas.clipRect(rect, Region.Op.UNION);
			}
		}
		canvas.translate(-tx, -ty);
		wallpaper.draw(canvas);
		canvas.restore();
	}

	@SuppressWarnings("deprecation")
	public void setWallpaper(Drawable wp, boolean fitToScreen) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		if (wp instanceof BitmapDrawable) {
			Bitmap bm0 = ((BitmapDrawable) wp).getBitmap();
			Bitmap bm = U.unweight(bm0, dm.widthPixels, dm.heightPixels, true);
			// A new drawable is made only when U.unweight returns a different bitmap.
			if (bm != bm0)
				wp = new BitmapDrawable(getContext().getResources(), bm);
		}

		this.fitToScreen = fitToScreen;
		// Fit-to-screen hands the drawable to the view background and drops the ImageView, so
		// dispatchDraw skips drawTo; otherwise the background is cleared and the ImageView, which
		// is not added as a child, is measured and laid out here and drawn by drawTo.
		if (fitToScreen) {
			U.setBackground(this, wp);
			wallpaper = null;
		} else {
			U.setBackground(this, null);
			if (wallpaper == null) {
				wallpaper = new ImageView(getContext());
				wallpaper.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			wallpaper.setImageDrawable(wp);
			// Before the first layout the size is zero; onSizeChanged does the sizing then.
			if (getWidth() > 0 && getHeight() > 0)
				adjustWallpaperSize(getWidth(), getHeight());
		}
	}

	private void adjustWallpaperSize(int w, int h) {
		Drawable drawable = wallpaper.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			// Scale the bitmap to cover the whole view, keeping its aspect ratio
			float hr = (float)drawable.getIntrinsicWidth() / w;
			float vr = (float)drawable.getIntrinsicHeight() / h;
			// Dividing by the smaller ratio makes both sides reach at least the view size, e.g. a
			// 2000x1000 bitmap in a 1000x1600 view: hr 2, vr 0.625, ratio 1.6, giving 3200x1601.
			// Non-bitmap drawables take the view size as is.
			float ratio = 1 / Math.min(hr, vr);
			w = (int)(drawable.getIntrinsicWidth() * ratio);
			h = (int)(drawable.getIntrinsicHeight() * ratio) + 1;
		}
		int wspec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
		int hspec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		wallpaper.measure(wspec, hspec);
		wallpaper.layout(0, 0, w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (wallpaper != null)
			adjustWallpaperSize(w, h);
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
