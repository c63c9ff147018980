/*
 * Hosts an Android app widget inside a board tile, keeping the widget id, the provider's package
 * and class names and an optional size in dp that persist through onSave and onLoad. The root
 * frame gets the widget's host view inserted at index 0 when a provider is bound, and shows its
 * foreground placeholder otherwise. update and inflate rebuild that slot whenever the provider
 * appears or disappears. A negative width or height means fill the tile. Unbound tiles ask
 * MainActivity to bind them on drop or click, and resizing runs through Resize with this tile as
 * the listener.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.StackView;
import android.widget.TextView;

import com.ss.iconpack.IconPack;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SquareAppWidget extends Square implements Resize.OnResizeListener {
	
	/**
	 * Set only by onLoad; configure reads it to decide whether a tile keeps its saved style and
	 * size.
	 */
	private boolean loaded = false;

	/**
	 * -1 means no widget id is bound to this tile.
	 */
	private int id = -1;
	/**
	 * Sizes are in dp; -1 is passed straight into LayoutParams, where it equals MATCH_PARENT, so
	 * the widget fills the tile.
	 */
	private int height = -1;
	private int width = -1;
	
	private FrameLayout root;
	
	private AppWidgetProviderInfo providerInfo;
	private String pname;
	private String cname;
	
	@SuppressLint("NewApi") 
	public SquareAppWidget(Context context) {
		super(context);
		
		root = (FrameLayout)View.inflate(context, R.layout.square_widget, null);
		addView(root, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		if (U.getAPILevel() >= 11)
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}
	
	/**
	 * Records the provider names up front so getProvider and queryProviderInfo work before any id
	 * is bound.
	 */
	public SquareAppWidget(Context context, AppWidgetProviderInfo info) {
		this(context);
		
		providerInfo = info;
		pname = info.provider.getPackageName();
		cname = info.provider.getClassName();
	}

	@Override
	public void onAttachedToParent() {
		update();
	}

	@Override
	public void onDetachedFromParent() {
	}
	
	/**
	 * When the manager no longer knows the saved id, the id drops to -1 but the saved names are
	 * kept, so a later click can rebind the same provider.
	 */
	@Override
	public void onLoad(JSONObject data) throws Exception {
		id = data.getInt("id");
		providerInfo = MainActivity.widgetManager.getAppWidgetInfo(id);
		if (providerInfo == null) { 
			id = -1;
			pname = data.getString("pname");
			cname = data.getString("cname");
		}
		else {
			pname = providerInfo.provider.getPackageName();
			cname = providerInfo.provider.getClassName();
		}
		
		width = data.getInt("width");
		height = data.getInt("height");
		
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}
	
	@Override
	public void onSave(JSONObject data) throws Exception {
		data.put("pname", pname);
		data.put("cname", cname);
		data.put("id", id);
		data.put("width", width);
		data.put("height", height);
		
	}

	@Override
	public int getType() {
		return 1;
	}

	/**
	 * Only the view at index 0 is inspected, which is the host view whenever one is attached.
	 */
	@Override
	public boolean isScrollable() {
		View child = root.getChildAt(0);
		if (child == null || !(child instanceof ViewGroup))
			return false;
		
		return hasScrollableChildView((ViewGroup)child);
	}
	
	/**
	 * A child count of 3 means an earlier host view sits at index 0, so it is removed before a new
	 * one is created.
	 */
	@SuppressLint("NewApi")
	private void inflate() {
		if (root.getChildCount() == 3)
			root.removeViewAt(0);
		
		View fg = root.findViewById(R.id.foreground);
		
		if (providerInfo == null) {
			fg.setVisibility(View.VISIBLE);
		}
		else {
			fg.setVisibility(View.GONE);
			
			AppWidgetHostView hv = MainActivity.widgetHost.createView(getContext(), id, providerInfo);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					width < 0 ? width : (int)U.PixelFromDP(getContext(), width), 
					height < 0 ? height : (int)U.PixelFromDP(getContext(), height));
			params.gravity = Gravity.CENTER;
			root.addView(hv, 0, params);
			
			// From API 16 the widget is told its size in dp: the custom size if set, otherwise the
			// tile's measured pixels converted to dp, with the same value given as both minimum
			// and maximum.
			if (U.getAPILevel() >= 16) {
				hv.setAppWidget(id, providerInfo);
				
				int w = width < 0 ? (int)U.DPFromPixel(getContext(), measureWidth()) : width;
				int h = height < 0 ? (int)U.DPFromPixel(getContext(), measureHeight()) : height;
				
				hv.updateAppWidgetSize(null, w, h, w, h);
			}
		}
		
		applyStyle();
	}
	
	/**
	 * Depth-first search for list, grid or stack views; below API 11 it always reports false.
	 */
	@SuppressLint("NewApi")
	private static boolean hasScrollableChildView(ViewGroup parent) {
		if (U.getAPILevel() >= 11) {
			int count = parent.getChildCount();
			for (int i = 0; i < count; i++) {
				if (AbsListView.class.isInstance(parent.getChildAt(i)))
					return true;
				
				if (StackView.class.isInstance(parent.getChildAt(i)))
					return true;
				
				if (ViewGroup.class.isInstance(parent.getChildAt(i)))
					if (hasScrollableChildView((ViewGroup)parent.getChildAt(i)))
						return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean setSize(int cols, int rows) {
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		int maxWidthOrHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
		
		cols = Math.min(cols, maxWidthOrHeight / getSquareSize());
		rows = Math.min(rows, maxWidthOrHeight / getSquareSize());
		
		if (super.setSize(cols, rows)) {
			updateAppWidgetSize();
			return true;
		}
		
		return false;
	}
	
	@SuppressLint("NewApi")
	private void updateAppWidgetSize() {
		if (root.getChildCount() > 0 && root.getChildAt(0) instanceof AppWidgetHostView) {
			AppWidgetHostView hv = (AppWidgetHostView)root.getChildAt(0);
			
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)hv.getLayoutParams();
			params.width = width < 0 ? width : (int)U.PixelFromDP(getContext(), width);
			params.height = height < 0 ? height : (int)U.PixelFromDP(getContext(), height);
			root.updateViewLayout(hv, params);
			
			if (U.getAPILevel() >= 16) {
				int w = width < 0 ? (int)U.DPFromPixel(getContext(), measureWidth()) : width;
				int h = height < 0 ? (int)U.DPFromPixel(getContext(), measureHeight()) : height;
				hv.updateAppWidgetSize(null, w, h, w, h);
			}
		}
	}

	/**
	 * Returns the host view at index 0, or null when none has been added.
	 */
	private AppWidgetHostView getAppWidgetHostView() {
		if (root.getChildCount() > 1 && root.getChildAt(0) instanceof AppWidgetHostView)
			return (AppWidgetHostView)root.getChildAt(0);
		return null;
	}
	
	/**
	 * Snapshots whatever view is at index 0, which is the host view only when one is attached.
	 */
	public Bitmap createAppWidgetImage() {
		if (root.getChildCount() > 0) {
			return U.getSnapshot(root.getChildAt(0));
		}
		
		return null;
	}
	
	@Override
	protected boolean usePressEffect() {
		// Press feedback is used only while the placeholder is shown.
		return providerInfo == null;
	}

	@Override
	public void update() {
		AppWidgetProviderInfo info = MainActivity.widgetManager.getAppWidgetInfo(id);
		if ((providerInfo != null && info == null) ||
			(providerInfo == null && info != null)) {
			providerInfo = info;
			if (info == null) id = -1;
			inflate();
		}
		else if (providerInfo != null && root.getChildCount() == 2) {
			inflate();
		}
	}

	@Override
	public void onInstalledAppsChanged() {
		update();
	}
		
	@Override
	protected void onUpdateFolderThumbnail(View thumbnail) {
		TextView text = (TextView)thumbnail.findViewById(R.id.icon);
		if (text != null) {
			if (T.iconInitial(false)) {
				U.setBackground(text, null);
				if (providerInfo != null) {
					text.setText(U.getInitialLetter(providerInfo.label).toUpperCase(Locale.getDefault()));
				}
				else
					text.setText("?");
			}
			else {
				Drawable icon = null;
				
				try {
					if (providerInfo != null) {
						PackageManager pm = getContext().getPackageManager();
						Resources res = pm.getResourcesForApplication(providerInfo.provider.getPackageName());
						icon = res.getDrawable(providerInfo.icon);
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
					
				if (icon == null) {
					icon = T.getDrawable(getContext(), T.D_ICON_QUESTION, false);
				}
				else {
					icon = IconPack.getIcon(getContext(), icon, providerInfo.provider);
				}
				U.setBackground(text, icon);
				text.setText("");
			}
		}
		
		TextView title = (TextView)thumbnail.findViewById(R.id.text1);
		if (title != null)
			title.setText(providerInfo == null ? "" : providerInfo.label);
	}

	@Override
	public void onDelete() {
		// Releases the id from the widget host, even when it is -1.
		MainActivity.widgetHost.deleteAppWidgetId(id);
	}
	
	@Override
	public boolean hasOptions() {
		return true;
	}

	@Override
	public void onOptions(MainActivity activity) {
	}

	@Override
	public boolean hasPackageInfo() {
		return true;
	}

	@Override
	public void onAppInfo() {
		if (providerInfo != null)
			U.showAppInfo(getContext(), providerInfo.provider.getPackageName());
		else if (pname != null)
			U.showAppInfo(getContext(), pname);
	}

	@Override
	public void onUninstall() {
		if (providerInfo != null)
			U.uninstall(getContext(), providerInfo.provider.getPackageName());
		else if (pname != null)
			U.uninstall(getContext(), pname);
	}

	@Override
	public void onDrop(MainActivity activity) {
		if (U.getAPILevel() < 16) {
			if (providerInfo == null && pname == null)
				activity.bindWidget(this);
		}
		else if (id < 0)
			activity.bindWidget(this);
	}

	@Override
	public void onClicked(MainActivity activity) {
		// Clicks act only on unbound tiles.
		if (id < 0) {
			if (U.getAPILevel() < 16) {
				// With a known package, binding is tried only if the package is installed;
				// otherwise the user is offered a market search.
				if (pname != null) {
					try {
						getContext().getPackageManager().getPackageInfo(pname, 0);
						activity.bindWidget(this);
					} catch (PackageManager.NameNotFoundException e) {
						U.askToFindInMarket(((View)getParent()).getContext(), pname, null);
					}
				}
				else
					activity.bindWidget(this);
			}
			else {
				// When the package is installed but has no matching provider, the click does
				// nothing.
				if (pname != null && cname != null) {
					if (providerInfo == null)
						providerInfo = queryProviderInfo();
					
					if (providerInfo != null)
						activity.bindWidget(this);
					else {
						// offer the market only when the provider package is missing
						try {
							getContext().getPackageManager().getPackageInfo(pname, 0);
						} catch (PackageManager.NameNotFoundException e) {
							U.askToFindInMarket(((View)getParent()).getContext(), pname, null);
						}
					}
				}
			}
		}
	}

	@Override
	public void onVoiceCommand(MainActivity activity) {
	}
	
	/**
	 * Linear search of the installed providers that returns the first exact match on both package
	 * and class name.
	 */
	private AppWidgetProviderInfo queryProviderInfo() {
		if (pname == null || cname == null)
			return null;
		
		List<AppWidgetProviderInfo> infos = MainActivity.widgetManager.getInstalledProviders();
		for (AppWidgetProviderInfo info : infos) {
			if (info.provider.getPackageName().equals(pname) &&
				info.provider.getClassName().equals(cname))
				return info;
		}
		
		return null;
	}

	/**
	 * Takes a newly bound id. Tiles never loaded get style 11 and fill size, while loaded tiles
	 * keep their saved size. inflate then builds the host view.
	 */
	public void configure(int id) {
		this.id = id;
		this.providerInfo = MainActivity.widgetManager.getAppWidgetInfo(id);
		
		if (!loaded) {
			setStyle(11);
			width = -1;
			height = -1;
		}
		
		inflate();
	}

	/**
	 * Falls back to the saved names, and returns null unless both names are present.
	 */
	public ComponentName getProvider() {
		if (providerInfo != null)
			return providerInfo.provider;
		else if (pname != null && cname != null)
			return new ComponentName(pname, cname);
		else
			return null;
	}

	@Override
	public void onIconSizeChanged() {
	}

	@Override
	public void onSquareSizeChanged() {
		super.onSquareSizeChanged();
	}

	@Override
	protected void applyColor(int textColor, int subTextColor) {
	}

	/**
	 * Resizing starts only when a host view exists. The centre button clears any custom size back
	 * to fill and refreshes the resizer.
	 */
	public void startResizingWidget() {
		AppWidgetHostView hv = getAppWidgetHostView();
		if (hv != null) {
			View resizer = View.inflate(getContext(), R.layout.resizer_widget, null);
			resizer.findViewById(R.id.btnCenter).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (width >= 0 || height >= 0) {
						width = height = -1;
						updateAppWidgetSize();
						Resize.updateResizer();
					}
				}
			});
			Resize.startResizing((ViewGroup)getParent(), hv, (ViewGroup)resizer, this, true);
		}
	}

	@Override
	public void onResize(View src, int left, int top, int right, int bottom) {
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)src.getLayoutParams();
		p.width = right - left;
		p.height = bottom - top;
		root.updateViewLayout(src, p);
		
		width = (int)U.DPFromPixel(getContext(), right - left);
		height = (int)U.DPFromPixel(getContext(), bottom - top);
	}

	@Override
	public void getSourceRect(View src, Rect out) {
		getTargetLayout(out);
		
		int w = width < 0 ? measureWidth() : (int)U.PixelFromDP(getContext(), width);
		int h = height < 0 ? measureHeight() : (int)U.PixelFromDP(getContext(), height);
		out.left += (out.width() - w) / 2;
		out.right = out.left + w;
		out.top += (out.height() - h) / 2;
		out.bottom = out.top + h;
	}

	@Override
	public void onStopResizing(boolean changed) {
		if (changed)
			((Board)getParent()).postSave();
	}

	@Override
	public int getMinWidth(View src) {
		return (int)U.PixelFromDP(getContext(), 50.0);
	}

	@Override
	public int getMinHeight(View src) {
		return (int)U.PixelFromDP(getContext(), 50.0);
	}
}
