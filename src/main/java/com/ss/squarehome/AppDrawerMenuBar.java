/*
 * Adds an optional search field to the drawer's menu bar and forwards every text change to its
 * page's onSearch. initialize must follow inflation and binds the bar to one page; destroy unbinds
 * it. Touching or typing shows the cursor, while the search action, the back key and a reset hide
 * it.
 */
package com.ss.squarehome;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ss.utils.MenuBar;

public class AppDrawerMenuBar extends MenuBar implements TextWatcher {

	private AppDrawerListView listView;
	private EditText searchText;
	public AppDrawerMenuBar(Context context) {
		super(context);
	}

	public AppDrawerMenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * When the layout has no editSearch field, the search methods do nothing and getSearchString
	 * returns an empty string.
	 */
	public void initialize(AppDrawerListView listView, OnMenuClickedListener l) {
		super.setOnMenuClickedListener(l);
		this.listView = listView;
		this.searchText = (EditText)findViewById(R.id.editSearch);
		if(this.searchText != null)
		{
			searchText.setCursorVisible(false);
			searchText.addTextChangedListener(this);
			searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	
			      switch (actionId) {
			        case EditorInfo.IME_ACTION_SEARCH:
			        	searchText.setCursorVisible(false);
			          break;
			      }
			      // Returning false leaves the editor action's default handling in place.
			      return false;
			    }
			});
			searchText.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					searchText.setCursorVisible(true);
					// Returning false lets the EditText still take focus and open the keyboard.
					return false;
				}
			});
		}
	}
/**
 * Handled before the input method, so the cursor hides even when the back press only dismisses the
 * keyboard.
 */
@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
        
        if (searchText != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        	searchText.setCursorVisible(false);
        }
        
        return super.dispatchKeyEventPreIme(event);
    }
	@Override
	public void destroy() {
		super.destroy();
		listView = null;
		
	}
	
	/**
	 * Called by AppDrawer when another page's bar replaces this one. The reset fires
	 * onTextChanged, so the page receives an empty search before the field loses focus.
	 */
	public void onOut()
	{
		if(searchText != null)
		{

			InputMethodManager imm = (InputMethodManager) 
					getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			resetSearchString();
			searchText.clearFocus();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		searchText.setCursorVisible(true);
		// listView is null after destroy, so later edits reach no page.
		if(listView!=null)
			listView.onSearch(s.toString());
		
	}
	public String getSearchString() {
		
		return searchText == null?"":searchText.getText().toString();
	}
	public void resetSearchString() {
		if(searchText != null)
		{
			// Empty text is not set again, which avoids a redundant onSearch call.
			if(searchText.getText().toString().length()>0)
				searchText.setText("");
			searchText.setCursorVisible(false);
		}
		
	}
}
