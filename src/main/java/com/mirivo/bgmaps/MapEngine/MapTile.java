/*
 * Holds a tile's grid index and its bitmap, which the cache may recycle and null.
 */
package com.mirivo.bgmaps.MapEngine;

import android.graphics.Bitmap;
import android.graphics.Point;

public class MapTile {
	public final Point m_Index;
	public Bitmap m_bmp;

	public MapTile(final Point index, final Bitmap bmp) {
		this.m_Index = index;
		this.m_bmp = bmp;
	}
}
