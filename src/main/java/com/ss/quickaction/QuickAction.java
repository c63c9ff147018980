/*
 * A popup bar of icon-and-label actions tied to an anchor view. Items are inflated into the tracks
 * container when added, and each click handler remembers its position and action id. show measures
 * the content, places it centred above or below the anchor within the screen, points the matching
 * arrow at the anchor, and chooses an animation by where the arrow lands. Dismissal, from an item
 * tap or from outside, is passed on to the optional dismiss listener.
 */
package com.ss.quickaction;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.squarehome.R;

/**
 * Popup bar of action items shown next to an anchor view. The bar opens above the anchor when
 * there is room for it, otherwise below; an arrow points at the anchor's centre. A tap on an item
 * reports its position and action id to the listener, then closes the bar.
 */
public class QuickAction implements PopupWindow.OnDismissListener {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private Context context;
	private PopupWindow window;
	private View root;
	private ViewGroup tracks;
	private ImageView arrowUp, arrowDown;
	/**
	 * Used only for its size, which gives each new item its 0-based position.
	 */
	private ArrayList<Integer> actionIds = new ArrayList<Integer>();
	private OnActionItemClickListener listener;
	private PopupWindow.OnDismissListener dismissListener;

	public QuickAction(Context context) {
		this.context = context;

		root = LayoutInflater.from(context).inflate(R.layout.quickaction, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);
		arrowUp = (ImageView) root.findViewById(R.id.arrow_up);
		arrowDown = (ImageView) root.findViewById(R.id.arrow_down);

		window = new PopupWindow(context);
		// A background is needed for touches outside the bar to close it.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setTouchable(true);
		// A focusable window receives key events, so the back key closes the bar.
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setContentView(root);
		window.setOnDismissListener(this);
	}

	/**
	 * Appends an item. icon may be null.
	 */
	public void addActionItem(final int actionId, CharSequence title, Drawable icon) {
		// Inflated with tracks as parent so the item's layout params apply, but not attached until
		// addView below.
		View item = LayoutInflater.from(context).inflate(R.layout.quickaction_action_item, tracks, false);
		ImageView iv = (ImageView) item.findViewById(R.id.iv_icon);
		TextView tv = (TextView) item.findViewById(R.id.tv_title);

		if (icon != null) iv.setImageDrawable(icon);
		else iv.setVisibility(View.GONE);
		if (title != null) tv.setText(title);
		else tv.setVisibility(View.GONE);

		// pos is fixed when the item is added: the first item reports 0, the second 1, and so on.
		final int pos = actionIds.size();
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) listener.onItemClick(QuickAction.this, pos, actionId);
				// The listener runs before the bar closes.
				dismiss();
			}
		});
		item.setFocusable(true);
		item.setClickable(true);

		tracks.addView(item);
		actionIds.add(actionId);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener l) {
		dismissListener = l;
	}

	/**
	 * Shows the bar at the anchor. Nothing is shown while the anchor is not attached to a window.
	 */
	public void show(View anchor) {
		// showAtLocation needs the anchor's window token, so a detached anchor shows nothing.
		if (anchor == null || anchor.getWindowToken() == null) return;

		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		int anchorLeft = loc[0], anchorTop = loc[1];
		int anchorBottom = anchorTop + anchor.getHeight();
		int anchorCenterX = anchorLeft + anchor.getWidth() / 2;

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		// AT_MOST gives the content's natural size, capped at the screen, so the bar can be placed
		// before it is shown.
		root.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
		int rootWidth = root.getMeasuredWidth();
		int rootHeight = root.getMeasuredHeight();

		// Centred on the anchor, kept inside the screen.
		int x = Math.max(0, Math.min(anchorCenterX - rootWidth / 2, screenWidth - rootWidth));
		// Above the anchor when it fits there, otherwise below it.
		boolean onTop = anchorTop >= rootHeight;
		// Below the anchor, the top is pulled up if needed so the whole bar stays on screen.
		// Example: screenHeight 1280, rootHeight 200, anchorBottom 1200 gives y = 1080.
		int y = onTop ? anchorTop - rootHeight : Math.min(anchorBottom, Math.max(0, screenHeight - rootHeight));

		// A bar above the anchor uses the down arrow at its bottom, and a bar below uses the up
		// arrow. anchorCenterX - x is the anchor's centre in bar coordinates.
		showArrow(onTop ? arrowDown : arrowUp, onTop ? arrowUp : arrowDown, anchorCenterX - x, rootWidth);
		setAnimationStyle(anchorCenterX - x, rootWidth, onTop);

		window.setWidth(rootWidth);
		window.setHeight(rootHeight);
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	private void showArrow(ImageView show, ImageView hide, int requestedX, int rootWidth) {
		int arrowWidth = show.getMeasuredWidth();
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) show.getLayoutParams();
		// The arrow is centred on the anchor but clamped inside the bar. Example: requestedX 100
		// and arrowWidth 20 give a margin of 90.
		p.leftMargin = Math.max(0, Math.min(requestedX - arrowWidth / 2, rootWidth - arrowWidth));
		show.setLayoutParams(p);
		show.setVisibility(View.VISIBLE);
		// INVISIBLE, not GONE, keeps the hidden arrow's space, so the height measured in show
		// still matches what is drawn.
		hide.setVisibility(View.INVISIBLE);
	}

	/**
	 * The bar grows out of the side of its arrow: left, right or centre quarter of its width.
	 */
	private void setAnimationStyle(int arrowX, int rootWidth, boolean onTop) {
		// Example: with rootWidth 300, arrowX 100 is above 75 and below 225, so the centre
		// animation is used.
		if (arrowX <= rootWidth / 4)
			window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
		else if (arrowX >= rootWidth * 3 / 4)
			window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
		else
			window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
	}

	public void dismiss() {
		// Guarded so that calling dismiss on a closed bar does nothing.
		if (window.isShowing()) window.dismiss();
	}

	@Override
	public void onDismiss() {
		// Forwarded for every way the window closes, including outside touches and the back key.
		if (dismissListener != null) dismissListener.onDismiss();
	}
}
