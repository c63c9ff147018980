/*
 * Tile that launches one activity named by package and class. Names come from a flattened
 * ComponentName or from separate pname and cname keys, and the AppInfo is looked up in the
 * application's list, registered from the package manager when absent. A click either plays a
 * flip-and-zoom animation on a bitmap copy before starting the activity or starts it at once; with
 * no installed app the user is offered a market search.
 */
package com.ss.squarehome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.ss.utils.Rotate3dAnimation;

import org.json.JSONObject;

public class SquareApp extends SquareForm {
	/**
	 * Null when the activity is not installed; pname and cname stay set so the tile can still be
	 * saved and looked up again.
	 */
	private AppInfo app;
	private String pname, cname;
	
	public SquareApp(Context context) {
		super(context);	
	}
	
	public SquareApp(Context context, AppInfo app) {
		this(context);
		pname = U.getPackageName(app.activityInfo);
		cname = U.getClassName(app.activityInfo);
		this.app = app;
	}
	
	@Override
	public int getType() { return 0; }

	@Override
	public void onLoad(JSONObject prefs) throws Exception {
		super.onLoad(prefs);
		
		// The flattened component is preferred; otherwise both separate keys must exist or
		// getString throws and the load fails.
		if(prefs.has("cmp")) {
			ComponentName c = ComponentName.unflattenFromString(prefs.getString("cmp"));
			pname = c.getPackageName();
			cname = c.getClassName();
		} else {
			pname = prefs.getString("pname");
			cname = prefs.getString("cname");
		}
		
		Application application = (Application) getContext().getApplicationContext();
		app = application.findAppInfo(pname, cname);
		// If the activity is absent from the package manager too, app stays null.
		if(app == null) {
			try {
				ActivityInfo activityInfo = getContext().getPackageManager().getActivityInfo(new ComponentName(pname, cname), 0);
				app = application.addApplication(activityInfo, getContext().getPackageManager());
			} catch (PackageManager.NameNotFoundException e) {}
		}
	}		
	
	@Override
	public void onSave(JSONObject prefs) throws Exception {
		super.onSave(prefs);	
		// Empty names throw, so toJSONObject returns null instead of saving an unusable tile; null
		// names throw here as well.
		if(pname.length() > 0 && cname.length() > 0) prefs.put("cmp", new ComponentName(pname, cname).flattenToShortString()); 
		else throw new NullPointerException();
	}	
	
	@Override
	public void onAppInfo() { if(app != null) U.showAppInfo(getContext(), U.getPackageName(app.activityInfo)); }
	
	@Override
	public void onUninstall() { if(app != null) U.uninstall(getContext(), U.getPackageName(app.activityInfo)); }

	@Override
	protected Drawable getIcon() { return getIcon(getContext(), app); }
	
	@Override
	protected String getTitle() { return getLabel(getContext(), app); }	
	
	@Override
	public Intent getIntent() {
		// Null unless both names are non-empty.
		return pname != null && pname.length() > 0 && cname != null && cname.length() > 0 ? U.getActionMainIntentOf(pname,  cname) : null;
	}
	
	@Override
	public void onInstalledAppsChanged() {
		Application application = (Application) getContext().getApplicationContext();
		// The lookup is refreshed before the superclass handler runs, so a removed app leaves app
		// null and a reinstalled one is found again.
		app = application.findAppInfo(pname, cname);
		super.onInstalledAppsChanged();
	}	
	
	@Override
	public void onClicked(final MainActivity context) {
		if(app != null) {
			// The real tile is hidden while a bitmap copy, placed at the tile's offset in the
			// board, plays the launch animation, and the board is disabled meanwhile. The activity
			// starts when the animation ends; after 1600 ms the tile is shown and the board
			// re-enabled.
			if(P.tileAnimation(getContext())) {
				AnimationSet aniSet = createLaunchingAnimation();
				final Board b = (Board) getParent();
				final ImageView view = new ImageView(getContext());
				
				aniSet.setAnimationListener(new Animation.AnimationListener() {				
					@Override
					public void onAnimationStart(Animation animation) { }				
					@Override
					public void onAnimationRepeat(Animation animation) { }					
					@Override
					public void onAnimationEnd(Animation animation) {
						b.removeView(view);
						launchApp(context, true);
					}
				});
				
				setVisibility(INVISIBLE);
				view.setImageBitmap(createBitmap());
				ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.leftMargin = getLeft();
				params.topMargin = getTop();
				b.addView(view, params);
				
				view.startAnimation(aniSet);					
				b.setEnabled(false);				
				postDelayed(new Runnable() {
					@Override
					public void run() {
						setVisibility(VISIBLE);						
						b.setEnabled(true);						
					}
				}, 1600);
			} else launchApp(context, false);			
		} else {
			// No installed app: offer a market search when a package name is known.
			if(pname != null && pname.length() > 0) U.askToFindInMarket(((View) getParent()).getContext(), pname, null);
		}
	}
	
	@Override
	public void onVoiceCommand(MainActivity context) {
		// Voice launch skips the animation; without an app it falls back to onClicked and its
		// market prompt.
		if(app != null) launchApp(context, false);
		else onClicked(context);
	}
	
	/**
	 * Names are re-read from app.activityInfo, so app must be non-null. Only a successful start
	 * counts a run, and the custom transition is used only after the animation; on failure an
	 * installed package gets an error toast while a missing one prompts the market search.
	 */
	private void launchApp(MainActivity context, boolean sendPendingAni) {	
		String pname = U.getPackageName(app.activityInfo);
		String cname = U.getClassName(app.activityInfo);
			
		if(U.startActivitySafely(getContext(), this, getIntent())) {	
			if(sendPendingAni) context.overridePendingTransition(R.anim.app_in, R.anim.board_out);
			application.increaseRun(pname, cname);
		} else {
			try { 
				getContext().getPackageManager().getPackageInfo(pname, 0);
				context.showToast(R.string.msg03, Toast.LENGTH_LONG);
			} catch(PackageManager.NameNotFoundException e) {
				U.askToFindInMarket(((View) getParent()).getContext(), pname, null);
			}
		}
	}
	
	/**
	 * Combines a 0 to 90 degree 3D turn about the tile center, a scale to 80% of screen height,
	 * and a move left by the tile's left offset plus half its width and vertically until its
	 * center meets the screen's middle, all over 400 ms. E.g. a 400 px tall tile on a 2000 px
	 * screen scales by 2000 / 400 * 0.8 = 4.
	 */
	private AnimationSet createLaunchingAnimation()	{                              		
		AnimationSet aniSet = new AnimationSet(true);
		DisplayMetrics m = getContext().getResources().getDisplayMetrics();
		Rect r = U.getScreenRectOf(this);
		
		Animation ani = new Rotate3dAnimation(0f, 90f, getWidth() >> 1, getHeight() >> 1, 0f, false);
		aniSet.addAnimation(ani);		
		float scale = (float) m.heightPixels / (float) r.height() * 0.8f;
		ani = new ScaleAnimation(1, scale, 1, scale, r.width() >> 1, r.height() >> 1);
		aniSet.addAnimation(ani);		
		float x = (float) -r.width() / 2f;
		float y = (float) m.heightPixels / 2f - (float) r.height() / 2f;
		ani = new TranslateAnimation(0f, x - r.left, 0f, y - r.top);
		aniSet.addAnimation(ani);				
		aniSet.setDuration(400);
		
		return aniSet;                               
	}

	@Override
	public void onDrop(MainActivity context) { }
}
