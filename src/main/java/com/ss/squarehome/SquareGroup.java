/*
 * Groups squares (tiles) under an optional label and lays them out as a block of columns on a
 * Board. assignSquarePositions packs the squares in list order into a grid of row-count rows, and
 * setTargetLayout turns those cells into pixel rectangles. animateLayout then moves the label and
 * squares toward those rectangles until none reports motion. Adding or removing squares calls
 * resetSquarePositions, so the next setTargetLayout repacks the grid. The label view is held only
 * weakly and is recreated on demand when a Context is supplied.
 */
package com.ss.squarehome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SquareGroup {
	private String label;
	private ArrayList<Square> squares = new ArrayList<Square>();
	private Rect rect = new Rect();
	/**
	 * Column index just past the last occupied cell, one entry per row; static, so every group
	 * reuses one array, which assignSquarePositions resizes and zeroes on each call.
	 */
	private static int[] right;
	private Rect out = new Rect();
	private int left = 0;
	/**
	 * Width of the packed grid in columns; 0 means the positions are stale and must be recomputed.
	 */
	private int length = 0;
	/**
	 * True once the label and squares have reached their targets, so further animate or relayout
	 * calls are skipped.
	 */
	private boolean done = false;
	private WeakReference<Label> refLabel;
	
	public SquareGroup() {
	}
	
	public SquareGroup(SquareFolder folder) {
		this();
		folder.addSquaresTo(squares);
	}

	public SquareGroup(Context context, JSONObject o) throws JSONException {
		this();

		if (o.has("label"))
			label = o.getString("label");
		JSONArray a = o.getJSONArray("squares");
		for(int i = 0; i < a.length(); i++) {
			Square s = Square.createSquare(context, a.getJSONObject(i));
			if (s != null) {
				squares.add(s);
				s.setGroup(this);
			}
		}
	}
	
	public SquareGroup(Context context, SquareFolder sFolder) {
		this();
		label = sFolder.getLabel();
		squares.addAll(sFolder.getSquares());
		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			s.setGroup(this);
			s.setVisibility(View.VISIBLE);				
		}
	}
	
	public JSONObject toJSONObject() throws JSONException {
		JSONObject result = new JSONObject();
		if (label != null && label.length() > 0)
			result.put("label", label);
		
		JSONArray a = new JSONArray();
		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			JSONObject o = s.toJSONObject();
			if (o != null)
				a.put(o);
		}
		result.put("squares", a);
		return result;
	}
	
	public String getLabel() {
		return label == null ? "" : label; 
	}
	
	public void setLabel(String l) {
		label = l;		
		// A null context never creates a view, so this only updates a label that already exists.
		Label lView = getLabelView(null);
		if (lView != null)
			lView.setText(label);
	}
	
	public int size() {
		return squares.size();
	}
	
	public void attachViewsTo(Board board) {
		attachLabelTo(board);

		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);			
			board.addView(s);
			s.onAttachedToParent();
		}		
	}
	
	public void attachLabelTo(Board board) {
		Label labelView = getLabelView(board.getContext());
		labelView.setVisibility(View.VISIBLE);
		labelView.setText(label);
		if (labelView.getParent() != null)
			((ViewGroup)labelView.getParent()).removeView(labelView);
		board.addView(labelView);
	}
	
	/**
	 * Returns null when no context is given and the weakly held label was never made or has been
	 * collected; with a context, a fresh Label is created instead.
	 */
	public Label getLabelView(Context context) {
		if (refLabel == null || refLabel.get() == null) {
			if (context == null)
				return null;
			refLabel = new WeakReference<Label>(new Label(context));
		}
		return refLabel.get();
	}
	
	public int getLeft() {
		return left;
	}

	public int getRight() {
		return left + getWidth();
	}
	
	public void resetSquarePositions() {
		left = 0;
		length = 0;
		done = false;
	}
	
	/**
	 * Sorts by column, then by row within a column, so list order matches on-screen order; each
	 * square then recomputes its onTop flag from its predecessor.
	 */
	public void normalize() {
		Collections.sort(squares, new Comparator<Square>() {
			@Override
			public int compare(Square a, Square b) {
				return a.left() < b.left() ? -1 : a.left() > b.left() ? 1 : a.top() - b.top();
			}});

		Square prev = null;
		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			s.updateOnTop(prev);
			prev = s;
		}		
	}
	
	/**
	 * Greedy packing that fills columns top to bottom, e.g. with 4 rows a 2x2 square lands at
	 * (0,0) and sets right[0] and right[1] to 2. A following 1x1 skips rows 0 and 1 and lands at
	 * (0,2).
	 */
	private void assignSquarePositions(int rowNum) {
		if (right == null || right.length != rowNum)
			right = new int[rowNum];
		for(int i=0;i<right.length;i++)
			right[i] = 0;
		
		int w = 0;
		
		int l = 0;
		int t = 0;
		Square prev = null;
		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			boolean onTop = false;
			if (s.onTop()) {
				// A square marked onTop starts a new column unless the previous square has
				// pullNext set, which lets it follow straight on.
				if (prev == null || !prev.pullNext())
					onTop = true;
			}
			// Skip occupied cells, and for an onTop square also skip the previous square's column;
			// past the last row, move to row 0 of the next column.
			while(right[t] > l || (onTop && prev != null && prev.left() == l)) {
				if (++t >= rowNum) {
					t = 0;
					l++;
				}
			}
			s.setPosition(l, t);
			int nextTop = t + s.heightNum(); 
			while(t < nextTop) {
				right[t] = l + s.widthNum();
				if (right[t] > w)
					w = right[t];

				// Stop claiming rows early when the grid ends or the next row is already taken, so
				// a tall square may get fewer rows than it asks for.
				if (++t == rowNum || right[t] > l)
					break;
			}
			
			// Rows actually reserved, which can be less than heightNum when the loop above broke
			// early.
			int maxHeightBasedOnRow = t - s.top(); 
			s.setMaxHeightNum(maxHeightBasedOnRow);
			
			// wrap to the next column after the last row
			if (t >= rowNum) { 
				t = 0; 
				l++;
			}
			prev = s;
		}
		// At least one column, so an empty group still takes up one square of width.
		length = Math.max(1, w);
	}
	
	public int getWidth() {
		return length * Square.getSquareSize();
	}
	
	public boolean setTargetLayout(int left, int top) {
		// Nothing to do if the group already settled at this left edge with a valid packing.
		if (done && left == this.left && length > 0)
			return false;
		
		if (length == 0)
			assignSquarePositions(P.getRowNum());

		this.left = left;

		done = false;
		
		Label lView = getLabelView(null);
		if (lView != null)
			lView.setTargetLayout(left, 0, left + getWidth(), top);

		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			int l = left + s.left() * Square.getSquareSize();
			int t = top + s.top() * Square.getSquareSize();
			int r = l + s.measureWidth();
			int b = t + s.measureHeight();
			s.setTargetLayout(l, t, r, b);
		}
		// done was just cleared, so this returns true whenever new targets were assigned.
		return !done;
	}
	
	public void clearLayoutAnimation(Board board) {
		Label lView = getLabelView(null);
		if (lView != null)
			lView.clearLayoutAnimation();
	
		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			s.clearLayoutAnimation();
		}
		
		done = true;
	}
	
	public boolean animateLayout() {
		if (done)
			return false;

		done = true;
		
		Label lView = getLabelView(null);
		if (lView != null) {
			// done stays true only if neither the label nor any square is still moving; the return
			// value tells the caller to keep animating.
			done = !lView.animateLayout();				
		}
		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);			
			if (s.animateLayout())
				done = false;				
		}
		return !done;
	}
	
	public void addToProperPosition(Board b, Square s, int x, int y) {			
		// Shifts the drop point back by half a square per extra cell, e.g. with 100px squares a
		// 2x2 square moves 50px left and up, to the centre of its top-left cell.
		int offset = Square.getSquareSize() >> 1;
		x = x - (s.widthNum() - 1) * offset;
		y = y - (s.heightNum() - 1) * offset;
		
		// Drops to the left of the group's right edge, less a quarter square, insert within the
		// group; drops further right append the square as the start of a new column.
		if (x <= left + getWidth() - Square.getSquareSize() / 4) {
			for(int i=0;i<squares.size();i++) {
				Square child = squares.get(i);
				child.getTargetLayout(rect);
				// Dropping onto a child inserts before it and copies its column-start state, so
				// the new square takes that column's place.
				if (rect.contains(x, y)) {
					if (child.onTop()) {
						s.setOnTop(true);
						s.setPullNext(true);
					} else {
						s.setOnTop(false);
						s.setPullNext(false);
					}
					addAt(b, s, i);
					return;
				} else if (rect.left > x) {
					s.setOnTop(false);
					s.setPullNext(false);
					addAt(b, s, i);
					return;
				}
			}
			s.setOnTop(false);
			s.setPullNext(false);
			add(b, s);
		} else {
			s.setOnTop(true);
			s.setPullNext(false);
			add(b, s);
		}
	} 
	
	public int indexOf(Square s) {
		return squares.indexOf(s);
	}
	
	public void remove(Board b, Square s) {
		if (squares.remove(s)) {
			b.removeView(s);
			s.setGroup(null);
			
			resetSquarePositions();
		}
	}

	public void removeLabel(Board b) {
		Label lView = getLabelView(null);
		if (lView != null)
			b.removeView(lView);
	}

	public void add(Board b, Square s) {
		b.addView(s);
		squares.add(s);
		s.setGroup(this);

		resetSquarePositions();
	}

	public void addAt(Board b, Square s, int i) {
		if (i < 0 || i > squares.size())
			add(b, s);
		else {
			b.addView(s);
			squares.add(i, s);
			s.setGroup(this);
		
			resetSquarePositions();
		}
	}

	public void deleteAll(Board b) {
		Label lView = getLabelView(null);
		if (lView != null)
			b.removeView(lView);
	
		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			b.removeView(s);
			s.onDelete();
			s.setGroup(null);
		}
		refLabel = null;
		squares.clear();
		resetSquarePositions();
	}

	public void fadeIn(Context context) {
		Animation ani = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		ani.setDuration(300);
		Label lView = getLabelView(null);
		if (lView != null) {
			lView.startAnimation(ani);
		}

		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			s.startAnimation(ani);				
		}
	}
	
	public void getSquares(List<Square> out) {
		out.addAll(squares);
	}

	public boolean contains(Square s) {
		return squares.contains(s);
	}
	
	/**
	 * A shallow copy: the new group shares the same Square objects and label reference, only the
	 * list is new.
	 */
	public SquareGroup copy() {
		SquareGroup g = new SquareGroup();
		g.label = label;
		g.refLabel = refLabel;
		g.squares.addAll(squares);
		return g;
	}
	
	public void restore(Board b) {		
		// Recreates the label from the board's context if it was collected, so refLabel is
		// non-null for the next two lines.
		b.addView(getLabelView(b.getContext()));
		refLabel.get().setVisibility(View.VISIBLE);
		refLabel.get().setText(label);
		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			s.setGroup(this);
			b.addView(s);
		}
	}
	
	/**
	 * Moves from and every square after it into a new group; from must be in this group. The index
	 * is not advanced because each remove shifts the next square into slot i.
	 */
	protected SquareGroup divideFrom(Board b, Square from) {
		SquareGroup g = new SquareGroup();
		for(int i=squares.indexOf(from);i<squares.size();) {
			Square s = squares.get(i);
			remove(b, s);
			g.add(b, s);
		}
		b.addView(g.getLabelView(b.getContext()));
		return g;
	}

	public View findView(int downX, int downY) {
		Label label = getLabelView(null);
		if (label != null) {
			label.getTargetLayout(out);
			if (out.contains(downX, downY))
				return label;
		}
		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			s.getTargetLayout(out);
			if (out.contains(downX, downY))
				return s;
		}
		
		return null;
	}	
	
	/**
	 * Returns the smallest index removed, or Integer.MAX_VALUE when nothing was checked.
	 */
	public int removeAllSelectedSquares(Board board, List<Square> removed) {
		int min = Integer.MAX_VALUE;
		int start = removed == null ? 0 : removed.size();
		
		// Walks backward so removals don't shift unvisited indices. Inserting at start keeps the
		// removed list in original order.
		for(int i=squares.size()-1;i>=0;i--) {
			Square s = squares.get(i);
			if (!s.isChecked())
				continue;

			if (i < min)
				min = i;
			if (removed != null)
				removed.add(start, s);
			
			remove(board, s);
			s.setChecked(false);
		}
		
		return min;
	}

	public int countSelectedSquares() {
		int count = 0;
		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			if (s.isChecked())
				count++;
		}
		
		return count;		
	}

	public void selectAllSquares(Board board) {
		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			s.setChecked(true);
		}
	}

	public void onSquareSizeChanged() {
		Label lView = getLabelView(null);
		if (lView != null) {
			T.applyLabelStyle(lView.getContext(), lView);
		}

		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			s.onSquareSizeChanged();
		}
	}

	public void onIconSizeChanged() {
		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			s.onIconSizeChanged();
		}
	}

	public boolean isSquareExist(Intent intent) {
		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			if (s instanceof SquareFolder) {
				if (((SquareFolder)s).isSquareExist(intent))
					return true;
			} else if (s instanceof SquareForm) {
				try {
					// Compares intents by their URI form; a failure here (such as a missing
					// intent) just counts as no match.
					if (((SquareForm)s).getIntent().toUri(0).equals(intent.toUri(0)))
						return true;
				} catch(Exception e) {
				}
			}
		}
		return false;
	}

	public void onInstalledAppsChanged() {
		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			s.onInstalledAppsChanged();
		}
	}

	public void onVisibilityChanged(boolean shown, boolean behind) {
		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);			
			s.onVisibilityChanged(shown, behind);
		}

		if (!shown) {
			Label lView = getLabelView(null);
			if (lView != null)
				lView.clearLayoutAnimation();
		}		
	}

	public void startLiveAnimations(long startDelay) {
		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			// Adds a random stagger of up to 300 ms so squares don't all start animating at once.
			s.startLiveAnimation(startDelay + (long)(300 * Math.random()));				
		}
	}

	public void onLockedChanged() {
		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			s.onLockedChanged();
		}
	}

	public void onMediaMounted() {
		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			s.onMediaMounted();
		}
	}

	public Square findSquareBySpokenLabel(String label) {
		for(int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			
			if (s instanceof SquareForm) {
				// Only the square's label is stripped of symbols; the caller passes the spoken
				// text already in comparable form.
				if (VoiceCommand.clearSymbols(((SquareForm)s).getLabel()).equalsIgnoreCase(label))
					return s;
			} else if (s instanceof SquareFolder) {
				// Searches inside folders recursively and returns the inner square, not the
				// folder.
				s = ((SquareFolder)s).findSquareBySpokenLabel(label); 
				if (s != null)
					return s;
			}
		}
		
		return null;
	}
}
