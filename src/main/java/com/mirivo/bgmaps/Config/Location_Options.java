/*
 * Holds the GPS update interval and distance settings, loads and stores them under the Location
 * group, and maps each value to and from its index in a fixed spinner list. Load and Store persist
 * only Distance and Interval; the source and button flags stay in memory. Callers usually call
 * Load after construction, since the fields start at the same defaults as SetDefault.
 */
package com.mirivo.bgmaps.Config;

import com.mirivo.bgmaps.develop.K_log;

public class Location_Options {
	private final K_Storage m_stor;
	public final String BGMAPS_LOCATIONS_PREFS = "BGMAPS_MAP_PREFS";

	public int Distance = 10;
	public int Interval = 5;
	public boolean Source_GPS = true;
	public boolean Source_WiFi = true;
	public boolean ShowGPSButton = true;

	/** Spinner choices: GPS interval in seconds and distance in metres. */
	public static final Integer[] list_Interval = {1, 2, 5, 10, 30, 60};
	public static final Integer[] list_Distance = {5, 10, 25, 50, 100, 500};

	public Location_Options(K_Storage stor) {
		m_stor = stor;
	}

	public void Load()
		{
			try {
				// If either read throws, both fields are reset, so a half-loaded pair never
				// survives.
				Distance = m_stor.GetInt(GroupName.Location, "Distance", 10);
				Interval = m_stor.GetInt(GroupName.Location, "Interval", 5);
			}
			catch (Exception ex) {
				K_log.e(ex.toString());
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
		SetDefault();
		// Writes the defaults back, so a later Load returns 10 and 5 rather than the old stored
		// values.
		Store();
	}

	public int getIntervalPosition(int value) {
		return Position(list_Interval, value);
	}

	public int getDistancePosition(int value) {
		return Position(list_Distance, value);
	}

	public int Interval_PositionToValue(int position) {
		// Valid positions are 0 to 5; any other position throws ArrayIndexOutOfBoundsException.
		return list_Interval[position];
	}

	public int Distance_PositionToValue(int position) {
		return list_Distance[position];
	}

	/** Index of value in list, or 0 when it is not there. */
	private static int Position(Integer[] list, int value) {
		// Each Integer is unboxed before the compare, so this matches by value. A value not in the
		// list, e.g. an interval of 7, maps to index 0, i.e. 1 second.
		for (int i = 0; i < list.length; i++)
			if (list[i] == value) return i;
		return 0;
	}

	public void Store()
	{
		m_stor.PutInt(GroupName.Location, "Distance", Distance);
		m_stor.PutInt(GroupName.Location, "Interval", Interval);
	}
	
}
