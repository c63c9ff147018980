/*
 * Runs drags across the lifetime of activities. set binds it to the current activity and target
 * selector through weak references, readyToDrag arms an object, and onTouchEvent turns a move past
 * the slop into startDrag, which adds a DragLayer to the decor view. moveTo routes the target
 * callbacks; ACTION_UP drops or releases and ACTION_CANCEL cancels. Each ending clears the state
 * before calling clients and ends with the object's onRelease, either at once or when the landing
 * layer finishes.
 */
package com.ss.dnd;

import java.lang.ref.WeakReference;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Drag-and-drop engine. The activity feeds it every touch event. A client that recognised a long
 * press calls readyToDrag; the drag starts when the finger then moves touchSlop or more. The
 * image of the object follows the finger in a layer over the window, the client under the finger
 * comes from the DropTargetSelector, and the clients are called in this order: onStartDrag on the
 * source, onDragIn / onDragging / onDragOut on the targets, then onDrop on the target and
 * afterDrop on the source, or onCancelDrag on the source.
 */
public class DnD {

	public interface DropTargetSelector {
		/**
		 * x and y are raw screen coordinates; null when no client is there.
		 */
		public DnDClient selectDropTarget(int x, int y);
	}

	/**
	 * Length of the landing animation in milliseconds.
	 */
	private static final long DURATION_LANDING = 200;
	/**
	 * Filled over the whole window by the drag layer while the current target's maskBehind is
	 * true.
	 */
	private static final int COLOR_MASK = 0x80000000;

	/**
	 * Weak references, so the engine holds neither the activity nor the selector after they are
	 * gone.
	 */
	private WeakReference<Activity> refActivity;
	private WeakReference<DropTargetSelector> refSelector;
	private int touchSlop;

	private DnDClient from, dragOn;
	private Draggable dragObj;
	/**
	 * The caller's rect is copied in, so later changes to it do not move the return point.
	 */
	private Rect srcRect = new Rect();
	private boolean startOnSource, dropOnSourceIfNotMoved;
	/**
	 * ready means armed and dragging means moved past the slop; both are false when idle.
	 */
	private boolean ready, dragging;
	// Where the finger grabbed the source, relative to srcRect.
	private int grabX, grabY;
	// Where the finger was when the object was readied.
	private int readyX, readyY;
	private int curX, curY;
	private int lastX, lastY;
	/**
	 * True while a finger is down, so readyToDrag can take the grab point from the finger instead
	 * of the rect centre.
	 */
	private boolean touching;
	/**
	 * layer is the image of the current drag; landing is an earlier layer still animating to its
	 * rest rect.
	 */
	private DragLayer layer, landing;

	public DnD() {
	}

	/**
	 * Called by the activity on create. A drag still held for an earlier activity is cancelled.
	 */
	public void set(Activity activity, DropTargetSelector selector, int touchSlop) {
		// Ends the drag and removes any landing layer before the engine switches to the new
		// activity.
		if (ready || dragging)
			cancel();
		if (landing != null)
			landing.land(null);
		landing = null;
		refActivity = new WeakReference<Activity>(activity);
		refSelector = new WeakReference<DropTargetSelector>(selector);
		// A minimum of 1 means a zero slop cannot start a drag without any movement.
		this.touchSlop = Math.max(1, touchSlop);
		touching = false;
	}

	/**
	 * True from readyToDrag until the object is dropped, cancelled or released.
	 */
	public boolean isDragging() {
		return ready || dragging;
	}

	/**
	 * The client the object is over; with startOnSource that is the source from readyToDrag on.
	 */
	public DnDClient getDragOn() {
		return ready || dragging ? dragOn : null;
	}

	public Draggable getDragObject() {
		return ready || dragging ? dragObj : null;
	}

	/**
	 * Picks the object up. srcScreenRect is where the source shows it on screen: the image comes
	 * back there on cancel. With startOnSource the source is the client the drag starts on (it gets
	 * no onDragIn at start). With dropOnSourceIfNotMoved a release before the finger moved is a
	 * drop on the source with notMoved true; otherwise it cancels.
	 */
	public void readyToDrag(DnDClient from, Draggable dragObj, Rect srcScreenRect, boolean startOnSource,
			boolean dropOnSourceIfNotMoved) {
		if (ready || dragging)
			cancel();
		// A landing image still on screen goes now, so its object is released before it is used again.
		if (landing != null)
			landing.land(null);
		landing = null;

		this.from = from;
		this.dragObj = dragObj;
		if (srcScreenRect != null)
			srcRect.set(srcScreenRect);
		else
			srcRect.set(lastX, lastY, lastX, lastY);
		this.startOnSource = startOnSource;
		this.dropOnSourceIfNotMoved = dropOnSourceIfNotMoved;
		if (touching) {
			readyX = lastX;
			readyY = lastY;
		} else {
			readyX = srcRect.centerX();
			readyY = srcRect.centerY();
		}
		// For example srcRect (100,200,300,400) grabbed at (150,260) gives grab (50,60), which the
		// drag image methods use to keep that point under the finger.
		grabX = readyX - srcRect.left;
		grabY = readyY - srcRect.top;
		curX = readyX;
		curY = readyY;
		// With the source as the initial target, moveTo sees no change while over it and so sends
		// no onDragIn.
		dragOn = startOnSource ? from : null;
		dragging = false;
		ready = true;
	}

