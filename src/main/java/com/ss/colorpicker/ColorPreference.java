/*
 * A Preference that stores one int colour. The default comes from the XML attribute, or from
 * storage once it has been persisted. A click opens ColorPickerDialog, and a picked colour that
 * the change listener accepts is persisted and redrawn in the widget swatch.
 */
package com.ss.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.ss.squarehome.R;

/**
 * Stores a colour (an ARGB int) under its key, picked with ColorPickerDialog. The widget
 * (l_cp_pref_widget) shows the colour.
 */
public class ColorPreference extends Preference {
	private int color = 0;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.l_cp_pref_widget);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Read as an integer, with 0 when the attribute has no usable value.
		return a.getInteger(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// The default is only shown, not written: the reader's getter has the same default.
		color = restorePersistedValue ? getPersistedInt(color) : (Integer) defaultValue;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
		persistInt(color);
		// notifyChanged makes the list rebind, so onBindView repaints the swatch.
		notifyChanged();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		View preview = view.findViewById(R.id.preview);
		if (preview != null)
			preview.setBackgroundColor(color);
	}

	@Override
	protected void onClick() {
		ColorPickerDialog.show(getContext(), getTitle(), color, new ColorPickerDialog.OnColorPickedListener() {
			@Override
			public void onColorPicked(int picked) {
				// The change listener may veto the colour; it is stored only when accepted.
				if (callChangeListener(picked))
					setColor(picked);
			}
		});
	}
}
