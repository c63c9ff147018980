/*
 * Swaps an image and its scale type in one call. When the swap happens on a laid-out, visible view
 * that already had an image, it also plays a 400 ms turn-in, built from Rotate3dAnimation, that
 * starts edge-on and decelerates until the image faces the viewer.
 */
package com.ss.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/**
 * An ImageView that turns its new image in when the image changes while the view is shown.
 */
public class AnimationImageView extends ImageView {
	private static final long DURATION = 400;

	public AnimationImageView(Context context) {
		super(context);
	}

	/**
	 * The image and scale type change at once; a view on screen that already showed an image
	 * turns the new one in about its vertical axis.
	 */
	public void setImageDrawable(Drawable d, ScaleType scaleType) {
		// The check must run before setImageDrawable, because afterwards getDrawable returns the
		// new image and even a first image would animate.
		boolean animate = getDrawable() != null && isShown() && getWidth() > 0 && getHeight() > 0;
		setScaleType(scaleType);
		setImageDrawable(d);
		if (animate) {
			// The turn goes from -90 to 0 degrees about the view's centre, with depth half the
			// width and reverse false. The image starts edge-on, half a width back, and comes
			// forward; for a 200 px wide view depthZ is 100.
			Animation ani = new Rotate3dAnimation(-90f, 0f, getWidth() >> 1, getHeight() >> 1,
					getWidth() >> 1, false);
			ani.setDuration(DURATION);
			ani.setInterpolator(new DecelerateInterpolator());
			startAnimation(ani);
		}
	}

	public void setImageBitmap(Bitmap bm, ScaleType scaleType) {
		// A null bitmap clears the image.
		setImageDrawable(bm == null ? null : new BitmapDrawable(getResources(), bm), scaleType);
	}
}
