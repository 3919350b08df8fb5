/*
 * Thin wrapper that forwards session, page-view, event and dispatch calls to the single
 * GoogleAnalyticsTracker instance fetched at construction.
 */
package com.mirivo.bgmaps;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class K_Analitycs 
{
	/** The tracker for this application. */
	private GoogleAnalyticsTracker tracker;
	
	public K_Analitycs ()
	{
		tracker = GoogleAnalyticsTracker.getInstance();
	}
	
	public void startNewSession(Context appContext)
	{
		// Binds the shared tracker to the given context. All the other methods act on that same
		// instance.
		tracker.startNewSession("UA-0000000-0", 100, appContext);
	}
	
	public void trackPageView(String data)
	{
		tracker.trackPageView(data);
	}
	
	public void dispatch()
	{
		tracker.dispatch();
	}

	public void trackEvent(String category, String action, String label, int value)
	{
		tracker.trackEvent(category, action, label, value);
	}
	
	public void stopSession ()
	{
		tracker.stopSession ();
	}
	
}
