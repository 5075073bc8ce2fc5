package com.velvotro.android.lcf.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.velvotro.android.editorial.activities.PMActivity;
import com.velvotro.android.editorial.activities.PMArticlesContainerActivity;
import com.velvotro.android.lcf.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Opens the finance view for the first stock response, or shows a toast when none came back.
 */
public class PMStockSelectedBroadcastReceiver extends BroadcastReceiver {

	private String _mSectionID;
		
	@Override
	public void onReceive(Context context, Intent intent) {
		 // Throws if the broadcast carries no extras; the context must be a PMActivity for the
		 // casts below.
		 ArrayList<Hashtable> responses = (ArrayList<Hashtable>)intent.getExtras().get ("responses");
		 
		 ((PMActivity)context).hideProgress();	
		 
		 // Only the first response is used, and an empty list, like none, means unavailable; it is
		 // copied into a new Hashtable before being passed on.
		 if (responses != null && !responses.isEmpty()) {
			 	((PMArticlesContainerActivity)context).openFinance(new Hashtable(responses.get(0)), _mSectionID, true);
			 	((PMActivity)context).setBusyLoad(false);
		 	 	
		 }   else {
    		((PMActivity)context).setBusyLoad(false);
    		Toast.makeText(context, context.getText(R.string.stock_details_unavailable), Toast.LENGTH_LONG).show();
		 }
	}
	
	public void setSectionID(String sectionID){
    	this._mSectionID = sectionID;
    }

}
