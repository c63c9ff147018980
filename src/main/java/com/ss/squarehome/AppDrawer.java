/*
 * Hosts the app drawer: a three-page ViewPager (apps, shortcuts, widgets), a row of tab checkboxes
 * and a frame holding the current page's menu bar. initialize must be called once after the
 * children are inflated; it builds the adapter, wires the tabs and the manage-apps button, and
 * registers for preference changes, all of which destroy undoes. Pages are inflated lazily and
 * cached, and selecting one syncs the tabs, swaps its menu bar into menuFrame and calls its
 * onFront. Back presses clear a search first and then go to the current page, and rename or icon
 * changes open dialogs through MainActivity.
 */
package com.ss.squarehome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ss.dnd.DnDClient;
import com.ss.utils.MenuBar;

import org.json.JSONException;

public class AppDrawer extends RelativeLayout implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private PagerAdapter adapter;
	private ViewPager pager;
	private ViewGroup menuFrame;
	private ViewGroup layoutTabs=null;
	/**
	 * One cached list view per pager position 0..2. instantiateItem fills a slot on first use and
	 * destroyItem only detaches the view, so the same instance comes back; slots are released only
	 * in destroy.
	 */
	private AppDrawerListView[] page = new AppDrawerListView[3];
	/**
	 * Written by setTabLocked and read nowhere in this class.
	 */
	private boolean tabLocked=false;
    /**
     * Reused by findDropTarget for each hit test.
     */
    private Rect out=new Rect();
    private MainActivity main;
    /**
     * Id of the last dialog shown through main, 0 until one is shown; destroy dismisses it when
     * positive.
     */
    private int dlgId=0;
    private Intent manageAppsIntent;
 
	public AppDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
	
	public void initialize(MainActivity main)
	{
		layoutTabs = (ViewGroup)findViewById(R.id.layoutTabs);
		updateTabLayout();
        adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                // When P.isLocked returns true the pager offers only page 0, the apps list.
                return P.isLocked(getContext())?1:3;
            }
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view.equals(object);
            }
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
            	// A cached page is re-added as is, so its scroll and search state survive being
            	// paged away.
            	if(page[position] != null)
            	{
            		container.addView((View)page[position]);
            		return page[position];
            	}
        		switch(position)
        		{
        		case 0:
        			page[position] = (AppDrawerListView)View.inflate(getContext(), R.layout.layout_app_list_view, null);
        			break;
        		case 1:
        			page[position] = (AppDrawerListView)View.inflate(getContext(), R.layout.layout_shortcut_list_view, null);
        			break;
        		// getCount caps positions at 2, so the default branch is the widget page.
        		default:
        			page[position] = (AppDrawerListView)View.inflate(getContext(), R.layout.layout_widget_list_view, null);
        			break;
        		}
        		// Each new page gets this drawer before it is attached to the container.
        		page[position].initialize(AppDrawer.this);
        		container.addView((View)page[position]);
        		return page[position];
            }
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View)object);
            }
        };
    	pager = (ViewPager)findViewById(R.id.pagerList);
    	pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				updateTabs();
				updateMenuBar(true);
				if(getCurrentListView() != null) getCurrentListView().onFront();
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
    	pager.setAdapter(adapter);
    	// Deferred with post because getCurrentListView scans the pager's children, which exist
    	// only once the pager has instantiated its pages.
    	pager.post(new Runnable() {
			
			@Override
			public void run() {
				updateMenuBar(true);
			}
		});

    	menuFrame = (ViewGroup)findViewById(R.id.scrollMenu);
    	
    	ImageButton btn = (ImageButton)findViewById(R.id.btnManage);
    	// Kept for the click handler. The button shows the icon of the activity that resolves this
    	// intent; if none resolves, the lookup throws and the button keeps its layout image.
    	manageAppsIntent=new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
    	try {
			btn.setImageDrawable(main.getPackageManager().getActivityIcon(manageAppsIntent));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    		
    	btn.setOnClickListener(this);
    	
    	// main is assigned only here; the icon lookup above uses the parameter.
    	this.main=main;
    	applyTheme();
    	updateTabs();
    	
    	for(int i=0; i<layoutTabs.getChildCount(); i++)
    		layoutTabs.getChildAt(i).setOnClickListener(this);
    	
    	// Handles the locked state at start-up; later changes arrive in onSharedPreferenceChanged.
    	if(P.isLocked(getContext()))
    	{
    		layoutTabs.setVisibility(View.GONE);
    		findViewById(R.id.frameDivider).setVisibility(View.GONE);
    	}
    	
    	PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
    }
	
	/**
	 * Reverses initialize. The dialog dismissal ignores any exception, for example when the dialog
	 * with that id is no longer showing.
	 */
	public void destroy()
	{
    	PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
		if(dlgId>0)
		{
			try
			{
				 main.dismissDialog(dlgId);
			}
			catch(Exception e){}
		}
		menuFrame.removeAllViews();
		// Clearing the adapter makes the pager detach its pages through destroyItem before each
		// one is destroyed and dropped.
		pager.setAdapter(null);
		for(int i=0; i<page.length; i++)
		{
			if(page[i] != null)
			{
				page[i].destroy();
				page[i] = null;
			}
		}
		U.dismissQuickAction();
	}
	/**
	 * measure(0, 0) measures each tab with UNSPECIFIED width and height, giving its natural size;
	 * the width becomes that plus 20dp. Example: a 60px label at density 2 gets 60 + 40 = 100px.
	 * Every child must be a CheckBox with RelativeLayout params.
	 */
	private void updateTabLayout()
	{
		for(int i=0; i<layoutTabs.getChildCount(); i++)
		{
			CheckBox v = (CheckBox)layoutTabs.getChildAt(i);
			v.measure(0, 0);
			RelativeLayout.LayoutParams p = (LayoutParams) v.getLayoutParams();
			p.width = v.getMeasuredWidth() + (int)U.PixelFromDP(getContext(), 20);
			layoutTabs.updateViewLayout(v, p);
		}
	}
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        if(key.equals("locked")) 
        {
        	boolean locked = sp.getBoolean(key, false);
        	
    		layoutTabs.setVisibility(locked?View.GONE:View.VISIBLE);
    		findViewById(R.id.frameDivider).setVisibility(locked?View.GONE:View.VISIBLE);
    		// notifyDataSetChanged makes the pager query getCount again, so the page count goes
    		// from 3 to 1 on lock or from 1 to 3 on unlock; a locked drawer then moves to page 0.
    		adapter.notifyDataSetChanged();
    		if(locked)
    			pager.setCurrentItem(0, true);

    	}
    	
    }
	
	/**
	 * Applies drawables, color states and typeface from T to the tab row, each tab, the divider,
	 * the drawer itself and the menu layout.
	 */
	private void applyTheme()
	{
		
		U.setBackground(layoutTabs, T.getDrawable(getContext(), T.D_TAB_BG, true));
		
		for(int i=0; i<layoutTabs.getChildCount(); i++)
			U.setBackgroundKeepingPaddings(layoutTabs.getChildAt(i), T.getDrawable(getContext(), T.D_TABITEM_BG, true));
		U.setBackground(findViewById(R.id.frameDivider), T.getDrawable(getContext(), T.D_TAB_FRAME, true));

		U.setBackground(this, T.getDrawable(getContext(), T.D_APPDRAWER_BG, true));
		U.setBackground(findViewById(R.id.layoutMenu), T.getDrawable(getContext(), T.D_MENU_BACKGROUND, true));
		
		Typeface typeface=T.getTypeface(getContext(), true);
		int style = T.getTypefaceStyle(getContext(), true);
		for(int i=0; i<layoutTabs.getChildCount(); i++)
		{
			CheckBox v = (CheckBox)layoutTabs.getChildAt(i);
			v.setTextColor(T.getColorStateList(getContext(), T.CS_TAB_TEXT, true));
			v.setTypeface(typeface,style);
		}
	
	}
	
	public void close(boolean useEffect) {

		main.closeAppDrawer(useEffect);
    }
	
	/**
	 * Checks only the tab matching the current page, so the three checkboxes act as one radio
	 * group.
	 */
	private void updateTabs() {
		int position = pager.getCurrentItem();
		((CheckBox)findViewById(R.id.tabApps)).setChecked(position == 0);
		((CheckBox)findViewById(R.id.tabShortcuts)).setChecked(position == 1);
		((CheckBox)findViewById(R.id.tabWidgets)).setChecked(position == 2);

	}
	@Override
	public void onClick(View v) {
		int activeTab = pager.getCurrentItem();

		switch(v.getId())
		{
		case R.id.tabApps:
			if(activeTab != 0)
				pager.setCurrentItem(0, true);
			break;
		case R.id.tabShortcuts:
			if(activeTab != 1)
				pager.setCurrentItem(1, true);
			break;
		case R.id.tabWidgets:
			if(activeTab != 2)
				pager.setCurrentItem(2, true);
			break;
		case R.id.btnManage:
			main.startActivity(manageAppsIntent);
			break;
		}
	}

	/**
	 * The pager's child order does not follow page positions, so this scans the children for one
	 * of the class matching the current item. It returns null before any page is attached.
	 */
	public AppDrawerListView getCurrentListView()
	{
        for(int i = 0; i< pager.getChildCount(); i++)
        {
        	View v = pager.getChildAt(i);
        	
            switch (pager.getCurrentItem())
        	{
        	case 0:
        		if(v instanceof AppListView)
        			return (AppDrawerListView)v;
        		break;
        	case 1:
        		if(v instanceof ShortcutListView)
        			return (AppDrawerListView)v;
        		break;
        	default:
        		if(v instanceof WidgetListView)
        			return (AppDrawerListView)v;
        		break;
        	}
        }
        return null;
	}
	
	/**
	 * Passes a factory rather than one drawable, so the menu bar gets a new drawable from each
	 * call to create.
	 */
	private void applyTheme(MenuBar menuBar)
	{
		menuBar.setMenuItemBackground(new MenuBar.DrawableCreator() {

			@Override
			public Drawable create() {
				return T.getDrawable(getContext(), T.D_MENUITEM_BACKGROUND, true);
			}
		});
	}


	/**
	 * Order matters: a non-empty search is cleared first and consumes the press. Otherwise the
	 * press goes to the current page, and a missing page makes the caught NullPointerException
	 * return false.
	 */
	public boolean onBackPressed() {
		
		if(menuFrame.getChildCount()>0)
		{
			// updateMenuBar only ever adds AppDrawerMenuBar instances, so the first child can be
			// cast.
			AppDrawerMenuBar v = (AppDrawerMenuBar)menuFrame.getChildAt(0);
			if(v.getSearchString().length()>0)
			{
				v.resetSearchString();
				return true;
			}
		}
		try
		{
			return getCurrentListView().onBackPressed();
		}
		catch(NullPointerException e)
		{
			return false;
		}
	}


	/**
	 * Disabling the three tab checkboxes stops their clicks from reaching onClick; nothing here
	 * changes swiping between pages.
	 */
	public void setTabLocked(boolean locked) {
		tabLocked = locked;
		if(tabLocked)
		{
			findViewById(R.id.tabApps).setEnabled(false);
			findViewById(R.id.tabShortcuts).setEnabled(false);
			findViewById(R.id.tabWidgets).setEnabled(false);
		}
		else
		{
			findViewById(R.id.tabApps).setEnabled(true);
			findViewById(R.id.tabShortcuts).setEnabled(true);
			findViewById(R.id.tabWidgets).setEnabled(true);
		}
		
	}
	
	public void updateMenuBar(boolean effect)
	{
		AppDrawerListView view = getCurrentListView();
		if(view != null)
		{
			// The outgoing bar gets onOut, which hides the keyboard and clears its search, only
			// when a different page's bar replaces it; the same bar is just re-added.
			if(menuFrame.getChildCount() > 0 && menuFrame.getChildAt(0) != view.getMenuBar())
				((AppDrawerMenuBar)menuFrame.getChildAt(0)).onOut();
			menuFrame.removeAllViews();
			AppDrawerMenuBar menuBar = view.getMenuBar();
			applyTheme(menuBar);
			menuFrame.addView(menuBar);
			if(effect)
				menuBar.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.menu_in));
		}
	}
	
	/**
	 * Hit test in screen coordinates against the current page; a hit returns that page, so the
	 * current page must implement DnDClient.
	 */
	public DnDClient findDropTarget(int sx, int sy)
	{
		U.getScreenRectOf((View)getCurrentListView(), out);
		if(out.contains(sx, sy))
			return (DnDClient)getCurrentListView();
		
		return null;

	}

	public void onChangeIcon(AppInfo info) {
		Bundle args= new Bundle();
		String key = info.getAppKey();
		args.putString("key",key);
		String path = "";
		try {
			// getString throws JSONException when the key has no entry, so an app without a custom
			// icon passes an empty path.
			path = AppInfo.iconMap.getString(key);
		} catch (JSONException e) {}
		args.putString("path",path);
		main.showDialog(R.string.menu_change_icon, args);
		// Remembered so destroy can dismiss the dialog.
		dlgId=R.string.menu_change_icon;


	}
	public void onRenameApp(AppInfo info) {

		Bundle args= new Bundle();
		String key = info.getAppKey();
		args.putString("key",key);
		String label = "";
		try {
			label = AppInfo.labelMap.getString(key);
		} catch (JSONException e) {}
		args.putString("label",label);
		// The app's own label is passed as the hint, while label holds the custom name or is empty
		// when none is stored.
		args.putString("hint", info.activityInfo.loadLabel(getContext().getPackageManager()).toString());
		main.showDialog(R.string.menu_rename, args);
		dlgId=R.string.menu_rename;
		
	}
	/**
	 * Only pages attached to the pager at this moment are notified; a cached page that is detached
	 * is not reached here.
	 */
	public void onAppInfosChanged() {
		for(int i=0; i<pager.getChildCount(); i++)
		{
			View v = pager.getChildAt(i);
			if(v instanceof AppDrawerListView)
				((AppDrawerListView) v).onAppInfosChanged();
		}

	}

}
