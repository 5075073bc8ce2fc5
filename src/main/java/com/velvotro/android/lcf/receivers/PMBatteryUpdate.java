package com.velvotro.android.lcf.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Class to get the current battery life percent. 
 */
public class PMBatteryUpdate extends BroadcastReceiver{
	
	/**
	 * This starts at 100 until the first broadcast arrives. A broadcast without "level" stores -1.
	 */
	static int batteryLevel = 100;
	
	@Override
	//The receiver returns with the current level of the battery
	public void onReceive(Context context, Intent intent) {
		// The receiver unregisters itself, so it takes a single reading per registration. The
		// context must be the one it was registered on.
		context.unregisterReceiver(this);
		batteryLevel = intent.getIntExtra("level", -1);
	}

	/**
	 * Get the level of the battery
	 * @return int current level of battery
	 */
	public int getBatteryLevel(){
		return batteryLevel;
	}
	
}
