// Stand-in for the old Google Analytics v1 tracker (libGoogleAnalytics, not on Maven Central): one shared tracker whose sessions, page views and events go nowhere.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker
{
	private static final GoogleAnalyticsTracker sInstance=new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance()
	{
		return sInstance;
	}
	public void startNewSession(String accountId, int dispatchPeriod, Context context)
	{
	}
	public void trackPageView(String page)
	{
	}
	public void trackEvent(String category, String action, String label, int value)
	{
	}
	public void dispatch()
	{
	}
	public void stopSession()
	{
	}
}
