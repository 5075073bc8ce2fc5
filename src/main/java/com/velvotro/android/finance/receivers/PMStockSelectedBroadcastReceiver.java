/*
 * Receives the result of a single market lookup and opens the matching stock. The hosting context
 * must implement both activity interfaces, and the section ID must be set beforehand.
 */
package com.velvotro.android.finance.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.velvotro.android.editorial.interfaces.IPMActivity;
import com.velvotro.android.editorial.interfaces.IPMArticlesContainerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class PMStockSelectedBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Section the opened stock belongs to; passed to openFinance together with true.
	 */
	private String _mSectionID;
	
	@Override
	public void onReceive(Context context, Intent intent){
		
		Bundle extras = intent.getExtras();
		// Unregistering first means each registration serves exactly one result broadcast.
		context.unregisterReceiver(this);
		
		Hashtable extraIDS = new Hashtable((HashMap)extras.get("ids"));
		
		ArrayList responses = (ArrayList) intent.getExtras().get("responses");
		
		((IPMActivity)context).hideProgress();
		
		// String resource for the unavailable message; a missing key throws when unboxed.
		int stockUnavailable = (Integer) extraIDS.get("STOCK_UNAVAILABLE_ID");

		// An empty list, like none, means the stock is unavailable.
		if (responses !=null && !responses.isEmpty()){
			
			// Only the first response is used.
			Hashtable hashtable = new Hashtable((Map)responses.get(0));
			
			((IPMArticlesContainerActivity)context).openFinance(hashtable, _mSectionID,true);
			((IPMActivity)context).setBusyLoad(false);
		} else {	
				((IPMActivity)context).setBusyLoad(false);
				Toast.makeText(context,context.getText(stockUnavailable), Toast.LENGTH_LONG).show();
			}
		
	}
	
	public void setSectionID(String id){
		_mSectionID = id;
	}
	

}
