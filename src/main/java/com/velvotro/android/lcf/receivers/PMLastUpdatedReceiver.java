/*
 * Refreshes a disclaimer TextView with the finance data's last-updated time each time its
 * broadcast arrives. onReceive keeps the context in a field and starts refreshTime. The task's
 * background step reads the time from the database and builds the text, and its onPostExecute sets
 * that text on the view and shows a toast.
 */
package com.velvotro.android.lcf.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.data.PMFinancialModelsDBAdapter;
import com.velvotro.android.lcf.R;

import java.util.Hashtable;

public class PMLastUpdatedReceiver extends BroadcastReceiver {

	private TextView _Disclaimer;
	private Context _mContext;

	public void setDisclaimerView (TextView disclaimer){
		this._Disclaimer = disclaimer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		_mContext = context;

		new refreshTime().execute((Void [])null);
	}


	public class refreshTime extends AsyncTask <Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			String lastUpdate = "";
			
			// With no disclaimer view set the result is an empty string, and there is no text to
			// set.
			if (_Disclaimer != null){        	

				// Maps query names to query resources for the adapter; the adapter is opened
				// before the read and closed after it.
				Hashtable sql = new Hashtable();
				sql.put ("FINANCE_CUSTOMIZABLE", R.sqlquery.SelectCustomizableFinance);
				sql.put ("FINANCE_FINANCIALS", R.sqlquery.FinancialItemsByFinancialsID);
				sql.put ("FINANCE_LAST_UPDATED", R.sqlquery.FinanceLastUpdated);

				PMFinancialModelsDBAdapter dba = new PMFinancialModelsDBAdapter(_mContext, sql);
				String date;

				dba.open();

				date = PMStringHelper.getDate(dba.getLastupdated(), false);
				lastUpdate = "Last Refreshed: " + date + "\nData is delayed by at least 15 mins";
				
				dba.close();
			}


			return lastUpdate;
		}


		protected void onPostExecute (String disclaimer) {
			if (Looper.getMainLooper() == null){
				Looper.prepare();
			}
			
			if (_Disclaimer != null)
				_Disclaimer.setText(disclaimer);
			// The toast is shown on every broadcast, even when no disclaimer view is set.
			Toast.makeText(_mContext, "Stock Updating", Toast.LENGTH_SHORT).show();
		}
	}

}
