/*
 * Shows a grid in the app drawer of widgets that can be placed: a blank tile, a photo show tile
 * and the installed app widgets, filtered by the menu bar's search string when one is set.
 * initialize loads the list and binds an adapter whose getView shows cached previews and schedules
 * onUpdatePreviews, which loads missing previews one at a time into a soft-reference cache keyed
 * by PreviewInfo. A long click may open a quick action menu and, when not locked, hands a snapshot
 * of the cell to MainActivity.dnd; the drag callbacks show the hidden cell again or close the
 * drawer. The app-changed callback rebuilds the list, and destroy unregisters it.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.dnd.DnDClient;
import com.ss.dnd.Draggable;
import com.ss.quickaction.QuickAction;
import com.ss.squarehome.widget.WidgetInfoBlank;
import com.ss.squarehome.widget.WidgetInfoPhotoShow;
import com.ss.utils.MenuBar;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WidgetListView extends StdAppDrawerListView 
										implements MenuBar.OnMenuClickedListener, AdapterView.OnItemLongClickListener, DnDClient {

	private List<WidgetInfo> list = new ArrayList<WidgetInfo>();
	private ArrayAdapter<WidgetInfo> adapter;
	private Application app;
	private AppDrawer appDrawer;
	private AppDrawerMenuBar menuBar;
	/**
	 * Index of the last long-clicked item, read later by the quick action listener, readyToDrag
	 * and the drag callbacks.
	 */
	private int longClickedPos;
	/**
	 * Loaded preview drawables; soft references let the runtime reclaim them under memory
	 * pressure, after which they are loaded again.
	 */
	private HashMap<WidgetInfo.PreviewInfo, SoftReference<Drawable>> previewImages = new HashMap<WidgetInfo.PreviewInfo, SoftReference<Drawable>>();
	private Handler handler = new Handler();
	private float itemSize;
	private Runnable onAppChanged;

	public WidgetListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void initialize(AppDrawer appDrawer) {
		Context context = getContext();
		Resources res = context.getResources();
		this.itemSize = res.getDimension(R.dimen.item_widget_size);
		// Integer division, e.g. a 1080 px screen with 200 px items gives 5 columns.
		setNumColumns(res.getDisplayMetrics().widthPixels / (int)itemSize);
		setVerticalFadingEdgeEnabled(true);
		this.app = (Application) context.getApplicationContext();
		this.appDrawer = appDrawer;
		loadList();
		this.adapter = createAdapter();
		setAdapter(adapter);
		
		onAppChanged = new Runnable() {
			@Override
			public void run() {
				// A pending preview pass is cancelled because the cells it would read are about to
				// be rebound to the rebuilt list.
				handler.removeCallbacks(onUpdatePreviews);
				loadList();
				adapter.notifyDataSetChanged();
			}
		};
		app.registerCallbackOnAppChanged(onAppChanged);
		setOnItemLongClickListener(this);
	}
	
	@Override
	public void destroy() {
		list.clear();
		adapter.notifyDataSetChanged();
		app.unregisterCallbackOnAppChanged(onAppChanged);
		if (menuBar != null)
			menuBar.destroy();
	}

	private void loadList() {
		// Clearing the cache here means every reload fetches the previews again.
		previewImages.clear();
		// Before getMenuBar has run there is no menu bar, so no filter applies.
		String search = menuBar == null ? null : menuBar.getSearchString();
		list.clear();
		list.add(new WidgetInfoBlank());
		list.add(new WidgetInfoPhotoShow());
		list.addAll(app.getAppWidgets());
		if (search != null && search.length() > 0) {
			// Walks backwards so that removing an entry does not shift the entries still to be
			// checked; the blank and photo show tiles are filtered as well.
			for (int i = list.size() - 1; i >= 0; i--) {
				WidgetInfo info = list.get(i);
				if (!U.isMatched(info.getLabel(getContext()), search))
					list.remove(i);
			}
		}
	}
	
	private ArrayAdapter<WidgetInfo> createAdapter() {
		return new ArrayAdapter<WidgetInfo>(getContext(), 0, list) {

			@SuppressLint("NewApi")
			@Override
			public View getView(int position, View v, ViewGroup parent) {
				// Cancelling and reposting with a 300 ms delay on each bind means preview loading
				// starts only once binding has paused, e.g. after scrolling stops.
				handler.removeCallbacks(onUpdatePreviews);
				ViewHolder h;
				if (v == null) {
					v = View.inflate(getContext(), R.layout.item_widget_preview, null);
					h = new ViewHolder();
					h.preview = (ImageView) v.findViewById(R.id.imagePreview);
					h.title = (TextView) v.findViewById(R.id.textTitle);
					h.title.setTypeface(T.getTypeface(getContext(), true), T.getTypefaceStyle(getContext(), true));
					h.w = (TextView) v.findViewById(R.id.textW);
					h.x = (TextView) v.findViewById(R.id.textX);
					h.h = (TextView) v.findViewById(R.id.textH);
					ColorStateList cs = T.getColorStateList(getContext(), T.CS_WIDGET_LIST_TEXT, true);
					if (cs != null) {
						h.title.setTextColor(cs);
						h.w.setTextColor(cs);
						h.x.setTextColor(cs);
						h.h.setTextColor(cs);
					}
					h.fadeIn = new AlphaAnimation(0, 1);
					h.fadeIn.setDuration(300);
					v.setTag(h);
				} else {
					h = (ViewHolder) v.getTag();
				}
				h.info = list.get(position);
				WidgetInfo.PreviewInfo previewInfo = h.info.getPreviewInfo(getContext());
				// True only for app widgets whose provider declares a preview image resource.
				boolean hasPreview = 
						h.info instanceof WidgetInfoAppWidget 
								&& ((WidgetInfoAppWidget)h.info).providerInfo.previewImage != 0;
				Drawable d = getPreviewImage(previewInfo);
				if (d != null) {
					updatePreview(h.preview, previewInfo, d);
				} else {
					// An empty drawable marks the cell as pending; onUpdatePreviews looks for
					// exactly this.
					h.preview.setImageDrawable(null);
					if (hasPreview)
						h.preview.setBackgroundColor(Color.TRANSPARENT);
					else
						h.preview.setBackgroundResource(R.drawable.bg_widget_preview);
				}
				handler.postDelayed(onUpdatePreviews, 300);
				
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) h.preview.getLayoutParams();
				// A provider preview gets a fixed height of itemSize and a width capped at
				// itemSize; other entries keep their aspect ratio through getScale.
				if (hasPreview) {
					params.width = Math.min((int) itemSize, h.info.getWidth(getContext()));
					params.height = (int) itemSize;
				} else {
					float scale = getScale(h.info);
					params.width = (int) (h.info.getWidth(getContext()) * scale);
					params.height = (int) (h.info.getHeight(getContext()) * scale);
				}
				((RelativeLayout)v).updateViewLayout(h.preview, params);
				
				h.title.setText(h.info.getLabel(getContext()));
				// The x text view is styled but its text is not set here.
				h.w.setText(Integer.toString(h.info.widthNum(getContext())));
				h.h.setText(Integer.toString(h.info.heightNum(getContext())));
				return v;
			}
			
		};
	}
	
	// Loads one missing preview per pass, then reposts itself for the next one.
	private Runnable onUpdatePreviews = new Runnable() {
		
		@Override
		public void run() {
			// Runs only while this list is the drawer's current one; onFront restarts it when the
			// list comes forward.
			handler.removeCallbacks(onUpdatePreviews);
			if (appDrawer.getCurrentListView() != WidgetListView.this)
				return;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				ViewHolder h = (ViewHolder) child.getTag();
				// Handles only the first visible cell without a drawable, then reposts itself and
				// breaks, so each message loads at most one image and the UI thread is not held
				// for long.
				if (h.preview.getDrawable() == null) {
					WidgetInfo.PreviewInfo previewInfo = h.info.getPreviewInfo(getContext());
					Drawable d = getPreviewImage(previewInfo);
					if (d == null) {
						try {
							d = previewInfo.getPreviewImage(getContext());
						} catch (OutOfMemoryError e) {
							d = null;
							System.gc();
						}
						if (d == null)
							continue;
						if (d instanceof BitmapDrawable) {
							// Bitmaps are reduced to fit an itemSize square before caching; if
							// that returns null the original drawable is kept.
							Bitmap bm = U.unweight(((BitmapDrawable)d).getBitmap(), (int)itemSize, (int)itemSize, true);
							if (bm != null)
								d = new BitmapDrawable(getContext().getResources(), bm);
						}
						previewImages.put(previewInfo, new SoftReference<Drawable>(d));
					}
					updatePreview(h.preview, previewInfo, d);
					h.preview.startAnimation(h.fadeIn);
					handler.post(onUpdatePreviews);
					break;
				}
			}
		}
	};
	
	/**
	 * Entries whose pname starts with "[" are loaded directly on every call and never cached;
	 * others come only from the cache, returning null if never loaded or already reclaimed.
	 */
	private Drawable getPreviewImage(WidgetInfo.PreviewInfo info) {
		Drawable d;
		if (info.pname.startsWith("[")) {
			d = info.getPreviewImage(getContext());
		} else {
			SoftReference<Drawable> sref = previewImages.get(info);
			d = sref == null ? null : sref.get();
		}
		return d;
	}
	
	/**
	 * Example with itemSize 200: a 300 x 150 widget gives 200/300, so it is shown at 200 x 100; if
	 * both sides are under itemSize the scale is 1.
	 */
	private float getScale(WidgetInfo info) {
		float w = info.getWidth(getContext());
		float h = info.getHeight(getContext());
		if (w < itemSize && h < itemSize)
			return 1f;
		else if (w > h)
			return itemSize / w;
		else 
			return itemSize / h;
	}
	
	/**
	 * Holds the cell's views, the WidgetInfo bound to it (read by onUpdatePreviews) and a fade-in
	 * animation reused for each loaded preview.
	 */
	private static class ViewHolder {
		ImageView preview;
		TextView title;
		TextView w, x, h;
		WidgetInfo info;
		AlphaAnimation fadeIn;
	}
	
	@Override
	public AppDrawerMenuBar getMenuBar() {
		// Created once on first request; below API level 16 it is kept but hidden.
		if (menuBar == null) {
			this.menuBar = (AppDrawerMenuBar) View.inflate(getContext(), R.layout.menu_widget_list, null);
			menuBar.initialize(this, this);
			if (U.getAPILevel() < 16)
				menuBar.setVisibility(View.GONE);
		}
		return menuBar;
	}

	@Override
	public void onSearch(String text) {
		loadList();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onMenuClicked(int menuId) {
		switch (menuId) {
		case R.id.menuSearch:
			// The search item clears the search string.
			menuBar.resetSearchString();
			break;
		}
	}
	
	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The event is always consumed; the quick action menu and the drag can both start from the
		// same long click.
		longClickedPos = position;
		if (list.get(position).hasQuickAction()) {
			int[][] items = new int[][] {
					{R.string.menu_app_info, R.drawable.ic_info},
					{R.string.menu_uninstall, R.drawable.ic_uninstall},
			};
			U.showQuickAction(getContext(), view.findViewById(R.id.imagePreview), items, new QuickAction.OnActionItemClickListener() {
				@Override
				public void onItemClick(QuickAction source, int pos, int actionId) {
					try {
						WidgetInfo info = list.get(longClickedPos);
						switch (actionId) {
						case R.string.menu_app_info:
							U.showAppInfo(getContext(), info.getPackageName());
							break;
						case R.string.menu_uninstall:
							U.uninstall(getContext(), info.getPackageName());
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Dismissal is posted so it runs after the current click handling has
					// finished.
					post(new Runnable() {
						@Override
						public void run() {
							U.dismissQuickAction();
						}
					});
				}
			});
		}
		if (!P.isLocked(getContext()))
			readyToDrag(view);
		return true;
	}

	private void readyToDrag(View view) {
		view.setPressed(false);
		Bitmap bitmap = U.getSnapshot(view);
		// A null snapshot is treated as an out-of-memory case: the user is told to retry and no
		// drag starts.
		if (bitmap == null) {
			app.showToast("OutOfMemoryError: Try it again...", Toast.LENGTH_LONG);
			System.gc();
			return;
		}
		// The cell is hidden while its snapshot is dragged; onCancelDrag and afterDrop show it
		// again.
		view.setVisibility(View.INVISIBLE);
		Rect src = new Rect();
		U.getScreenRectOf(view, src);
		WidgetInfo dragObj = list.get(longClickedPos);
		dragObj.setInitialDragImage(getContext(), bitmap);
		MainActivity.dnd.readyToDrag(this, dragObj, src, false, false);
	}

	private void updatePreview(ImageView preview, WidgetInfo.PreviewInfo info, Drawable d) {
		// Icons are centred on the standard preview background; real previews use a transparent
		// background and the scale type from the preview info.
		if (info.isIcon) {
			preview.setBackgroundResource(R.drawable.bg_widget_preview);
			preview.setImageDrawable(d);
			preview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		} else {
			preview.setBackgroundColor(Color.TRANSPARENT);
			preview.setImageDrawable(d);
			preview.setScaleType(info.scaleType);
		}
	}

	@Override
	public boolean isAcceptable(Draggable dragObj, int x, int y) {
		return dragObj instanceof WidgetInfo;
	}

	@Override
	public void onDragIn(Draggable dragObj, boolean acceptable) {
	}

	@Override
	public void onDragging(Draggable dragObj, int x, int y, boolean acceptable) {
	}

	@Override
	public void onDragOut(Draggable dragObj) {
	}

	@Override
	public void onCancelDrag(Draggable dragObj) {
		try {
			// The list position minus the first visible position gives the child index; if the
			// cell has scrolled off screen the lookup fails and the exception is ignored.
			getChildAt(longClickedPos - getFirstVisiblePosition()).setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
	}

	@Override
	public void onStartDrag(Draggable dragObj) {
		U.dismissQuickAction();
		// If the square cannot be prepared the drawer stays open; otherwise it closes so the drop
		// targets behind it can be reached.
		if (!((WidgetInfo) dragObj).prepareSquare(getContext())) {
			app.showToast("OutOfMemoryError: Try it again...", Toast.LENGTH_LONG);
			System.gc();
		} else
			appDrawer.close(true);
	}

	@Override
	public boolean onDrop(Draggable dragObj, DnDClient dragFrom, int x, int y, boolean notMoved, Rect[] dst) {
		// Any WidgetInfo dropped back on the list counts as handled.
		return dragObj instanceof WidgetInfo;
	}

	@Override
	public void afterDrop(DnDClient dropTo, Draggable dragObj) {
		try {
			getChildAt(longClickedPos - getFirstVisiblePosition()).setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean maskBehind() {
		return false;
	}

	@Override
	public void onFront() {
		handler.post(onUpdatePreviews);
	}
	
	@Override
	public void onAppInfosChanged() {
	}

}
