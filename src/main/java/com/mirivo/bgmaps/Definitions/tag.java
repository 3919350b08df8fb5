/*
 * Integer tags for kinds of data or requests. Every value is distinct, so each tag stands for
 * exactly one kind.
 */
package com.mirivo.bgmaps.Definitions;

public class tag 
{
	/**
	 * The values are neither consecutive nor sorted, so check a new tag against every value below
	 * before adding it.
	 */
	public static final int tag_K3_InitInfo = 3;
	public static final int tag_K3_FindAddress = 10;
	public static final int tag_K3_GetMyLinks = 31;
	public static final int tag_K3_LogoutBG = 25;
	public static final int tag_K3_NewLink = 28;
	public static final int tag_K3_boolean = 29;
	public static final int tag_K3_Int = 34; 
	public static final int tag_K3_String = 33; 
	public static final int tag_K3_KeyValueList = 36;
	public static final int tag_K3_ArrayListString = 35; 
	public static final int tag_MapTile = 23;
	public static final int tag_K3_GetAutoRoute = 37;	
	public static final int tag_K3_GetCityTransportRoute = 38;
	public static final int tag_K3_FindNearestAddress = 39;
	public static final int tag_POIs = 12;
	public static final int tag_POICategories = 11;
}
