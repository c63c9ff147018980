/*
 * A tile whose look is one of a fixed set of layouts, optionally fed by a DataProvider. The form
 * is a pair of layout index and provider id, chosen by setForm and kept in the tile's JSON with
 * only non-default values. The layout is inflated into the single child root and refreshed by
 * update, which caches icon and title until forceUpdate. The provider is started only while the
 * tile is on a board, shown and attached to a window, and stopped as soon as any of these ends.
 * Subclasses supply the default icon, title and intent; the rename and icon dialogs override them
 * per tile.
 */
package com.ss.squarehome;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.iconpack.PickIconActivity;
import com.ss.squarehome.provider.DataProvider;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Tile drawn in one of the forms of C.SQUARE_FORM: the layout square_layout_NN filled with the
 * tile's icon and label, plus, for a form with a data provider, the values the provider reads
 * from its source. Base of app and shortcut tiles, which give the icon, title and intent.
 * The label and the icon can be replaced per tile (onRename, onChangeIcon).
 */
public abstract class SquareForm extends Square {
	/**
	 * Indexed by the layout number kept as "layout" (C.SQUARE_FORM[i][0]).
	 */
	private static final int[] LAYOUTS = {
		R.layout.square_layout_00, R.layout.square_layout_01, R.layout.square_layout_02,
		R.layout.square_layout_03, R.layout.square_layout_04, R.layout.square_layout_05,
		R.layout.square_layout_06, R.layout.square_layout_07, R.layout.square_layout_08,
		R.layout.square_layout_09, R.layout.square_layout_10, R.layout.square_layout_11,
		R.layout.square_layout_12, R.layout.square_layout_13, R.layout.square_layout_14,
		R.layout.square_layout_15, R.layout.square_layout_16, R.layout.square_layout_17,
		R.layout.square_layout_18, R.layout.square_layout_19, R.layout.square_layout_20,
		R.layout.square_layout_21
	};

	/**
	 * Index into LAYOUTS; 0 is the default and is not saved.
	 */
	private int layout = 0;
	private int pId = DataProvider.STANDARD;
	private String pInfo = "";
	private String customLabel = null;
	private String customIcon = null;

	/**
	 * The inflated layout, the only child view; replaced on each inflation.
	 */
	private View root;
	private DataProvider provider = null;
	// Loaded on the first update and kept until forceUpdate.
	private Drawable icon = null;
	private String title = null;
	/**
	 * Used until applyColor is called.
	 */
	private int textColor = 0xffffffff, subTextColor = 0xffc0c0c0;
	// The provider listens to its source only while the tile is on a board, shown and in a window.
	private boolean onParent = false, shown = true, inWindow = false, active = false;

	public SquareForm(Context context) {
		super(context);
		// Layout 0 is inflated here; onLoad and setForm inflate again only when the layout
		// differs.
		inflateForm();
		applyStyle();
	}

	protected abstract Drawable getIcon();
	protected abstract String getTitle();
	public abstract Intent getIntent();

	@Override
	public void onLoad(JSONObject prefs) throws Exception {
		// onSave leaves out default values, so a missing key means the default.
		customLabel = prefs.has("customLabel") ? prefs.getString("customLabel") : null;
		customIcon = prefs.has("customIcon") ? prefs.getString("customIcon") : null;
		int layout = prefs.has("layout") ? prefs.getInt("layout") : 0;
		int pId = prefs.has("pId") ? prefs.getInt("pId") : DataProvider.STANDARD;
		// An unknown form falls back to the first standard one.
		if (layout < 0 || layout >= LAYOUTS.length || pId < 0 || pId >= DataProvider.COUNT) {
			// Layout and provider are reset together: a layout of 25, say, or an unknown pId gives
			// layout 0 with the standard provider.
			layout = 0;
			pId = DataProvider.STANDARD;
		}
		String pInfo = prefs.has("pInfo") ? prefs.getString("pInfo") : "";
		// update false: onAttachedToParent draws the tile once it reaches a board.
		setForm(layout, pId, pInfo, false);
	}

	@Override
	public void onSave(JSONObject prefs) throws Exception {
		if (layout != 0) prefs.put("layout", layout);
		if (pId != DataProvider.STANDARD) prefs.put("pId", pId);
		if (pInfo.length() > 0) prefs.put("pInfo", pInfo);
		if (customLabel != null) prefs.put("customLabel", customLabel);
		if (customIcon != null) prefs.put("customIcon", customIcon);
	}

	/**
	 * Takes the form of row C.SQUARE_FORM[row] with the given provider info. Returns true if the
	 * form or the info changed.
	 */
	public boolean setForm(int row, String pInfo) {
		// Column 0 of the row is the layout, column 1 the provider id.
		return setForm(C.SQUARE_FORM[row][0], C.SQUARE_FORM[row][1], pInfo, true);
	}

