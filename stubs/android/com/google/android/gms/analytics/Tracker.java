// Stand-in for Google Analytics v4's Tracker (play-services-analytics, not on Maven Central): keeps the last hits in memory, tagged with the current screen name.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class Tracker
{
	private static final int _MAX_HITS_=100;
	public final LinkedList<Map<String,String>> Hits=new LinkedList<Map<String,String>>();
	private String m_ScreenName;

	public void enableAdvertisingIdCollection(boolean enable)
	{
	}
	public void enableAutoActivityTracking(boolean enable)
	{
	}
	public void setScreenName(String name)
	{
		m_ScreenName=name;
	}
	public synchronized void send(Map<String,String> hit)
	{
		Map<String,String> h=new HashMap<String,String>(hit);
		h.put("screen", m_ScreenName);
		Hits.add(h);
		if (Hits.size()>_MAX_HITS_)
		{
			Hits.removeFirst();
		}
	}
}
