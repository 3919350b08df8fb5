/*
 * One leg of a public-transport route, holding distance, travel and wait times, the stops passed,
 * the vehicle used and alternative vehicles. Summary picks a walking or a vehicle text by the
 * vehicle's type. GetGeometryFragment copies a slice of a caller-given point list and reads no
 * fields.
 */
package com.mirivo.bgmaps.routing;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K_Misc;

import java.util.ArrayList;
import java.util.List;

public class PublicRoutePart
{
	public final int 							Distance;
	public final int	 						Duration;
	public final int	 						DurationWait;
	public final List<Stop> 					Stops;
	public final Vehicle 						Transport;
	
	public final List<Vehicle> 					AlternativeTransport;
	
	public PublicRoutePart(int distance, int duration, int durationWait, 
					List<Stop> stops, Vehicle transport, List<Vehicle> alternativeTransport)
	{
		Distance = distance;
		Duration = duration;
		DurationWait = durationWait;
		Stops = stops;
		Transport = transport;
		AlternativeTransport = alternativeTransport;
	}
	
	public String Summary()
	{
		// Only the walk mode gets the walking text; any other index, including car or city
		// transport, gets the vehicle text.
		if ( Transport.Type.Index == K_Enum.Walk)
		{
			return SummaryWalk();
		}
		else
		{
			return SummaryVehicle();
		}
	}
	
	private String SummaryWalk()
	{
		return K_Misc.MetersToKmM(Distance, false) + " за " + K_Misc.SecondsToHMS(Duration, false);
	}
	
	private String SummaryVehicle()
	{
		// Waiting time is added to the ride, so a 600 s ride with a 120 s wait is shown as 720 s.
		int etaS = Duration + DurationWait;
		String eta = K_Misc.SecondsToHMS(etaS, true);
		
		// The stop list includes the boarding stop, so 5 stops count as 4 stations; an empty list
		// gives -1.
		int stations = Stops.size() - 1;
		String str = Stop.GetSinglePluralString(stations);
		
		return eta + " - " + str;
	}
	
	/**
	 * Copies indices ibeg up to ibeg+icount-1: for 10 points, ibeg 3 and icount 4 give points 3 to
	 * 6, while ibeg 8 and icount 3 exceed the size and give an empty list. A null or empty list, a
	 * negative ibeg, or icount of zero or less also give an empty list.
	 */
	public List<K3_DPoint> GetGeometryFragment(List<K3_DPoint> g, int ibeg, int icount)
	{
		List<K3_DPoint> ld = new ArrayList<K3_DPoint>();
		
		if ( g == null || g.size() == 0 )
		{
			return ld;
		}

		int count1 = ibeg + icount;
		if ( ibeg < 0 || count1 > g.size() )
		{
			return ld;
		}
		
		for( int i = ibeg; i < count1; ++i )
		{
			ld.add( g.get(i) );
		}
	
		return ld;
	}
}
