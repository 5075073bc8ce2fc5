/*
 * Stores the context and intent of the latest broadcast it receives, replacing any earlier ones.
 * The nested task's background step returns null, and its post-execute step has an empty body.
 */
package com.velvotro.android.auth.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Both fields are overwritten on each onReceive call, so they only hold the most recent broadcast.
 */
public class PMPaidContentValidateReceiver extends BroadcastReceiver {
        
    private Context  mContext =  null;
    private Intent   mIntent = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;
        mIntent = intent;
    }

    public class PaidContentValidate extends AsyncTask<Void,Object,Object> {

        protected void onPostExecute(ArrayList<Hashtable> result)
        {
        }
    
        @Override
        protected ArrayList<Hashtable> doInBackground(Void... params) {
        	return null;
        }
    } 


}
