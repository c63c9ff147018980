/*
 * A two-step picker. A list of installed icon packs comes first; choosing one loads its drawable
 * names into a grid, and tapping an icon returns the pack and drawable name as the activity
 * result. The list and grid share one screen and are swapped by visibility. The selected pack's
 * package name and Resources live in fields that showIcons sets and the grid adapter reads when
 * drawing each cell.
 */
package com.ss.iconpack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.squarehome.R;

/**
 * Picks a drawable of an installed icon pack: first the pack, then one of its icons.
 * The result holds the pack's package (EXTRA_ICON_PACK) and the drawable name (EXTRA_ICON).
 */
public class PickIconActivity extends Activity {

	private static final String EXTRA_ICON_PACK = "com.ss.iconpack.PickIconActivity.extra.ICON_PACK";
	private static final String EXTRA_ICON = "com.ss.iconpack.PickIconActivity.extra.ICON";

	/**
	 * packs and icons back the two adapters directly, so they are changed in place and the
	 * adapters are notified.
	 */
	private final ArrayList<ResolveInfo> packs = new ArrayList<ResolveInfo>();
	private final ArrayList<String> icons = new ArrayList<String>();
	/**
	 * Set by showIcons for the pack now in the grid; the grid adapter and click handler read
	 * these.
	 */
	private String packageName;
	private Resources packResources;
	private ListView listView;
	private GridView gridView;
	private ArrayAdapter<String> iconAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_ip_layout_pick_icon);
		setTitle(R.string.l_ip_pick_icon);

		final PackageManager pm = getPackageManager();
		// Same order as in IconPackPreference, one entry per package.
		packs.addAll(IconPack.findIconPacks(pm).values());

		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new ArrayAdapter<ResolveInfo>(this, 0, packs) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = View.inflate(PickIconActivity.this, R.layout.l_ip_item_icon_pack, null);
				ResolveInfo ri = packs.get(position);
				((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(ri.activityInfo.applicationInfo.loadIcon(pm));
				((TextView) convertView.findViewById(R.id.text1)).setText(ri.activityInfo.applicationInfo.loadLabel(pm));
				return convertView;
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showIcons(packs.get(position));
			}
		});

		gridView = (GridView) findViewById(R.id.gridView);
		iconAdapter = new ArrayAdapter<String>(this, 0, icons) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = View.inflate(PickIconActivity.this, R.layout.l_ip_item_pick_icon, null);
				ImageView image = (ImageView) convertView.findViewById(R.id.icon);
				try {
					// A name that no longer resolves gives id 0, and getDrawable then throws
					// NotFoundException, which leaves a blank cell.
					image.setImageDrawable(packResources.getDrawable(
							packResources.getIdentifier(icons.get(position), "drawable", packageName)));
				}
				catch (Resources.NotFoundException e) {
					image.setImageDrawable(null);
				}
				catch (OutOfMemoryError e) {
					image.setImageDrawable(null);
				}
				return convertView;
			}
		};
		gridView.setAdapter(iconAdapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only a grid tap sets a result. Leaving with back from the pack list leaves the
				// default cancelled result.
				Intent data = new Intent();
				data.putExtra(EXTRA_ICON_PACK, packageName);
				data.putExtra(EXTRA_ICON, icons.get(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		// The screen opens on the pack list; showIcons swaps the two views.
		gridView.setVisibility(View.GONE);
	}

	/**
	 * Shows the drawables of the pack: those its drawable.xml lists, else those of its appfilter.
	 */
	private void showIcons(ResolveInfo pack) {
		// Cleared before loading, so a pack that fails to open shows an empty grid rather than the
		// previous pack's icons.
		icons.clear();
		try {
			packageName = pack.activityInfo.packageName;
			packResources = getPackageManager().getResourcesForApplication(packageName);
			// drawable.xml lists everything the pack offers. The appfilter only names icons mapped
			// to apps, so it is used only when drawable.xml yields nothing.
			LinkedHashSet<String> names = readDrawableNames(packResources, packageName, "drawable");
			if (names.isEmpty())
				names = readDrawableNames(packResources, packageName, "appfilter");
			// Names with no matching drawable in the pack are dropped, so every grid cell should
			// resolve.
			for (String name : names)
				if (packResources.getIdentifier(name, "drawable", packageName) != 0)
					icons.add(name);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		iconAdapter.notifyDataSetChanged();
		// Returns to the top when a second pack is opened after scrolling through another.
		gridView.setSelection(0);
		setTitle(pack.activityInfo.applicationInfo.loadLabel(getPackageManager()));
		listView.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);
	}

	/**
	 * The "drawable" attributes of the items of the xml, each once, in their order.
	 */
	private static LinkedHashSet<String> readDrawableNames(Resources res, String pkg, String xml) {
		// A LinkedHashSet keeps the first position of each name. An appfilter that maps several
		// components to one drawable shows it only once.
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		XmlPullParser parser = null;
		try {
			parser = IconPack.openXml(res, pkg, xml);
			if (parser == null)
				return names;
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
					String name = parser.getAttributeValue(null, "drawable");
					if (name != null && name.length() > 0)
						names.add(name);
				}
			}
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (parser != null)
				IconPack.close(parser);
		}
		return names;
	}

	@Override
	public void onBackPressed() {
		// From the icons back to the list of packs.
		if (gridView.getVisibility() == View.VISIBLE) {
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTitle(R.string.l_ip_pick_icon);
		}
		else
			super.onBackPressed();
	}
}
