/*
 * A placeholder tile with no content. Its single ImageView child gets a translucent grey
 * background while P.isLocked reports unlocked and a transparent one when locked. Attaching,
 * dropping and lock changes each recompute that background. createBitmap always returns the grey
 * fill, whatever the lock state. Every other callback does nothing or returns a fixed value.
 */
package com.ss.squarehome.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.ss.squarehome.MainActivity;
import com.ss.squarehome.P;

import org.json.JSONObject;

public class SquareBlank extends SquareWidget {

	public SquareBlank(Context context) {
		super(context);
		// The child added here is index 0, which every getChildAt(0) call in this class relies on.
		addView(new ImageView(context));
	}
	
	@Override
	public void onAttachedToParent() {
		// The lock state is read again each time, so a tile attached while locked shows nothing
		// until onLockedChanged or onDrop repaints it.
		getChildAt(0).setBackgroundColor(
				P.isLocked(getContext()) ? Color.TRANSPARENT : 0x50808080);
	}

	@Override
	public void onDetachedFromParent() {
	}

	@Override
	public void onLoad(JSONObject obj) throws Exception{
	}

	@Override
	public void onSave(JSONObject obj) throws Exception{
	}

	@Override
	public void update() {
	}

	@Override
	public void onInstalledAppsChanged() {
	}

	@Override
	protected void onUpdateFolderThumbnail(View convertView) {
	}

	@Override
	public void onDelete() {
	}

	@Override
	public boolean hasOptions() {
		return false;
	}

	@Override
	public void onOptions(MainActivity activity) {
	}

	@Override
	public boolean hasPackageInfo() {
		return false;
	}

	@Override
	public void onAppInfo() {
	}

	@Override
	public void onUninstall() {
		
	}

	@Override
	public void onDrop(MainActivity activity) {
		// Repeats the attach colouring so a tile just dropped while editing shows the grey box at
		// once.
		getChildAt(0).setBackgroundColor(
				P.isLocked(getContext()) ? Color.TRANSPARENT : 0x50808080);
	}

	@Override
	public void onClicked(MainActivity activity) {
	}

	@Override
	public void onVoiceCommand(MainActivity activity) {
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	protected void applyStyle() {
	}

	@Override
	protected void applyColor(int textColor, int subTextColor) {
	}

	@Override
	public Bitmap createBitmap() {
		// The bitmap is sized to the measured dimensions, so this must run after measurement or
		// the sizes may be zero.
		Bitmap bmp = Bitmap.createBitmap(measureWidth(), measureHeight(), Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0x50808080);
		return bmp;
	}

	@Override
	public void onIconSizeChanged() {
	}

	@Override
	public void onLockedChanged() {
		// The base class handles the lock change first; only then is the background switched
		// between grey and transparent.
		super.onLockedChanged();
		getChildAt(0).setBackgroundColor(
				P.isLocked(getContext()) ? Color.TRANSPARENT : 0x50808080);
	}

	@Override
	public void onSquareSizeChanged() {
		super.onSquareSizeChanged();
	}
}
