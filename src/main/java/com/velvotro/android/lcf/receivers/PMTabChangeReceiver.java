/*
 * Rebuilds a tab's content when its broadcast arrives. Each placeholder WebView recorded in
 * PMCreateDynamicView's web holder is replaced by a new WebView showing the same HTML plus the
 * app's CSS, at the placeholder's index in its parent. Afterwards the holder is reset and
 * _returnView becomes the only child of the cleared content layout. The fields are static, so
 * setters called on any instance change the state every instance uses, and all four must be set
 * before a broadcast.
 */
package com.velvotro.android.lcf.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.velvotro.android.config.PMLog;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.tools.PMCreateDynamicView;
import com.velvotro.android.lcf.tools.PMHtmlGenerator;

import java.util.Enumeration;
import java.util.Hashtable;

public class PMTabChangeReceiver extends BroadcastReceiver{

	public static LinearLayout _mContentLayout;
	public static View _returnView;
	public static PMCreateDynamicView _dynamicView;
	public static Context _mContext;
	public static WebView webVie;
	
	public void setContentLayout (LinearLayout mContentLayout){
		this._mContentLayout = mContentLayout;
	}
	
	public void setReturnView (View returnView){
		this._returnView = returnView;
	}
	
	public void setDynamicView (PMCreateDynamicView dynamicView){
		this._dynamicView = dynamicView;
	}
	
	public void setContext (Context ctn){
		this._mContext = ctn;
	}
	
	
    @Override       
    public void onReceive(Context context, Intent intent){
    	// Removes the WebView that an earlier broadcast appended directly to _returnView; the cast
    	// to LinearLayout is tried first, and a ScrollView is used when that cast fails.
    	if (webVie != null){
    		try{
    		((LinearLayout)_returnView).removeView(webVie);
    		}catch (Exception e){
    			((ScrollView)_returnView).removeView(webVie);
    		}
    	}
    	Hashtable webViews = _dynamicView.getWebHolder();
    	
    	Enumeration keys = webViews.keys();
    	_mContentLayout.removeAllViews();
    	
    	while (keys.hasMoreElements()) {
    		Hashtable webLayoutContent = (Hashtable)webViews.get(keys.nextElement());
    		
    		final WebView webLayout = new WebView(_mContext);
    		webLayout.setLayoutParams     (new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    		
    		String web = (String)webLayoutContent.get("content");
			
    		// The CSS string is wrapped in an HTML comment before it is passed to injectCSStoHtml.
    		CharSequence css = "<!-- " + _mContext.getText(R.string.css) + " -->";
    		StringBuffer sbCSS = new StringBuffer(css);
    		web = PMHtmlGenerator.injectCSStoHtml(web, sbCSS);
    		webLayout.loadDataWithBaseURL(null,web, "text/html", "utf-8", null);
    		webLayout.setPadding (0,10,0,0);
    		
    		final WebView temp = (WebView)webLayoutContent.get("webview");
    		LinearLayout parent = (LinearLayout)temp.getParent();
    		
    		if (parent != null) {
    			// Removing at index and inserting at the same index keeps the siblings in their
    			// order.
    			int index = parent.indexOfChild(temp);
    			parent.removeViewAt (index);
    			try {
    			
    			if (index == -1){
    				webVie = webLayout;
    				((LinearLayout)_returnView).addView (webLayout);
    				
    			} else {
    			
	    			parent.addView (webLayout,index);
	    			parent.setFocusable(true);
	    			parent.forceLayout();
    			}
	    			
	    			((LinearLayout)_returnView).setFocusable(true);
	    			((LinearLayout)_returnView).forceLayout();
    			
    			} catch (Exception e ){
    				// When _returnView is a ScrollView, the new view goes into its first child at
    				// the placeholder's index.
    				try {
    					((LinearLayout)((ScrollView)_returnView).getChildAt(0)).addView (webLayout,index);
    				}catch (Exception erro){
    					PMLog.e(erro.toString());
    				}
    			}
    		} 
    	}
    	
    	_dynamicView.resetWebHolder();
    	_mContentLayout.addView(_returnView);
    	
    	
    }
}
