/*
 * Decides at launch whether to show a splash and then the dashboard, or to send the user to
 * activation. Both paths use the "lcfPreferences" store, and a launch with no stored user agent
 * also saves the WebView user agent there. When "appInitialized" is set, the splash picks a
 * drawable by orientation and sets an alarm. Three seconds later the alarm broadcasts
 * "StartDashboardlcf", and the receiver registered just before it opens the dashboard. Each path
 * queues an "appOpen" analytics event and finishes this activity.
 */
package com.velvotro.android.lcf.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.velvotro.android.ads.PMAdLayout;
import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.config.PMConfig;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.activities.core.PMDashBoardActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PMLauncherActivity extends Activity {

	PMAdLayout layoutAd;
	SharedPreferences _settings;

	public void onResume () {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstancestate) {

		super.onCreate(savedInstancestate);
		PMConfig.instance(this).getMCC();

		//turn off titlebar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// preferences
		_settings = getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);
		boolean appInitialized = _settings.getBoolean("appInitialized", false);
		String _userAgent = _settings.getString("userAgent", null);
		
	    // The user agent is read from a throwaway WebView only when none is stored; later launches
	    // reuse the saved string, and only this pass hands it to PMConfig.
	    if (_userAgent == null) 
	    {
	    	SharedPreferences.Editor _editor = _settings.edit();
	        WebView wv = new WebView(this);
	        _userAgent = wv.getSettings().getUserAgentString();

	        _editor.putString("userAgent", _userAgent);
	        _editor.commit();
	        PMConfig.instance().setUserAgent(_userAgent);
	    }
	    
		if (appInitialized) 
		{
			// Registered before the splash sets its alarm, so the "StartDashboardlcf" broadcast
			// finds a receiver waiting.
			registerReceiver(new StartDashboardReceiver(), new IntentFilter("StartDashboardlcf"));

			setContentView(R.layout.activation);

			ShowSplash displaySplash = new ShowSplash();
			displaySplash.setContext(this);
			// run() is called directly, not on a new thread, so the splash background is set on
			// the UI thread during onCreate, after setContentView has made R.id.activation_splash
			// available.
			displaySplash.run();
		}
		else
		{
			// Without the activation flag the launcher hands off to the activation screen and
			// closes itself, with no splash.
			Intent i = new Intent(PMLauncherActivity.this, PMAppActivationActivity.class);
			startActivity(i);
			sendAnalytics();
			finish();
		}
	}

	public class ShowSplash implements Runnable {
		private Context _context = null;

		private void setupAlarm(String delay, String intentFilter, Context c) {
			
		    AlarmManager alarmManager = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
		    Intent i = new Intent(intentFilter);
		    PendingIntent sender = PendingIntent.getBroadcast(c, 0, i, 0);
			// Long.valueOf parses the delay, so "3000" fires three seconds from now on the
			// elapsed-since-boot clock, waking the device if needed; a non-numeric string throws
			// NumberFormatException.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Long.valueOf(delay), sender);
		}
		

		public void setContext(Context c) {
			_context = c;
		}

		@Override
		public void run () {
			LinearLayout splashLL = (LinearLayout)findViewById(R.id.activation_splash);
			Configuration conf = getResources().getConfiguration();
			//If the device is in portrait
			if(conf.orientation == Configuration.ORIENTATION_PORTRAIT){
				splashLL.setBackgroundResource(R.drawable.splash_p);
			}
			//If the device is in landscape
			else if(conf.orientation == Configuration.ORIENTATION_LANDSCAPE){
				splashLL.setBackgroundResource(R.drawable.splash_l);
			}

			setupAlarm("3000", "StartDashboardlcf", _context);
		}
	}

	public class StartDashboardReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent arg1) {
			Intent i = new Intent(context, PMDashBoardActivity.class);
			
			startActivity(i);
			// Unregistering on the first broadcast means each registration starts the dashboard at
			// most once.
			context.unregisterReceiver(this);
			sendAnalytics();
			((PMLauncherActivity)context).finish();
		}   
	}

	private void sendAnalytics()
	{		
		Long _appStartTime = System.currentTimeMillis();
		SharedPreferences.Editor _editor = _settings.edit();
		_editor.putLong("startTime", _appStartTime);
					
		// The event holds the time in seconds as a string plus fixed event and component names; on
		// a JSONException the error is only logged and the partly filled object is still queued.
		JSONObject t = new JSONObject();
		try {
			// Seconds since epoch; the division is integer, so e.g. 1700000000999 ms becomes
			// 1700000000.
			t.put("timestamp", String.valueOf(_appStartTime/1000));
			t.put("event", "appOpen");
			t.put("component", "core");
		} catch (JSONException e) {
			PMLog.e("JSON Error", e);	
		}
		
		PMAnalyticsStore.instance().addEvent(t);
	}
}
