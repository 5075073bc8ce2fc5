/*
 * When auto updates are on, runs a background "core"/"baseUpdate" sync. It downloads the models
 * XML for the stored subscriber hash, parses it into the database, and renews paid content if any
 * protected section is inactive. It then broadcasts "RefreshEditoriallcfComplete" and re-arms
 * "RefreshEditoriallcf" after the wait the server supplied. Any exception goes to
 * rescheduleFailedSync. With auto updates off, no alarm is set, so the cycle waits for another
 * "RefreshEditoriallcf" broadcast.
 */
package com.velvotro.android.lcf.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.velvotro.android.auth.PMPaidContent;
import com.velvotro.android.client.dataaccess.PMDataAccess;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.core.data.PMModelsParser;
import com.velvotro.android.network.PMMobileReqRes;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PMEditorialSyncReceiver extends BroadcastReceiver {
	
	public SharedPreferences _sharedPref;
	static final long SYNC_THREAD_WAIT = 900000; // currently at 15 minutes
	static final long SYNC_THREAD_LONG_WAIT = 3600000; // 1 hour
	/**
	 * numRetries is an instance field, and a new receiver instance may be created for each
	 * broadcast, so the count may reset between deliveries.
	 */
	private final int _maxRetries = 3;
	private int numRetries = 0;
	public Context mContext;
	/**
	 * Seconds as a string, set only after a successful sync.
	 */
	String waitTime;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			mContext = context;
			editorialUpdate task = new editorialUpdate();
			task.execute((Void[])null);
		} catch (Exception e) {
			PMLog.e("error in editorial update");
		}
	}
	
	/**
	 * Reads mContext set by onReceive. Its PendingIntent matches the success path's, so either
	 * path replaces any pending alarm.
	 */
	private void rescheduleFailedSync(){
		AlarmManager mgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent("RefreshEditoriallcf");
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, i, 0);
		
		// With one surviving instance, failures one to three each wait 15 minutes and raise the
		// count to 3. The fourth failure sees 3, waits an hour and resets the count to 0.
		if(numRetries == _maxRetries){
			PMLog.e("Editorial sync failed for a maximum number of retrys! (" + _maxRetries + ")");
			mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() 
					+ Long.valueOf(SYNC_THREAD_LONG_WAIT), pi);
			numRetries = 0;
		}else{
			mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() 
					+ Long.valueOf(SYNC_THREAD_WAIT), pi);
			numRetries++;
		}
	}

	public class editorialUpdate extends AsyncTask<Void, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				PMDataAccess.instance(mContext,PMIDCollections.sqlCollection);

				if(_sharedPref == null){
					_sharedPref = mContext.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);
				}

				// Defaults to true, so a missing preference still runs the sync.
				boolean mAutoUpdatesOn = _sharedPref.getBoolean("autoUpdateContent", true);

				if(mAutoUpdatesOn){
			    	String hashKey = _sharedPref.getString("subHash", null);
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();
			    	XMLReader xr = sp.getXMLReader();
			    	
			    	PMLog.v("========== in AUTO core base update");
			    	PMDataAccess ctx = PMDataAccess.instance(mContext, PMIDCollections.sqlCollection);
			    	ContentHandler myXMLHandler = new PMModelsParser(mContext, true, ctx);
			    	xr.setContentHandler(myXMLHandler);

			    	PMLog.e(mContext.toString());
			    	
			    	PMMobileReqRes.instance(mContext, PMIDCollections.sqlCollection);
			    	InputSource modelsSource_baseUpdate = new InputSource(
		        		PMMobileReqRes.mobileSync(mContext, "core", "baseUpdate", "background", hashKey, ctx, null, 
		        				mContext.getString(R.sqlquery.SelectSyncPointFlat), PMIDCollections.sqlCollection));
					
					PMMobileReqRes.bufferSourceAndParse(modelsSource_baseUpdate, xr);
					
					
					if(_sharedPref == null){
						_sharedPref = mContext.getSharedPreferences("lcfPreferences", 0);
					}
					
					// Set when any section's "active" is "0". A section without "active" throws on
					// equals, which reaches the outer catch and the failure schedule.
					Boolean doNewCall = false;
					ArrayList<Hashtable> protectedSections = PMPaidContent.instance(mContext,PMIDCollections.sqlCollection).paidContentList(hashKey);
					
					
					Iterator<Hashtable> protectedSectionsIt = protectedSections.iterator();
					while(protectedSectionsIt.hasNext()){
						Hashtable protectedSection = (Hashtable)protectedSectionsIt.next();
						String activeFlag = (String)protectedSection.get("active");
						String s = (String)protectedSection.get("expired");
						if(activeFlag.equals("0")){
							doNewCall = true;
						}
					}
					if(doNewCall){
						try{
							
							// A JSONException here is logged and swallowed, so the sync still
							// completes and arms the normal alarm.
							PMPaidContent.instance(mContext,PMIDCollections.sqlCollection).paidContentNew(protectedSections, hashKey);
						}catch(JSONException json){
							PMLog.e("Failed to execute paidContent/new call : ", json);
						}
					}
			        
					
					// The default "900" gives 900 × 1000 = 900000 ms, 15 minutes. A non-numeric
					// value makes Long.valueOf throw and sends control to the failure schedule.
					waitTime = _sharedPref.getString("syncPoint_3", "900");
  	
					PMLog.v("========== Finished AUTO core base update, new wait time: " + waitTime);
					PMLog.saveDebugLog(mContext,"debug_service_file");
					
			    	PMLog.v("====== Alarm set ");
			    	AlarmManager mgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
					Intent i = new Intent("RefreshEditoriallcf");
					mContext.sendBroadcast(new Intent("RefreshEditoriallcfComplete"));
					PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, i, 0);

					PMLog.v(String.valueOf(SystemClock.elapsedRealtime() + Long.valueOf(waitTime) * 1000));
					mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() 
							+ Long.valueOf(waitTime) * 1000, pi);
				}
			}catch(Exception e){
				PMLog.e("Editorial Sync XML Parsing Error ", e);
			    rescheduleFailedSync();
			}
			return null;
		}
	}
	
}
