/*
 * Posts a status-bar notice of a newer app version; tapping it opens the app's store page, then it
 * clears itself.
 */
package com.mirivo.bgmaps;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mirivo.bgmaps.K3.K3_DeviceInfo;
import com.mirivo.bgmaps.K3.K3_InitInfo;

class K_Notify {
	/**
	 * A fixed id, so each later call replaces the earlier notice instead of adding another.
	 */
	private static final int ID_NewVersion = 2; 
	
	public static void ShowNewVersionInfo(K3_InitInfo serviceinfo, K3_DeviceInfo deviceinfo, String strNewVersionFound, Context con) {
		// If either info object is null, nothing is posted.
		if (serviceinfo == null || deviceinfo == null)
		    return;

		// The ticker and body share one text: the caller's prefix followed directly by the
		// version, so "New version " plus "2.1" gives "New version 2.1".
		final CharSequence tickerText = strNewVersionFound + serviceinfo.AppVersion;
		long when = System.currentTimeMillis();
	    CharSequence contentTitle = deviceinfo.applicationName;
	    CharSequence contentText = strNewVersionFound + serviceinfo.AppVersion;
	    Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mirivo.bgmaps"));

	    PendingIntent contentIntent = PendingIntent.getActivity(BGMapsApp.sInstance.getApplicationContext(), 0, notificationIntent,
	                    PendingIntent.FLAG_IMMUTABLE);

	    Notification n  = new Notification(R.drawable.logosmall, tickerText, when);

	    n.setLatestEventInfo(BGMapsApp.sInstance.getApplicationContext(), contentTitle, contentText, contentIntent);
	    // Auto-cancel removes the notice once it is tapped.
	    n.flags |=  Notification.FLAG_AUTO_CANCEL;

	    // The manager comes from con, while the intent uses the app singleton, so both must be
	    // set.
	    NotificationManager notificationManager = (NotificationManager) con.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);       
	    notificationManager.notify(ID_NewVersion, n);
	}
}
