/*
 * Names a public transport stop and its map location.
 */
package com.mirivo.bgmaps.routing;

import com.mirivo.bgmaps.K3.K3_DPoint;

public final class Stop
{
	public final String Name;
	public final K3_DPoint Location;

	public Stop(String name, K3_DPoint location)
	{
		this.Name = name;
		this.Location = location;
	}

	public static String GetSinglePluralString(int stopsCount)
	{
		// Only a count of exactly 1 is singular, so 0 gives "0 спирки" and 3 gives "3 спирки".
		if (stopsCount == 1)
			return "1 спирка";

		return stopsCount + " спирки";
	}
}
