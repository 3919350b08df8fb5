/*
 * Renders a bitmap of the map around a geographic center from cached tiles. The constructor
 * converts the center to scale pixels, derives the screen's pixel bounds, and maps its two corners
 * to tile indexes and offsets. Get lists the covered tiles, optionally queues missing or stale
 * ones for download, and then draws them. Map pixel y grows upward here: bounds top lies above
 * bottom numerically, and tile rows are counted from the bottom corner. A static Paint, built by
 * the first instance, draws the center marker for all instances.
 */
package com.mirivo.bgmaps.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.K3.K3_CachedFile;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Region;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.K3.Position_TileInfo;
import com.mirivo.bgmaps.MapDownloader;
import com.mirivo.bgmaps.develop.K_log;
import com.mirivo.bgmaps.sd.K_ExternalStorage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MapControlInfo
{

	public final Point Dimensions;
	public final K3_DPoint CenterGEO;
	public final Point CenterPix;
	public final Rect ScreenBoundPix;
	private final K3_Scale Scale;
	private final Position_TileInfo m_TL_TI;
	private final Position_TileInfo m_BR_TI;
	private final K3_Region Region;
	
	/**
	 * Alpha applied to every tile bitmap drawn in Draw.
	 */
	private final int m_alpha; 
	
	public MapControlInfo(Point dimension, K3_DPoint centerGEO, K3_Scale scale, K3_Region region, int alpha )
	{
		m_alpha = alpha;
		
		if ( m_pa == null )
		{
			m_pa = new Paint();
			// The colour carries no alpha byte, so the setAlpha call below supplies the opacity of
			// 168.
			m_pa.setColor(0xff6600);
			m_pa.setAntiAlias(true);
			m_pa.setAlpha(168);
			m_pa.setStrokeWidth(6);
			m_pa.setStyle(Paint.Style.STROKE);
		}
		
		Dimensions = dimension;
		CenterGEO = centerGEO;
		Scale = scale;
		Region = region;

		// Must be set before GetScreenBoundInPixels, which reads CenterPix and Dimensions.
		CenterPix = scale.CoordToPixels(centerGEO);
		
		ScreenBoundPix = GetScreenBoundInPixels();
		// The top-left corner's tile anchors column placement in Draw; the bottom-right corner's
		// tile anchors row placement.
		m_TL_TI = scale.PixelsToTileAndOffset(new Point(ScreenBoundPix.left, ScreenBoundPix.top));
		m_BR_TI = scale.PixelsToTileAndOffset(new Point(ScreenBoundPix.right, ScreenBoundPix.bottom));
	}

	/**
	 * Parses the version's decimal digits strictly as yyMMddHH in the default time zone and
	 * returns epoch milliseconds. Any parse failure, such as a month pair of 13, returns 0.
	 */
	private static long GetMapVersionAsLong(int version)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHH");
		sdf.setLenient(false);
		Date date;
		try
		{
			date = sdf.parse(String.valueOf(version));
		} catch (ParseException e)
		{
			e.printStackTrace();
			return 0;
		}
		return date.getTime();
	}
	
	public Bitmap Get(boolean marker, boolean arrows)
	{
		ArrayList<Point> TilesToDraw = GetTileListForScreen();
		// Downloads are requested only when arrows is true; drawing always uses whatever the cache
		// holds.
		if ( arrows )
			__DownloadNessesaryFiles(TilesToDraw, Region, Scale);

			return Draw(TilesToDraw, marker);
	}

	private Bitmap Draw(ArrayList<Point> TilesToDraw, boolean marker)
	{
		try
		{
			// RGB_565 has no alpha channel, so the white fill shows through tiles drawn with
			// partial alpha, and empty slots stay white.
			Bitmap b = Bitmap.createBitmap(Dimensions.x, Dimensions.y, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(b);
			canvas.drawColor(Color.WHITE);

			Paint paint = new Paint();
			paint.setAlpha(m_alpha);

			for (int i = 0; i < TilesToDraw.size(); i++)
			{
				Point TC = TilesToDraw.get(i);
				// For example, with tiles 256 pixels wide, a top-left column of 10 and an x offset
				// of 40, column 11 lands at 256*1-40 = 216.
				int x = Scale.TilesSize.x * (TC.x - m_TL_TI.Index.x) - m_TL_TI.Offset.x;
				// Rows are placed up from the bottom edge. For example, with a height of 480, a
				// bottom row of 5 and a y offset of 30, row 6 lands at 480-256-30 = 194.
				int y = Dimensions.y - Scale.TilesSize.y * (TC.y - m_BR_TI.Index.y) - m_BR_TI.Offset.y;

				Rect rectOnCanvas = new Rect(	x, y,
												x+Scale.TilesSize.x, y+Scale.TilesSize.y);

				if (Scale.ContainsTile(TC.x, TC.y) == false)  continue;

				
					K3_CachedFile cf = K_ExternalStorage.GetCachedMapTile(	Scale.Alias, 
																			TC, 
																			0
																			);
					// Tiles not in the cache, or cached with no bytes, are skipped.
					if (cf == null || cf.Data == null || cf.Data.length == 0)
						continue;
					
					Bitmap image = BitmapFactory.decodeByteArray(cf.Data, 0, cf.Data.length);
					// decodeByteArray returns null for bytes that are not an image, so such a tile
					// is skipped too.
					if (image != null)
					{
						canvas.drawBitmap(image, null, rectOnCanvas, paint);
					}
			}
			
			if ( marker ) //marker
	    	{
				canvas.drawCircle( Dimensions.x/2, Dimensions.y/2, 17, m_pa);
	    	}		
			
			return b;
		} catch (Exception e)
		{
			// Any failure, such as running out of memory for the bitmap, yields null, so callers
			// of Get must handle null.
			K_log.e(e.toString());
		}
		return null;
	}
	

	private Rect GetScreenBoundInPixels()
	{
		// Arguments are left, top, right, bottom. For example, a center of (1000,2000) with
		// dimensions 800x480 gives left 600, top 2240, right 1400, bottom 1760.
		return new Rect(CenterPix.x - Dimensions.x / 2, CenterPix.y + Dimensions.y / 2, CenterPix.x + Dimensions.x
				/ 2, CenterPix.y - Dimensions.y / 2);
	}
	
	public ArrayList<Point> GetTileListForScreen()
	{

		ArrayList<Point> ItemsToDraw = new ArrayList<Point>();
		// Ranges are inclusive, with columns running left to right and rows running from the
		// bottom index up to the top index. The list is empty if the corners' indexes are
		// reversed.
		for (int ix = m_TL_TI.Index.x; ix <= m_BR_TI.Index.x; ++ix)
			for (int iy = m_BR_TI.Index.y; iy <= m_TL_TI.Index.y; ++iy)
				ItemsToDraw.add(new Point(ix, iy));

		return ItemsToDraw;
	}

	private void __DownloadNessesaryFiles(ArrayList<Point> TilesToDraw, K3_Region region, K3_Scale sc)
	{
		
		// Converted once here, because the same version is compared for every tile.
		long version = GetMapVersionAsLong(region.MapVersion);
		
		boolean connected = BGMapsApp.sInstance.InternetAvailable(); // we need be connected, not to time out

		
		ArrayList<Point> markedtiles = new ArrayList<Point>();
		for (int i = 0; i < TilesToDraw.size(); i++)
		{
			Point t = TilesToDraw.get(i);
			
			// Only indexes from 1 to TilesCount on each axis are considered; others cannot be
			// queued.
			if (t.x <= 0 || t.y <= 0 || t.x > sc.TilesCount.x || t.y > sc.TilesCount.y)
				continue;

				K3_CachedFile cf = K_ExternalStorage.GetCachedMapTile(	sc.Alias, 
																		t, 
																		version);

				// A missing tile is always queued; a tile that is present but not current is
				// queued only when connected.
				if (cf.Missing) 
				{
					markedtiles.add(t);
				} else if (cf.Actual == false && connected == true)
				{
					markedtiles.add(t);
				}
		}

		// Called even when nothing is marked, with an empty array.
		MapDownloader.DownloadTiles(markedtiles.toArray(new Point[markedtiles.size()]), sc.Alias, 
													sc.OriginalAlias, sc.TilesCount, true, false, 
														sc.Fake, sc.ResizingKoef);
			
		
	}

	private static Paint m_pa;
	
}
