/*
 * Crops an image file in place. onCreate reads the extras, decodes only the bounds and then a
 * sampled bitmap no larger than 2048 pixels per side, and hands it to CropView, which keeps the
 * crop rectangle in that bitmap's pixels. save maps the rectangle back to the original size and
 * decodes the file again at a sample size set by a pixel budget and, when scale is on, the screen
 * size. It then cuts the bitmap, scales it down if needed and writes it over the same path with
 * the format picked from the extension. An unreadable file ends the activity with RESULT_CANCELED
 * before any view is wired.
 */
package com.ss.cropimage;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;

import com.ss.squarehome.R;

/**
 * Crops the image file of the extra "image-path" in place. The crop rectangle keeps the ratio
 * aspectX:aspectY when both extras are given (free otherwise); it starts as the largest centred
 * rectangle and is moved by dragging it or sized by dragging a corner. With "scale" (default true)
 * the saved image is scaled down to fit the screen. RESULT_OK after the file is written.
 */
public class CropImage extends Activity {

	/** Largest number of pixels decoded at once. */
	private static final int MAX_PIXELS = 8 * 1024 * 1024;
	/** Longest side of the bitmap shown. */
	private static final int MAX_SHOWN_SIDE = 2048;

	private String path;
	private boolean scale;
	/**
	 * Original pixel size, from the bounds-only decode; save uses it to map the crop back from the
	 * shown bitmap.
	 */
	private int imageWidth, imageHeight;
	private CropView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_ci_cropimage);
		setTitle(R.string.crop_image);

		Intent intent = getIntent();
		path = intent.getStringExtra("image-path");
		scale = intent.getBooleanExtra("scale", true);
		// A missing extra reads as 0, and CropView treats any value that is not positive as a free
		// ratio.
		int aspectX = intent.getIntExtra("aspectX", 0);
		int aspectY = intent.getIntExtra("aspectY", 0);

		Bitmap bm = null;
		if (path != null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Only the size is read, no pixels; when the file cannot be decoded the sizes are not
			// positive and the check below stops.
			opts.inJustDecodeBounds = true;
			decode(path, opts);
			imageWidth = opts.outWidth;
			imageHeight = opts.outHeight;
			if (imageWidth > 0 && imageHeight > 0) {
				opts = new BitmapFactory.Options();
				// For example a 6000x4000 image: 6000 > 2048 at s=1, and 3000 > 2048 at s=2, so at
				// s=4 it is 1500x1000, within both limits.
				opts.inSampleSize = sampleSize(imageWidth, imageHeight, MAX_SHOWN_SIDE * MAX_SHOWN_SIDE, MAX_SHOWN_SIDE);
				try {
					bm = decode(path, opts);
				}
				catch (OutOfMemoryError e) {
					bm = null;
				}
			}
		}
		// Returning here means no view is set up for an image that failed.
		if (bm == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		cropView = (CropView) findViewById(R.id.image);
		cropView.setImage(bm, aspectX, aspectY);

		findViewById(R.id.save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(save() ? RESULT_OK : RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.discard).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Decodes the file at path; null when it cannot be read.
	 */
	private static Bitmap decode(String path, BitmapFactory.Options opts) {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(path));
			// With inJustDecodeBounds only opts is filled; for data it cannot decode, decodeStream
			// returns null.
			return BitmapFactory.decodeStream(in, null, opts);
		}
		catch (IOException e) {
			return null;
		}
		finally {
			if (in != null)
				try { in.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Smallest power of 2 that brings a w x h image to at most maxPixels pixels and maxSide.
	 */
	private static int sampleSize(int w, int h, int maxPixels, int maxSide) {
		int s = 1;
		// The long cast keeps w*h from overflowing int for very large images.
		while ((long) (w / s) * (h / s) > maxPixels || Math.max(w, h) / s > maxSide)
			s *= 2;
		return s;
	}

	/**
	 * Writes the cropped part of the original image to the same path.
	 */
	private boolean save() {
		RectF r = cropView.getCropRect();
		Bitmap shown = cropView.getImage();
		// For example 6000 original over 1500 shown gives 4.
		float fx = (float) imageWidth / shown.getWidth();
		float fy = (float) imageHeight / shown.getHeight();
		// crop in the original image's pixels
		float cl = r.left * fx, ct = r.top * fy, cw = r.width() * fx, ch = r.height() * fy;

		// the size the result is scaled down to fit, in the orientation of the crop
		DisplayMetrics m = getResources().getDisplayMetrics();
		int longSide = Math.max(m.widthPixels, m.heightPixels);
		int shortSide = Math.min(m.widthPixels, m.heightPixels);
		// A wide crop is fitted with the screen's long side across and a tall crop with it down,
		// whatever the current orientation.
		int tw = cw >= ch ? longSide : shortSide;
		int th = cw >= ch ? shortSide : longSide;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With maxSide unbounded only the pixel budget counts: 6000x4000 is 24M pixels, over
		// 8,388,608, so s becomes 2 for 3000x2000.
		opts.inSampleSize = sampleSize(imageWidth, imageHeight, MAX_PIXELS, Integer.MAX_VALUE);
		if (scale)
			while (cw / (opts.inSampleSize * 2) >= tw || ch / (opts.inSampleSize * 2) >= th) {
				// Stops before a halving would leave a side under one pixel.
				if (cw / (opts.inSampleSize * 2) < 1 || ch / (opts.inSampleSize * 2) < 1) break;
				opts.inSampleSize *= 2;
			}

		Bitmap src = null, cropped = null;
		try {
			src = decode(path, opts);
			if (src == null)
				return false;
			// The ratio is measured from the decoded size, since the decoder may not match the
			// requested sample exactly.
			float sx = (float) src.getWidth() / imageWidth;
			float sy = (float) src.getHeight() / imageHeight;
			// The clamps keep the rectangle inside src and at least 1x1, so createBitmap gets
			// valid bounds after rounding.
			int x = clamp(Math.round(cl * sx), 0, src.getWidth() - 1);
			int y = clamp(Math.round(ct * sy), 0, src.getHeight() - 1);
			int w = clamp(Math.round(cw * sx), 1, src.getWidth() - x);
			int h = clamp(Math.round(ch * sy), 1, src.getHeight() - y);
			// createBitmap can return src itself when the rectangle covers all of it, which is why
			// the cropped != src checks exist.
			cropped = Bitmap.createBitmap(src, x, y, w, h);
			if (scale) {
				// Scaling happens only when f < 1, so the result is scaled down and never up.
				float f = Math.min((float) tw / w, (float) th / h);
				if (f < 1f) {
					Bitmap scaled = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(w * f)), Math.max(1, Math.round(h * f)), true);
					// The intermediate crop is freed unless it is the scaled result itself or src.
					if (scaled != cropped && cropped != src)
						cropped.recycle();
					cropped = scaled;
				}
			}

			OutputStream out = new FileOutputStream(path);
			try {
				boolean png = path.toLowerCase().endsWith(".png");
				// Any extension other than .png is written as JPEG; the quality of 95 matters only
				// for JPEG.
				return cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
			}
			finally {
				// The stream is closed even if compress throws.
				out.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		catch (OutOfMemoryError e) {
			return false;
		}
		finally {
			// When cropped is src it is skipped here, so the same bitmap is not recycled twice.
			if (cropped != null && cropped != src)
				cropped.recycle();
			if (src != null)
				src.recycle();
		}
	}

	private static int clamp(int v, int min, int max) {
		return Math.max(min, Math.min(max, v));
	}

	/**
	 * Shows the image fitted in the view and the crop rectangle over it.
	 */
	public static class CropView extends View {

		/**
		 * Gesture modes, set on ACTION_DOWN and read on ACTION_MOVE.
		 */
		private static final int NONE = 0, MOVE = 1, RESIZE = 2;

		private Bitmap image;
		private int aspectX, aspectY;
		/** crop rectangle in the image's pixels */
		private final RectF crop = new RectF();
		/** where the image is drawn in the view */
		private final RectF dst = new RectF();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final Rect src = new Rect();
		private final RectF tmp = new RectF();
		private final float density;

		private int mode = NONE;
		private float lastX, lastY;
		/** the corner that stays while a corner is dragged, in the image's pixels */
		private float anchorX, anchorY;
		/**
		 * Sign, +1 or -1, of the dragged corner's side relative to the anchor on each axis.
		 */
		private int dirX, dirY;

		public CropView(Context context, AttributeSet attrs) {
			super(context, attrs);
			density = context.getResources().getDisplayMetrics().density;
		}

		void setImage(Bitmap bm, int aspectX, int aspectY) {
			image = bm;
			// A ratio is used only when both parts are positive.
			this.aspectX = aspectX > 0 && aspectY > 0 ? aspectX : 0;
			this.aspectY = aspectX > 0 && aspectY > 0 ? aspectY : 0;
			float w = bm.getWidth(), h = bm.getHeight();
			float cw = w, ch = h;
			if (this.aspectX > 0) {
				// For example a 1500x1000 image at 1:1 has 1500 > 1000, so cw = 1000 and the crop
				// is (250, 0, 1250, 1000).
				if (w * this.aspectY > h * this.aspectX)
					cw = h * this.aspectX / this.aspectY;
				else
					ch = w * this.aspectY / this.aspectX;
			}
			crop.set((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2);
			updateDst();
			invalidate();
		}

		Bitmap getImage() {
			return image;
		}

		RectF getCropRect() {
			return new RectF(crop);
		}

		private void updateDst() {
			if (image == null || getWidth() == 0 || getHeight() == 0) {
				dst.setEmpty();
				return;
			}
			// Fits the whole image into the view. For example a 1000x800 view and a 1500x1000
			// image give s = min(0.667, 0.8), so the image is drawn 1000x667 with a top margin of
			// about 66.
			float s = Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
			float w = image.getWidth() * s, h = image.getHeight() * s;
			dst.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
		}

		/** view pixels per image pixel */
		private float scale() {
			// Returns 1 before layout so touch mapping never divides by zero.
			return image == null || dst.isEmpty() ? 1f : dst.width() / image.getWidth();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// dst depends on the view size, and setImage may run before layout, so it is
			// recomputed here.
			updateDst();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (image == null || dst.isEmpty())
				return;
			src.set(0, 0, image.getWidth(), image.getHeight());
			canvas.drawBitmap(image, src, dst, paint);

			float s = scale();
			// tmp is the crop mapped into view coordinates.
			tmp.set(dst.left + crop.left * s, dst.top + crop.top * s, dst.left + crop.right * s, dst.top + crop.bottom * s);
			// darken what is cut off
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x99000000);
			// Four strips (above, below, left and right of the crop) cover the shaded area without
			// overlapping.
			canvas.drawRect(dst.left, dst.top, dst.right, tmp.top, paint);
			canvas.drawRect(dst.left, tmp.bottom, dst.right, dst.bottom, paint);
			canvas.drawRect(dst.left, tmp.top, tmp.left, tmp.bottom, paint);
			canvas.drawRect(tmp.right, tmp.top, dst.right, tmp.bottom, paint);
			// frame and corner handles
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * density);
			canvas.drawRect(tmp, paint);
			paint.setStyle(Paint.Style.FILL);
			float r = 5 * density;
			canvas.drawRect(tmp.left - r, tmp.top - r, tmp.left + r, tmp.top + r, paint);
			canvas.drawRect(tmp.right - r, tmp.top - r, tmp.right + r, tmp.top + r, paint);
			canvas.drawRect(tmp.left - r, tmp.bottom - r, tmp.left + r, tmp.bottom + r, paint);
			canvas.drawRect(tmp.right - r, tmp.bottom - r, tmp.right + r, tmp.bottom + r, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (image == null || dst.isEmpty())
				return false;
			float s = scale();
			// touch point in the image's pixels
			float x = (event.getX() - dst.left) / s;
			float y = (event.getY() - dst.top) / s;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The touch tolerance is 24dp turned into image pixels; for example density 2 at s
				// 0.667 gives about 72.
				float slop = 24 * density / s;
				boolean nearLeft = Math.abs(x - crop.left) < slop, nearRight = Math.abs(x - crop.right) < slop;
				boolean nearTop = Math.abs(y - crop.top) < slop, nearBottom = Math.abs(y - crop.bottom) < slop;
				// A corner hit takes priority over moving, even though the corner area lies partly
				// inside the crop.
				if ((nearLeft || nearRight) && (nearTop || nearBottom)) {
					mode = RESIZE;
					dirX = nearRight ? 1 : -1;
					dirY = nearBottom ? 1 : -1;
					// The anchor is the corner opposite the one that was grabbed.
					anchorX = dirX > 0 ? crop.left : crop.right;
					anchorY = dirY > 0 ? crop.top : crop.bottom;
				}
				else if (crop.contains(x, y))
					mode = MOVE;
				else
					mode = NONE;
				lastX = x;
				lastY = y;
				// Returning false lets touches outside the crop go to other views, and this view
				// gets no more events for that gesture.
				return mode != NONE;
			case MotionEvent.ACTION_MOVE:
				if (mode == MOVE)
					move(x - lastX, y - lastY);
				else if (mode == RESIZE)
					resize(x, y);
				lastX = x;
				lastY = y;
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mode = NONE;
				return true;
			}
			return false;
		}

		/** Moves the crop by dx, dy, kept inside the image. */
		void move(float dx, float dy) {
			// dx is clamped so the rectangle stays inside the image: with left at 10, a dx of -30
			// becomes -10.
			dx = Math.max(-crop.left, Math.min(image.getWidth() - crop.right, dx));
			dy = Math.max(-crop.top, Math.min(image.getHeight() - crop.bottom, dy));
			crop.offset(dx, dy);
		}

		/** Puts the dragged corner at x, y; the opposite corner stays and the ratio is kept. */
		void resize(float x, float y) {
			// The smallest side is 48dp in image pixels, but never more than the image's shorter
			// side.
			float min = Math.min(48 * density / scale(), Math.min(image.getWidth(), image.getHeight()));
			// maxW and maxH are the room from the anchor to the image edge in the drag direction.
			float maxW = dirX > 0 ? image.getWidth() - anchorX : anchorX;
			float maxH = dirY > 0 ? image.getHeight() - anchorY : anchorY;
			// Dragging past the anchor gives a negative length, which is clamped to min, so the
			// rectangle never flips.
			float w = Math.max(min, Math.min(maxW, (x - anchorX) * dirX));
			float h = Math.max(min, Math.min(maxH, (y - anchorY) * dirY));
			if (aspectX > 0) {
				float ratio = (float) aspectX / aspectY;
				// The larger of the two sizes is followed, then shrunk to fit the room. For
				// example at 1:1 with w 300, h 200 and maxH 250, both become 300 and then 250.
				w = Math.max(w, h * ratio);
				h = w / ratio;
				if (w > maxW) {
					w = maxW;
					h = w / ratio;
				}
				if (h > maxH) {
					h = maxH;
					w = h * ratio;
				}
			}
			// The rectangle grows away from the anchor on the side given by dir.
			float l = dirX > 0 ? anchorX : anchorX - w;
			float t = dirY > 0 ? anchorY : anchorY - h;
			crop.set(l, t, l + w, t + h);
		}
	}
}
