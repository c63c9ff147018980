/*
 * A settings entry that shows a dialog listing "default" followed by every installed icon pack. It
 * persists the chosen package name, which IconPack.loadIconPack can take ("" meaning the default
 * icons). The summary shows the chosen pack's app label.
 */
package com.ss.iconpack;

import java.util.ArrayList;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.squarehome.R;

/**
 * Chooses the icon pack: the default icons or one of the installed icon pack apps.
 * Stores the pack's package name under the key ("" = default).
 */
public class IconPackPreference extends Preference {

	/**
	 * Applied to the dialog builder in onClick just before it is shown.
	 */
	private boolean inverseBackgroundForced = false;

	public IconPackPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInverseBackgroundForced(boolean forced) {
		inverseBackgroundForced = forced;
	}

	/**
	 * The label of the chosen pack; the summary of the xml while the default icons are used.
	 */
	@Override
	public CharSequence getSummary() {
		// An unset preference reads as "", the default icons.
		String pkg = getPersistedString("");
		if (pkg.length() > 0) {
			PackageManager pm = getContext().getPackageManager();
			try {
				// If the saved pack has since been uninstalled, the label lookup fails and the xml
				// summary is shown instead.
				return pm.getApplicationInfo(pkg, 0).loadLabel(pm);
			}
			catch (PackageManager.NameNotFoundException e) {
			}
		}
		return super.getSummary();
	}

	@Override
	protected void onClick() {
		final PackageManager pm = getContext().getPackageManager();
		final ArrayList<String> packages = new ArrayList<String>();
		final ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
		final ArrayList<Drawable> icons = new ArrayList<Drawable>();
		// Row 0 is always the default entry. packages, labels and icons are parallel lists indexed
		// by the same position that the dialog passes as which.
		packages.add("");
		labels.add(getContext().getString(R.string.l_ip_default));
		icons.add(getContext().getApplicationInfo().loadIcon(pm));
		for (ResolveInfo ri : IconPack.findIconPacks(pm).values()) {
			packages.add(ri.activityInfo.packageName);
			labels.add(ri.activityInfo.applicationInfo.loadLabel(pm));
			icons.add(ri.activityInfo.applicationInfo.loadIcon(pm));
		}

		// Resource id 0 is never inflated because getView builds every row itself.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), 0, packages) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = View.inflate(getContext(), R.layout.l_ip_item_icon_pack, null);
				((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(icons.get(position));
				((TextView) convertView.findViewById(R.id.text1)).setText(labels.get(position));
				return convertView;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
			.setTitle(getTitle())
			.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String pkg = packages.get(which);
					// A change listener can veto the choice. notifyChanged makes the list redraw,
					// so getSummary shows the new label.
					if (callChangeListener(pkg)) {
						persistString(pkg);
						notifyChanged();
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, null);
		if (inverseBackgroundForced)
			builder.setInverseBackgroundForced(true);
		builder.show();
	}
}
