/*
 * Intercepts every link the article's WebView tries to follow. A URL starting with "ADLT" is an ad
 * link split on "::" into ad ID, location and target URL. An ad click is recorded in
 * PMAnalyticsStore and the target opens in another app at once. Any other URL first shows a
 * confirmation dialog; OK opens the URL and records a visit event. Returning true always keeps the
 * WebView from loading the URL itself.
 */
package com.velvotro.android.editorial.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.config.PMStringHelper;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebViewClient class for Article Activity
 */
public class PMWebViewClient extends WebViewClient {
	
    /**
     * Shared with the dialog's OK listener, which reads it when clicked rather than when the
     * dialog was built.
     */
    private String mUrl;
    private boolean mNavigateAway = false;
    private boolean mClicked     = false;
    private boolean mIsAd;
    AlertDialog mNavigatingAway;
    PMArticleActivity mContext;	
    Hashtable resourceIDS;
    
    public PMWebViewClient(PMArticleActivity context, Hashtable resourceIDS) {
    	this.mContext = context;
    	this.resourceIDS = resourceIDS;
    }
    
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	
		// check to see if its a ad
		mIsAd = url.startsWith("ADLT");
		if (mIsAd ) {
			// For "ADLT::a7::top::<url>", tokens[1] is "a7", tokens[2] is "top" and tokens[3] is
			// the target. Fewer than four tokens throws ArrayIndexOutOfBoundsException.
			String[] tokens = PMStringHelper.split(url, "::");
			url=tokens[3];
			
			// create an analytics event and save in local storage...
			JSONObject analytics = new JSONObject();
			try {
				// Seconds since the epoch.
				long time = System.currentTimeMillis()/1000;
				analytics.put("timestamp", String.valueOf(time));
				analytics.put("event", "adInteraction");
				analytics.put("type", "click");
				analytics.put("adType", "mmabanner");
				analytics.put("adID", tokens[1]);
				analytics.put("adLocation", tokens[2]);
				analytics.put("component", "ads");
				
			} catch (JSONException e) {
				PMLog.e("JSON Error",e);
			}
            // The event is stored even if a put failed partway, so it may lack later fields.
            PMAnalyticsStore.instance().addEvent(analytics);
			
            mUrl = url; 

            Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            mContext.startActivity(viewIntent);
			
		} else {

            mUrl = url;
            
	        // build the alert dialog...
	    	mNavigatingAway = new AlertDialog.Builder(mContext)
				.setIcon((Integer)resourceIDS.get("ALERT_DIALOG_ICON"))
	    		.setTitle(mContext.getString((Integer)resourceIDS.get("ALERT_DIALOG_NAV_TITLE")))
				.setPositiveButton(mContext.getString((Integer)resourceIDS.get("ALERT_DIALOG_OK")), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
				        // The URL is trimmed only when it is opened; the analytics event below
				        // records the untrimmed value.
				        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(mUrl.trim()));
				        mContext.startActivity(viewIntent);
				        
				        // record the visit in analytics
						JSONObject analytics = new JSONObject();
						try {
							long time = System.currentTimeMillis()/1000;
							analytics.put("timestamp", String.valueOf(time));
							analytics.put("event", "articleInteraction");
							analytics.put("type", "visitURL");
							// The stub ID comes from the hosting PMArticleActivity, so the visit
							// is tied to the article being read.
							analytics.put("articleStubID", mContext.getArticleStubID());
							analytics.put("url", mUrl);
							analytics.put("component", "editorial");
							
						} catch (JSONException e) {
							PMLog.e("JSON Error",e);
						}
			            PMAnalyticsStore.instance().addEvent(analytics);
			            
					}
				})
				.setNegativeButton(mContext.getString((Integer)resourceIDS.get("ALERT_DIALOG_CANCEL")), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// nothing to do on cancel
					}
				})
				.create();
			// The WebView stays on the current page while the dialog is open, and Cancel leaves it
			// there.
			mNavigatingAway.show();
		}	
    	
    	return true;
    }
}
