package com.ss.squarehome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A plain grid page of the app drawer (shortcuts, widgets); the pages implement the drawer
 * calls themselves.
 */
public abstract class StdAppDrawerListView extends GridView implements AppDrawerListView {

	public StdAppDrawerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