	public void onTouchEvent(MotionEvent ev) {
		// Raw screen coordinates match the selector's contract and the layer's screen-based
		// bounds.
		int x = (int) ev.getRawX();
		int y = (int) ev.getRawY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touching = true;
			lastX = x;
			lastY = y;
			// An object readied with no finger down counts its moves from here.
			if (ready && !dragging) {
				readyX = x;
				readyY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			touching = true;
			lastX = x;
			lastY = y;
			if (dragging) {
				moveTo(x, y);
			} else if (ready && (Math.abs(x - readyX) >= touchSlop || Math.abs(y - readyY) >= touchSlop)) {
				startDrag(x, y);
			}
			break;
		case MotionEvent.ACTION_UP:
			touching = false;
			lastX = x;
			lastY = y;
			if (dragging)
				drop(x, y);
			else if (ready)
				releaseNotMoved(x, y);
			break;
		case MotionEvent.ACTION_CANCEL:
			touching = false;
			if (ready || dragging)
				cancel();
			break;
		}
	}

	private void startDrag(int x, int y) {
		dragging = true;
		// The source learns of the drag before the layer exists or any target is asked.
		from.onStartDrag(dragObj);
		layer = obtainLayer();
		updateImage();
		// Places the image and selects the first target.
		moveTo(x, y);
	}

	/**
	 * Moves the image and tells the clients: a change of client gives onDragOut to the old one and
	 * onDragIn to the new one, then the client under the finger gets onDragging.
	 */
	private void moveTo(int x, int y) {
		curX = x;
		curY = y;
		DnDClient target = selectDropTarget(x, y);
		if (target != dragOn) {
			if (dragOn != null)
				dragOn.onDragOut(dragObj);
			dragOn = target;
			if (dragOn != null)
				dragOn.onDragIn(dragObj, dragOn.isAcceptable(dragObj, x, y));
			// The drag image may differ per target, so it is rebuilt on each change.
			updateImage();
		}
		if (dragOn != null)
			dragOn.onDragging(dragObj, x, y, dragOn.isAcceptable(dragObj, x, y));
		if (layer != null) {
			layer.mask = dragOn != null && dragOn.maskBehind();
			layer.moveImageTo(x, y);
		}
	}

	private DnDClient selectDropTarget(int x, int y) {
		DropTargetSelector selector = refSelector == null ? null : refSelector.get();
		return selector == null ? null : selector.selectDropTarget(x, y);
	}

	private void updateImage() {
		if (layer == null)
			return;
		Drawable image = dragObj.getDragImage(dragOn, grabX, grabY);
		int offsetX = dragObj.getDragImageOffsetX(dragOn, grabX, grabY);
		int offsetY = dragObj.getDragImageOffsetY(dragOn, grabX, grabY);
		layer.setImage(image, offsetX, offsetY, srcRect.width(), srcRect.height());
		layer.moveImageTo(curX, curY);
	}

	private void drop(int x, int y) {
		// Catches the target up to the release point if the last move was elsewhere.
		if (x != curX || y != curY)
			moveTo(x, y);

		DnDClient source = from, target = dragOn;
		Draggable obj = dragObj;
		// The state is cleared before clients are called, so a client that calls readyToDrag or
		// isDragging from a callback sees an idle engine.
		clearState();

		Rect[] dst = new Rect[1];
		// onDrop may put the landing rect in dst[0]; a null or empty rect removes the image at
		// once.
		boolean dropped = target != null && target.isAcceptable(obj, x, y)
				&& target.onDrop(obj, source, x, y, false, dst);
		if (dropped) {
			source.afterDrop(target, obj);
			land(obj, dst[0]);
		} else {
			// The source itself gets only onCancelDrag, not a matching onDragOut.
			if (target != null && target != source)
				target.onDragOut(obj);
			source.onCancelDrag(obj);
			land(obj, srcRect);
		}
	}

	private void releaseNotMoved(int x, int y) {
		DnDClient source = from;
		Draggable obj = dragObj;
		boolean dropOnSource = dropOnSourceIfNotMoved;
		clearState();

		Rect[] dst = new Rect[1];
		// notMoved is true here, telling the source that the finger never left its slop.
		if (dropOnSource && source.onDrop(obj, source, x, y, true, dst))
			source.afterDrop(source, obj);
		else
			source.onCancelDrag(obj);
		// No layer exists because the drag never started, so the object is released at once.
		obj.onRelease();
	}

