/*
 * A styled text view whose board position is a target rectangle held by its own LayoutAnimator;
 * the label's layout methods only forward to it, and it steps or snaps the label toward that
 * target.
 */
package com.ss.squarehome;

import android.content.Context;
import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * The label over a group of squares. Board places it like a square, through its target layout.
 */
public class Label extends TextView {
	private LayoutAnimator layoutAnimator = new LayoutAnimator();

	public Label(Context context) {
		super(context);
		T.applyLabelStyle(context, this);
	}

	public void setTargetLayout(int l, int t, int r, int b) {
		layoutAnimator.setTargetLayout(l, t, r, b);
	}

	public void getTargetLayout(Rect out) {
		layoutAnimator.getTargetLayout(out);
	}

	public boolean animateLayout() {
		return layoutAnimator.animateLayout(this);
	}

	public void clearLayoutAnimation() {
		layoutAnimator.clearLayoutAnimation(this);
	}

	public void fadeIn() {
		Animation ani = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		// A fixed 300 ms replaces the platform fade duration.
		ani.setDuration(300);
		startAnimation(ani);
	}

	/**
	 * A tap on the label starts renaming the group on the board that holds it.
	 */
	public void onClicked() {
		// Outside a Board a tap does nothing.
		if (getParent() instanceof Board)
			((Board) getParent()).startEditing(this);
	}
}
