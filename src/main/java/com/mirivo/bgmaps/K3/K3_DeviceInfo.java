/*
 * Mutable holder of application and device details, with no behavior of its own.
 */
package com.mirivo.bgmaps.K3;

public class K3_DeviceInfo 
{
	public String applicationName;
	public String deviceID;
	public String deviceManifacturer;
	public String deviceType;
	public String applicationVersion;
	public int	applicationVersionId;
	public String os;
}
