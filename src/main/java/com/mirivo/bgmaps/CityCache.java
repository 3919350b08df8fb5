/*
 * Describes one region's cache job. For each scale the region lists, it holds the tile rectangle
 * covering the region's bound, widened by one tile on every side, together with the total tile
 * count and a byte estimate derived from it. A region counts as cached when an empty marker file
 * named after its alias exists in the cached-cities folder. The Mark methods create or delete that
 * file and IsCached tests for it.
 */
package com.mirivo.bgmaps;

import android.graphics.Point;
import android.graphics.Rect;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Region;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.K3.K3_Scales;
import com.mirivo.bgmaps.K3.Position_TileInfo;
import com.mirivo.bgmaps.develop.K_log;
import com.mirivo.bgmaps.sd.K_ExternalStorage;

import java.io.File;
import java.util.LinkedHashMap;

class CityCache
{
	public final String									CityName;
	private final String								RegionAlias;
	/**
	 * Keyed by scale alias in the order region.Scales lists them; top holds the larger y index,
	 * since the loops run y from bottom to top.
	 */
	public final LinkedHashMap<String, Rect>			m_rcBounds	= new LinkedHashMap<String, Rect>();
	public final int ImagesCount;
	public final int DownloadSize;

	public CityCache(K3_Region region, K3_Scales scales)
	{
		CityName = region.Name;
		RegionAlias = region.Alias;
		int ImagesCount_temp = 0;

		for (int i = 0; i < region.Scales.size(); ++i)
		{
			String alias = region.Scales.get(i);
			Rect r1 = GetBound(region, scales, alias);
			// widen the tile bounds by one tile on each side
			Rect r = new Rect(r1.left - 1, r1.top + 1, r1.right + 1, r1.bottom - 1);
			m_rcBounds.put(alias, r);
			// Example: tiles x 10..11 and y 19..20 widen to 9..12 and 18..21, giving 4*4 = 16
			// tiles.
			ImagesCount_temp += Math.abs((r.right - r.left + 1) * (r.top - r.bottom + 1));
		}

		ImagesCount = ImagesCount_temp;
		// Counts 4000 bytes per tile. 16 tiles give 64000 bytes, which BytesToMBs shows as 0
		// because it divides by 1048576 with integer truncation.
		DownloadSize = ImagesCount * 4000;
	}

	public static String BytesToMBs(int bytes)
	{
		return Integer.valueOf(bytes/1048576).toString();
	}

	public void MarkAllAsNotCached()
	{
		try
		{
			File dir = new File(K_ExternalStorage.GetCachedCitiesFolder());

			if (!dir.exists())
				return;

			File[] files = dir.listFiles();

			// listFiles returns null on an I/O error or when the path is not a directory.
			if (files == null)
				return;

			for (File child : files)
			{
				child.delete();
			}
		}
		catch (Exception e)
		{
			K_log.e(e.toString());
		}
	}

	public void MarkAsNotCached()
	{
		try
		{
			File dir = new File(K_ExternalStorage.GetCachedCitiesFolder() + "/" + RegionAlias);

			if (!dir.exists())
				return;

			dir.delete();
		}
		catch (Exception e)
		{
			K_log.e(e.toString());
		}
	}

	public void MarkAsCached()
	{
		try
		{
			File dir = new File(K_ExternalStorage.GetCachedCitiesFolder() + "/" + RegionAlias);

			if (dir.exists())
				return;

			// The marker is an empty file, not a directory; MarkAsNotCached deletes it and
			// IsCached tests for it.
			dir.createNewFile();
		}
		catch (Exception e)
		{
			K_log.e(e.toString());
		}
	}

	public boolean IsCached()
	{
		boolean bIsCached = false;

		try
		{
			File dir = new File(K_ExternalStorage.GetCachedCitiesFolder() + "/" + RegionAlias);
			bIsCached = dir.exists();
		}
		catch (Exception e)
		{
			K_log.e(e.toString());
		}

		return bIsCached;
	}

	/** True when the tile was got from the service and handed to the store. */
	public boolean DownloadFile(String alias, Point index, String sDirOfOriginalTiles)
	{
		// Checked for each tile, so ticking the box during a download makes every remaining tile
		// return false without a network call.
		if(BGMapsApp.m_MapConfig.DontCache)
			return false;

		byte[] b = BGMapsApp.m_android_dataService.DownloadMapTile(index, sDirOfOriginalTiles);
		
		if(b != null)
		{
			K_ExternalStorage.StoreMapTile(alias, index, b );
		}
		return b != null;
	}

	private Rect GetBound(K3_Region region, K3_Scales scales, String alias)
	{
		K3_Scale scale = scales.get(alias);
		Point corner1 = scale.CoordToPixels(new K3_DPoint(region.Bound.Left, region.Bound.Bottom));
		Point corner2 = scale.CoordToPixels(new K3_DPoint(region.Bound.Right, region.Bound.Top));

		Position_TileInfo ti1 = scale.PixelsToTileAndOffset(corner1);
		Position_TileInfo ti2 = scale.PixelsToTileAndOffset(corner2);
		
		// corner1 is the bound's left-bottom and corner2 its right-top, so left and right come
		// from their x tile indices and bottom and top from their y tile indices.
		return new Rect(ti1.Index.x, ti2.Index.y, ti2.Index.x, ti1.Index.y);
	}
}
