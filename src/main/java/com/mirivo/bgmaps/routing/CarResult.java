/*
 * Immutable holder for a car route: a validity flag, point geometry, total distance and duration,
 * and the route's parts; the lists are stored as given.
 */
package com.mirivo.bgmaps.routing;

import com.mirivo.bgmaps.K3.K3_DPoint;

import java.util.ArrayList;
import java.util.List;

public final class CarResult
{
	public final boolean 				Valid;
	public final List<K3_DPoint>		Geometry;
	public final int					Distance;
	public final int					Duration;
	public final List<CarRoutePart> 	Parts;
	
	public CarResult(boolean valid, List<K3_DPoint> geometry, int distance, int duration, List<CarRoutePart> parts)
	{
		Valid = valid;
		Geometry = geometry;
		Distance = distance;
		Duration = duration;
		Parts = parts;
	}
	
	/**
	 * Gives a failed result with zero totals and empty, non-null lists, so callers can iterate
	 * Geometry and Parts without null checks.
	 */
	public static CarResult Invalid()
	{
		return new CarResult(false, new ArrayList<K3_DPoint>(), 0, 0, new ArrayList<CarRoutePart>());
	}
}
