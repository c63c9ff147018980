/*
 * The contract between the drag-and-drop machinery and the views that start or receive a drag. The
 * source is told when the drag starts, when it ends without a drop, and when another client has
 * taken the drop. A target answers whether it takes the object, follows the finger as it enters,
 * moves over and leaves, and finally accepts or refuses the drop.
 */
package com.ss.dnd;

import android.graphics.Rect;

/**
 * A drag source or drop target. All x and y are raw screen coordinates of the finger.
 */
public interface DnDClient {
	public boolean isAcceptable(Draggable dragObj, int x, int y);

	/**
	 * Called on the source when the finger has moved beyond the touch slop.
	 */
	public void onStartDrag(Draggable dragObj);

	/**
	 * Called on the source when the drag ends without a drop; the source puts things back.
	 */
	public void onCancelDrag(Draggable dragObj);

	/**
	 * acceptable tells the target whether it would take the object, so it can show a matching
	 * highlight as the finger enters.
	 */
	public void onDragIn(Draggable dragObj, boolean acceptable);

	public void onDragging(Draggable dragObj, int x, int y, boolean acceptable);

	/**
	 * Reported when the finger leaves this client, so any highlight set in onDragIn or onDragging
	 * can be undone.
	 */
	public void onDragOut(Draggable dragObj);

	/**
	 * Returns true when the drop is taken. dst[0] may be set to the screen rect the dropped
	 * object lands on; the drag image then moves there before it goes away. notMoved is true
	 * when the finger was released on the source without moving.
	 */
	public boolean onDrop(Draggable dragObj, DnDClient dragFrom, int x, int y, boolean notMoved, Rect[] dst);

	/**
	 * Called on the source after dropTo took the drop.
	 */
	public void afterDrop(DnDClient dropTo, Draggable dragObj);

	/**
	 * True to dim everything behind the drag image while the object is over this client.
	 */
	public boolean maskBehind();
}
