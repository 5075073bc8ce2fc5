/*
 * Tears down a group of receivers when a refresh broadcast arrives. It unregisters the stock and
 * disclaimer receivers given through the setters, then unregisters itself.
 */
package com.velvotro.android.finance.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvotro.android.config.PMLog;

public class PMStockSectionRefreshed extends BroadcastReceiver {

	private Context _mContext;
	private BroadcastReceiver _discRec;
	private BroadcastReceiver _stockRec;
	
	public void onReceive(Context context, Intent intent) {
		// All three calls share one try, so if an earlier one throws, for example for an unset or
		// unregistered receiver, the rest are skipped and only the exception is logged.
		try {
			context.unregisterReceiver(_stockRec);
			context.unregisterReceiver(_discRec);
			PMLog.e("======= UNREG ");
			context.unregisterReceiver(this);
		} catch (Exception e){
			PMLog.e(e.toString());
		}
		
	}
	
	public void setContext(Context context){
		_mContext = context;
	}
	
	
	public void setUpdateDisclaimerReceiver(BroadcastReceiver receiver){
		_discRec = receiver;
	}
	
	public void setUpdateReceiver(BroadcastReceiver receiver){
		_stockRec = receiver;
	}

}
