/*
 * Completes an analytics event sent as a JSON string. It adds a Unix-seconds timestamp, the time
 * elapsed since the sent start time, and an online flag, then stores the event in
 * PMAnalyticsStore.
 */
package com.velvotro.android.lcf.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.config.PMConfig;
import com.velvotro.android.config.PMLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PMAnalyticsReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		
		try {
			boolean online = PMConfig.isOnline(context);
			
		    JSONObject obj = new JSONObject(extras.getString("analyticsJSON"));
		    long startTime = extras.getLong("timeSpent");
		    
		    obj.put("timestamp", String.valueOf(System.currentTimeMillis()/1000L));
		    // Start 1000 and now 61000 give "60000" ms. A missing "timeSpent" extra reads as 0, so
		    // the value becomes the full current epoch millis.
		    obj.put("timeSpent", String.valueOf(System.currentTimeMillis() - startTime));
		    obj.put("online", online ? "1" : "0");

		    PMAnalyticsStore.instance().addEvent(obj);
		    
		    PMLog.v(" ========= Analytics event logged" + startTime + " " + PMAnalyticsStore.instance());
		} catch (JSONException e) {
			PMLog.e(" ========= Analytics event logged error " + e.toString());
		} catch(Exception e){
			PMLog.e(" ========= Analytics event logged error" + e.toString());
		}
	}

}