	private boolean setForm(int layout, int pId, String pInfo, boolean update) {
		if (pInfo == null) pInfo = "";
		// For example, the same layout and provider with a newly picked picture as info is a
		// change.
		boolean changed = layout != this.layout || pId != this.pId || !pInfo.equals(this.pInfo);
		// Also rebuilds an unchanged non-standard form that has no provider yet.
		if (changed || provider == null && pId != DataProvider.STANDARD) {
			// The old provider gets its onStop before it is replaced.
			setActive(false);
			// Compared before the fields are overwritten.
			boolean relayout = layout != this.layout;
			this.layout = layout;
			this.pId = pId;
			this.pInfo = pInfo;
			provider = DataProvider.create(this, pId);
			if (relayout) {
				inflateForm();
				applyStyle();
			}
			// Starts the new provider if the tile is already on a board, shown and in a window.
			updateActive();
			if (update) update();
		}
		// Reports changed values only, not whether a rebuild took place.
		return changed;
	}

	public DataProvider getDataProvider() {
		return provider;
	}

	/**
	 * Kept as "pInfo", e.g. the picked picture of the user image form.
	 */
	public String getProviderInfo() {
		return pInfo;
	}

	public void setProviderInfo(String info) {
		pInfo = info == null ? "" : info;
		// The provider is not restarted; only its values are bound again.
		onProviderChanged();
	}

	/**
	 * The provider's values changed: they are drawn again. Runs on the UI thread.
	 */
	public void onProviderChanged() {
		if (provider != null && root != null) {
			provider.bind(root);
			applyTextColors();
		}
	}

