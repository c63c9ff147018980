/*
 * Opens the system notification shade by calling the status bar service through reflection. If the
 * activity window is not fullscreen, it expands the shade straight away. In fullscreen, it first
 * adds a transparent, non-touchable full-screen overlay to the window manager, then posts the
 * expansion to that view. destroy removes the overlay and clears the shared static reference.
 */
package com.ss.utils;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ss.squarehome.U;

import java.lang.reflect.Method;

public class NotiPanelExpander {
	/**
	 * Created on the first fullscreen expand and reused after that, so later calls do not add a
	 * second overlay; only destroy removes it.
	 */
	private static ImageView dummyView = null; 

	public static void expand(final Activity activity) {
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		// Expands directly unless the fullscreen bit is set in the window flags.
		if((params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
			expandPanel(activity);
		}
		else {
			// In fullscreen mode, expand the panel once an overlay view has been attached
			if(dummyView == null) {
		        dummyView = new ImageView(activity.getApplicationContext());
		        dummyView.setFocusable(true);
		
		        WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams();
		        overlayParams.x = 0;
		        overlayParams.y = 0;
		        overlayParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		        overlayParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		        overlayParams.gravity = Gravity.LEFT | Gravity.TOP;
		        // These flags stop the overlay from taking focus or touches, so input still
		        // reaches the windows below it.
		        overlayParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
		                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
		                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
		                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
	
		        overlayParams.format = PixelFormat.TRANSLUCENT;
		
		        activity.getWindowManager().addView(dummyView, overlayParams);
			}
	        // Posting runs the expansion later on the view's message queue, after the add has been
	        // queued.
	        dummyView.post(new Runnable() {
				@Override
				public void run() {
					expandPanel(activity);
				}
			});
		}
	}
	
	private NotiPanelExpander() {
	}
	
	private static void expandPanel(Activity activity) {
		Object statusBarService;
		// Any reflection failure is caught and printed, so expandPanel never throws to its
		// callers.
		try {
			statusBarService = activity.getSystemService("statusbar");
	        if(statusBarService != null) {
		        String methodName;
		        // Chooses the method name by API level: expandNotificationsPanel at 17 or higher,
		        // expand below that.
		        if(U.getAPILevel() >= 17) methodName = "expandNotificationsPanel";
		        else methodName = "expand";
		        Method expand = statusBarService.getClass().getMethod(methodName);
		        expand.invoke(statusBarService);
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	public static void destroy(Activity activity) {
		if(dummyView != null) {
			activity.getWindowManager().removeView(dummyView);
			// Clearing the reference lets the next fullscreen expand create and add a fresh
			// overlay.
			dummyView = null;
		}
	}
}
