/*
 * Builds an alert dialog in which a saturation/value field, a hue bar, an opacity bar and a hex
 * text box all edit one colour, kept as color and as hsv plus alpha. show inflates the layout and
 * creates the three views as inner-class instances so they read and write the picker's own hsv and
 * alpha. It wires the text watcher and then draws once. A touch rebuilds color from hsv and alpha
 * and rewrites the text, while valid typed text goes through setColor and redraws without touching
 * the text. The updating flag stops the watcher from reacting to the dialog's own setText.
 */
package com.ss.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ss.squarehome.R;

/**
 * Colour picker dialog (layout l_cp_color_picker_dlg): saturation/value field, hue bar, opacity bar
 * and an editable #AARRGGBB text, all kept in step.
 */
public class ColorPickerDialog {

	public interface OnColorPickedListener {
		void onColorPicked(int color);
	}

	/**
	 * Hue is hsv[0] (0 to 360), saturation hsv[1] (0 to 1) and value hsv[2] (0 to 1);
	 * ColorView.onDraw reads them and its touches write them.
	 */
	private final float[] hsv = new float[3];
	/**
	 * Alpha from 0 to 255 is kept apart from hsv, because Color.colorToHSV uses only the RGB part.
	 */
	private int alpha;
	/** The picked colour; hsv and alpha follow it, touches rebuild it from them. */
	private int color;
	private ColorView field, hue, opacity;
	private View preview;
	private EditText editARGB;
	/**
	 * True while update writes the text, so afterTextChanged does not parse the dialog's own
	 * output back in.
	 */
	private boolean updating = false;

	private ColorPickerDialog(int color) {
		setColor(color);
	}

	/**
	 * Both forms come from the int, for example 0x80FF0000 gives hsv {0, 1, 1} and alpha 128.
	 */
	private void setColor(int color) {
		this.color = color;
		Color.colorToHSV(color, hsv);
		alpha = Color.alpha(color);
	}

	private int getColor() {
		return color;
	}

	/**
	 * Shows the picker starting at color; listener gets the colour when OK is pressed.
	 */
	public static AlertDialog show(Context context, CharSequence title, int color, final OnColorPickedListener listener) {
		final ColorPickerDialog picker = new ColorPickerDialog(color);
		View view = View.inflate(context, R.layout.l_cp_color_picker_dlg, null);
		// The views are inner-class instances of this picker so they share its hsv and alpha.
		picker.field = picker.new ColorView(context, ColorView.FIELD);
		picker.hue = picker.new ColorView(context, ColorView.HUE);
		picker.opacity = picker.new ColorView(context, ColorView.OPACITY);
		((ViewGroup) view.findViewById(R.id.frameColorField)).addView(picker.field, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		((ViewGroup) view.findViewById(R.id.frameHueBar)).addView(picker.hue, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		((ViewGroup) view.findViewById(R.id.frameOpacityBar)).addView(picker.opacity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		picker.preview = view.findViewById(R.id.preview);
		picker.editARGB = (EditText) view.findViewById(R.id.editARGB);
		picker.editARGB.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!picker.updating)
					picker.onTextChanged(s.toString());
			}
		});
		// Fills the text box, the preview and the bars with the starting colour before the dialog
		// is shown.
		picker.update(true);

