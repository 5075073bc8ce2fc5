/*
 * Reacts to a dynamic-update broadcast by passing the layout JSON from its extras to
 * PMMobileReqRes.populateDynamicData. It then re-broadcasts a score-update and a layout-update
 * event, each only when the matching flag is set.
 */
package com.velvotro.android.network.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvotro.android.config.PM;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.network.PMMobileReqRes;

public class PMDynamicUpdateReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {

		// The intent must carry extras, or the calls below throw. A missing flag key reads as
		// false, so its event is not sent.
		Bundle extras = intent.getExtras();
		Boolean didLayoutUpdate = extras.getBoolean("didLayoutUpdate");
		Boolean didScoresUpdate = extras.getBoolean("didScoresUpdate");

		
		// The JSON is looked up under the key that PM.getDynamicUrl gives for this context.
		String dynamicLayoutJSON = (String) extras.get(PM.getDynamicUrl(context));
		PMMobileReqRes.populateDynamicData(dynamicLayoutJSON, context);
		PMLog.v("PMDynamicUpdateReceiver: Dynamic update event for context: " + context.toString());
		
        // These broadcasts are sent only after populateDynamicData has returned.
        Intent i = new Intent("UpdateScoreslcf");
        if ( didScoresUpdate ) context.sendOrderedBroadcast(i, null );
        i = new Intent("UpdateDynamicLayoutlcf");
        if ( didLayoutUpdate ) context.sendOrderedBroadcast(i, null);
	}

}
