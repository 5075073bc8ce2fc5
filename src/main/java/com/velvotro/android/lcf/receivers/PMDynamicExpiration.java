/*
 * For each stored dynamic URL, asks PMDataAccess to expire the layout when its data has expired,
 * then prunes data models. The work runs in an AsyncTask off the main thread.
 */
package com.velvotro.android.lcf.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.velvotro.android.client.dataaccess.PMDataAccess;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.hashcollection.PMIDCollections;

import java.util.ArrayList;
import java.util.Iterator;

public class PMDynamicExpiration extends BroadcastReceiver {

	private Context mContext = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// The context is kept in a field because the task reads it after onReceive returns.
			mContext = context;
			CheckDynamicExpiration checkExpAsyncTask = new CheckDynamicExpiration();
			checkExpAsyncTask.execute((Void[]) null);
		} catch (Exception err) {
			// This only covers creating and starting the task; exceptions inside doInBackground
			// happen on another thread.
			PMLog.e(
					"PMDynamicExpiration: Failed to execute CheckDynamicExpiration AsyncTask",
					err);
		}
	}

	private class CheckDynamicExpiration extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			PMDataAccess db = PMDataAccess.instance(mContext, PMIDCollections.sqlCollection);
			ArrayList<String> urls = db.getAllDynamicUrls();
			Iterator<String> urlIterator = urls.iterator();

			while (urlIterator.hasNext()) {
				String url = urlIterator.next();
				db.expireLayoutIfDataExpired(url);
			}

			db.pruneDataModels();
			return null;
		}
	}

}
