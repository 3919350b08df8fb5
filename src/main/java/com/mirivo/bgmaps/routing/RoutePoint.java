/*
 * Pairs a map coordinate with a display label and a final flag for one end of a route.
 */
package com.mirivo.bgmaps.routing;

import com.mirivo.bgmaps.K3.K3_DPoint;

public class RoutePoint
{
	/**
	 * Begin route label
	 */
	public static final String _MAP_BEGIN_ = "Начална точка в ";

	/**
	 * End route label
	 */
	public static final String _MAP_END_ = "Крайна точка в ";

	/**
	 * Coordinates
	 */
	public final K3_DPoint Point;

	/**
	 * Label
	 */
	public final String Name;

	/**
	 * Final point ?
	 */
	public final boolean Final;

	/**
	 * Zero coordinates and an empty name; RouteParams.Invalid builds both ends with this.
	 */
	public RoutePoint() {
		Point = new K3_DPoint(0.0, 0.0);
		Name = "";
		Final = false;
	}

	public RoutePoint(K3_DPoint point, String name, boolean _final) {
		Point = point;
		Name = name;
		Final = _final;
	}
}
