/*
 * Lets the user pick a shortcut provider, runs that provider's ACTION_CREATE_SHORTCUT screen, and
 * returns its result intent to the caller. The list is loaded once in onCreate from the
 * Application and each row is drawn with ShortcutListView.updateShortcutItem.
 */
package com.ss.squarehome;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ShortcutSelectionActivity extends ListActivity {

	private Application application;
	private ArrayList<ShortcutInfo> list = new ArrayList<ShortcutInfo>();
	private boolean lightTheme;
	private boolean grayscaleIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies; the flag also drives the text
		// color in getView.
		if (lightTheme = T.useLightTheme())
			setTheme(R.style.AppBaseTheme_Light);
		grayscaleIcon = P.grayscaleIcon(this);

		super.onCreate(savedInstanceState);

		application = (Application)getApplication();
		list.addAll(application.getShortcuts());

		getListView().setDividerHeight(0);
		setListAdapter(createListAdapter());
	}

	public ListAdapter createListAdapter() {
		return new ArrayAdapter<ShortcutInfo>(this, 0, list) {
			@SuppressWarnings("deprecation")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				if (v == null) {
					v = View.inflate(getApplicationContext(), R.layout.item_apps, null);
					U.setBackground(v.findViewById(R.id.icon), T.getDrawable(getContext(), T.D_SQUARE_BG2, false));
					if (lightTheme)
						((TextView)v.findViewById(R.id.text)).setTextColor(getContext().getResources().getColor(android.R.color.primary_text_light));
				}
				ShortcutInfo itemInfo = list.get(position);
				ShortcutListView.updateShortcutItem(getContext(), v, itemInfo, grayscaleIcon);
				return v;
			}
		};
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ShortcutInfo itemInfo = list.get(position);
		Intent i = new Intent();
		i.setAction(Intent.ACTION_CREATE_SHORTCUT);
		i.setComponent(itemInfo.getComponent());
		// R.string.configure_shortcut serves only as a request code that onActivityResult matches.
		startActivityForResult(i, R.string.configure_shortcut);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == R.string.configure_shortcut) {
			// A missing intent counts as a cancel; the activity finishes in both cases, passing
			// the result back.
			if (resultCode == RESULT_OK && data != null)
				setResult(RESULT_OK, data);
			else
				setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back reports a cancel explicitly.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
