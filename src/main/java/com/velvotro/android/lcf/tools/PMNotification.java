/*
 * Offers a static createNotification call taking a context, a title, a message and an RGB LED
 * colour; as shown, calling it performs no work.
 */
package com.velvotro.android.lcf.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class PMNotification 
{
	private static Notification notif;
	private static NotificationManager nm;
	private static Context _mContext;
	public static void createNotification(Context mContext, String title, String message ,int rgbLEDColor)
	{ 
	}

}
