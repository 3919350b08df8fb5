/*
 * Immutable result of a public-transport route search: validity, full geometry, total and walking
 * distance, duration, number of transfers, the legs, and a list of Point fragments.
 */
package com.mirivo.bgmaps.routing;

import android.graphics.Point;

import com.mirivo.bgmaps.K3.K3_DPoint;

import java.util.ArrayList;
import java.util.List;

public class PublicRouteResult
{
	public final boolean 				Valid;
	public final List<K3_DPoint>		Geometry;
	public final int					Distance;
	public final int					DistanceWalk;
	public final int					Duration;
	public final int					Transfers;
	public final List<Point>			Fragments;
	public final List<PublicRoutePart> 	Parts;
	
	
	/**
	 * Arguments come as distance, walking distance, duration, transfers, then parts before
	 * fragments, an order that differs from the field declarations.
	 */
	public PublicRouteResult(boolean valid, List<K3_DPoint> geometry, int distance, int distanceWalk, int duration, 
						int transfers, List<PublicRoutePart> parts, List<Point> fragments)
	{
		Valid = valid;
		Geometry = geometry;
		Distance = distance;
		Duration = duration;
		DistanceWalk = distanceWalk;
		Transfers = transfers;
		Fragments = fragments;
		Parts = parts;
	}
	
	/**
	 * A failed result with zero totals and empty, non-null lists.
	 */
	public static PublicRouteResult Invalid()
	{
		return new PublicRouteResult(false, new ArrayList<K3_DPoint>(), 0, 0, 0, 0, new ArrayList<PublicRoutePart>(), new ArrayList<Point>());
	}
}
