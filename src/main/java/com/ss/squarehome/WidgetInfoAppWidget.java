/*
 * Wraps an installed AppWidgetProviderInfo for the widgets page. Its pixel size is the provider's
 * minimum width and height, rounded up to whole squares. The preview is the provider's preview
 * image, or its icon when there is none, built once and cached. createSquare makes a
 * SquareAppWidget for the same provider.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.widget.ImageView;

/**
 * An installed app widget provider on the widgets page.
 */
public class WidgetInfoAppWidget extends WidgetInfo {

	/**
	 * Also handed to the tile made by createSquare.
	 */
	public AppWidgetProviderInfo providerInfo;

	private PreviewInfo previewInfo;

	public WidgetInfoAppWidget(AppWidgetProviderInfo providerInfo) {
		this.providerInfo = providerInfo;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public String getLabel(Context context) {
		String label = null;
		// loadLabel is only called from API 21; older devices use the label field.
		if (U.getAPILevel() >= 21) {
			try {
				label = providerInfo.loadLabel(context.getPackageManager());
			} catch (Exception e) {
				// no provider activity info to load it from
			}
		}
		// The label field is the fallback when loadLabel threw or returned null, and "" is
		// returned if both are null.
		if (label == null)
			label = providerInfo.label;
		return label == null ? "" : label;
	}

	/**
	 * Squares needed to hold px, at least one. Before the board has measured its squares, the
	 * 70 dp cell of the platform's widget sizing is used.
	 */
	private static int toSquares(Context context, int px) {
		int size = Square.getSquareSize();
		if (size <= 0)
			size = (int) U.PixelFromDP(context, 70);
		if (size <= 0)
			return 1;
		// Rounds up: with 180 px squares, 250 px gives (250 + 179) / 180 = 2; 0 px gives 0, which
		// max raises to 1.
		return Math.max(1, (px + size - 1) / size);
	}

	@Override
	public int widthNum(Context context) {
		return toSquares(context, getWidth(context));
	}

	@Override
	public int heightNum(Context context) {
		return toSquares(context, getHeight(context));
	}

	@Override
	public int getWidth(Context context) {
		return providerInfo.minWidth;
	}

	@Override
	public int getHeight(Context context) {
		return providerInfo.minHeight;
	}

	@Override
	public String getPackageName() {
		return providerInfo.provider.getPackageName();
	}

	/**
	 * The provider's preview image, or its icon when it has none.
	 */
	@SuppressLint("NewApi")
	@Override
	public PreviewInfo getPreviewInfo(Context context) {
		// Built on first use and cached in this instance.
		if (previewInfo == null) {
			previewInfo = new PreviewInfo();
			previewInfo.pname = getPackageName();
			// A preview image of 0 means the provider has none, so its icon is shown on the
			// preview background instead.
			if (providerInfo.previewImage != 0) {
				previewInfo.resId = providerInfo.previewImage;
				previewInfo.isIcon = false;
			} else {
				previewInfo.resId = providerInfo.icon;
				previewInfo.isIcon = true;
			}
			previewInfo.scaleType = ImageView.ScaleType.FIT_CENTER;
		}
		return previewInfo;
	}

	@Override
	public boolean hasQuickAction() {
		return true;
	}

	@Override
	protected Square createSquare(Context context) {
		return new SquareAppWidget(context, providerInfo);
	}
}
