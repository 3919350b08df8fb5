/*
 * Pairs a map tile with an array of raw bytes.
 */
package com.mirivo.bgmaps.MapEngine;

public class MapTileRaw {
	public final MapTile Tile;
	public final byte[] Raw;

	public MapTileRaw(final MapTile mapTile, final byte[] rawData) {
		this.Tile = mapTile;
		this.Raw = rawData;
	}
}