	/**
	 * Ends the held object without a drop: the target under the finger lets it go, the source puts
	 * it back and the image returns to the source rect.
	 */
	private void cancel() {
		DnDClient source = from, target = dragOn;
		Draggable obj = dragObj;
		boolean started = dragging;
		clearState();

		// Targets only saw the object once the drag started.
		if (started && target != null && target != source)
			target.onDragOut(obj);
		source.onCancelDrag(obj);
		if (started)
			land(obj, srcRect);
		else
			obj.onRelease();
	}

	private void clearState() {
		ready = dragging = false;
		from = dragOn = null;
		dragObj = null;
	}

	/**
	 * Moves the image onto to (a screen rect) and then removes it; the object is released after.
	 */
	private void land(Draggable obj, Rect to) {
		DragLayer l = layer;
		// The layer is handed off and the field cleared, so the next drag gets a fresh layer.
		layer = null;
		// With no attached layer there is nothing to animate, so the object is released now.
		if (l == null || l.getParent() == null) {
			if (l != null)
				l.land(null);
			obj.onRelease();
		} else {
			l.mask = false;
			// The layer releases the object in finish, after the animation.
			l.release = obj;
			landing = l;
			l.land(to);
		}
	}

	private DragLayer obtainLayer() {
		Activity activity = refActivity == null ? null : refActivity.get();
		// Without an activity or window the drag still runs with no image; updateImage and moveTo
		// skip a null layer.
		if (activity == null || activity.getWindow() == null)
			return null;
		View decor = activity.getWindow().getDecorView();
		if (!(decor instanceof ViewGroup))
			return null;
		DragLayer l = new DragLayer(activity);
		((ViewGroup) decor).addView(l, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return l;
	}

	/**
	 * Full-window view on top of the decor view that draws the drag image at screen coordinates.
	 * It takes no touches.
	 */
	private static class DragLayer extends View implements Runnable {
		private Drawable image;
		private int offsetX, offsetY, imageWidth, imageHeight;
		private Rect bounds = new Rect();
		private Rect old = new Rect();
		private Rect from = new Rect();
		private Rect to = new Rect();
		private int[] loc = new int[2];
		private long startTime;
		private boolean mask;
		private Draggable release;

		DragLayer(Context context) {
			super(context);
			setClickable(false);
			setFocusable(false);
		}

		/**
		 * width and height are used when the image has no intrinsic size.
		 */
		void setImage(Drawable d, int offsetX, int offsetY, int width, int height) {
			image = d;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			// Drawables with no intrinsic size, which report -1, take the source rect's size.
			imageWidth = d != null && d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : width;
			imageHeight = d != null && d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : height;
		}

		void moveImageTo(int x, int y) {
			// For example a finger at (400,600) with offset (-50,-60) puts the image's top-left at
			// (350,540).
			int left = x + offsetX;
			int top = y + offsetY;
			bounds.set(left, top, left + imageWidth, top + imageHeight);
			invalidate();
		}

		/**
		 * Starts the landing on to, or removes the layer at once when to is null or empty.
		 */
		void land(Rect to) {
			if (to == null || to.isEmpty() || image == null || getParent() == null) {
				finish();
			} else {
				from.set(bounds);
				this.to.set(to);
				startTime = SystemClock.uptimeMillis();
				// Clears any pending frame, so a second land restarts the animation instead of
				// running two loops.
				removeCallbacks(this);
				post(this);
			}
		}

		@Override
		public void run() {
			// t is the elapsed fraction; at 100 ms, t is 0.5 and the ease gives f = 0.75.
			float t = (float) (SystemClock.uptimeMillis() - startTime) / DURATION_LANDING;
			if (t >= 1f || getParent() == null) {
				finish();
				return;
			}
			// Decelerates: 1 - (1 - t)^2.
			float f = 1f - (1f - t) * (1f - t);
			bounds.set(from.left + (int) ((to.left - from.left) * f),
					from.top + (int) ((to.top - from.top) * f),
					from.right + (int) ((to.right - from.right) * f),
					from.bottom + (int) ((to.bottom - from.bottom) * f));
			invalidate();
			// The next frame comes in about 16 ms.
			postDelayed(this, 16);
		}

		private void finish() {
			// finish can be reached from land or from run, and clearing release first means
			// onRelease runs once.
			removeCallbacks(this);
			if (getParent() instanceof ViewGroup)
				((ViewGroup) getParent()).removeView(this);
			image = null;
			Draggable obj = release;
			release = null;
			if (obj != null)
				obj.onRelease();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mask)
				canvas.drawColor(COLOR_MASK);
			if (image != null) {
				// bounds are in screen coordinates, so the canvas is shifted by the layer's own
				// screen position; a layer at y 48 draws an image at screen y 540 at y 492.
				getLocationOnScreen(loc);
				// The drawable may be shown elsewhere too, so its bounds are put back after drawing.
				old.set(image.getBounds());
				canvas.save();
				canvas.translate(-loc[0], -loc[1]);
				image.setBounds(bounds);
				image.draw(canvas);
				canvas.restore();
				image.setBounds(old);
			}
		}
	}
}
