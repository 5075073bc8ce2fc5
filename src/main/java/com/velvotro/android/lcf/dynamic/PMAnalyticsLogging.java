/*
 * Builds a page-view analytics event as JSON and broadcasts it under the action "AnalyticsEvalcf".
 * The "analyticsJSON" and "timeSpent" extras are the keys PMAnalyticsReceiver reads, and that
 * receiver turns the start time into an elapsed time.
 */
package com.velvotro.android.lcf.dynamic;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class PMAnalyticsLogging {
	public static void pageViewEvent(String tab, Context con, String murl, long mStartTime, String sectionID) {
		String accessKey = murl;
		// An empty tab leaves the key as the bare URL; otherwise "a/b" with tab "scores" becomes
		// "a/b#scores".
		if(!"".equals(tab)){
			accessKey = murl + "#" + tab;
		}
		JSONObject event = new JSONObject();
		try{
			event.put("event", "pageView");
			if(sectionID != null){
				event.put("type", "dynamicWithSection");
			}else{
				event.put("type", "dynamic");
			}
			event.put("component", "fdv");
			event.put("accessKey", accessKey);
			if(sectionID != null){
				event.put("sectionID", sectionID);
			}
			Intent inte = new Intent("AnalyticsEvalcf");
			inte.putExtra("timeSpent", mStartTime);
			inte.putExtra("analyticsJSON", event.toString());
			con.sendBroadcast(inte, null);
		}
		catch(JSONException e){
			e.printStackTrace();
		}
	}

}
