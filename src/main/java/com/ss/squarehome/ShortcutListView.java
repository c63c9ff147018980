/*
 * Shows shortcut providers as a grid page of the app drawer, with the popup-widget entry placed
 * first unless the search filter removes it. loadList refills the shared list from the Application
 * at start, whenever apps change and whenever the search string changes, and the adapter renders
 * from that same list. A long click either answers the popup-widget entry with a dialog or opens
 * an info/uninstall quick action and, if not locked, starts a drag through MainActivity.dnd.
 * longClickedPos links the quick action and drag callbacks back to the pressed item.
 */
package com.ss.squarehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.dnd.DnDClient;
import com.ss.dnd.Draggable;
import com.ss.popupWidget.Utils;
import com.ss.quickaction.QuickAction;
import com.ss.utils.MenuBar;

import java.util.ArrayList;
import java.util.Locale;

public class ShortcutListView extends StdAppDrawerListView implements MenuBar.OnMenuClickedListener, AdapterView.OnItemLongClickListener, DnDClient {

	private Application app;
	private AppDrawer appDrawer;
	private AppDrawerMenuBar menuBar;
	/**
	 * Backing list shared with the adapter; it is cleared and refilled in place so the adapter
	 * keeps the same reference.
	 */
	private ArrayList<ShortcutInfo> list = new ArrayList<ShortcutInfo>();
	private ArrayAdapter<ShortcutInfo> adapter;
	private float iconScale;
	private boolean grayscaleIcon;
	/**
	 * Adapter position of the last long-clicked item, read by the quick action, readyToDrag and
	 * the drag callbacks.
	 */
	private int longClickedPos;
	private Runnable onAppChanged;

	public ShortcutListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initialize(AppDrawer appDrawer) {
		Context c = getContext();

		iconScale = P.getAppDrawerIconScale(c);
		grayscaleIcon = P.grayscaleIcon(c);

		Resources r = c.getResources();
		// Columns fit as many item widths as the screen holds, e.g. 1080 px / 270 px = 4.
		setNumColumns(r.getDisplayMetrics().widthPixels / (int)r.getDimension(R.dimen.item_apps_width));
		setVerticalFadingEdgeEnabled(true);

		this.app = (Application)c.getApplicationContext();
		this.appDrawer = appDrawer;
		// Runs before the menu bar exists, so the first load is unfiltered.
		loadList();
		adapter = createAdapter();
		setAdapter(adapter);

		onAppChanged = new Runnable() {
			@Override
			public void run() {
				loadList();
				adapter.notifyDataSetChanged();
			}
		};
		// destroy unregisters this same Runnable.
		app.registerCallbackOnAppChanged(onAppChanged);
		setOnItemLongClickListener(this);
	}

	@Override
	public void destroy() {
		// Clears each visible item's icon background before emptying the list.
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			ViewGroup icon = (ViewGroup) v.findViewById(R.id.icon);
			U.setBackground(icon.getChildAt(0), null);
		}

		list.clear();
		adapter.notifyDataSetChanged();

		app.unregisterCallbackOnAppChanged(onAppChanged);

