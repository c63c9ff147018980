/*
 * Catalog entry for the blank tile. It reports a label, a size of one by one square, no package
 * and no quick action. Its preview is a transparent drawable stretched with FIT_XY, built on the
 * first request and cached. createSquare builds a SquareBlank.
 */
package com.ss.squarehome.widget;

import android.content.Context;
import android.widget.ImageView;

import com.ss.squarehome.R;
import com.ss.squarehome.Square;
import com.ss.squarehome.WidgetInfo;

public class WidgetInfoBlank extends WidgetInfo{

	private PreviewInfo previewInfo;
	
	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.blank);
	}

	@Override
	public int widthNum(Context context) {
		return 1;
	}

	@Override
	public int heightNum(Context context) {
		return 1;
	}
	
	@Override
	public int getWidth(Context context){
		// Pixel size comes from Square.getSquareSize, so it follows the current square size on
		// each call.
		return Square.getSquareSize();
	}
	
	@Override
	public int getHeight(Context context){
		return Square.getSquareSize();
	}

	@Override
	public String getPackageName() {
		return null;
	}

	@Override
	public PreviewInfo getPreviewInfo(Context context) {
		// Built on the first call and reused afterwards; the same object is returned for any
		// context.
		if(previewInfo == null){
			previewInfo = new PreviewInfo();
			previewInfo.pname = "[internal]";
			previewInfo.resId = R.drawable.transparent;
			previewInfo.isIcon = false;
			previewInfo.scaleType = ImageView.ScaleType.FIT_XY;
		}
		return previewInfo;
	}

	@Override
	public boolean hasQuickAction() {
		return false;
	}

	@Override
	protected Square createSquare(Context context) {
		return new SquareBlank(context);
	}
}
