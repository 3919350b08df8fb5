package com.mirivo.bgmaps.Config;

import com.mirivo.bgmaps.develop.K_log;

public class Location_Options {
	private final K_Storage m_stor;
	public final String BGMAPS_LOCATIONS_PREFS = "BGMAPS_MAP_PREFS";

	public int Distance = 10;
	public int Interval = 5;

	public Location_Options(K_Storage stor) {
		m_stor = stor;
	}

	public void Load()
		{
			try {
				Distance = m_stor.GetInt(GroupName.Location, "Distance", 10);
				Interval = m_stor.GetInt(GroupName.Location, "Interval", 5);
			}
			catch (Exception ex) {
				K_log.e(ex.toString());
				// Both fields go back to defaults, even if Distance had already loaded.
				SetDefault();
			}
		}

	public void SetDefault()
	{
		Distance = 10;
		Interval = 5;
	}


	public void ClearStoredData()
	{
		// Defaults are written over the stored keys rather than removing them.
		SetDefault();
		Store();
	}

	public void Store()
	{
		m_stor.PutInt(GroupName.Location, "Distance", Distance);
		m_stor.PutInt(GroupName.Location, "Interval", Interval);
	}
	
}
