/*
 * Schedules eight one-shot wake-up alarms, each of which later broadcasts an Intent with its own
 * action string. setupAlarm sets each alarm against elapsed time since boot, so the delay is
 * counted from now.
 */
package com.velvotro.android.lcf.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.velvotro.android.config.PMLog;

public class PMOnBootReceiver extends BroadcastReceiver {

	@Override	
	public void onReceive(Context context, Intent intent) {
		// A single try covers all eight calls, so a failure in one skips the ones after it.
		try {
			
			String time = String.valueOf(900000L); // 15 minutes in milliseconds
					
			this.setupAlarm(time, "DynamicLayoutAlarmlcf", context);
			// 604800000 ms is seven days; the other seven alarms use the 15-minute delay.
			this.setupAlarm(String.valueOf(604800000L), "DynamicExpirationlcf", context);
			this.setupAlarm(time, "RefreshEditoriallcf", context);
			this.setupAlarm(time, "RefreshFinancelcf", context);
			this.setupAlarm(time, "SendAnalyticslcf", context);
			this.setupAlarm(time, "DeleteExpiredlcf", context);
			this.setupAlarm(time, "PaidContentValidatelcf", context);
			this.setupAlarm(time, "RefreshAdslcf", context);
		} catch (Exception err)
		{
			PMLog.e(err.toString());
		}
	}
	
	private void setupAlarm(String waitTime, String eventFilter, Context con)
	{
		AlarmManager mgr = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(eventFilter);
		PendingIntent pi = PendingIntent.getBroadcast(con, 0, i, 0);
		mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Long.valueOf(waitTime), pi);
	}
}
