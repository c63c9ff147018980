/*
 * Stores an int preference chosen in a dialog with a seek bar. setValues fixes the range and step
 * count, and valueOf and progressOf convert between progress 0..n and values. onBindView shows the
 * stored value in the row's widget. onClick opens the dialog; on OK it asks the change listener
 * and only then persists the value and refreshes the row.
 */
package com.ss.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ss.squarehome.R;

/**
 * Preference of an int between min and max, chosen on a seek bar of n steps.
 * For example setValues(50, 150, 2) offers 50, 100 and 150.
 */
public class IntPreference extends Preference {

	/**
	 * The defaults give one step per unit from 0 to 100.
	 */
	private int min = 0, max = 100, n = 100;
	private int defaultValue = 0;

	public IntPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.int_pref_widtget);
	}

	/**
	 * Sets the range and the number of steps between min and max.
	 */
	public void setValues(int min, int max, int n) {
		this.min = min;
		this.max = max;
		// At least one step, so valueOf never divides by zero.
		this.n = Math.max(1, n);
		notifyChanged();
	}

	/**
	 * The value shown while nothing is stored under the key.
	 */
	@Override
	public void setDefaultValue(Object defaultValue) {
		super.setDefaultValue(defaultValue);
		if (defaultValue instanceof Integer) {
			this.defaultValue = (Integer) defaultValue;
			notifyChanged();
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is kept in the field as well, so getValue can fall back to it before
		// anything is persisted.
		defaultValue = a.getInt(index, defaultValue);
		return defaultValue;
	}

	private int getValue() {
		return getPersistedInt(defaultValue);
	}

	private int valueOf(int progress) {
		// Rounds to the nearest value: min 50, max 150, n 2 and progress 1 give 50 + round(100 * 1
		// / 2) = 100. When n does not divide the range the steps are uneven, e.g. 0..10 in 3 steps
		// gives 0, 3, 7, 10.
		return min + Math.round((float) (max - min) * progress / n);
	}

	private int progressOf(int value) {
		// An empty range has one position; this also avoids dividing by zero.
		if (max == min) return 0;
		// A stored value between steps snaps to the nearest step, and one out of range clamps to 0
		// or n. For example, 120 in 50..150 with n 2 gives round(1.4) = 1, shown as 100.
		int p = Math.round((float) (value - min) * n / (max - min));
		return Math.max(0, Math.min(n, p));
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView text = (TextView) view.findViewById(R.id.text);
		if (text != null)
			text.setText(Integer.toString(getValue()));
	}

	@Override
	protected void onClick() {
		View view = View.inflate(getContext(), R.layout.dlg_int_input, null);
		((TextView) view.findViewById(R.id.textMin)).setText(Integer.toString(min));
		((TextView) view.findViewById(R.id.textMax)).setText(Integer.toString(max));
		final TextView textValue = (TextView) view.findViewById(R.id.textValue);
		final SeekBar seek = (SeekBar) view.findViewById(R.id.seekValue);
		seek.setMax(n);
		// The dialog starts at the stored value snapped to a step, so its label can differ from
		// the row's text for an off-step value.
		seek.setProgress(progressOf(getValue()));
		textValue.setText(Integer.toString(valueOf(seek.getProgress())));
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				textValue.setText(Integer.toString(valueOf(progress)));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		new AlertDialog.Builder(getContext())
			.setTitle(R.string.dlg_title_input_int)
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int value = valueOf(seek.getProgress());
					// A listener returning false drops the value, and nothing is persisted.
					if (callChangeListener(value)) {
						persistInt(value);
						// Rebinds the row so its text shows the new value.
						notifyChanged();
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
