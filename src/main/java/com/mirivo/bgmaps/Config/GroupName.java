/*
 * Groups that prefix every K_Storage key, as "Group.id".
 */
package com.mirivo.bgmaps.Config;

public enum GroupName {
	POI, Map, GPS, MyCityMessages, MyCityComplains, Ad, Scales, Location, Find, Orientation,
	POI_cfg,
	General
}
