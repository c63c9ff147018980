/*
 * Keeps one target rectangle for a view and moves the view's margins and size toward it, either
 * one step per call to animateLayout, which returns false once nothing remains, or all at once
 * with clearLayoutAnimation.
 */
package com.ss.squarehome;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;

/**
 * Moves a view toward its target layout in easing steps. The layout is written to the view's
 * MarginLayoutParams (left and top margins, width and height), which Board measures and lays out
 * from.
 */
public class LayoutAnimator {
	private Rect target = new Rect();

	public LayoutAnimator() {
	}

	public void setTargetLayout(int l, int t, int r, int b) {
		target.set(l, t, r, b);
	}

	public void getTargetLayout(Rect out) {
		out.set(target);
	}

	/**
	 * One step: each of left, top, width and height covers a third of what is left, at least one
	 * pixel. From left 0 to 300 the steps give 100, 166, 210, ... Returns true while the view has
	 * not reached the target. A view with no size yet goes straight to the target.
	 */
	public boolean animateLayout(View v) {
		MarginLayoutParams p = getParams(v);
		// Negative sizes are the MATCH_PARENT and WRAP_CONTENT constants, which cannot be stepped,
		// so the view is snapped.
		if (p.width < 0 || p.height < 0) {
			clearLayoutAnimation(v);
			return false;
		}
		int l = step(p.leftMargin, target.left);
		int t = step(p.topMargin, target.top);
		int w = step(p.width, target.width());
		int h = step(p.height, target.height());
		// Already on target: nothing is written and no new layout is requested.
		if (l == p.leftMargin && t == p.topMargin && w == p.width && h == p.height)
			return false;

		p.leftMargin = l;
		p.topMargin = t;
		p.width = w;
		p.height = h;
		v.setLayoutParams(p);
		return l != target.left || t != target.top || w != target.width() || h != target.height();
	}

	/**
	 * Puts the view on the target at once.
	 */
	public void clearLayoutAnimation(View v) {
		MarginLayoutParams p = getParams(v);
		p.leftMargin = target.left;
		p.topMargin = target.top;
		p.width = target.width();
		p.height = target.height();
		v.setLayoutParams(p);
	}

	private static int step(int from, int to) {
		int d = to - from;
		if (d == 0)
			return to;
		// Near the end the third rounds to zero, so one pixel is forced: from 298 to 300 the steps
		// give 299, then 300.
		int s = d / 3;
		if (s == 0)
			s = d > 0 ? 1 : -1;
		return from + s;
	}

	/**
	 * Views without margin params get new params built from theirs, or wrap-content ones; these
	 * reach the view only through setLayoutParams.
	 */
	private static MarginLayoutParams getParams(View v) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp instanceof MarginLayoutParams)
			return (MarginLayoutParams) lp;
		else if (lp != null)
			return new MarginLayoutParams(lp);
		else
			return new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
