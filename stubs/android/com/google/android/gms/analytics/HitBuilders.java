// Stand-in for Google Analytics v4's HitBuilders (play-services-analytics, not on Maven Central): builds a hit as a plain map of its fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders
{
	public static class ScreenViewBuilder
	{
		public Map<String,String> build()
		{
			Map<String,String> hit=new HashMap<String,String>();
			hit.put("type", "screenview");
			return hit;
		}
	}
	public static class EventBuilder
	{
		private final Map<String,String> m_Hit=new HashMap<String,String>();

		public EventBuilder()
		{
			m_Hit.put("type", "event");
		}
		public EventBuilder setCategory(String category)
		{
			m_Hit.put("category", category);
			return this;
		}
		public EventBuilder setAction(String action)
		{
			m_Hit.put("action", action);
			return this;
		}
		public Map<String,String> build()
		{
			return new HashMap<String,String>(m_Hit);
		}
	}
}
