/*
 * Contract each AppDrawer page implements: lifecycle, refresh, search, back handling and its menu
 * bar.
 */
package com.ss.squarehome;

public interface AppDrawerListView {
	public void initialize(AppDrawer parent);
	public void destroy();
	public void onAppInfosChanged();
	public AppDrawerMenuBar getMenuBar();
	public void onSearch(String text);
	public boolean onBackPressed();
	public void onFront();
}
