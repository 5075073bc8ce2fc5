/*
 * Records one ad interaction by building a JSON event with the ad id, the interaction type and the
 * on-screen position, then adding it to the shared analytics store.
 */
package com.velvotro.android.lcf.core.ads;

import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.config.PMLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for adding PM Analytics events for ad interactions.
 */
public class PMAdAnalytics {
    
    public static void recordAdInteraction(String adID, String type, String position) {
        JSONObject analyticsEvent = new JSONObject();
        try {
            
            // Milliseconds are divided by 1000 and stored as a string, so 12345678 ms becomes
            // "12345".
            analyticsEvent.put("timestamp", String.valueOf((System.currentTimeMillis()) / 1000));
            analyticsEvent.put("event", "adInteraction");
            analyticsEvent.put("type", type);
            analyticsEvent.put("adType", "mmabanner");     
            analyticsEvent.put("adID", adID);     
            analyticsEvent.put("adLocation", position);
            analyticsEvent.put("component", "ads");
        } catch (JSONException e) {
            // A JSON failure is only logged, and the event is still added with whatever fields
            // were set before it.
            PMLog.e("JSON Error", e);
        }

        PMLog.v("Adding adImpression in an Activity");
        PMAnalyticsStore.instance().addEvent(analyticsEvent);
    }
    
}
