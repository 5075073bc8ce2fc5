/*
 * Builds flat JSON analytics events for the finance component and hands each one to the shared
 * PMAnalyticsStore instance. Both methods stamp the time, tag the component as "finance" and store
 * the caller's strings unchanged. A JSONException is only logged, and the event is still added
 * with whatever keys were set before it.
 */
package com.velvotro.android.lcf.core.data.finance;

import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.config.PMLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PMFinanceAnalytics {

    /**
     * Records a lookup add or delete. The caller's eventType becomes the "event" value, unlike
     * recordFinanceSearch, which always uses "search".
     */
    public static void recordFinanceLookupAddDelete(String type, String symbol, String exchange, String eventType) {
        final JSONObject e = new JSONObject();

        try {
            // Integer division gives whole epoch seconds; the value is stored as a string.
            e.put("timestamp", String.valueOf((System.currentTimeMillis() / 1000)));
            e.put("event", eventType);
            e.put("symbol", symbol);
            e.put("exchange", exchange);
            e.put("type", type);
            e.put("component", "finance");

        } catch (JSONException ex) {
            PMLog.e("JSON Error", ex);
        }

        PMAnalyticsStore.instance().addEvent(e);

    }



    public static void recordFinanceSearch(String type, String keyword) {

        final JSONObject e = new JSONObject();

        try {
            e.put("timestamp", String.valueOf((System.currentTimeMillis() / 1000)));
            e.put("event", "search");
            e.put("keyword", keyword);
            e.put("type", type);
            e.put("component", "finance");

        } catch (JSONException ex) {
            PMLog.e("JSON Error", ex);
        }

        PMAnalyticsStore.instance().addEvent(e);

    }



}
