/*
 * Treats each descendant view whose resource entry name starts with "menu" as a menu item, found
 * by a depth-first walk that does not look inside an item. onFinishInflate attaches one shared
 * click listener to every item, and that listener forwards the item's id to the
 * OnMenuClickedListener. The other methods walk the tree again on each call, to set backgrounds,
 * enable or dim items, or detach everything in destroy. Items added after inflation get no click
 * listener from this class.
 */
package com.ss.utils;

import java.util.ArrayList;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A bar of menu items laid out in a row, inflated from a menu_* layout. Its items are the views
 * whose id is named "menu...": a click on one reports the item's view id.
 */
public class MenuBar extends LinearLayout {

	public interface OnMenuClickedListener {
		public void onMenuClicked(int viewId);
	}

	public interface DrawableCreator {
		/**
		 * A new drawable for each call: every item gets its own background.
		 */
		public Drawable create();
	}

	/**
	 * Alpha of a disabled item, applied on API 11 and later.
	 */
	private static final float ALPHA_DISABLED = 0.35f;

	private OnMenuClickedListener listener;
	/**
	 * One listener shared by all items. It reads listener at click time, so a listener set after
	 * inflation still takes effect.
	 */
	private OnClickListener onItemClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A disabled item takes no click, also when the click comes from performClick.
			if (listener != null && v.isEnabled())
				listener.onMenuClicked(v.getId());
		}
	};

	public MenuBar(Context context) {
		super(context);
	}

	public MenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		ArrayList<View> items = getItems();
		for (int i = 0; i < items.size(); i++) {
			View item = items.get(i);
			item.setOnClickListener(onItemClick);
		}
	}

	public void setOnMenuClickedListener(OnMenuClickedListener l) {
		listener = l;
	}

	/**
	 * The item paddings are kept; the drawable's own padding does not replace them.
	 */
	public void setMenuItemBackground(DrawableCreator creator) {
		ArrayList<View> items = getItems();
		for (int i = 0; i < items.size(); i++) {
			setBackgroundKeepingPaddings(items.get(i), creator.create());
		}
	}

	/**
	 * Enables or disables the item of that id; a disabled item is faded and takes no click.
	 */
	public void setEnabled(int id, boolean enabled) {
		// findViewById searches the whole bar, so a non-item view with that id is changed as well,
		// and a missing id is ignored.
		View item = findViewById(id);
		if (item != null)
			setItemEnabled(item, enabled);
	}

	/**
	 * The whole bar: every item follows.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// The bar is disabled too, then every item is set, even one that was disabled on its own
		// before.
		super.setEnabled(enabled);
		ArrayList<View> items = getItems();
		for (int i = 0; i < items.size(); i++) {
			setItemEnabled(items.get(i), enabled);
		}
	}

	/**
	 * Drops the listener and the item backgrounds; the bar is not used after this.
	 */
	public void destroy() {
		listener = null;
		ArrayList<View> items = getItems();
		for (int i = 0; i < items.size(); i++) {
			View item = items.get(i);
			// Each item loses its click listener and background, so none of them keeps calling
			// into this bar.
			item.setOnClickListener(null);
			setBackgroundKeepingPaddings(item, null);
		}
	}

	@SuppressLint("NewApi")
	private void setItemEnabled(View item, boolean enabled) {
		item.setEnabled(enabled);
		// setAlpha does not exist before API 11, so disabled items are not dimmed there.
		if (Build.VERSION.SDK_INT >= 11)
			item.setAlpha(enabled ? 1f : ALPHA_DISABLED);
	}

	@SuppressWarnings("deprecation")
	private static void setBackgroundKeepingPaddings(View v, Drawable d) {
		// Paddings are read before the background changes, because a background with its own
		// padding, or null, can change them; they are put back afterwards.
		int l = v.getPaddingLeft(), t = v.getPaddingTop(), r = v.getPaddingRight(), b = v.getPaddingBottom();
		// setBackground exists from API 16; older versions use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16)
			v.setBackground(d);
		else
			v.setBackgroundDrawable(d);
		v.setPadding(l, t, r, b);
	}

	private ArrayList<View> getItems() {
		ArrayList<View> items = new ArrayList<View>();
		findItems(this, items);
		return items;
	}

	private void findItems(ViewGroup group, ArrayList<View> out) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// An item's children are not searched, so an item nested inside another item is not
			// found.
			if (isItem(child))
				out.add(child);
			else if (child instanceof ViewGroup)
				findItems((ViewGroup) child, out);
		}
	}

	private boolean isItem(View v) {
		int id = v.getId();
		if (id == View.NO_ID)
			return false;
		try {
			// Views whose id the app's resources do not name, such as generated ids, throw here
			// and are not items.
			return getResources().getResourceEntryName(id).startsWith("menu");
		} catch (Resources.NotFoundException e) {
			return false;
		}
	}
}
