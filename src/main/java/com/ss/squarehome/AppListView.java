/*
 * Shows the launcher's visible apps in a grid with sticky section headers and lets the user
 * launch, hide, sort, search and drag them. initialize reads preferences, fills list through
 * loadList and binds an adapter that reads that same list, then registers callbacks so app or
 * run-count changes rebuild it. Every change of search text, sort order or hide mode follows one
 * pattern: rebuild list with loadList, then call notifyDataSetChanged. Hide mode swaps the menu
 * bar, lets clicks toggle hidden state and ends with a commit or a rollback. The long-clicked
 * position and view are shared by the quick action bar and the drag callbacks.
 */
package com.ss.squarehome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.dnd.DnDClient;
import com.ss.dnd.Draggable;
import com.ss.quickaction.QuickAction;
import com.ss.utils.HangulMatcher;
import com.ss.utils.MenuBar;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppListView extends StickyGridHeadersGridView implements AppDrawerListView,
        MenuBar.OnMenuClickedListener, DnDClient, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Backing list of the adapter; loadList clears and refills it in place, so the adapter sees
     * new contents without being recreated.
     */
    private ArrayList<AppInfo> list = new ArrayList<AppInfo>();
    /**
     * One of P.BY_NAME, P.BY_RUN or P.BY_INSTALL, persisted under P.KEY_SORT_APPS; in this class
     * it only decides header ids and header text.
     */
    private int sortBy;
    private StickyGridHeadersSimpleArrayAdapter<AppInfo> adapter;
    private PackageManager pm;
    private int style;
    private float iconScale;
    private boolean grayscaleIcon;
    /**
     * Static so the static updateAppItem can read it; initialize resets it to false for each new
     * view.
     */
    private static boolean hideMode;
    private Runnable onAppChanged, onRunChanged;
    private Application application;
    private AppDrawerMenuBar menuBar;
    private AppDrawer appDrawer;
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL, so only a long click made by touch
     * starts a drag.
     */
    private boolean byTouch;
    private View longClickedView;
    /**
     * Holds the id reported by the long click, which the quick action handler and readyToDrag use
     * as an index into list.
     */
    private int longClickedPos;

    public AppListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void initialize(AppDrawer appDrawer) {
        Context context = getContext();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        sortBy = pref.getInt(P.KEY_SORT_APPS, P.BY_NAME);
        
        iconScale = P.getAppDrawerIconScale(context);
        grayscaleIcon = P.grayscaleIcon(context);

        hideMode = false;

        Resources res = context.getResources();

        style = P.getAppDrawerStyle(getContext());
        // column width dimensions are consecutive resources, one per drawer style
        int colWidth = (int) res.getDimension(R.dimen.item_apps_width + style);
        // Column count is screen width divided by column width with integer division, e.g. 1080 /
        // 250 gives 4 columns.
        setNumColumns(res.getDisplayMetrics().widthPixels / colWidth);
        setVerticalFadingEdgeEnabled(true);

        application = (Application) context.getApplicationContext();
        pm = context.getPackageManager();

        this.appDrawer = appDrawer;

        // Fills list before the adapter is created and bound, so the first layout already has
        // items.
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
        // Rebuilds the list whenever the application reports a change in the installed app set.
        application.registerCallbackOnAppChanged(onAppChanged);

        onRunChanged = new Runnable() {
            @Override
            public void run() {
                // Returns early if no adapter is bound yet, then rebuilds like onAppChanged.
                if (adapter == null) return;
                loadList();
                adapter.notifyDataSetChanged();
            }
        };
        application.registerOnRunChanged(onRunChanged);

        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    @Override
    public void destroy() {
        // Detaches the icon drawable from the foreground child of each visible item's icon
        // container.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i).findViewById(R.id.icon);
            if (v == null) continue;
            U.setBackground(((ViewGroup) v).getChildAt(0), null);
        }
        // Leaving while still in hide mode discards the uncommitted hidden changes.
        if (hideMode) {
            application.rollbackHiddens();
        }
        list.clear();
        adapter.notifyDataSetChanged();
        // Unregisters both callbacks so the application stops rebuilding this view's list after
        // destroy.
        application.unregisterCallbackOnAppChanged(onAppChanged);
        application.unregisterOnRunChanged(onRunChanged);
        if (menuBar != null) menuBar.destroy();
    }

    /**
     * Builds the list as new apps first, then the other not-hidden apps, then in hide mode the
     * sorted hidden apps; last it filters by the menu bar's search text, which is never applied in
     * hide mode because searchString stays null there.
     */
    private void loadList() {
        String searchString = null;
        if (menuBar != null && !hideMode) {
            searchString = menuBar.getSearchString();
        }

        list.clear();
        list.addAll(application.getNotHiddens());
        pullUpTheNew();

        if (hideMode) {
            List<AppInfo> data = application.getHiddens();
            application.sortAppInfoList(data);
            list.addAll(data);
        }

        if (searchString == null || searchString.length() <= 0) return;

        // Walks backwards so removing index i does not shift items that are still to be checked.
        for (int i = list.size() - 1; i >= 0; i--) {
            AppInfo ai = list.get(i);
            String label = ai.getLabel(getContext());
            if (U.isMatched(label, searchString)) continue;
            list.remove(i);
        }
    }

    /**
     * Moves new apps to the front in their original order: [A, Bn, C, Dn] becomes [Bn, A, C, Dn]
     * at i=1 and [Bn, Dn, A, C] at i=3; reinserting at top ≤ i only shifts earlier items, so the
     * item after i is still next.
     */
    private void pullUpTheNew() {
        int top = 0;
        for (int i = 0; i < list.size(); i++) {
            AppInfo ai = list.get(i);
            if (!ai.isNew(application)) continue;
            list.remove(i);
            list.add(top, ai);
            top++;
        }
    }

    private StickyGridHeadersSimpleArrayAdapter<AppInfo> createAdapter() {
        return new StickyGridHeadersSimpleArrayAdapter<AppInfo>(getContext(), list, 0, 0) {
            @Override
            public long getHeaderId(int position) {
                // Without categories every item gets id 0, so the whole grid is one section.
                if (!P.isAppDrawerCategorized(getContext())) return 0;

                switch (sortBy) {
                case P.BY_NAME:
                    AppInfo ai = list.get(position);
                    // New apps get Long.MAX_VALUE so they share one "new" section, which matches
                    // pullUpTheNew placing them first.
                    if (ai.isNew(application)) return Long.MAX_VALUE;
                    String label = list.get(position).getLabel(getContext());
                    if (TextUtils.isEmpty(label)) return 0;
                    // Korean locale groups by the Hangul initial, digits all fall under '1',
                    // anything else under its upper-case first character, e.g. "9GAG" and "7-Zip"
                    // both give '1' and "maps" gives 'M'.
                    return Locale.getDefault().getLanguage().equals("ko")
                            ? Character.toUpperCase(HangulMatcher.getStartCodeChar(label.charAt(0)))
                            : Character.isDigit(label.charAt(0))
                            ? '1'
                            : Character.toUpperCase(label.charAt(0));
                // Run and install orders use one header for all items.
                case P.BY_RUN:
                case P.BY_INSTALL:
                default:
                    return 0;
                }
            }

            @Override
            public View getHeaderView(int position, View convertView, ViewGroup parent) {
                TextView v;

                // Visibility and text colour are set only when a header view is first inflated;
                // recycled header views keep them.
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.item_header, null);
                    // Without categories the header's children are hidden.
                    if (!P.isAppDrawerCategorized(getContext())) {
                        ViewGroup vg = (ViewGroup) convertView;
                        for (int i = 0; i < vg.getChildCount(); i++) {
                            vg.getChildAt(i).setVisibility(View.GONE);
                        }
                    } else {
                        v = (TextView) convertView.findViewById(R.id.textHeader);
                        ColorStateList csl = T.getColorStateList(getContext(), T.CS_APP_LIST_TEXT, true);
                        if (csl != null) v.setTextColor(csl);
                    }
                }

                v = (TextView) convertView.findViewById(R.id.textHeader);
                switch (sortBy) {
                case P.BY_NAME:
                    // Decodes the header id back to text: 0 gives an empty header, Long.MAX_VALUE
                    // the "new" label, any other value its character.
                    long code = getHeaderId(position);
                    v.setText(code == 0 ? "" :
                            code == Long.MAX_VALUE ? getContext().getString(R.string.category_new) :
                                    Character.toString((char) code));
                    break;
                case P.BY_RUN:
                    v.setText(getContext().getString(R.string.menu_sort_by_run));
                    break;
                case P.BY_INSTALL:
                    v.setText(getContext().getString(R.string.menu_sort_by_recent_install));
                    break;
                default:
                    break;
                }
                return convertView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // The item layout is picked by the drawer style index.
                    convertView = View.inflate(getContext(), C.APP_DRAWER_ITEM_LAYOUTS[style], null);
                    ViewGroup iconView = (ViewGroup) convertView.findViewById(R.id.icon);
                    ViewGroup.LayoutParams lp = iconView.getLayoutParams();
                    // Scales the icon container once at inflation, e.g. 48 px at scale 1.25
                    // becomes 60 px; recycled views keep that size.
                    lp.width = lp.height = (int) (lp.width * iconScale);
                    U.setBackgroundKeepingPaddings(iconView, T.getDrawable(getContext(), T.D_SQUARE_BG1, true));
                    TextView text = (TextView) iconView.getChildAt(0);
                    text.setTextColor(T.getColor(getContext(), T.C_SQUARE_P1, true));
                    text.setTypeface(T.getTypeface(getContext(), true), Typeface.BOLD);
                    TextView label = (TextView) convertView.findViewById(R.id.text);
                    label.setTypeface(T.getTypeface(getContext(), true), T.getTypefaceStyle(getContext(), true));
                    ColorStateList csl = T.getColorStateList(getContext(), T.CS_APP_LIST_TEXT, true);
                    if (csl != null) label.setTextColor(csl);
                }

                AppInfo ai = list.get(position);

                AppListView.updateAppItem(application, pm, convertView, ai, grayscaleIcon);

                return convertView;
            }
        };
    }

    /**
     * Binds one item view: child 0 must be the icon ViewGroup whose first child is the foreground,
     * child 1 the label TextView and child 2 the badge shown for new apps.
     */
    public static void updateAppItem(Application application, PackageManager pm, View convertView, AppInfo ai,
            boolean grayscale) {

        ViewGroup layout = (ViewGroup) convertView;

        ViewGroup iconView = (ViewGroup) layout.getChildAt(0);

        String label = ai.getLabel(application);
        // In initial mode the icon shows the label's first letter in upper case instead of a
        // drawable.
        if (T.iconInitial(true)) {
            TextView text = (TextView) iconView.getChildAt(0);
            text.setText(U.getInitialLetter(label).toUpperCase(Locale.getDefault()));
        } else {
            Drawable icon = ai.getIcon(application);
            if (icon != null) {
                // The icon drawable gets the grayscale filter or the theme's filter; a null icon
                // leaves the foreground without a background.
                if (grayscale) {
                    icon.setColorFilter(C.CF_GRAYSCALE);
                } else {
                    icon.setColorFilter(T.getColorFilter());
                }
            }
            View foreground = iconView.getChildAt(0);
            U.setBackground(foreground, icon);
        }

        TextView tv = ((TextView) layout.getChildAt(1));
        tv.setText(label);

        // INVISIBLE rather than GONE keeps the badge's space in the layout.
        layout.getChildAt(2).setVisibility(ai.isNew(application) ? View.VISIBLE : View.INVISIBLE);
        // Hidden apps are drawn at alpha 50 while in hide mode; the else branch restores 255
        // because item views are recycled between apps.
        if (hideMode && application.isHidden(ai)) {
            if (iconView.getChildAt(0).getBackground() != null) iconView.getChildAt(0).getBackground().setAlpha(50);
            iconView.getBackground().setAlpha(50);
        } else {
            if (iconView.getChildAt(0).getBackground() != null) iconView.getChildAt(0).getBackground().setAlpha(255);
            iconView.getBackground().setAlpha(255);
        }
    }

    @Override
    public AppDrawerMenuBar getMenuBar() {
        // Created on first request; hide mode later replaces it with a different menu layout.
        if (menuBar == null) {
            menuBar = (AppDrawerMenuBar) View.inflate(getContext(), R.layout.menu_app_list, null);
            menuBar.initialize(this, this);
        }
        return menuBar;
    }

    /**
     * Rebuilds the list with the menu bar's current search text.
     */
    @Override
    public void onSearch(String text) {
        loadList();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onMenuClicked(int resId) {
        switch (resId) {
        case R.id.menuSearch:
            menuBar.resetSearchString();
            break;
        case R.id.menuSort:
            // The view is registered for a context menu only for the duration of openContextMenu,
            // and the choice is handled by onContextItemSelected.
            final MainActivity activity = (MainActivity) getContext();
            activity.registerForContextMenu(this);
            activity.openContextMenu(this);
            activity.unregisterForContextMenu(this);
            break;
        case R.id.menuHide:
            // Locks the drawer tab and swaps in the hide-mode menu; hideMode is set before
            // loadList so hidden apps are appended and the search filter is skipped.
            appDrawer.setTabLocked(true);
            menuBar = (AppDrawerMenuBar) View.inflate(getContext(), R.layout.menu_app_list_hide, null);
            menuBar.initialize(this, this);
            appDrawer.updateMenuBar(true);
            hideMode = true;
            loadList();
            adapter.notifyDataSetChanged();
            break;
        case R.id.menuClear:
            // Only the item views are rebound here; list is not rebuilt.
            application.clearHiddens();
            adapter.notifyDataSetChanged();
            break;
        case R.id.menuHideDone:
            // quitHideMode runs before loadList so hideMode is false and newly hidden apps drop
            // out of the rebuilt list.
            quitHideMode();
            application.commitHiddens();
            loadList();
            adapter.notifyDataSetChanged();
            break;
        }
    }

    /**
     * Restores alpha 255 on each installed app's icon, unlocks the tab and puts back the normal
     * menu bar; it neither commits nor rolls back, leaving that to the caller.
     */
    private void quitHideMode() {
        ArrayList<AppInfo> data = application.getInstalledActivities();
        for (int i = 0; i < data.size(); i++) {
            AppInfo ai = data.get(i);
            ai.getIcon(getContext()).setAlpha(255);
        }
        appDrawer.setTabLocked(false);
        menuBar = (AppDrawerMenuBar) View.inflate(getContext(), R.layout.menu_app_list, null);
        menuBar.initialize(this, this);
        appDrawer.updateMenuBar(true);
        hideMode = false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppInfo ai = list.get((int) id);
        if (hideMode) {
            // In hide mode a click toggles the app's hidden state; it stays listed, drawn dimmed,
            // until hide mode ends.
            application.setHidden(ai, !application.isHidden(ai));
            adapter.notifyDataSetChanged();
        } else {
            launchApp(ai, view);
        }
    }

    private void launchApp(AppInfo ai, View v) {
        Intent intent = U.getActionMainIntentOf(U.getPackageName(ai.activityInfo), U.getClassName(ai.activityInfo));
        // Set before starting so the drawer closes when the launcher stops; cleared again if the
        // start fails.
        MainActivity.setCloseAppDrawerOnStop(true);
        if (U.startActivitySafely(getContext(), v, intent)) {
            // The run count grows only when the activity really started.
            application.increaseRun(U.getPackageName(ai.activityInfo), U.getClassName(ai.activityInfo));
        } else {
            // continue enjoying the AppDrawer
            MainActivity.setCloseAppDrawerOnStop(false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            byTouch = true;
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            byTouch = false;
            break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        longClickedPos = (int) id;
        longClickedView = view;
        showQuickActionBar(view);

        // The quick action bar always opens; a drag starts only when the layout is unlocked and
        // the long click came from touch.
        if (!P.isLocked(getContext()) && byTouch) {
            readyToDrag(view);
        }

        return true;
    }

    private void readyToDrag(final View view) {
        // Unpresses the view first so the snapshot shows its normal state.
        view.setPressed(false);
        Bitmap bmp = U.getSnapshot(view);
        // A null snapshot is handled as an out-of-memory case: toast, request GC and return with
        // the view still visible and no drag.
        if (bmp == null) {
            application.showToast("OutOfMemoryError: Try it again...",
                    Toast.LENGTH_LONG);
            System.gc();
            return;
        }
        // The item is hidden while its drag image stands in for it; onCancelDrag and afterDrop
        // make it visible again.
        view.setVisibility(View.INVISIBLE);
        Rect loc = new Rect();
        U.getScreenRectOf(view, loc);

        AppInfo app = list.get(longClickedPos);
        app.setInitialDragImage(getContext(), bmp);

        MainActivity.dnd.readyToDrag(this, app, loc, false, false);
    }

    private void showQuickActionBar(View v) {
        // Each row is a string id and an icon id; the string id is also the action id matched in
        // the click listener.
        int[][] items = {
                { R.string.menu_run, R.drawable.ic_play },
                { R.string.menu_change_icon, R.drawable.ic_icon },
                { R.string.menu_rename, R.drawable.ic_rename },
                { R.string.menu_app_info, R.drawable.ic_info },
                { R.string.menu_uninstall, R.drawable.ic_uninstall },
        };
        // Run is offered only in hide mode, where a plain click toggles hidden state instead of
        // launching; a locked layout also drops change icon and rename.
        if (!hideMode) items[0] = null;
        if (P.isLocked(getContext())) {
            items[1] = null;
            items[2] = null;
        }

        U.showQuickAction(getContext(), v.findViewById(R.id.icon),
                items,
                new QuickAction.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(QuickAction source, int pos, int actionId) {
                        // Any exception from an action is printed and swallowed, so the bar is
                        // still dismissed.
                        try {
                            AppInfo ai = list.get(longClickedPos);
                            switch (actionId) {
                            case R.string.menu_run:
                                launchApp(ai, longClickedView);
                                break;
                            case R.string.menu_app_info:
                                U.showAppInfo(getContext(), U.getPackageName(ai.activityInfo));
                                break;
                            case R.string.menu_uninstall:
                                U.uninstall(getContext(), U.getPackageName(ai.activityInfo));
                                break;

                            case R.string.menu_change_icon:
                                appDrawer.onChangeIcon(ai);
                                break;

                            case R.string.menu_rename:
                                appDrawer.onRenameApp(ai);
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Dismissal is posted so it runs after the current click handling returns.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                U.dismissQuickAction();
                            }
                        });
                    }
                });
    }

    public void onCreateContextMenu(MainActivity activity, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
        activity.getMenuInflater().inflate(R.menu.context_sort_apps, menu);
        menu.setHeaderTitle(R.string.menu_sort);
    }

    /**
     * Persists the chosen order and rebuilds the list; any unknown menu item falls back to by-name
     * order.
     */
    public boolean onContextItemSelected(MenuItem item) {
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        switch (item.getItemId()) {
        case R.id.menuSortByRun:
            sortBy = P.BY_RUN;
            pref.putInt(P.KEY_SORT_APPS, P.BY_RUN);
            break;
        case R.id.menuSortByInstall:
            sortBy = P.BY_INSTALL;
            pref.putInt(P.KEY_SORT_APPS, P.BY_INSTALL);
            break;
        default:
            sortBy = P.BY_NAME;
            pref.putInt(P.KEY_SORT_APPS, P.BY_NAME);
            break;
        }
        pref.commit();

        loadList();
        adapter.notifyDataSetChanged();

        return true;
    }

    /**
     * Back in hide mode leaves it, rolls back the uncommitted hidden changes and returns true to
     * consume the press; otherwise returns false.
     */
    @Override
    public boolean onBackPressed() {
        boolean result = false;
        if (hideMode) {
            quitHideMode();
            application.rollbackHiddens();
            loadList();
            adapter.notifyDataSetChanged();
            result = true;
        }
        return result;
    }

    @Override
    public boolean isAcceptable(Draggable dragObj, int x, int y) {
        return dragObj instanceof AppInfo;
    }

    @Override
    public void onCancelDrag(Draggable dragObj) {
        // longClickedView is null before any long click; the exception is swallowed.
        try {
            longClickedView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    @Override
    public void onStartDrag(Draggable dragObj) {
        // Starting a drag dismisses the quick action bar, prepares the app's square and closes the
        // drawer.
        U.dismissQuickAction();
        ((AppInfo) dragObj).prepareSquare(getContext());
        appDrawer.close(true);
    }

    @Override
    public void onFront() {
    }

    @Override
    public void onDragging(Draggable dragObj, int x, int y, boolean acceptable) {
    }

    @Override
    public void onDragIn(Draggable dragObj, boolean acceptable) {
    }

    @Override
    public void onDragOut(Draggable dragObj) {
    }

    @Override
    public boolean onDrop(Draggable dragObj, DnDClient dragFrom, int x, int y, boolean notMoved, Rect[] dst) {
        return dragObj instanceof AppInfo;
    }

    @Override
    public void afterDrop(DnDClient dropTo, Draggable dragObj) {
        try {
            longClickedView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean maskBehind() {
        return false;
    }

    /**
     * Rebinds the visible items without rebuilding list.
     */
    @Override
    public void onAppInfosChanged() {
        adapter.notifyDataSetChanged();
    }
}
