package com.ss.squarehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ss.colorpicker.ColorPickerDialog;

/**
 * Colours of one tile style. The key is "tileStyle1".."tileStyle15"; style n writes the ints that T
 * reads for index n-1: "tileText1_", "tileText2_" and "tileBackground_" + (n-1). Reset removes
 * them, so the theme's look applies again.
 */
@SuppressWarnings("deprecation")
public class TileStylePreference extends Preference {
	private static final String KEY_PREFIX = "tileStyle";

	private Integer text1, text2, background;
	private View framePreview;

	public TileStylePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The three values are written under P's keys.
		setPersistent(false);
	}

	/**
	 * @return style index 0..14 from the key
	 */
	private int getIndex() {
		return Integer.parseInt(getKey().substring(KEY_PREFIX.length())) - 1;
	}

	private static Integer getStored(SharedPreferences prefs, String key) {
		return prefs.contains(key) ? prefs.getInt(key, 0) : null;
	}

	private int getText1Color() {
		return text1 != null ? text1 : T.getColor(getContext(), T.C_SQUARE_P1 + getIndex(), false);
	}

	private int getText2Color() {
		return text2 != null ? text2 : T.getColor(getContext(), T.C_SQUARE_S1 + getIndex(), false);
	}

	private Drawable getBackgroundDrawable() {
		return background != null ? new ColorDrawable(background) : T.getDrawable(getContext(), T.D_SQUARE_BG1 + getIndex(), false);
	}

	private int getBackgroundColor() {
		if (background != null)
			return background;
		Drawable d = getBackgroundDrawable();
		return d instanceof ColorDrawable ? ((ColorDrawable) d).getColor() : Color.GRAY;
	}

	private void updatePreview() {
		U.setBackground(framePreview, getBackgroundDrawable());
		((TextView) framePreview.findViewById(R.id.text1)).setTextColor(getText1Color());
		((TextView) framePreview.findViewById(R.id.text2)).setTextColor(getText2Color());
	}

	@Override
	protected void onClick() {
		final Context c = getContext();
		final int i = getIndex();
		SharedPreferences prefs = getSharedPreferences();
		text1 = getStored(prefs, P.KEY_TILE_TEXT1_PREFIX + i);
		text2 = getStored(prefs, P.KEY_TILE_TEXT2_PREFIX + i);
		background = getStored(prefs, P.KEY_TILE_BACKGROUND_PREFIX + i);

		View view = View.inflate(c, R.layout.dlg_tile_style, null);
		framePreview = view.findViewById(R.id.framePreview);
		updatePreview();

		view.findViewById(R.id.btnText1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorPickerDialog.show(c, c.getString(R.string.text1), getText1Color(), new ColorPickerDialog.OnColorPickedListener() {
					@Override
					public void onColorPicked(int color) {
						text1 = color;
						updatePreview();
					}
				});
			}
		});
		view.findViewById(R.id.btnText2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorPickerDialog.show(c, c.getString(R.string.text2), getText2Color(), new ColorPickerDialog.OnColorPickedListener() {
					@Override
					public void onColorPicked(int color) {
						text2 = color;
						updatePreview();
					}
				});
			}
		});
		view.findViewById(R.id.btnBackground).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorPickerDialog.show(c, c.getString(R.string.btn_background), getBackgroundColor(), new ColorPickerDialog.OnColorPickedListener() {
					@Override
					public void onColorPicked(int color) {
						background = color;
						updatePreview();
					}
				});
			}
		});
		view.findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				text1 = text2 = background = null;
				updatePreview();
			}
		});

		AlertDialog dlg = new AlertDialog.Builder(c)
			.setTitle(getTitle())
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor e = getSharedPreferences().edit();
					put(e, P.KEY_TILE_TEXT1_PREFIX + i, text1);
					put(e, P.KEY_TILE_TEXT2_PREFIX + i, text2);
					put(e, P.KEY_TILE_BACKGROUND_PREFIX + i, background);
					e.commit();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create();
		if (T.useLightTheme())
			dlg.setInverseBackgroundForced(true);
		dlg.show();
	}

	private static void put(SharedPreferences.Editor e, String key, Integer value) {
		if (value != null)
			e.putInt(key, value);
		else
			e.remove(key);
	}
}
