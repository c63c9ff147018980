/*
 * Drawer entry for a shortcut provider or for a fixed label and icon. Label and icon are loaded
 * from the activity info on first use and then kept, the component is rebuilt from it on each
 * call, and prepareSquare hands this entry to a new SquareShortcut stored in the inherited square
 * field.
 */
package com.ss.squarehome;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;

import com.ss.iconpack.IconPack;

/**
 * A shortcut provider: an activity answering ACTION_CREATE_SHORTCUT. A placeholder made with a
 * label and an icon has no activityInfo.
 */
public class ShortcutInfo extends DrawerItem {

	public ActivityInfo activityInfo;

	private String label;
	private Drawable icon;

	public ShortcutInfo(String label, Drawable icon) {
		this.label = label;
		this.icon = icon;
	}

	ShortcutInfo(ActivityInfo activityInfo) {
		this.activityInfo = activityInfo;
	}

	public String getLabel(Context context) {
		if (label == null && activityInfo != null) {
			CharSequence l = activityInfo.loadLabel(context.getPackageManager());
			// A missing label becomes "", so the lookup runs only once.
			label = l == null ? "" : l.toString();
		}
		return label;
	}

	/**
	 * The icon pack's icon for the provider, or its own icon; loaded once and kept.
	 */
	public synchronized Drawable getIcon(Context context) {
		// A placeholder never loads and returns the icon it was given, which may be null.
		if (icon == null && activityInfo != null)
			icon = IconPack.getIcon(context, activityInfo.loadIcon(context.getPackageManager()), getComponent());
		return icon;
	}

	/**
	 * @return the create-shortcut activity, null for a placeholder
	 */
	public ComponentName getComponent() {
		if (activityInfo == null)
			return null;
		// A new ComponentName is built on every call.
		return new ComponentName(U.getPackageName(activityInfo), U.getClassName(activityInfo));
	}

	/**
	 * Builds the tile the board takes; it is configured through the provider after the drop.
	 */
	public void prepareSquare(Context context) {
		square = new SquareShortcut(context, this);
	}
}
