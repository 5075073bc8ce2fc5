/*
 * On each broadcast, starts a thread that saves the analytics store and sends "analytics_file"
 * through PMAnalyticsStore. The finally block then re-arms "SendAnalyticslcf" six hours later,
 * whether or not sending worked, so the cycle continues.
 */
package com.velvotro.android.lcf.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.config.PMLog;

public class PMAnalyticsSyncReceiver extends BroadcastReceiver {
	static final long ANALYTICS_THREAD_WAIT = 21600000; // currently at 6 hours
	private AlarmManager mgr;

	@Override
	public void onReceive(Context context, final Intent intent) {
		Thread th = new Thread(){
			@Override
			public void run() {
				try{
					PMAnalyticsStore mAnalyticsStore = PMAnalyticsStore.instance();
					// Saving runs before sending. If saving throws, nothing is sent and the
					// failure is logged, but the alarm is still re-armed.
					mAnalyticsStore.saveAnalytics(context);

					SharedPreferences sharedPref = context.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);
					PMAnalyticsStore.sendAnalytics(sharedPref, context, "analytics_file");
					PMLog.e("Analytics sent AUTO ");
				}catch(Exception e){
					PMLog.e("Analytics send failed ");
				}finally{
					mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
					Intent i = new Intent("SendAnalyticslcf");
					PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

					mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() 
							+ Long.valueOf(ANALYTICS_THREAD_WAIT), pi);	
				}
			}
		};
		th.start();
	}
}