		AlertDialog dlg = new AlertDialog.Builder(context)
			.setTitle(title)
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Sends the colour as it stands at OK; Cancel sends nothing.
					listener.onColorPicked(picker.getColor());
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create();
		dlg.show();
		return dlg;
	}

	/**
	 * @return the colour of "#AARRGGBB" or "#RRGGBB" (opaque), or null if it is not one
	 */
	static Integer parseColor(String text) {
		// Long is used because eight hex digits can exceed Integer.MAX_VALUE. For example
		// "#80FF0000" parses to 0x80FF0000, and the int cast keeps that bit pattern; "FF0000" is
		// ORed with 0xff000000 to give opaque red.
		String s = text.trim();
		if (s.startsWith("#"))
			s = s.substring(1);
		if (s.length() != 6 && s.length() != 8)
			return null;
		try {
			long v = Long.parseLong(s, 16);
			return s.length() == 6 ? (int) (0xff000000L | v) : (int) v;
		}
		catch (NumberFormatException e) {
			// Bad digits give null, so the caller keeps the last valid colour.
			return null;
		}
	}

	private void onTextChanged(String text) {
		Integer color = parseColor(text);
		if (color != null) {
			setColor(color);
			// Passing false leaves the text alone, so the text being typed is not rewritten under
			// the user's cursor.
			update(false);
		}
	}

	/**
	 * Redraws the views after a change; the text is rewritten unless it is the source.
	 */
	private void update(boolean text) {
		updating = true;
		if (text)
			editARGB.setText(String.format("#%08X", getColor()));
		preview.setBackgroundColor(getColor());
		field.invalidate();
		hue.invalidate();
		opacity.invalidate();
		updating = false;
	}

	/**
	 * One of the three touch areas of the picker.
	 */
	private class ColorView extends View {
		static final int FIELD = 0;
		static final int HUE = 1;
		static final int OPACITY = 2;

		private final int type;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);

		ColorView(Context context, int type) {
			super(context);
			this.type = type;
			marker.setStyle(Paint.Style.STROKE);
			marker.setStrokeWidth(3f);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// There is nothing to draw before layout, and zero-length gradients would be
			// meaningless.
			int w = getWidth(), h = getHeight();
			if (w == 0 || h == 0)
				return;
			// Both bars draw their marker in the vertical middle; only the field sets its own y.
			float x, y = h / 2f;
			switch (type) {
			case FIELD:
				// saturation grows to the right, value falls downwards
				int pure = Color.HSVToColor(new float[] { hsv[0], 1f, 1f });
				Shader sat = new LinearGradient(0, 0, w, 0, Color.WHITE, pure, Shader.TileMode.CLAMP);
				Shader val = new LinearGradient(0, 0, 0, h, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
				// MULTIPLY combines white-to-hue across with white-to-black down, so the top row
				// runs from white to the pure hue and the bottom row is black.
				paint.setShader(new ComposeShader(sat, val, PorterDuff.Mode.MULTIPLY));
				canvas.drawRect(0, 0, w, h, paint);
				// For example saturation 0.5 and value 0.25 in a 200x100 field put the marker at
				// (100, 75).
				x = hsv[1] * w;
				y = (1f - hsv[2]) * h;
				break;
			case HUE:
				// Seven stops at 0, 60 and so on up to 360 run from red back to red; with null
				// positions they are spread evenly.
				int[] colors = new int[7];
				for (int i = 0; i < colors.length; i++)
					colors[i] = Color.HSVToColor(new float[] { i * 60f, 1f, 1f });
				paint.setShader(new LinearGradient(0, 0, w, 0, colors, null, Shader.TileMode.CLAMP));
				canvas.drawRect(0, 0, w, h, paint);
				x = hsv[0] / 360f * w;
				break;
			default:
				int opaque = Color.HSVToColor(hsv);
				// Masking off the alpha gives the same RGB fully transparent, so the bar fades
				// from clear to opaque. HSVToColor without an alpha argument gives an opaque
				// colour.
				paint.setShader(new LinearGradient(0, 0, w, 0, opaque & 0x00ffffff, opaque, Shader.TileMode.CLAMP));
				canvas.drawRect(0, 0, w, h, paint);
				x = alpha / 255f * w;
				break;
			}
			// The marker is black on bright colours and white on dark ones, judged by value only.
			marker.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
			if (type == FIELD)
				canvas.drawCircle(x, y, 8f, marker);
			else
				canvas.drawRect(x - 3f, 0, x + 3f, h, marker);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Keeps scrolling parents from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				// Dividing by at least 1 avoids a zero divisor before layout. The clamp to 0 to 1
				// pins a finger that is outside the view to the nearest edge.
				float fx = Math.max(0f, Math.min(1f, event.getX() / Math.max(1, getWidth())));
				float fy = Math.max(0f, Math.min(1f, event.getY() / Math.max(1, getHeight())));
				switch (type) {
				case FIELD:
					hsv[1] = fx;
					hsv[2] = 1f - fy;
					break;
				case HUE:
					// 360 is the same hue as 0
					hsv[0] = Math.min(fx * 360f, 359.9f);
					break;
				default:
					// For example fx 0.5 gives round(127.5) = 128.
					alpha = Math.round(fx * 255f);
					break;
				}
				// Builds the colour from the components instead of calling setColor, so the hue is
				// kept even when saturation or value is 0, where converting back would lose it.
				color = Color.HSVToColor(alpha, hsv);
				update(true);
				return true;
			}
			// Other actions, such as the release, get the default View handling.
			return super.onTouchEvent(event);
		}
	}
}
