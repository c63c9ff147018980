/*
 * Loads one icon pack at a time into static state: the pack's package name, its Resources, and a
 * map from flattened component names to drawable names. loadIconPack fills that state from the
 * appfilter, and getIcon reads it to swap an app's icon for the pack's drawable. Both hold the
 * class lock while touching the state. openXml, close and findIconPacks are shared with the pack
 * picker screens.
 */
package com.ss.iconpack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

/**
 * Icons of an installed icon pack app: its appfilter (res/xml/appfilter or assets/appfilter.xml)
 * maps components to drawables of the pack.
 */
public class IconPack {

	/** Intents that icon pack apps answer. */
	static final String[] ICON_PACK_ACTIONS = {
		"org.adw.launcher.THEMES",
		"com.gau.go.launcherex.theme",
		"com.novalauncher.THEME"
	};

	/**
	 * The three fields form one snapshot of the loaded pack. They are replaced together under the
	 * class lock, and getIcon treats a null resources as "no pack".
	 */
	private static String packageName = "";
	private static Resources resources;
	private static HashMap<String, String> map = new HashMap<String, String>();

	/**
	 * Loads the icon pack of pkg ("" or null: no pack, the default icons).
	 * Returns false when the pack is not installed or its appfilter cannot be read.
	 */
	public static synchronized boolean loadIconPack(Context context, String pkg) {
		// The state is cleared first. A failed load (missing app or unreadable XML) therefore
		// leaves the default icons, not the previous pack.
		packageName = "";
		resources = null;
		map = new HashMap<String, String>();
		if (pkg == null || pkg.length() == 0)
			return true;

		try {
			Resources res = context.getPackageManager().getResourcesForApplication(pkg);
			// Entries go into a local map that is published only after the whole file has parsed,
			// so getIcon never sees a half-read pack.
			HashMap<String, String> m = new HashMap<String, String>();
			XmlPullParser parser = openXml(res, pkg, "appfilter");
			if (parser == null)
				return false;
			try {
				for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
					if (type != XmlPullParser.START_TAG || !"item".equals(parser.getName()))
						continue;
					String component = parser.getAttributeValue(null, "component");
					String drawable = parser.getAttributeValue(null, "drawable");
					// Keys are normalised through ComponentName. An entry such as
					// "ComponentInfo{com.x/.Main}" is stored as "com.x/com.x.Main", which matches
					// what getIcon flattens. A later item for the same component overwrites an
					// earlier one.
					ComponentName cn = parseComponent(component);
					if (cn != null && drawable != null && drawable.length() > 0)
						m.put(cn.flattenToString(), drawable);
				}
			}
			finally {
				close(parser);
			}
			packageName = pkg;
			resources = res;
			map = m;
			return true;
		}
		catch (NameNotFoundException e) {
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the pack's drawable for component, or defaultIcon when there is no pack, no component
	 * or the pack has no icon for it.
	 */
	public static Drawable getIcon(Context context, Drawable defaultIcon, ComponentName component) {
		Resources res;
		String pkg, name;
		// Only the lookup and the copies of the fields happen under the lock. Inflating the
		// drawable runs outside it, so slow or large images do not block a concurrent load.
		synchronized (IconPack.class) {
			if (component == null || resources == null)
				return defaultIcon;
			name = map.get(component.flattenToString());
			res = resources;
			pkg = packageName;
		}
		if (name == null)
			return defaultIcon;
		// getIdentifier returns 0 when the pack names a drawable it does not contain.
		int id = res.getIdentifier(name, "drawable", pkg);
		if (id == 0)
			return defaultIcon;
		try {
			Drawable d = res.getDrawable(id);
			return d == null ? defaultIcon : d;
		}
		catch (Resources.NotFoundException e) {
			return defaultIcon;
		}
		catch (OutOfMemoryError e) {
			return defaultIcon;
		}
	}

	/**
	 * "ComponentInfo{pkg/cls}" to a component; null when the text has another form.
	 */
	private static ComponentName parseComponent(String component) {
		if (component == null)
			return null;
		// Example: for "ComponentInfo{com.a/com.a.B}", start is 13 and end is the last index, so
		// "com.a/com.a.B" is parsed. Text without a brace pair gives null, and that item is
		// skipped.
		int start = component.indexOf('{');
		int end = component.lastIndexOf('}');
		if (start < 0 || end <= start)
			return null;
		return ComponentName.unflattenFromString(component.substring(start + 1, end).trim());
	}

	/**
	 * Opens res/xml/name of pkg, else assets/name.xml; null when the pack has neither.
	 */
	static XmlPullParser openXml(Resources res, String pkg, String name) throws XmlPullParserException {
		// A compiled res/xml resource wins over the asset copy when the pack ships both.
		int id = res.getIdentifier(name, "xml", pkg);
		if (id != 0)
			return res.getXml(id);
		InputStream in = null;
		try {
			in = res.getAssets().open(name + ".xml");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The whole asset is read into memory and decoded as UTF-8 before parsing, so the
			// stream can be closed before the parser is returned.
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(out.toString("UTF-8")));
			return parser;
		}
		catch (IOException e) {
			return null;
		}
		finally {
			if (in != null)
				try { in.close(); } catch (IOException e) {}
		}
	}

	static void close(XmlPullParser parser) {
		// Only resource parsers hold a native block to release. The string-backed parser from the
		// assets path needs no closing.
		if (parser instanceof XmlResourceParser)
			((XmlResourceParser) parser).close();
	}

	/**
	 * Installed icon pack apps, by package name, each with one activity that answers an icon pack
	 * intent.
	 */
	static LinkedHashMap<String, ResolveInfo> findIconPacks(PackageManager pm) {
		LinkedHashMap<String, ResolveInfo> packs = new LinkedHashMap<String, ResolveInfo>();
		List<ResolveInfo> all = new ArrayList<ResolveInfo>();
		// All actions are queried, and an app that answers several of them appears in the combined
		// list more than once.
		for (String action : ICON_PACK_ACTIONS) {
			List<ResolveInfo> list = pm.queryIntentActivities(new Intent(action), 0);
			if (list != null)
				all.addAll(list);
		}
		// The first entry per package wins. The LinkedHashMap keeps the order of ICON_PACK_ACTIONS
		// and then the order that queryIntentActivities returned.
		for (ResolveInfo ri : all) {
			String pkg = ri.activityInfo.packageName;
			if (!packs.containsKey(pkg))
				packs.put(pkg, ri);
		}
		return packs;
	}
}
