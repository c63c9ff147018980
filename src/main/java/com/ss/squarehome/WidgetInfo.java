/*
 * Abstract base for entries of the widgets page. Subclasses supply the label, size in squares and
 * pixels, package, preview and, through createSquare, the tile. prepareSquare builds that tile and
 * stores it in the inherited square field for a drop. PreviewInfo describes where a preview image
 * comes from and compares by value.
 */
package com.ss.squarehome;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Entry of the widgets page. Subclasses tell its size, preview and the tile it becomes.
 */
public abstract class WidgetInfo extends DrawerItem {

	/**
	 * Where a preview image comes from. Used as a key of the preview cache, so equal sources are
	 * equal.
	 */
	public static class PreviewInfo {
		/**
		 * Package holding the image; "[internal]" for this app's own resources (never cached).
		 */
		public String pname;
		/**
		 * 0 means there is no image, and getPreviewImage returns null.
		 */
		public int resId;
		/**
		 * true when the image is an icon shown on the preview background rather than a preview.
		 */
		public boolean isIcon;
		public ImageView.ScaleType scaleType;

		/**
		 * @return the image, or null when the package or the resource is not found
		 */
		@SuppressWarnings("deprecation")
		public Drawable getPreviewImage(Context context) {
			// No resource or no package gives null before any lookup is made.
			if (resId == 0 || pname == null)
				return null;
			if (pname.equals("[internal]")) {
				try {
					return context.getResources().getDrawable(resId);
				} catch (Exception e) {
					return null;
				}
			}
			// The package manager loads the image from the named package's resources.
			return context.getPackageManager().getDrawable(pname, resId, null);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof PreviewInfo))
				return false;
			PreviewInfo p = (PreviewInfo) o;
			// All four fields are compared, and hashCode uses the same four, so equal objects hash
			// equally as the cache needs.
			return resId == p.resId && isIcon == p.isIcon && scaleType == p.scaleType
					&& (pname == null ? p.pname == null : pname.equals(p.pname));
		}

		@Override
		public int hashCode() {
			// Standard 31-multiplier hash over pname, resId, isIcon and scaleType.
			int h = pname == null ? 0 : pname.hashCode();
			h = 31 * h + resId;
			h = 31 * h + (isIcon ? 1 : 0);
			h = 31 * h + (scaleType == null ? 0 : scaleType.hashCode());
			return h;
		}
	}

	public WidgetInfo() {
	}

	public abstract String getLabel(Context context);

	/**
	 * @return width in squares
	 */
	public abstract int widthNum(Context context);

	/**
	 * @return height in squares
	 */
	public abstract int heightNum(Context context);

	/**
	 * @return width in pixels
	 */
	public abstract int getWidth(Context context);

	/**
	 * @return height in pixels
	 */
	public abstract int getHeight(Context context);

	public abstract String getPackageName();

	public abstract PreviewInfo getPreviewInfo(Context context);

	public abstract boolean hasQuickAction();

	protected abstract Square createSquare(Context context);

	/**
	 * Builds the tile that the board takes on a drop.
	 *
	 * @return false when it could not be built (out of memory)
	 */
	public boolean prepareSquare(Context context) {
		try {
			// square is inherited from DrawerItem; a drop takes the tile from there.
			square = createSquare(context);
			// A tile read from the board gets its style in fromJSONObject; a new one gets it here.
			square.applyStyle();
		} catch (OutOfMemoryError e) {
			// Only OutOfMemoryError is caught; other exceptions from createSquare or applyStyle
			// propagate.
			square = null;
		}
		return square != null;
	}
}
