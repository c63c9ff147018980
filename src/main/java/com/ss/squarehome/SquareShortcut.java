/*
 * Keeps a launcher square for an app shortcut: a launch Intent, an optional label and an optional
 * icon resource in another package, or a ShortcutInfo describing a shortcut not yet set up. While
 * no intent exists, clicks and drops ask the activity to configure the shortcut, and configure
 * fills the fields from the result's standard shortcut extras. onLoad and onSave move the same
 * fields to and from JSON. getIcon and getTitle work out what is shown from the stored data and
 * fall back to the ShortcutInfo.
 */
package com.ss.squarehome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.ss.iconpack.IconPack;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class SquareShortcut extends SquareForm {
	private ShortcutInfo shortcut;
	private Intent intent;
	private String label;
	private String iconPName;
	private String iconRName;
	
	public SquareShortcut(Context context) {
		super(context);
	}
	
	public SquareShortcut(Context context, ShortcutInfo info) {
		this(context);
		shortcut = info;
	}

	@Override
	public void onLoad(JSONObject o) throws Exception {
		super.onLoad(o);
		try {
			label = o.getString("label");
		} catch(JSONException e) {
			label = null;
		}
		try {
			intent = Intent.parseUri(o.getString("intent"), 0);
		} catch(JSONException e) {
			intent = null;
		} catch(URISyntaxException e) {
			intent = null;
		}
		
		try {
			iconPName = o.getString("iconPName");
		} catch(JSONException e) {
			iconPName = null;
		}
		try {
			iconRName = o.getString("iconRName");
		} catch(JSONException e) {
			iconRName = null;
		}
	}

	@Override
	public void onSave(JSONObject out) throws Exception {
		// An unconfigured shortcut cannot be saved; the exception reaches the caller before
		// anything is written.
		if (intent == null)
			throw new NullPointerException();
		
		super.onSave(out);
		
		if (label != null)
			out.put("label", label);
		
		if (intent != null)
			out.put("intent", intent.toUri(0));
		
		// The icon resource is stored only as a complete package and name pair.
		if (iconPName != null && iconRName != null) {
			out.put("iconPName", iconPName);
			out.put("iconRName", iconRName);
		}
	}	

	@Override
	public int getType() {
		return 3;
	}
	
	@Override
	public void onAppInfo() {
		if (intent != null && intent.getComponent() != null) 
			U.showAppInfo(getContext(), intent.getComponent().getPackageName());
		else if (shortcut != null)
			U.showAppInfo(getContext(), U.getPackageName(shortcut.activityInfo));
	}
	
	@Override
	public void onUninstall() {
		if (intent != null && intent.getComponent() != null)
			U.uninstall(getContext(), intent.getComponent().getPackageName());
		else if (shortcut != null)
			U.uninstall(getContext(), U.getPackageName(shortcut.activityInfo));
	}
	
	@Override
	public void onClicked(MainActivity activity) {
		if (intent == null) {
			if (shortcut != null)
				activity.configureShortcut(this);
		} else if (!U.startActivitySafely(activity, this, intent)) {
			ComponentName componentName = intent.getComponent();
			if (componentName != null) {
				try {
					getContext().getPackageManager().getPackageInfo(componentName.getPackageName(), 0);
					activity.showToast(R.string.msg03, Toast.LENGTH_LONG);
				} catch (PackageManager.NameNotFoundException e) {
					U.askToFindInMarket(((View)getParent()).getContext(), componentName.getPackageName(), null);
				}
			}
		} else {
			startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.launching));			
		}
	}

	@Override
	public void onVoiceCommand(MainActivity activity) {
		if (intent != null)
			U.startActivitySafely(activity, null, intent);
	}

	@Override
	public void onDrop(MainActivity activity) {
		if (intent == null)
			activity.configureShortcut(this);
	}

	public ShortcutInfo getShortcutInfo() {
		return shortcut;
	}

	/**
	 * Returns true only when the result holds a shortcut intent; the icon resource is cleared when
	 * absent so a stale one is not kept.
	 */
	public boolean configure(Intent data) {
		label = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		try {
			// The standard shortcut extras. Missing extras, or a missing shortcut intent, are
			// reported as false.
			intent = (Intent) data.getExtras().get(Intent.EXTRA_SHORTCUT_INTENT);
			if (intent == null) return false;
			Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) data.getExtras().get(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			if (iconResource != null) {
				iconPName = iconResource.packageName;
				iconRName = iconResource.resourceName;
			} else {
				iconPName = null;
				iconRName = null;
			}
			forceUpdate();
		} catch(NullPointerException e) {
			return false;
		}
		return true;
	}

	@Override
	protected Drawable getIcon() {
		Drawable d = null;
		
		Context context = getContext();
		if (intent != null) {
			try {				
				PackageManager pm = context.getPackageManager();
				
				// Prefers the icon resource named by the shortcut, looked up in that package's
				// resources, over the target activity's own icon.
				if (iconPName != null && iconRName != null) {
					Resources resources = pm.getResourcesForApplication(iconPName);
					if (resources != null) {
						int iconId = resources.getIdentifier(iconRName, null, null);
						if (iconId != 0) d = resources.getDrawable(iconId);
					}
				}
				
				if (d == null)
					d = pm.getActivityIcon(intent);
			} catch (Exception e) {
			}
		}

		if (d == null)
			d = getIcon(context, shortcut);
		else 
			d = IconPack.getIcon(context, d, intent.getComponent());
		
		return d;
	}
	
	@Override
	protected String getTitle() {
		// For contact shortcuts the current contact name wins over the saved label, so renamed
		// contacts show correctly.
		String lookupKey = U.getLookupKey(getContext(), intent);

		String lbl;
		if (lookupKey != null) {
			lbl = U.queryContactNameByLookupKey(getContext(), lookupKey);
			if (lbl != null)
				return lbl;				
		}
		
		lbl = label == null ? getLabel(getContext(), shortcut) : label;
		return lbl;
	}

	@Override
	public Intent getIntent() {
		return intent;
	}
	
	public void onContactsChanged() {
		// Redraws only shortcuts that point at a contact, since their title comes from the
		// contacts data.
		if (U.intentToContact(intent)) 
			forceUpdate();
	}
}