	private void inflateForm() {
		// The previous root is dropped along with every other child.
		removeAllViews();
		Context context = getContext();
		root = View.inflate(context, LAYOUTS[layout], null);
		addView(root, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		Typeface typeface = T.getTypeface(context, false);
		int typefaceStyle = T.getTypefaceStyle(context, false);
		float textScale = P.getTextScale(context);
		// Ids a layout lacks are skipped; scaling is applied only here, so a scale change needs a
		// new inflation.
		int[] texts = { R.id.text1, R.id.text2, R.id.value1, R.id.unit };
		for (int id : texts) {
			TextView text = (TextView) root.findViewById(id);
			if (text != null) {
				text.setTypeface(typeface, typefaceStyle);
				if (textScale != 1f) applyScale(text, textScale);
			}
		}
		View iconView = root.findViewById(R.id.icon);
		float iconScale = P.getIconScale(context);
		if (iconView != null && iconScale != 1f) applyScale(iconView, iconScale);
	}

	/**
	 * The custom label when there is one, else the title.
	 */
	public String getLabel() {
		if (customLabel != null && customLabel.length() > 0) return customLabel;
		if (title == null) title = getTitle();
		return title == null ? "" : title;
	}

	private Drawable loadIcon() {
		Drawable d = null;
		// A custom icon that fails to load falls back to the subclass icon; the color filter is
		// set only on custom icons.
		if (customIcon != null && customIcon.length() > 0) {
			d = U.loadIcon(getContext(), customIcon);
			if (d != null) {
				if (P.grayscaleIcon(getContext())) d.setColorFilter(C.CF_GRAYSCALE);
				else d.setColorFilter(T.getColorFilter());
			}
		}
		if (d == null) d = getIcon();
		return d;
	}

	/**
	 * A copy of the icon for one view: the icon may be a cached instance that other views draw
	 * at other sizes and alphas.
	 */
	private Drawable copyOfIcon() {
		return copyOf(icon);
	}

	private Drawable copyOf(Drawable icon) {
		if (icon == null) return null;
		Drawable.ConstantState state = icon.getConstantState();
		// Without constant state the shared instance itself is returned, its alpha untouched.
		if (state == null) return icon;
		Drawable d = state.newDrawable(getContext().getResources());
		// Opaque whatever alpha the copy starts with.
		d.setAlpha(255);
		return d;
	}

	private void bindIcon(TextView iconView) {
		// In initial-letter mode the first letter of the label is drawn as text in place of the
		// icon.
		if (T.iconInitial(false)) {
			U.setBackground(iconView, null);
			iconView.setText(U.getInitialLetter(getLabel()));
		} else {
			U.setBackground(iconView, copyOfIcon());
			iconView.setText("");
		}
	}

	/**
	 * Draws icon, label and the provider's values; the icon and title are loaded only once.
	 */
	@Override
	public void update() {
		if (root == null) return;
		if (icon == null) icon = loadIcon();
		if (title == null) title = getTitle();
		TextView iconView = (TextView) root.findViewById(R.id.icon);
		if (iconView != null) bindIcon(iconView);
		TextView text1 = (TextView) root.findViewById(R.id.text1);
		if (text1 != null) text1.setText(getLabel());
		if (provider != null) provider.bind(root);
		// Colors are set after the provider binds, so the tile's colors win over any it sets.
		applyTextColors();
	}

	/**
	 * Loads icon and title again and redraws the tile.
	 */
	public void forceUpdate() {
		// Clearing both caches makes update load them again.
		icon = null;
		title = null;
		update();
	}

	@Override
	protected void applyColor(int textColor, int subTextColor) {
		this.textColor = textColor;
		this.subTextColor = subTextColor;
		applyTextColors();
	}

	private void applyTextColors() {
		if (root == null) return;
		// Icon, label and value take the main color; the second text and the unit take the sub
		// color.
		int[] main = { R.id.icon, R.id.text1, R.id.value1 };
		for (int id : main) {
			View v = root.findViewById(id);
			if (v instanceof TextView) ((TextView) v).setTextColor(textColor);
		}
		int[] sub = { R.id.text2, R.id.unit };
		for (int id : sub) {
			View v = root.findViewById(id);
			if (v instanceof TextView) ((TextView) v).setTextColor(subTextColor);
		}
	}

	@Override
	public boolean hasPackageInfo() { return true; }

	@Override
	public boolean hasOptions() { return true; }

	/**
	 * The options of a formed tile are the menu context_square_formed_settings, which the board
	 * builds and handles.
	 */
	@Override
	public void onOptions(MainActivity context) {
		// The menu is opened once for this view, and the registration is removed right away so a
		// long press does not open it later.
		context.registerForContextMenu(this);
		context.openContextMenu(this);
		context.unregisterForContextMenu(this);
	}

	@Override
	public void onAttachedToParent() {
		// Reaching a board draws the tile and may start the provider.
		setFocusable(true);
		onParent = true;
		update();
		updateActive();
	}

	@Override
	public void onDetachedFromParent() {
		onParent = false;
		updateActive();
	}

	@Override
	public void onDelete() {
		// A deleted tile counts as off the board, which stops its provider.
		onParent = false;
		updateActive();
	}

	@Override
	public void onVisibilityChanged(boolean visible, boolean behind) {
		super.onVisibilityChanged(visible, behind);
		shown = visible;
		updateActive();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		inWindow = true;
		updateActive();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cleared before super runs, so the provider is stopped while the view is still attached.
		inWindow = false;
		updateActive();
		super.onDetachedFromWindow();
	}

	private void updateActive() {
		// Example: a tile on a board but not visible has shown false, so its provider stays
		// stopped until it is shown again.
		setActive(onParent && shown && inWindow);
	}

	private void setActive(boolean active) {
		// With no provider the flag is kept false, so a provider created later starts on the next
		// updateActive.
		if (provider == null) {
			this.active = false;
		} else if (active != this.active) {
			this.active = active;
			if (active) provider.onStart();
			else provider.onStop();
		}
	}

	@Override
	public boolean setSize(int w, int h) {
		boolean changed = super.setSize(w, h);
		// Pictures of the providers follow the tile size.
		if (changed) onProviderChanged();
		return changed;
	}

	@Override
	public void onSquareSizeChanged() {
		super.onSquareSizeChanged();
		onProviderChanged();
	}

	@Override
	public void onInstalledAppsChanged() {
		forceUpdate();
	}

	@Override
	public void onIconSizeChanged() {
		// Scales are applied at inflation, so the form is inflated anew; the cached icon and title
		// are kept.
		inflateForm();
		applyStyle();
		update();
	}

	@Override
	protected void onUpdateFolderThumbnail(View thumb) {
		// Uses the same icon cache as the tile itself.
		if (icon == null) icon = loadIcon();
		TextView iconView = (TextView) thumb.findViewById(R.id.icon);
		if (iconView != null) bindIcon(iconView);
		TextView text1 = (TextView) thumb.findViewById(R.id.text1);
		if (text1 != null) text1.setText(getLabel());
		TextView counter = (TextView) thumb.findViewById(R.id.counter);
		if (counter != null) {
			String count = provider != null ? provider.getCounterText() : null;
			counter.setText(count == null ? "" : count);
			// INVISIBLE keeps the counter's space in the thumbnail when the provider has no count.
			counter.setVisibility(count == null ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Dialog dlg_rename for the tile's own label; an empty label brings the title back.
	 */
	public void onRename(final MainActivity activity) {
		View view = View.inflate(activity, R.layout.dlg_rename, null);
		final EditText editLabel = (EditText) view.findViewById(R.id.editLabel);
		// The box holds only the custom label; the title shows as a hint.
		editLabel.setText(customLabel == null ? "" : customLabel);
		if (title == null) title = getTitle();
		editLabel.setHint(title);
		view.findViewById(R.id.btnMic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, U.getLanguageTag(Locale.getDefault()));
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				try {
					// R.id.btnMic doubles as request code, and the callback checks it.
					activity.startActivityForResult(intent, R.id.btnMic, new MainActivity.OnActivityResult() {
						@Override
						public void onActivityResult(MainActivity activity, int requestCode, int resultCode, Intent data) {
							if (requestCode == R.id.btnMic && resultCode == MainActivity.RESULT_OK) {
								ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
								// Only one result is asked for, and the first one replaces the
								// text.
								if (results != null && results.size() > 0)
									editLabel.setText(results.get(0));
							}
						}
					});
				} catch (ActivityNotFoundException e) {
					// With no speech recognizer installed the user gets a toast.
					Toast.makeText(activity, R.string.not_supported, Toast.LENGTH_LONG).show();
				}
			}
		});
		new AlertDialog.Builder(activity)
			.setTitle(R.string.menu_rename)
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String label = editLabel.getText().toString().trim();
					// An empty label is stored as null, so getLabel falls back to the title.
					customLabel = label.length() > 0 ? label : null;
					// forceUpdate reloads icon and title so the tile is drawn with the new label.
					forceUpdate();
					activity.postSave();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/**
	 * Dialog dlg_change_icon for the tile's own icon: the default icon, one of an icon pack
	 * ("res://pkg:type/name") or a picked image file.
	 */
	public void onChangeIcon(final MainActivity activity) {
		// Holds the pending choice, shared by the three buttons; customIcon changes only on OK, so
		// cancel keeps the old icon. Empty means the default icon.
		final StringBuffer path = new StringBuffer(customIcon == null ? "" : customIcon);
		View view = View.inflate(activity, R.layout.dlg_change_icon, null);
		if (icon == null) icon = loadIcon();
		((ImageView) view.findViewById(R.id.iconOld)).setImageDrawable(copyOfIcon());
		final ImageView iconNew = (ImageView) view.findViewById(R.id.iconNew);
		iconNew.setImageDrawable(copyOfIcon());
		view.findViewById(R.id.btnDefault).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				path.setLength(0);
				// getIcon is the subclass icon, so the preview ignores any custom icon.
				iconNew.setImageDrawable(copyOf(getIcon()));
			}
		});
		view.findViewById(R.id.btnIconPack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, PickIconActivity.class);
				activity.startActivityForResult(intent, R.string.btn_icon_pack, new MainActivity.OnActivityResult() {
					@Override
					public void onActivityResult(MainActivity activity, int requestCode, int resultCode, Intent data) {
						if (requestCode == R.string.btn_icon_pack && resultCode == MainActivity.RESULT_OK) {
							String pname = data.getStringExtra("com.ss.iconpack.PickIconActivity.extra.ICON_PACK");
							String rname = data.getStringExtra("com.ss.iconpack.PickIconActivity.extra.ICON");
							try {
								Context remote = activity.createPackageContext(pname, Context.CONTEXT_IGNORE_SECURITY);
								Intent.ShortcutIconResource res = Intent.ShortcutIconResource.fromContext(remote,
										remote.getResources().getIdentifier(rname, "drawable", pname));
								path.setLength(0);
								path.append("res://").append(res.resourceName);
								iconNew.setImageDrawable(U.loadIcon(activity, path.toString()));
							} catch (PackageManager.NameNotFoundException e) {
								// On failure the path stays as it was.
								e.printStackTrace();
							}
						}
					}
				});
			}
		});
		view.findViewById(R.id.btnImage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				activity.startActivityForResult(intent, R.string.btn_image, new MainActivity.OnActivityResult() {
					@Override
					public void onActivityResult(MainActivity activity, int requestCode, int resultCode, Intent data) {
						if (requestCode == R.string.btn_image && resultCode == MainActivity.RESULT_OK) {
							String picked = null;
							try {
								picked = U.getPathFromPickImageResult(activity, data);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// A path that could not be read leaves the choice unchanged.
							if (picked != null) {
								path.setLength(0);
								path.append(picked);
								iconNew.setImageDrawable(U.loadIcon(activity, picked));
							}
						}
					}
				});
			}
		});
		new AlertDialog.Builder(activity)
			.setTitle(R.string.menu_change_icon)
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Written only on OK; forceUpdate clears the cached icon so the new one is
					// loaded.
					customIcon = path.length() > 0 ? path.toString() : null;
					forceUpdate();
					activity.postSave();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