		if (menuBar != null)
			menuBar.destroy();
	}

	private void loadList() {
		String additionalFilter = null;
		if (menuBar != null)
			additionalFilter = menuBar.getSearchString();

		list.clear();
		list.addAll(app.getShortcuts());

		// The entry from the package checked by name is pulled out and reinserted at index 0; if
		// none is found a placeholder with only a label and icon is used, which onItemLongClick
		// recognises by its missing activityInfo.
		ShortcutInfo popupWidget = null;
		for (int i = 0; i < list.size(); i++) {
			ShortcutInfo itemInfo = list.get(i);
			if (U.getPackageName(itemInfo.activityInfo).equals("com.ss.popupWidget")) {
				popupWidget = list.remove(i);
				break;
			}
		}

		if (popupWidget == null) {
			popupWidget = new ShortcutInfo(getContext().getString(R.string.popup_widget), getContext().getResources().getDrawable(R.drawable.ic_popup_widget));
		}
		list.add(0, popupWidget);

		// Filtering runs backwards so removals do not shift indexes yet to be visited, and it may
		// remove the first entry too.
		if (additionalFilter != null && additionalFilter.length() > 0) {
			for (int i = list.size() - 1; i >= 0; i--) {
				ShortcutInfo itemInfo = list.get(i);
				if (!U.isMatched(itemInfo.getLabel(getContext()), additionalFilter)) 
					list.remove(i);
			}
		}
	}

	private ArrayAdapter<ShortcutInfo> createAdapter() {
		return new ArrayAdapter<ShortcutInfo>(getContext(), 0, list) {
			@SuppressWarnings("deprecation")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View appView = convertView;
				// Styling happens only for newly inflated views; recycled views already carry it
				// and just get their content refreshed.
				if (appView == null) {
					appView = View.inflate(getContext(), R.layout.item_apps, null);
					ViewGroup icon = (ViewGroup) appView.findViewById(R.id.icon);
					ViewGroup.LayoutParams p = icon.getLayoutParams();
					// Square icon sized from the layout width times the drawer icon scale.
					p.width = p.height = (int)(p.width * iconScale);

					U.setBackgroundKeepingPaddings(icon, T.getDrawable(getContext(), T.D_SQUARE_BG2, true));

					TextView t = (TextView)icon.getChildAt(0);
					t.setTextColor(T.getColor(getContext(), T.C_SQUARE_P2, true));
					t.setTypeface(T.getTypeface(getContext(), true), Typeface.BOLD);

					TextView text = (TextView)appView.findViewById(R.id.text);
					text.setTypeface(T.getTypeface(getContext(), true), T.getTypefaceStyle(getContext(), true));

					ColorStateList colorStateList = T.getColorStateList(getContext(), T.CS_SHORTCUT_LIST_TEXT, true);
					if (colorStateList != null)
						text.setTextColor(colorStateList);
				}
				ShortcutInfo itemInfo = list.get(position);
				updateShortcutItem(getContext(), appView, itemInfo, grayscaleIcon);
				return appView;
			}
		};
	}

	/**
	 * Expects the item_apps layout, with the icon container, the label and a third child at
	 * indexes 0, 1 and 2; also used by ShortcutSelectionActivity. In initial mode the icon's text
	 * gets the upper-cased first letter, otherwise the icon drawable is set with a grayscale or
	 * theme color filter; the third child is always hidden.
	 */
	public static void updateShortcutItem(Context c, View v, ShortcutInfo itemInfo, boolean grayscale) {
		ViewGroup view = (ViewGroup)v;
		String label = itemInfo.getLabel(c);
		ViewGroup icon = (ViewGroup) view.getChildAt(0);
		if (T.iconInitial(true))
			((TextView)icon.getChildAt(0)).setText(U.getInitialLetter(label).toUpperCase(Locale.getDefault()));
		else {
			Drawable iconDrawable = itemInfo.getIcon(c);
			if (iconDrawable != null) {
				if (grayscale)
					iconDrawable.setColorFilter(C.CF_GRAYSCALE);
				else
					iconDrawable.setColorFilter(T.getColorFilter());
			}
			U.setBackground(icon.getChildAt(0), iconDrawable);
		}
		((TextView)view.getChildAt(1)).setText(label);

		view.getChildAt(2).setVisibility(View.INVISIBLE);
	}

	@Override
	public AppDrawerMenuBar getMenuBar() {
		// Created on first request and reused; loadList reads its search string.
		if (menuBar == null) {
			menuBar = (AppDrawerMenuBar)View.inflate(getContext(), R.layout.menu_shortcut_list, null);
			menuBar.initialize(this, this);			
		}
		return menuBar;
	}

	@Override
	public void onSearch(String searchString) {
		loadList();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onMenuClicked(int menuId) {
		switch (menuId) {
			case R.id.menuSearch:
				// The search menu item clears the search string.
				menuBar.resetSearchString();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
		// Position 0 holds the popup-widget entry only when the search has not filtered it out, so
		// the entry is also checked by its fields below.
		if (position == 0 && list.size() > 0) {
			// Popup Widget
			ShortcutInfo itemInfo = list.get(0);

			// Placeholder entry: the dialog offers to open a download page.
			if (itemInfo.activityInfo == null && 
					itemInfo.getLabel(getContext()).equals(getContext().getString(R.string.popup_widget))) {
				final Context c = getContext();
				AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
				dlg.setTitle(R.string.dlg_title_not_installed);
				dlg.setMessage(R.string.ask_popup_widget);
				dlg.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utils.openMarketToDownload(c);
					}
				});
				dlg.setNegativeButton(android.R.string.no, null);
				dlg.show();
				return true;
			} else if (itemInfo.activityInfo != null && 
					U.getPackageName(itemInfo.activityInfo).equals("com.ss.popupWidget")) {
				// For the real entry, a -2 from Utils.checkInstallation shows a dialog with the
				// same download offer; either way the long click is consumed with no quick action
				// or drag.
				if (Utils.checkInstallation(getContext()) == -2) {
					final Context c = getContext();
					new AlertDialog.Builder(getContext())
						.setTitle(R.string.dlg_title_pirated)
						.setMessage(R.string.ask_popup_widget)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Utils.openMarketToDownload(c);
								}
							})
						.show();
				}
				return true;
			}
		}

		// Saved because the quick action and drag callbacks run later and do not receive the
		// position.
		longClickedPos = position;
		int[][] items = {
				{ R.string.menu_app_info, R.drawable.ic_info },
				{ R.string.menu_uninstall, R.drawable.ic_uninstall }
			};

		U.showQuickAction(getContext(), view.findViewById(R.id.icon), items, new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// Failures in either action are printed, and the quick action is still dismissed.
				try {
					ShortcutInfo itemInfo = list.get(longClickedPos);
					switch (actionId) {
						case R.string.menu_app_info:
							U.showAppInfo(getContext(), U.getPackageName(itemInfo.activityInfo));
							break;
						case R.string.menu_uninstall:
							U.uninstall(getContext(), U.getPackageName(itemInfo.activityInfo));
							break;
						default:
							break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Dismissal is posted so it runs after the click handling returns.
				post(new Runnable() {
					@Override
					public void run() {
						U.dismissQuickAction();
					}
				});
			}
		});

		// When locked, only the quick action appears.
		if (!P.isLocked(getContext()))
			readyToDrag(view);

		return true;
	}

	private void readyToDrag(View view) {
		view.setPressed(false);
		Bitmap bitmap = U.getSnapshot(view);
		// A null snapshot is treated as out of memory: the user is told to retry and no drag
		// starts.
		if (bitmap == null) {
			app.showToast("OutOfMemoryError: Try it again...", Toast.LENGTH_LONG);
			System.gc();
		} else {
			// The original item is hidden while its snapshot is dragged; onCancelDrag or afterDrop
			// shows it again.
			view.setVisibility(View.INVISIBLE);
			Rect bounds = new Rect();
			U.getScreenRectOf(view, bounds);
			ShortcutInfo dragObj = list.get(longClickedPos);
			dragObj.setInitialDragImage(getContext(), bitmap);
			MainActivity.dnd.readyToDrag(this, dragObj, bounds, false, false);
		}
	}

	@Override
	public boolean isAcceptable(Draggable dragObj, int x, int y) {
		return (dragObj instanceof ShortcutInfo);
	}

	@Override
	public void onCancelDrag(Draggable dragObj) {
		try {
			// Converts the adapter position to a child index; if the item has scrolled off screen
			// the lookup fails and the exception is swallowed.
			View child = getChildAt(longClickedPos - getFirstVisiblePosition());
			child.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			// Ignored
		}
	}

	@Override
	public void onStartDrag(Draggable dragObj) {
		U.dismissQuickAction();

		ShortcutInfo info = (ShortcutInfo)dragObj;
		// The item is prepared as a square and the drawer closes so the home screen under it can
		// take the drop.
		info.prepareSquare(getContext());

		appDrawer.close(true);
	}

	@Override
	public boolean maskBehind() {
		return false;
	}

	@Override
	public void onFront() {
	}

	@Override
	public boolean onDrop(Draggable dragObj, DnDClient dragFrom, int x, int y, boolean notMoved, Rect[] dst) {
		// Accepts any ShortcutInfo without changing the list.
		return (dragObj instanceof ShortcutInfo);
	}

	@Override
	public void afterDrop(DnDClient dropTo, Draggable dragObj) {
		try {
			View child = getChildAt(longClickedPos - getFirstVisiblePosition());
			child.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			// Ignored
		}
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
	public void onAppInfosChanged() {
	}
}
