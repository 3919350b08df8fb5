/*
 * Keeps a fixed ring of up to 100 tiles for one grid alias and a bounded box of tile indices, with
 * each method synchronized on the instance. AddTile puts each accepted tile in the next slot
 * modulo the limit and recycles the bitmap of the tile it replaces, so the oldest added tile is
 * evicted first. Lookups scan every slot and match by index, returning the first match in slot
 * order. ClearCache recycles all bitmaps and restarts the slot counter.
 */
package com.mirivo.bgmaps.MapEngine;

import android.graphics.Point;
import android.graphics.Rect;

/***
 * caches ONLY Image Tiles
 *
 */
public class K_CacheEngine2 {

	private final Rect m_Bounds;
	private final MapTile[] m_Tiles;
	private final String GridAlias;

	private final int _TILES_LIMIT_ = 100;

	/**
	 * Starts at -1 so the first GetNext returns 0.
	 */
	private class k_AutoIncrement
	{
		private int m_NextID = -1;

		public k_AutoIncrement()
		{
		}

		public int GetNext()
		{
			this.m_NextID++;
			return (this.m_NextID);
		}
	}

	private k_AutoIncrement m_NextID;

	public K_CacheEngine2(final Point BoxSize_IN_Tiles, final String gridAlias) {

		synchronized (this) {
			this.m_NextID = new k_AutoIncrement();
			// One is added because Rect.contains excludes the right and bottom edges; a 3x2 box
			// gives Rect(0,0,4,3), accepting x 0..3 and y 0..2.
			this.m_Bounds = new Rect(0, 0, BoxSize_IN_Tiles.x + 1, BoxSize_IN_Tiles.y + 1);

            this.m_Tiles = new MapTile[_TILES_LIMIT_];
            this.GridAlias = gridAlias;
        }
    }

    /**
     * See if tile is Cashed
     *
     * @param XY
     * @return
     */
    @SuppressWarnings("UnusedDeclaration")
	public boolean IsCached(final Point XY) {
        synchronized (this) {
            if (!this.m_Bounds.contains(XY.x, XY.y)) return (false);

            for (int i = 0; i < this._TILES_LIMIT_; i++) {
                if (m_Tiles[i] == null) continue;
                if ((m_Tiles[i].m_Index.x == XY.x) && (m_Tiles[i].m_Index.y == XY.y)) {
                    // The first matching slot decides; a tile whose bitmap was recycled counts as
                    // not cached.
                    return (m_Tiles[i].m_bmp != null);
                }
            }
            return (false);
        }
    }

	/**
	 * Clears all cache tiles
	 */
	public void ClearCache() {
		synchronized (this) {
			// A new counter makes the next AddTile write slot 0 again.
			this.m_NextID = new k_AutoIncrement();

			if (this.m_Tiles == null) {
				return;
			}

			// Tile objects stay in the array with null bitmaps, so GetTile can still return them
			// after a clear.
			for (final MapTile mapTile : this.m_Tiles) {
				if (mapTile == null) {
					continue;
				}
				if (mapTile.m_bmp != null) {
					mapTile.m_bmp.recycle();
					mapTile.m_bmp = null;
				}
			}
		}
	}

	/**
	 * Add singe tile to cache
	 *
	 * @param mapTile
	 * @param gridAlias
	 */
	@SuppressWarnings("SuspiciousNameCombination")
	public void AddTile(final MapTile mapTile, final String gridAlias) {

		synchronized (this) {

			if (mapTile == null) {
				return;
			}
			if (!this.m_Bounds.contains(mapTile.m_Index.x, mapTile.m_Index.y)) {
				return;
			}
			if (mapTile.m_bmp == null) {
				return;
			}
			// Tiles from a different grid are dropped silently.
			if (!this.GridAlias.equalsIgnoreCase(gridAlias)) {
				return;
			}

			// Example: the 101st accepted tile gets 100 % 100 = 0 and takes slot 0.
			final int _ID = this.m_NextID.GetNext() % this._TILES_LIMIT_;

			// The evicted bitmap is recycled here, so anyone still holding that MapTile sees a
			// null bitmap.
			if (this.m_Tiles[_ID] != null) {
				if (this.m_Tiles[_ID].m_bmp != null) {
					this.m_Tiles[_ID].m_bmp.recycle();
					this.m_Tiles[_ID].m_bmp = null;
				}
			}

			// The same index may also sit in another slot; lookups then return the one in the
			// lowest slot.
			this.m_Tiles[_ID] = mapTile;
		}
	}

	/**
	 * @param XY
	 * @return null if not cashed
	 */
	public MapTile GetTile(final Point XY) {
		synchronized (this) {
			if (!this.m_Bounds.contains(XY.x, XY.y)) {
				return (null);
			}

			for (int i = 0; i < this._TILES_LIMIT_; i++) {
				if (this.m_Tiles[i] == null) {
					continue;
				}
				if ((this.m_Tiles[i].m_Index.x == XY.x) && (this.m_Tiles[i].m_Index.y == XY.y)) {
					return (m_Tiles[i]);
				}
			}
			return (null);
		}
	}
}
