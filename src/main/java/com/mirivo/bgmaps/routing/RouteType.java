package com.mirivo.bgmaps.routing;

/**
 * Route itself chooses the mode from RouteParams.Car, not from this enum.
 */
public enum RouteType
{
	/**
	 * Route designed for travel by car.
	 */
	Auto,

	/**
	 * Route designed for travel by walk and city public transportation
	 * vehicles.
	 */
	CityTransport
}
