package com.ss.squarehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses a theme package ("theme", "theme.appDrawer"): "" for the default look, else the package
 * of an installed theme app. A theme app is one that T.Theme.load can read: its content provider
 * answers on "content://" + its package name and its resources hold integer/required_version.
 */
@SuppressWarnings("deprecation")
public class ThemePreference extends ListPreference {
	private Drawable[] icons;

	public ThemePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// No default value: nothing is written until a theme is chosen (P.getTheme reads "" when
		// the key is absent).
		loadThemes();
	}

	/**
	 * Fills the entries with "default" and the installed theme apps.
	 */
	private void loadThemes() {
		Context c = getContext();
		PackageManager pm = c.getPackageManager();
		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		ArrayList<Drawable> drawables = new ArrayList<Drawable>();
		labels.add(c.getString(R.string.default_one));
		values.add("");
		drawables.add(c.getResources().getDrawable(R.drawable.ic_launcher));

		List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
		for (PackageInfo pi : packages) {
			if (pi.packageName.equals(c.getPackageName()) || !hasThemeProvider(pi))
				continue;
			try {
				Resources res = pm.getResourcesForApplication(pi.applicationInfo);
				if (res.getIdentifier("required_version", "integer", pi.packageName) == 0)
					continue;
				String label = null;
				int id = res.getIdentifier("label", "string", pi.packageName);
				if (id != 0)
					label = res.getString(id);
				if (label == null)
					label = pi.applicationInfo.loadLabel(pm).toString();
				labels.add(label);
				values.add(pi.packageName);
				drawables.add(pi.applicationInfo.loadIcon(pm));
			}
			catch (Exception e) {
				// not readable: not listed
			}
		}
		setEntries(labels.toArray(new CharSequence[labels.size()]));
		setEntryValues(values.toArray(new CharSequence[values.size()]));
		icons = drawables.toArray(new Drawable[drawables.size()]);
	}

	private static boolean hasThemeProvider(PackageInfo pi) {
		if (pi.providers == null)
			return false;
		for (ProviderInfo provider : pi.providers) {
			if (provider.authority == null)
				continue;
			for (String authority : provider.authority.split(";"))
				if (authority.equals(pi.packageName))
					return true;
		}
		return false;
	}

	@Override
	public CharSequence getSummary() {
		String value = getValue();
		if (value == null || value.length() == 0)
			return getContext().getString(R.string.default_one);
		int i = findIndexOfValue(value);
		// A stored theme that is no longer installed shows its package.
		return i >= 0 ? getEntries()[i] : value;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		final CharSequence[] entries = getEntries();
		final CharSequence[] values = getEntryValues();
		int selected = findIndexOfValue(getValue() == null ? "" : getValue());
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), 0, entries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = View.inflate(getContext(), R.layout.item_theme, null);
				((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(icons[position]);
				((TextView) convertView.findViewById(R.id.text1)).setText(entries[position]);
				((TextView) convertView.findViewById(R.id.text2)).setText(values[position]);
				return convertView;
			}
		};
		builder.setSingleChoiceItems(adapter, selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = values[which].toString();
				if (callChangeListener(value))
					setValue(value);
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(null, null);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The value is set when an item is clicked.
	}
}
