/*
 * Shows a picture the user chose on a tile. onSelected starts the system image picker and, on its
 * result, stores the file path in the square's provider info. bind then decodes that path at the
 * tile's pixel size and crops it with U.unweightAndCrop, keeping the bitmap until the path or the
 * size changes.
 */
package com.ss.squarehome.provider;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.ss.squarehome.MainActivity;
import com.ss.squarehome.R;
import com.ss.squarehome.SquareForm;
import com.ss.squarehome.U;

/**
 * A picture the user picks when choosing the form; its file path is the tile's provider info
 * ("pInfo"). Without one the tile shows the no-image placeholder.
 */
class UserImage extends DataProvider {
	private String loadedPath = null;
	private int loadedWidth, loadedHeight;
	private Bitmap bitmap = null;

	UserImage(SquareForm square) {
		super(square);
	}

	/**
	 * Opens an image picker; the picked file becomes the tile's picture and the board is saved,
	 * also when nothing was picked (the form itself changed).
	 */
	@Override
	public boolean onSelected(MainActivity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// R.string.user_image serves as the request code and is checked again in the callback.
		activity.startActivityForResult(intent, R.string.user_image, new MainActivity.OnActivityResult() {
			@Override
			public void onActivityResult(MainActivity activity, int requestCode, int resultCode, Intent data) {
				if (requestCode == R.string.user_image) {
					if (resultCode == Activity.RESULT_OK) {
						String path = null;
						try {
							path = U.getPathFromPickImageResult(activity, data);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// When the path lookup fails or gives null, the tile keeps its previous
						// picture.
						if (path != null) square.setProviderInfo(path);
					}
					activity.postSave();
				}
			}
		});
		// Returns true because the picker result, not the caller, saves the board.
		return true;
	}

	@Override
	public void bind(View form) {
		String path = square.getProviderInfo();
		int w = getImageWidth(), h = getImageHeight();
		// Decoded again only for another picture or another tile size.
		if (!path.equals(loadedPath) || w != loadedWidth || h != loadedHeight) {
			Bitmap b = U.loadBitmapWithSampling(path, w, h, null);
			bitmap = U.unweightAndCrop(b, w, h, true);
			loadedPath = path;
			loadedWidth = w;
			loadedHeight = h;
		}
		// A null bitmap from a failed decode shows the no-image placeholder.
		setImage(form, bitmap);
	}
}
