/*
 * Shows a slideshow of PNG and JPEG files found by a depth-first walk below the folder root,
 * changing picture every DURATION ms. update starts a low-priority thread that calls nextPhoto,
 * decodes the file at the view size, posts the bitmap to the UI thread and schedules postUpdate,
 * which calls update again. That loop repeats until onDetachedFromParent or onVisibilityChanged
 * removes the pending callback. The walk state is shared between calls: dir is the current folder,
 * index is the position in its filtered listing, and stack holds the saved positions in the parent
 * folders. All three are reset together whenever root changes.
 */
package com.ss.squarehome.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.squarehome.MainActivity;
import com.ss.squarehome.P;
import com.ss.squarehome.R;
import com.ss.squarehome.T;
import com.ss.squarehome.U;
import com.ss.utils.AnimationImageView;
import com.ss.utils.FileChoiceActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SquarePhotoShow extends SquareWidget{

	/**
	 * 7000 ms between photos.
	 */
	private final long DURATION = 7000;
	
	/**
	 * Top of the walk. searchNext never climbs above it; a path no longer than root's is treated
	 * as root itself.
	 */
	private String root;
	private File dir;
	/**
	 * Position in dir's filtered listing; -1 means before the first entry, because searchNext
	 * increments before reading.
	 */
	private int index;
	/**
	 * One saved index per folder entered below root, popped on the way back up so the parent
	 * listing resumes after the finished subfolder.
	 */
	private LinkedList<Integer> stack;
	/**
	 * Last picture chosen; it is written on the worker thread and read by onClicked.
	 */
	private File photo;
	private Runnable postUpdate = new Runnable() {
		
		@Override
		public void run() {
			// Clears any other queued copies of this callback so only one cycle stays pending.
			removeCallbacks(postUpdate);
			update();
		}
	};
	
	@SuppressLint("NewApi")
	public SquarePhotoShow(Context context) {
		super(context);
		stack = new LinkedList<Integer>();
		root = null;
		dir = null;
		index = -1;
		// With root null, nextPhoto returns null until onLoad or onOptions sets a folder.
		stack.clear();
		
		addView(new AnimationImageView(context));
		((AnimationImageView)getChildAt(0)).setImageDrawable(
				context.getResources().getDrawable(android.R.drawable.ic_menu_gallery), ImageView.ScaleType.CENTER);
		
		if(U.getAPILevel() >= 11 && P.sloped()){
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	public void onLoad(JSONObject obj) throws Exception {
		// without a saved path, fall back to the first common picture folder found
		try{
			// getString throws JSONException when the key is absent, which sends control to the
			// fallback below.
			root = obj.getString("path");
		}catch(JSONException e){
			root = null;
			try{
				for(String p : new String[]{ Environment.DIRECTORY_DCIM, "DCIM", "images", "image", "camera", "pictures", "picture", "photo" }){
					File dir = new File(Environment.getExternalStorageDirectory(), p);
					if(dir != null && dir.exists() && dir.isDirectory()){
						root = dir.getAbsolutePath();
						break;
					}
				}
			}
			catch(Exception ee){
				root = null;
			}
			if(root == null){
				// If none of the candidate folders exists, the whole external storage root is
				// walked.
				root = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
		}
		// A newly loaded root always restarts the walk from its first entry.
		dir = new File(root);
		index = -1;
		stack.clear();
	}

	@Override
	public void onSave(JSONObject obj) throws Exception {
		obj.put("path", root);
	}

	@Override
	public void onAttachedToParent() {
		update();
		setFocusable(true);
	}

	@Override
	public void onDetachedFromParent() {
		removeCallbacks(postUpdate);
	}
	
	@Override
	public void onVisibilityChanged(boolean visible, boolean behind) {
		super.onVisibilityChanged(visible, behind);
		// Hiding the tile cancels the cycle; showing it again waits a full DURATION before the
		// next picture.
		removeCallbacks(postUpdate);
		if(visible){
			postDelayed(postUpdate, DURATION);
		}
	}

	@Override
	public void update() {
		Thread thread = new Thread(){
			
			@Override
			public void run() {
				photo = nextPhoto();
				if(photo != null){
					// Decoding runs on the worker thread at the tile's current size; only setting
					// the bitmap is posted to the UI thread.
					final Bitmap bm = U.loadBitmapWithSampling(photo.getAbsolutePath(), getWidth(), getHeight(), null);
					if(bm != null){
						post(new Runnable() {
							
							@Override
							public void run() {
								((AnimationImageView)getChildAt(0)).setImageBitmap(bm, ImageView.ScaleType.CENTER_CROP);
							}
						});
					}
				}
				// Scheduled even when no picture was found, so an empty folder is retried every
				// DURATION ms.
				postDelayed(postUpdate, DURATION);
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	private File nextPhoto(){
		if(root == null){
			return null;
		}
		// If the current folder has vanished, the walk restarts from root, and null is returned if
		// root is gone too.
		if(dir == null || !dir.exists()){
			dir = new File(root);
			index = -1;
			stack.clear();
			if(!dir.exists()) return null;
		}
		
		// The start position detects a full cycle without a picture. For example, if root holds
		// only an empty folder a, the steps go from (root,-1) into a, back to (root,0), then wrap
		// to (root,-1), which matches the start, and null is returned.
		File bak = dir;
		int bakIndex = index;
		
		File file = null;
		do{
			try{
				file = searchNext();
				if(file == null && bak.equals(dir) && bakIndex == index){
					return null;
				}
			}catch(Exception e){
				e.printStackTrace();
				break;
			}
		}while(file == null);
		return file;
	}
	
	// one step of a depth-first walk below root; returns null when the step did not land on a picture
	private File searchNext(){
		if(dir == null){
			return null;
		}
		File[] files = listFiles(dir);
		// An empty or unreadable listing at root returns null without moving, which nextPhoto
		// treats as no progress.
		if(files == null || files.length == 0){
			if(dir.getAbsolutePath().length() <= root.length()){
				return null;
			}
		}
		index++;
		// When a listing is exhausted, the walk wraps to the start at root; below root it climbs
		// to the parent and restores that folder's saved index.
		if(files == null || files.length <= index){
			if(dir.getAbsolutePath().length() <= root.length()){
				dir = new File(root);
				index = -1;
				stack.clear();
				return null;
			}
			dir = dir.getParentFile();
			index = stack.removeLast();
			return null;
		}
		else{
			// The listing is read again on every step, so index positions assume the folder
			// contents and their order stay the same between steps.
			if(files[index].isDirectory()){
				stack.addLast(index);
				dir = files[index];
				index = -1;
				return null;
			}
			else{
				return files[index];
			}
		}
	}
	
	private File[] listFiles(File dir){
		// A folder containing .nomedia yields null, which searchNext handles like an empty folder,
		// so it is skipped.
		if(new File(dir, ".nomedia").exists()){
			return null;
		}
		return dir.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				if(!new File(dir, filename).isDirectory()){
					String name = filename.toLowerCase(Locale.ENGLISH);
					// The match ignores case, and the last test checks for "jpeg" without a dot.
					if(name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith("jpeg")){
						return true;
					}
					return false;
				}
				return true;
			}
		});
	}

	@Override
	public void onInstalledAppsChanged() {

	}

	@Override
	protected void onUpdateFolderThumbnail(View convertView) {
		TextView tvIcon = (TextView)convertView.findViewById(R.id.icon);
		if(tvIcon != null){
			// Shows the upper-cased initial of the title when T.iconInitial(false) holds;
			// otherwise it shows the gallery icon with no text.
			if(T.iconInitial(false)){
				U.setBackground(tvIcon, null);
				tvIcon.setText(U.getInitialLetter(getTitle()).toUpperCase(Locale.getDefault()));
			}
			else{
				U.setBackground(tvIcon, getIcon());
				tvIcon.setText("");
			}
		}
	}
	
	private Drawable getIcon(){
		return getContext().getResources().getDrawable(android.R.drawable.ic_menu_gallery);
	}

	private String getTitle(){
		return getContext().getString(R.string.photo_show);
	}

	@Override
	public void onDelete() {
	}

	@Override
	public boolean hasOptions() {
		return true;
	}

	@Override
	public void onOptions(final MainActivity activity) {
		activity.showToast(R.string.select_photo_folder, Toast.LENGTH_LONG);
		Intent intent = new Intent(activity, FileChoiceActivity.class);
		intent.putExtra("folderChoice", true);
		// The picker opens at the parent of the current root, or at external storage when no root
		// is set.
		intent.putExtra("initDir", root == null ? (Serializable)Environment.getExternalStorageDirectory() : (Serializable)new File(root).getParent());
		activity.startActivityForResult(intent, 0, new MainActivity.OnActivityResult() {
			
			@Override
			public void onActivityResult(MainActivity activity, int requestCode, int resultCode, Intent data) {
				if(resultCode == Activity.RESULT_OK){
					// A chosen folder resets the walk, starts showing pictures at once and saves
					// the layout through postSave.
					root = data.getStringExtra("choice");
					dir = new File(root);
					index = -1;
					stack.clear();
					update();
					activity.postSave();
				}
				else if(root == null){
					// On cancel with no folder yet, the DCIM folder under external storage becomes
					// the default.
					root = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM;
					dir = new File(root);
					index = -1;
					stack.clear();
					update();
					activity.postSave();
				}
			}
		});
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
		// Only a tile without a folder opens the folder picker right after being dropped.
		if(root == null){
			onOptions(activity);
		}
	}

	@Override
	public void onClicked(MainActivity activity) {
		if(photo != null){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens the current photo in any app that can view images, using a file URI.
			intent.setDataAndType(Uri.fromFile(photo), "image/*");
			U.startActivitySafely(getContext(), SquarePhotoShow.this, intent);
		}
	}

	@Override
	public void onVoiceCommand(MainActivity activity) {
	}

	@Override
	public int getType() {
		return 5;
	}

	@Override
	protected void applyColor(int textColor, int subTextColor) {
	}

	@Override
	public void onIconSizeChanged() {
	}

	@Override
	public void onSquareSizeChanged() {
		super.onSquareSizeChanged();
	}
}
