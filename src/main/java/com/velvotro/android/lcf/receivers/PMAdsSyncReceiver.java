/*
 * On each broadcast, downloads the ads feed for the stored subscriber hash and parses it into the
 * database with PMModelsParser. Whether or not that succeeds, it schedules the "RefreshAdslcf"
 * broadcast 15 minutes later, which repeats the cycle. All work runs synchronously inside
 * onReceive.
 */
package com.velvotro.android.lcf.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.velvotro.android.client.dataaccess.PMDataAccess;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.lcf.core.data.PMModelsParser;
import com.velvotro.android.network.PMMobileReqRes;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PMAdsSyncReceiver extends BroadcastReceiver {
	public SharedPreferences _sharedPref;

	static final long SYNC_THREAD_WAIT = 900000; // currently at 15 minutes

	private AlarmManager mgr;

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			PMDataAccess dbAccess = PMDataAccess.instance(context, PMIDCollections.sqlCollection);
			
			if(_sharedPref == null){
				_sharedPref = context.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);
			}

			if(_sharedPref == null){
				_sharedPref = context.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);
			}
			// This is null when "subHash" was never saved; it is passed to mobileAds unchanged.
			String hashKey = _sharedPref.getString("subHash", null);
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			ContentHandler myXMLHandler = new PMModelsParser(context, true, dbAccess);
			xr.setContentHandler(myXMLHandler);
			
			PMMobileReqRes.instance(context, PMIDCollections.sqlCollection);
			InputStream stream = PMMobileReqRes.mobileAds(hashKey, context);
			InputSource modelsSource_AdsUpdate = new InputSource(stream);
			PMMobileReqRes.instance(context, PMIDCollections.sqlCollection);
			PMMobileReqRes.bufferSourceAndParse(modelsSource_AdsUpdate, xr);
			
		}catch(Exception e){
			PMLog.e("Ads thread download AUTO fail");
		}
		finally{
			// The finally block re-arms the alarm even after a download or parse failure. set()
			// replaces any alarm already pending for an equal PendingIntent, so only one stays
			// queued.
			mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			
			Intent i = new Intent("RefreshAdslcf");
			// Request code 0 and flags 0 give a PendingIntent equal to earlier ones for the same
			// action, so the existing one is reused.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
			
			mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() 
					+ SYNC_THREAD_WAIT, pi);
		}
	}
}
