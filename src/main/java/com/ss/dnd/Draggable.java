/*
 * The object carried during a drag: it supplies a per-target image and its offset from the finger,
 * the payload for drop targets, and a release hook.
 */
package com.ss.dnd;

import android.graphics.drawable.Drawable;

/**
 * An object that DnD carries. x and y handed to the image methods are where the finger grabbed
 * the source, relative to the top-left of the source rect given to DnD.readyToDrag.
 */
public interface Draggable {
	/**
	 * The image drawn under the finger while the object is over dragOn (null when over no
	 * client). It is asked again whenever dragOn changes.
	 */
	public Drawable getDragImage(DnDClient dragOn, int x, int y);

	/**
	 * Left of the image relative to the finger: -x keeps the grabbed point under the finger,
	 * -width / 2 centres the image on it.
	 */
	public int getDragImageOffsetX(DnDClient dragOn, int x, int y);

	/**
	 * Top of the image relative to the finger, the vertical counterpart of getDragImageOffsetX: -y
	 * keeps the grabbed point under the finger, -height / 2 centres it.
	 */
	public int getDragImageOffsetY(DnDClient dragOn, int x, int y);

	/**
	 * The object the drop targets take, when it is not the draggable itself.
	 */
	public Object getExtraObject();

	/**
	 * Called once when the drag is over (dropped, cancelled or released without moving) and its
	 * image is no longer drawn.
	 */
	public void onRelease();
}
