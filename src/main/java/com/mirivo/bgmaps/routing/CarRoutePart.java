/*
 * Immutable step of a car route holding a name, location, distance, duration, type and turn code,
 * of which only Name, Location and Turn are public. Summary combines the distance and duration
 * into one display string.
 */
package com.mirivo.bgmaps.routing;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K_Misc;
import com.mirivo.bgmaps.K3.K_String;

public class CarRoutePart
{
	public final String 		Name;
	public final K3_DPoint 		Location;
	private final int 			Distance;
	private final int 			Duration;
	private final int 			Type;
	public final int 			Turn;
	
	private CarRoutePart()
	{
		Name = "error";
		Location = new K3_DPoint(0.0, 0.0);
		Distance = Duration = Type = Turn = 0;
	}
	
	public CarRoutePart(String name, K3_DPoint loc, int distance, int duration, int type, int turn)
	{
		Name = name;
		Location = loc;
		Distance = distance;
		Duration = duration;
		Type = type;
		Turn = turn;
	}
	
	/**
	 * Formats both values and joins only the non-empty ones: with both present it gives distance +
	 * " за " + time, with one present it gives that one alone, and with neither it gives an empty
	 * string.
	 */
	public String Summary()
	{
		String sD = K_Misc.MetersToKmM(Distance, true);
		
		String sT = K_Misc.SecondsToHMS(Duration, true);
		
		boolean bD = !K_String.IsNullOrEmpty(sD);
		boolean bT = !K_String.IsNullOrEmpty(sT);
		
		if ( bD && bT )
		{
			return sD + " за " + sT;
		}
		
		if ( !bD && !bT )
		{
			return "";
		}
		
		if ( bD )
		{
			return sD;
		}
		else
		{
			return sT;
		}
	}
}
