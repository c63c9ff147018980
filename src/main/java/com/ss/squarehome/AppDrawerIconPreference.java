/*
 * Lets the user choose the app-drawer button's icon in a dialog that shows the current icon beside
 * a live preview. Nothing is stored until OK is pressed. The working choice sits in the path
 * field. The Default, icon-pack and image buttons each overwrite it and redraw iconNew, and picker
 * results come back through IntentPicker callbacks while the dialog stays open. On OK, a null path
 * removes the key; any other path is persisted once the change listener accepts it.
 */
package com.ss.squarehome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ss.iconpack.PickIconActivity;

/**
 * Icon of the app-drawer button (key "appDrawerIcon"), the path that U.loadIcon reads:
 * "res://pkg:type/name" for an icon-pack icon, else an image file path. Default removes the key,
 * so the theme's icon is shown again.
 */
@SuppressWarnings("deprecation")
public class AppDrawerIconPreference extends Preference {
	/**
	 * Working choice for the open dialog. It is reloaded from the stored value on every click, so
	 * a cancelled dialog leaves no trace.
	 */
	private String path;
	private ImageView iconNew;

	public AppDrawerIconPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private Drawable loadIcon(String path) {
		// A null path means no custom icon, so the theme's default drawable is used instead.
		return path != null ? U.loadIcon(getContext(), path) : T.getDrawable(getContext(), T.D_APPDRAWER_ICON, false);
	}

	@Override
	protected void onClick() {
		final Context c = getContext();
		// Start from the stored value. It is null when the key was never set or was removed by
		// choosing Default.
		path = getPersistedString(null);

		View view = View.inflate(c, R.layout.dlg_change_icon, null);
		((ImageView) view.findViewById(R.id.iconOld)).setImageDrawable(loadIcon(path));
		iconNew = (ImageView) view.findViewById(R.id.iconNew);
		iconNew.setImageDrawable(loadIcon(path));

		view.findViewById(R.id.btnDefault).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the preview changes here; the key itself is removed when OK is pressed.
				path = null;
				iconNew.setImageDrawable(loadIcon(path));
			}
		});
		view.findViewById(R.id.btnIconPack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(c, PickIconActivity.class);
				IntentPicker.startForResult(c, intent, R.string.btn_icon_pack, new PreferencesHost.OnActivityResultListener() {
					@Override
					public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
						if (resultCode == Activity.RESULT_OK && data != null) {
							String pname = data.getStringExtra("com.ss.iconpack.PickIconActivity.extra.ICON_PACK");
							String rname = data.getStringExtra("com.ss.iconpack.PickIconActivity.extra.ICON");
							// Any exception while resolving the icon (package gone, name not
							// found) is shown as a toast, and path and the preview stay as they
							// were.
							try {
								Context remoteContext = c.createPackageContext(pname, Context.CONTEXT_IGNORE_SECURITY);
								Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(remoteContext,
										remoteContext.getResources().getIdentifier(rname, "drawable", pname));
								path = "res://" + iconRes.resourceName;
								iconNew.setImageDrawable(loadIcon(path));
							}
							catch (Exception e) {
								U.toast(c, e.toString());
							}
						}
						return true;
					}
				});
			}
		});
		view.findViewById(R.id.btnImage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				IntentPicker.startForResult(c, intent, R.string.btn_image, new PreferencesHost.OnActivityResultListener() {
					@Override
					public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
						if (resultCode == Activity.RESULT_OK && data != null) {
							try {
								// The picked image is reduced to a file path, and the preview is
								// drawn from that path just as it will be later.
								path = U.getPathFromPickImageResult(c, data);
								iconNew.setImageDrawable(loadIcon(path));
							}
							catch (Exception e) {
								U.toast(c, e.toString());
							}
						}
						return true;
					}
				});
			}
		});

		AlertDialog dlg = new AlertDialog.Builder(c)
			.setTitle(getTitle())
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Default removes the key outright instead of storing a value, and this skips
					// callChangeListener. The next getPersistedString returns null and the theme
					// icon shows.
					if (path == null)
						getSharedPreferences().edit().remove(getKey()).commit();
					else if (callChangeListener(path))
						persistString(path);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create();
		// Forces the inverse background so the dialog matches the light theme.
		if (T.useLightTheme())
			dlg.setInverseBackgroundForced(true);
		dlg.show();
	}
}
