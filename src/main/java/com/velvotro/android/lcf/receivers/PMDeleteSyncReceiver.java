/*
 * Deletes expired editorial models and expired offline ads from their databases. It then re-arms
 * "DeleteExpiredlcf" three hours later, even when deletion failed.
 */
package com.velvotro.android.lcf.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.velvotro.android.config.PMLog;
import com.velvotro.android.data.PMAdsDBAdapter;
import com.velvotro.android.data.PMEditorialModelsDBAdapter;
import com.velvotro.android.lcf.R;

public class PMDeleteSyncReceiver extends BroadcastReceiver{

	static final long DELETE_THREAD_WAIT = 10800000; // currently at 3 hours

	private PMAdsDBAdapter mDbAdsAdapterW;
	private PMEditorialModelsDBAdapter mEditorialDBAdapter;
	private AlarmManager mgr;

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			// The ads adapter is built with the AllOfflineAdvertisements query from resources, and
			// both adapters are opened writable before any delete.
			mDbAdsAdapterW = new PMAdsDBAdapter(context, context.getString(R.sqlquery.AllOfflineAdvertisements));
			mDbAdsAdapterW.openWritable();
			mEditorialDBAdapter = new PMEditorialModelsDBAdapter(context);
			mEditorialDBAdapter.openWritable();

			// Editorial deletion runs first, so if it throws, the ads deletion is skipped this
			// round. Its boolean result only feeds the log line.
			boolean deletedExpired = mEditorialDBAdapter.deleteExpiredModels(context.getText(R.sqlquery.ExpiredModelsFlat).toString());
			mDbAdsAdapterW.deleteExpiredModels();
			
			PMLog.v("FG is inactive, starting Eraser Thread:");
			PMLog.v((deletedExpired ? "deleted" : "no") + " expired models");
		} catch(Exception err){
			PMLog.e("Delete AUTO failed " + err);
		}
		finally{
			mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			
			Intent i = new Intent("DeleteExpiredlcf");
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
			
			mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() 
					+ Long.valueOf(DELETE_THREAD_WAIT), pi);	

		}		
	}

}
