/*
 * Builds the footer row for a stock list: a LinearLayout holding a disclaimer TextView with the
 * last refresh time, read from the financial models database. On first build it also registers a
 * last-updated receiver for "StockUpdatelcf", which gets the disclaimer view. It also registers a
 * refresh receiver for "APRefreshlcf", which holds the last-updated receiver so it can unregister
 * it. A view passed back in is returned as is, so the receivers and the database read happen once
 * per created footer.
 */
package com.velvotro.android.finance.views;

import android.content.Context;
import android.content.IntentFilter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.data.PMFinancialModelsDBAdapter;
import com.velvotro.android.lcf.receivers.PMLastUpdatedReceiver;
import com.velvotro.android.finance.receivers.PMStockSectionRefreshed;

import java.util.Hashtable;

public class PMEditorialListFooterView {

	public View getFooterView(Context context, View view, int stockSectionRowID, Hashtable sqlString){
		
		footerHolder holder;
		
		// A recycled view skips creation entirely, and its text is not refreshed here.
		if (view == null) {
			
			view = new LinearLayout(context);
			view.setBackgroundResource(stockSectionRowID);
			
			// Unregister Receiver////////////
			PMStockSectionRefreshed refreshedReceiver = new PMStockSectionRefreshed();
			/////////////////////////////////
			
	        TextView disclaimer = new TextView(context);

	    	disclaimer.setPadding(10, 0, 0, 0);
	    	
	    	// The read runs on the calling thread before any receiver exists, so the first text
	    	// shows without waiting for a broadcast.
	    	PMFinancialModelsDBAdapter modeldb = new PMFinancialModelsDBAdapter(context, sqlString);
            modeldb.open();
            String lastupdated = PMStringHelper.getDate(modeldb.getLastupdated(),false);
            modeldb.close();
            
            disclaimer.setText("Last Refreshed: "+lastupdated+"\nData is delayed by at least 15 mins");            
            disclaimer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    	
            PMLastUpdatedReceiver lastupdate = new PMLastUpdatedReceiver();
            
            // Registered on the given context; unregistering it is handed to refreshedReceiver for
            // when "APRefreshlcf" arrives.
            context.registerReceiver(lastupdate, new IntentFilter("StockUpdatelcf"));

            /*
             * Register UnReceiver for disclaimer
             */
            refreshedReceiver.setUpdateDisclaimerReceiver(lastupdate);
                
            context.registerReceiver(refreshedReceiver, new IntentFilter("APRefreshlcf"));
            
            lastupdate.setDisclaimerView(disclaimer);
            ((LinearLayout)view).addView(disclaimer); 	
	    	
	    	view.setFocusable(false);
			
			// The holder keeps the disclaimer view on the row's tag for later lookup.
			holder = new footerHolder();
			holder.disclaimerText = disclaimer;
			
			view.setTag(holder);
			
		}
			
			
			return view;
	}
	
    private class footerHolder {
    	TextView disclaimerText;
    }
	
	
}
