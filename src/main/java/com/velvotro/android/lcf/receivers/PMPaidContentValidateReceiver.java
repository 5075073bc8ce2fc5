/*
 * On each broadcast, starts PaidContentValidate, whose onPostExecute reads the "subHash"
 * preference and passes it to PMPaidContent's paidContentList. The background step returns null
 * and its result is not read, so all the work runs in onPostExecute on the main thread.
 */
package com.velvotro.android.lcf.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.velvotro.android.auth.PMPaidContent;
import com.velvotro.android.hashcollection.PMIDCollections;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Refreshes the paid-content state of the protected sections when the validation alarm fires.
 */
public class PMPaidContentValidateReceiver extends BroadcastReceiver {
	private Context mContext = null;
	private Intent mIntent = null;
	public SharedPreferences _sharedPref;
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		mContext = ctx;
		mIntent = intent;
		new PaidContentValidate().execute();
	}
	
	public class PaidContentValidate extends AsyncTask <Void, Object, ArrayList<Hashtable>> {		
		@Override
		protected ArrayList<Hashtable> doInBackground(Void... params) {			
			return null;
		}	
		
		protected void onPostExecute (ArrayList<Hashtable> response) {
			// The preferences are loaded once per receiver instance and reused on later
			// broadcasts; hashKey is null when no value is stored.
			if (_sharedPref == null)
				_sharedPref = mContext.getSharedPreferences("lcfPreferences",Context.MODE_PRIVATE);  
			
			String hashKey = _sharedPref.getString("subHash", null);
			PMPaidContent.instance(mContext, PMIDCollections.sqlCollection).paidContentList(hashKey);				
		}
	}
}
