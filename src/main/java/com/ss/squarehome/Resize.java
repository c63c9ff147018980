/*
 * Runs a single on-screen resize session for one source view, holding all state in static fields
 * so only one session exists at a time. startResizing adds a resizer frame to the parent around
 * the source rect; the host then feeds touches to onTouchEvent. A drag on an edge or corner picker
 * reshapes the frame and reports the inner rectangle through OnResizeListener.onResize. On
 * release, updateResizer snaps the frame back to the listener's source rect. A tap on the center
 * button performs its click, and stopResizing removes the frame and reports whether anything
 * changed.
 */
package com.ss.squarehome;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class Resize {
      /**
       * Extra space in pixels on each side of the source rect, so the frame is 40 pixels wider and
       * taller than the source.
       */
      private final static int RESIZER_MARGIN = 20;
      private static ViewGroup resizer, parent;
      private static View downedView, srcView;
      private static float downX, downY;
      private static boolean symmetric;
      private static OnResizeListener callback;
      /**
       * Source rect captured at start or the last updateResizer; every drag step is computed from
       * it plus the total offset, not added to the previous step.
       */
      private static Rect rect = new Rect();
      private static int prevDx, prevDy;
      private static float touchSlop;
      /**
       * Set when a center button press moves past touch slop or is cancelled, so its click is
       * skipped on release.
       */
      private static boolean canceled = false;
      /**
       * True once the frame has been reshaped or resynced during this session; reported through
       * onStopResizing.
       */
      private static boolean modified;

      public static boolean onTouchEvent(MotionEvent event) {
          boolean consumed = false;
          // Touches are ignored, and not consumed, unless a session is running.
          if (isStarted()) switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
              downedView = null;
              downX = event.getRawX();
              downY = event.getRawY();
              canceled = false;
              // A press outside the frame is not consumed, so it reaches other views.
              U.getScreenRectOf(resizer, out);
              if (out.contains((int)downX, (int)downY)) {
                  // Children are checked from last to first, so the child drawn on top wins when
                  // hit areas overlap.
                  for (int i = resizer.getChildCount() - 1; i >= 0; i--) {
                      View child = resizer.getChildAt(i);
                      boolean isPicker = false;
                      switch (child.getId()) {
                      case R.id.pickerT:
                      case R.id.pickerB:
                      case R.id.pickerL:
                      case R.id.pickerR:
                      case R.id.pickerRB:
                          isPicker = true;
                      }

                      U.getScreenRectOf(child, out);
                      if (out.contains((int) downX,(int) downY)) {
                          if (isPicker) {
                              downedView = child;
                              break;
                          } else if (child.getId() == R.id.btnCenter) {
                              // the center button is pressed on its own; pickers stay visible
                              downedView = child;
                              downedView.setPressed(true);
                              return true;
                          }
                      }
                  }

                  // Reset so the first move is always compared against a zero offset.
                  prevDx = prevDy = 0;
                  if (downedView != null) {
                      resizer.setPressed(true);
                      // setPickerVisibilities covers the center button and the four edge pickers
                      // but not pickerRB, so the corner picker stays visible while dragging.
                      setPickerVisibilities(View.INVISIBLE);
                      consumed = true;
                  }
              }
              break;
          case MotionEvent.ACTION_MOVE:
        	  if (downedView != null) {
        		  // Offsets are measured from the press point, so each move holds the total drag;
        		  // for example, pressing at x 300 and moving to 340 gives dx 40.
        		  int dx = (int) (event.getRawX() - downX);
        		  int dy = (int) (event.getRawY() - downY);

        		  if (downedView.getId() != R.id.btnCenter) {
        			  if (dx != prevDx || dy != prevDy) {
        				  updateResizerPosition(downedView.getId(), dx, dy);
        				  ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) resizer.getLayoutParams();
        				  // The listener receives the frame minus its margin: leftMargin 80 and
        				  // width 240 give left 100 and right 80 + 240 - 20 = 300.
        				  callback.onResize(srcView, p.leftMargin + RESIZER_MARGIN, p.topMargin + RESIZER_MARGIN, p.leftMargin + p.width - RESIZER_MARGIN, p.topMargin + p.height - RESIZER_MARGIN);
        				  prevDx = dx;
        				  prevDy = dy;
        				  modified = true;
        			  }
        		  } else if (Math.abs(dx) >= touchSlop || Math.abs(dy) >= touchSlop) {
        			  canceled = true;
        		  }
        		  consumed = true;
        	  }
        	  break;
          case MotionEvent.ACTION_UP:
              if (downedView != null) {
                  if (downedView.getId() != R.id.btnCenter) {
                      // updateResizer always sets modified, so the previous value is restored; a
                      // picker press with no movement then does not count as a change.
                      boolean moved = modified;
                      updateResizer();
                      modified = moved;
                      resizer.setPressed(false);
                      setPickerVisibilities(View.VISIBLE);
                  } else {
                      downedView.setPressed(false);
                      if (!canceled) {
                          downedView.performClick();
                      }
                  }
                  downedView = null;
                  consumed = true;
              }
              break;
          case MotionEvent.ACTION_CANCEL:
              if (downedView != null) {
                  if (downedView.getId() != R.id.btnCenter) {
                      // A cancelled picker drag ends the whole session, and the listener is told
                      // whether anything changed.
                      Resize.stopResizing();
                  } else {
                      downedView.setPressed(false);
                      canceled = true;
                  }
                  downedView = null;
                  consumed = true;
              }
              break;
          }
          return consumed;
      }

      /**
       * Rebuilds the frame from the listener's current source rect, so after a drag the frame
       * matches whatever size the listener actually applied.
       */
      public static void updateResizer() {
          modified = true;

          callback.getSourceRect(srcView, rect);

          ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) resizer.getLayoutParams();
          params.leftMargin = rect.left - RESIZER_MARGIN;
          params.topMargin = rect.top - RESIZER_MARGIN;
          params.width = rect.width() + RESIZER_MARGIN * 2;
          params.height = rect.height() + RESIZER_MARGIN * 2;

          parent.updateViewLayout(resizer, params);
      }

      private static void setPickerVisibilities(int visibility) {
          for (int i = 0; i < resizer.getChildCount(); i++) {
              View child = resizer.getChildAt(i);
              switch (child.getId()) {
              case R.id.btnCenter:
              case R.id.pickerT:
              case R.id.pickerB:
              case R.id.pickerL:
              case R.id.pickerR:
                  child.setVisibility(visibility);
              }
          }
      }

      /**
       * Starts each time from the stored source rect, then applies the total offset for the held
       * picker. Symmetric mode moves the opposite edge the other way: pickerL with dx 15 adds 15
       * to leftMargin and removes 30 from width. pickerRB grows width and height and ignores
       * symmetric mode.
       */
      private static void updateResizerPosition(int id, int dx, int dy) {
          ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) resizer.getLayoutParams();
          params.leftMargin = rect.left - RESIZER_MARGIN;
          params.topMargin = rect.top - RESIZER_MARGIN;
          params.width = rect.width() + RESIZER_MARGIN * 2;
          params.height = rect.height() + RESIZER_MARGIN * 2;

          switch (id) {
          case R.id.pickerL:
              params.leftMargin += dx;
              if (symmetric) {
                  dx *= 2;
              }
              params.width -= dx;
              break;
          case R.id.pickerR:
              if (symmetric) {
                  params.leftMargin -= dx;
                  dx *= 2;
              }
              params.width += dx;
              break;
          case R.id.pickerT:
              params.topMargin += dy;
              if (symmetric) dy *= 2;
              params.height -= dy;
              break;
          case R.id.pickerB:
              if (symmetric) { params.topMargin -= dy; dy *= 2; }
              params.height += dy;
              break;
          case R.id.pickerRB:
              params.width += dx;
              params.height += dy;
              break;
          }

          // The frame is clamped to the minimum size; symmetric mode shifts the margin back by
          // half the deficit to stay centred. For example, width 100 with min 120 gives leftMargin
          // -= 10. Otherwise a dragged left or top edge goes back by the whole deficit, so the
          // opposite edge stays.
          int min = callback.getMinWidth(srcView) + RESIZER_MARGIN * 2;
          if (params.width < min) {
              if (symmetric) params.leftMargin -= (min - params.width) / 2;
              else if (id == R.id.pickerL) params.leftMargin -= min - params.width;
              params.width = min;
          }
          min = callback.getMinHeight(srcView) + RESIZER_MARGIN * 2;
          if (params.height < min) {
              if (symmetric) params.topMargin -= (min - params.height) / 2;
              else if (id == R.id.pickerT) params.topMargin -= min - params.height;
              params.height = min;
          }

          parent.updateViewLayout(resizer, params);
      }

      /**
       * Null when no session is running.
       */
      public static View getSource() {
          return srcView;
      }

      public static boolean isStarted() {
          return resizer != null;
      }

      /**
       * True only while a picker or the center button is being pressed.
       */
      public static boolean isHeld() {
          return downedView != null;
      }

      /**
       * Starting a new session first ends any running one, which sends onStopResizing to the old
       * listener. The rect from getSourceRect is used directly as margins in parent, so it must be
       * in parent's coordinates.
       */
      public static void startResizing(ViewGroup parent, View src, ViewGroup resizer, OnResizeListener listener, boolean symmetric) {
          if (Resize.isStarted()) {
              Resize.stopResizing();
          }

          Resize.modified = false;
          Resize.parent = parent;
          Resize.srcView = src;
          Resize.symmetric = symmetric;
          callback = listener;
          callback.getSourceRect(src, rect);

          ViewConfiguration vc = ViewConfiguration.get(parent.getContext().getApplicationContext());
          // Read once per session from the application context and used to tell a center button
          // tap from a drag.
          touchSlop = vc.getScaledTouchSlop();

          Resize.resizer = resizer;

          ViewGroup.MarginLayoutParams p = new ViewGroup.MarginLayoutParams(rect.width() + RESIZER_MARGIN * 2, rect.height() + RESIZER_MARGIN * 2);
          p.leftMargin = rect.left - RESIZER_MARGIN;
          p.topMargin = rect.top - RESIZER_MARGIN;
          p.rightMargin = p.bottomMargin = -10000;
          parent.addView(resizer, p);
      }

      /**
       * When nothing is running, no view is removed and no callback fires; every session field is
       * nulled so isStarted() returns false afterwards.
       */
      public static void stopResizing() {
          Resize.srcView = null;

          if (parent != null && resizer != null) {
              parent.removeView(resizer);
          }
          parent = null;
          resizer = null;
          if (callback != null) {
              callback.onStopResizing(modified);
          }
          callback = null;
          downedView = null;
      }

      private Resize() {}

      /**
       * Scratch rect for hit tests in onTouchEvent, reused to avoid allocating on every press.
       */
      private static Rect out = new Rect();

      /**
       * Host callbacks: minimum sizes bound the frame, getSourceRect fills the current rect,
       * onResize receives each new inner rect during a drag, and onStopResizing receives the
       * session's modified flag.
       */
      public static interface OnResizeListener {
          int getMinWidth(View src);
          int getMinHeight(View src);
          void getSourceRect(View src, Rect rect);
          void onResize(View src, int left, int top, int right, int bottom);
          void onStopResizing(boolean modified);
      }
}
