/*
 * Shows an about page in a WebView, taking its layout, web view and progress bar resource ids from
 * a map in the launching intent's "ids" extra.
 */
package com.velvotro.android.editorial.activities;

import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Hashtable;

public class PMAboutActivity extends PMActivity {
	private Hashtable ids; 

	public PMAboutActivity() {
	}

	public PMAboutActivity(Integer first, Integer second) {
	}

	@Override
	public void init() {
	}


	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// The extra must be a HashMap; its entries are copied into a Hashtable that setBusyLoad
		// also reads later.
		ids = new Hashtable(
					(HashMap) extras.get("ids"));
		setContentView(((Integer)ids.get("ABOUT_LAYOUT_ID")).intValue());

	    
		WebView lWebView = (WebView) findViewById (
				((Integer)ids.get("ABOUT_WEBVIEW_ID")).intValue());			
		
		lWebView.loadUrl("content://com.velvotro.lcf.localfiles/about.html");
	}
	@Override
	public void setBusyLoad(boolean hasBusy) {
		// Depends on onCreate having filled ids first.
		setBusyLoad(hasBusy, ((Integer) ids.get("PROGRESS_BAR_ID")).intValue());
	}
	public boolean onPrepareOptionsMenu(Menu m) {
		super.onPrepareOptionsMenu(m);
		// Hides the menu item with id 10000 each time the menu is prepared.
		m.findItem(10000).setVisible(false);
		return true;
	}
	
}
