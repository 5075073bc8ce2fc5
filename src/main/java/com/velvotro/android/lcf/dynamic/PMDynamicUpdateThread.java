/*
 * Polls a refresh URL in a loop and calls refreshFlex for it. After each refresh it sends an
 * ordered "DynamicUpdatenlcf" broadcast with the URL and the layout and scores update flags,
 * guarded by ACCESS_DYNAMIC_REFRESH. The URL arrives only through SetDynamicURLReceiver, which
 * run() registers for "SetDynamicUrllcf". Until a URL longer than one character is set, each pass
 * sleeps 30 s. setContext must be called before start().
 */
package com.velvotro.android.lcf.dynamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.velvotro.android.config.PM;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.lcf.Manifest;
import com.velvotro.android.network.PMMobileReqRes;

import java.util.Hashtable;

/**
 * Thread to keep the dynamic data refreshed
 */
public class PMDynamicUpdateThread extends Thread
{
	/**
	 * These fields are static, so every instance shares one URL and context. Each thread has its
	 * own stop flag: setDead(true) stops its loop.
	 */
	private static Context _mContext = null;
	private static SharedPreferences _sharedPref;
	private static String _refreshURL = "";

	private volatile boolean _dead = false;

	/**
	 * Milliseconds, used only after a successful refresh; failed refreshes and an empty URL always
	 * sleep a fixed 30000.
	 */
	public long waitTime = 30000;

	public PMDynamicUpdateThread()
	{
	}

	public void setContext( Context con )
	{
		_mContext = con;
	}

	public void setDead( boolean dead )
	{
		_dead = dead;
	}

	public static class SetDynamicURLReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			_refreshURL = intent.getExtras().getString( "url" );
			PMLog.v( "PMDynamicUpdateThread/SetDynamicURLReceiver: New Dynamic refresh url : " + _refreshURL );

		}
	}

	/**
	 * Refresh loop, runs until the thread is marked dead
	 */
	public void run()
	{
		try
		{
			SetDynamicURLReceiver urlRecv = new SetDynamicURLReceiver();

			IntentFilter filter = new IntentFilter( "SetDynamicUrllcf" );
			// The receiver is never unregistered, so it stays registered after the loop ends. Only
			// senders holding the app's signature permission reach it.
			_mContext.registerReceiver( urlRecv, filter, Manifest.permission.ACCESS_DYNAMIC_REFRESH, null );

			// The flag is checked only between passes, so after setDead(true) the thread exits
			// once its current sleep ends, up to waitTime later.
			while ( _dead == false )
			{
				PMLog.v( "PMDynamicUpdateThread: Entering thread... " );

				if ( _sharedPref == null )
				{
					_sharedPref = _mContext.getSharedPreferences( "lcfPreferences", Context.MODE_PRIVATE );
				}

				if ( _refreshURL.length() > 1 )
				{
					String flexRefresh = _refreshURL;

					PMLog.v( "PMDynamicUpdateThread: Initiating dynamic refresh for " + flexRefresh );

					String hashKey = _sharedPref.getString( "subHash", null );
					String flexVersion = PMMobileReqRes.getFlexLayoutVersion( flexRefresh );
					try
					{
						Hashtable<String, Boolean> refreshResult = PMMobileReqRes.refreshFlex( flexRefresh, _mContext, hashKey, flexVersion );

						Intent inteflexRefresh = new Intent( "DynamicUpdatenlcf" );
						// The extra's key is whatever PM.getDynamicUrl returns for the context,
						// not a fixed string.
						inteflexRefresh.putExtra( PM.getDynamicUrl( _mContext ), flexRefresh );
						inteflexRefresh.putExtra( "didLayoutUpdate", refreshResult.get( "didLayoutUpdate" ) );
						inteflexRefresh.putExtra( "didScoresUpdate", refreshResult.get( "didScoresUpdate" ) );
						_mContext.sendOrderedBroadcast( inteflexRefresh, Manifest.permission.ACCESS_DYNAMIC_REFRESH );

						PMLog.v( "PMDynamicUpdateThread: Refresh performed for " + _refreshURL + ". Sleeping for " + waitTime );

						Thread.sleep( waitTime );
					}
					catch ( Exception e )
					{
						e.printStackTrace();
						// Any failure in the refresh or broadcast waits a fixed 30 s, ignoring
						// waitTime, before the next pass.
						Thread.sleep( 30000 );
					}
				}
				else
				{
					PMLog.v( "PMDynamicUpdateThread: Refresh URL is empty - No refresh needed. Sleeping for default 30000..." );
					Thread.sleep( 30000 );
				}
			}
			PMLog.v( "PMDynamicUpdateThread: Killing dynamic data thread" );
		}
		catch ( Exception err )
		{
			// Exceptions escaping the loop, such as from registerReceiver or the empty-URL sleep,
			// end the thread for good.
			PMLog.e( err.toString() );
		}
	}
}
