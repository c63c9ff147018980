/*
 * Keeps the drag image and the drop tile for one drag. Both are set before the drag starts and
 * cleared in onRelease, so neither outlives it.
 */
package com.ss.squarehome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ss.dnd.DnDClient;
import com.ss.dnd.Draggable;

/**
 * An entry of an app drawer page (app, shortcut provider, widget) as DnD carries it: the page's
 * snapshot of the item is the drag image, centred on the finger, and the tile that the board
 * takes on a drop is the extra object. Subclasses build that tile in prepareSquare.
 */
public abstract class DrawerItem implements Draggable {

	private BitmapDrawable dragImage;
	protected Square square;

	public void setInitialDragImage(Context context, Bitmap bm) {
		dragImage = new BitmapDrawable(context.getResources(), bm);
	}

	@Override
	public Drawable getDragImage(DnDClient dragOn, int x, int y) {
		return dragImage;
	}

	@Override
	public int getDragImageOffsetX(DnDClient dragOn, int x, int y) {
		// Unary minus binds before the shift. A 120-pixel width gives -120 >> 1 = -60, centring
		// the image on the finger; an odd 121 gives -61, because the shift rounds down.
		return dragImage != null ? -dragImage.getBitmap().getWidth() >> 1 : 0;
	}

	@Override
	public int getDragImageOffsetY(DnDClient dragOn, int x, int y) {
		return dragImage != null ? -dragImage.getBitmap().getHeight() >> 1 : 0;
	}

	@Override
	public Object getExtraObject() {
		return square;
	}

	@Override
	public void onRelease() {
		// Dropping both references lets the bitmap and the tile be collected after the drag.
		dragImage = null;
		square = null;
	}
}
