/*
 * Adds no state or behaviour to Square; its one constructor passes the context straight to
 * Square's.
 */
package com.ss.squarehome.widget;

import android.content.Context;

import com.ss.squarehome.Square;

/**
 * Base of the app's own widget tiles (blank, photo show), which are not hosted app widgets.
 */
public abstract class SquareWidget extends Square {

	public SquareWidget(Context context) {
		super(context);
	}
}
