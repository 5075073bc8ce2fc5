/*
 * Refreshes a footer disclaimer with the time of the last data update when a broadcast arrives.
 * onReceive keeps the context and the "sqlString" extra, then starts an AsyncTask. The task's
 * background step opens the financial models database with them to read the timestamp. Its post
 * step writes the text to the view given through setDisclaimerView and shows a short toast.
 */
package com.velvotro.android.finance.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.data.PMFinancialModelsDBAdapter;

import java.util.Hashtable;

public class PMLastUpdatedReceiver extends BroadcastReceiver{

    private Context _mContext;    
    private TextView _Disclaimer;
    private Hashtable _sqlString;
	
	public void onReceive(Context context, Intent intent) {
		
		_mContext = context;
		// The Hashtable is handed unchanged to the database adapter; a broadcast without extras
		// throws here.
		_sqlString = (Hashtable)intent.getExtras().get("sqlString");
		
		new refreshTime().execute((Void[]) null);
		
	}
	
	public void setDisclaimerView(TextView tv){
		_Disclaimer = tv;
	}
	
	public class refreshTime extends AsyncTask<Void, Void, String> {
		protected String doInBackground(Void... unused) {
	    	
			String disclaimerText = "";
				
	    	// With no disclaimer view the database is not opened and the text stays empty.
	    	if (_Disclaimer != null){
	    	  	   PMFinancialModelsDBAdapter modeldb = new PMFinancialModelsDBAdapter(_mContext, _sqlString);
	    	       modeldb.open();
	    	       // The stored last-updated value is formatted by getDate with false and placed
	    	       // after "Last Refreshed: ", followed by a second line about the delay.
	    	       String lastupdated = "Last Refreshed: "+PMStringHelper.getDate(modeldb.getLastupdated(),false)+"\nData is delayed by at least 15 mins";
	    	       modeldb.close();            	       
	    	       	disclaimerText = lastupdated;
	    	}

	    	
			return(disclaimerText);
		}
		
	    protected void onPostExecute(String textString) {

    		if (Looper.getMainLooper() == null) {
    	   		 Looper.prepare();
    	    }
    		
    		// With no disclaimer view attached there is no text to set.
    		if (_Disclaimer != null)
    			_Disclaimer.setText(textString);
            // The toast shows whether or not a view was attached.
            Toast.makeText(_mContext, "Updating Content", Toast.LENGTH_SHORT).show();
	    	
	    }
	}    
	
	
}
