/*
 * Immutable result of a service call.
 */
package com.mirivo.bgmaps.Definitions;

public class ServiceResponse 
{
	public final String XML;
	public final String FriendlyError;
	public final String DeveloperError;
	public final boolean Valid;
	
	public ServiceResponse(String xml, String friendlyError, String developerError, boolean valid)
	{
		// Null texts become empty strings, so readers of these fields need no null checks.
		XML = xml == null ? "" : xml;
		FriendlyError = friendlyError == null ? "" : friendlyError;
		DeveloperError = developerError == null ? "" : developerError;

		Valid = valid;
	}
			
	
}
