/*
 * Immutable holder for one parsed weather result; the no-argument constructor sets all three
 * fields to empty strings.
 */
package com.mirivo.bgmaps.weather;

public class WeatherResponse
{
	public WeatherResponse()
	{
		ImageURL = ExternalURL = Temperature = "";
	}
	
	public WeatherResponse(String sImageURL, String sExternalURL, String sTemperature)
	{
		ImageURL = sImageURL;
		ExternalURL = sExternalURL;
		Temperature = sTemperature;
	}
	
	public final String ImageURL;
	public final String ExternalURL;
	public final String Temperature;
}
