/*
 * Shows on a tile a picture picked and cropped by AutoImageProvider: pickNext queries the provider
 * with the tile's pixel size, then reads the named copy back through the provider's openFile and
 * decodes it. bind picks lazily, on the first draw or after the tile size changed. onStop marks
 * the picture stale, so the next onStart picks a new one and redraws; the base class's timer and
 * receiver are not used.
 */
package com.ss.squarehome.provider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import com.ss.squarehome.SquareForm;
import com.ss.squarehome.U;

import java.io.InputStream;

/**
 * A picture chosen automatically among the newest of the device by AutoImageProvider; another
 * one each time the tile is shown again.
 */
class AutoImage extends DataProvider {
	/**
	 * picked stays true even when a pick gave no bitmap, so a failed pick is not retried on every
	 * bind; it is retried only when the size changes or the tile is shown again.
	 */
	private boolean picked = false, stale = false;
	private int loadedWidth, loadedHeight;
	private Bitmap bitmap = null;

	AutoImage(SquareForm square) {
		super(square);
	}

	@Override
	public void onStart() {
		if (stale) {
			stale = false;
			pickNext();
			requestBind();
		}
	}

	@Override
	public void onStop() {
		stale = true;
	}

	/**
	 * Asks AutoImageProvider for a picture of the tile's size and loads it.
	 */
	private void pickNext() {
		int w = getImageWidth(), h = getImageHeight();
		Uri uri = AutoImageProvider.CONTENT_URI.buildUpon()
				.appendQueryParameter("w", Integer.toString(w))
				.appendQueryParameter("h", Integer.toString(h)).build();
		String next = U.queryString(getContext(), uri, AutoImageProvider.COLUMN_NAME, null, null);
		Bitmap b = null;
		if (next != null) {
			InputStream in = null;
			try {
				in = getContext().getContentResolver().openInputStream(Uri.withAppendedPath(AutoImageProvider.CONTENT_URI, next));
				b = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				// A picture too large to decode leaves bitmap null, and setImage then shows the
				// placeholder.
				b = null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {}
				}
			}
		}
		bitmap = b;
		picked = true;
		loadedWidth = w;
		loadedHeight = h;
	}

	@Override
	public void bind(View form) {
		if (!picked || loadedWidth != getImageWidth() || loadedHeight != getImageHeight()) pickNext();
		setImage(form, bitmap);
	}
}
