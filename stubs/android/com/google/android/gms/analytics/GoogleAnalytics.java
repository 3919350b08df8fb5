// Stand-in for Google Analytics v4 (play-services-analytics, not on Maven Central): one instance that hands out in-memory Trackers; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics
{
	private static GoogleAnalytics sInstance;

	public static synchronized GoogleAnalytics getInstance(Context context)
	{
		if (sInstance==null)
		{
			sInstance=new GoogleAnalytics();
		}
		return sInstance;
	}
	public void setLocalDispatchPeriod(int seconds)
	{
	}
	public Tracker newTracker(int configResId)
	{
		return new Tracker();
	}
	public void setAppOptOut(boolean optOut)
	{
	}
	public void dispatchLocalHits()
	{
	}
}
