/*
 * Tears down a stock section's receivers once its refresh broadcast arrives by unregistering the
 * stock update receiver, then the disclaimer receiver, then itself.
 */
package com.velvotro.android.lcf.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvotro.android.config.PMLog;

public class PMStockSectionRefreshed extends BroadcastReceiver {

	private BroadcastReceiver _stockRec;
	private BroadcastReceiver _discRec;
	private Context _mContext;
	
	public void setUpdateReceiver (BroadcastReceiver _stockRec){
		this._stockRec = _stockRec;
	}
	
	public void setUpdateDisclaimerReceiver (BroadcastReceiver _stockRec){
		this._discRec = _stockRec;
	}
	
	public void setContext (Context con){
		this._mContext = con;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// All three calls share one try, so if one throws, for example because that receiver
			// is not registered, the calls after it are skipped.
			context.unregisterReceiver(_stockRec);
			context.unregisterReceiver(_discRec);
			PMLog.e("======= UNREG ");
			context.unregisterReceiver(this);
			
			
		} catch (Exception err) {
			PMLog.e(err.toString());
		}

	}

}
