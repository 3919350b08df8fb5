/*
 * Keeps the off-screen RGB_565 map bitmap and its canvas, the current point, the scale and region
 * lists, and a tile cache tied to the current grid alias. GetMapFromCache draws the tiles it finds
 * in RAM or the file store onto the screen canvas and returns the indexes it could not find.
 * GetMapFromService downloads those indexes on parallel threads and draws them, and FillBuffer
 * prefetches the surrounding buffer tiles without drawing. Zoom and position changes swap in a new
 * cache engine when the grid changes. For drags, GrabDragBitmap takes a snapshot, OffsetScreenBmp
 * repaints it shifted, and ClearDragBitmap frees it.
 */
package com.mirivo.bgmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.mirivo.bgmaps.CurrentCity.CurrentPoint;
import com.mirivo.bgmaps.K3.K3_Address;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_InitInfo;
import com.mirivo.bgmaps.K3.K3_Region;
import com.mirivo.bgmaps.K3.K3_Regions;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.K3.K3_Scales;
import com.mirivo.bgmaps.K3.K3_SearchLocation;
import com.mirivo.bgmaps.LocationServices.GPS_work;
import com.mirivo.bgmaps.MapEngine.K_CacheEngine2;
import com.mirivo.bgmaps.MapEngine.MapTile;
import com.mirivo.bgmaps.MapEngine.MapTileRaw;
import com.mirivo.bgmaps.MapEngine.ScreenTransformations;
import com.mirivo.bgmaps.ResourceContainer.Holder;
import com.mirivo.bgmaps.develop.K_log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainData {
	
	public static final class DefaultGrid
	{
		public static String m_DefaultGridAlias="m5k";
		/**
		 * The constructor uses this point to pick the first region and to place the first current
		 * point.
		 */
		public static final K3_DPoint m_DefaultPoint	= new K3_DPoint(23.322154,42.697649);
	}
	
	/**
	 * This field is static, so every instance shares it, and the constructor overwrites it. All
	 * the screen rectangles and transformations below are sized from it.
	 */
	public static Point m_ScreenSize;
	/**
	 * Passed to AssemleBitmapForScreen in GetMapFromCache; with false, tiles are drawn without
	 * outlines.
	 */
	private static boolean m_bDrawTileBorders=false;

	/**
	 * Set up as anti-aliased, filtered and dithered in the constructor; GetZoomedCopy is the only
	 * method that uses it, for smooth scaling.
	 */
	private Paint m_paintResize;
	
	/**
	 * The target of m_ScreenCanvas, so every draw method here writes into this bitmap.
	 */
	public Bitmap m_ForScreenBMP;
	/**
	 * Holds a snapshot while a drag is in progress and is null otherwise; OffsetScreenBmp reads
	 * it.
	 */
	public Bitmap m_DragBitmap;
	
	
	private Canvas 				m_ScreenCanvas; 
	private K3_Scales			m_Scales;
	private K3_Regions			m_Regions;
	private CurrentPoint		m_currentPoint;
	/**
	 * Holds tiles for one grid alias only. It is replaced by a new, empty engine when the grid
	 * changes, so tiles from two scales never share one cache.
	 */
	private K_CacheEngine2		m_Cached;
	public GPS_work				m_gps_work;
	private final FocusCircle 	m_FocusCircle;
	
	
	/**
	 * Recycles any older snapshot before copying, so only one drag bitmap is alive at a time. The
	 * copy is immutable RGB_565. This must run before OffsetScreenBmp, which reads m_DragBitmap.
	 */
	public void GrabDragBitmap()
	{
		if (m_ForScreenBMP==null) return;
		long startTime=System.currentTimeMillis();
		if (m_DragBitmap!=null) m_DragBitmap.recycle();
		m_DragBitmap=null;
		m_DragBitmap = m_ForScreenBMP.copy(Bitmap.Config.RGB_565, false);
		K_log.i(String.valueOf(System.currentTimeMillis()-startTime)+"ms. за GrabDragBitmap");
	}
	
	public void ClearDragBitmap()
	{
		if (m_DragBitmap!=null) m_DragBitmap.recycle();
		m_DragBitmap=null;
	}
	
	/**
	 * Builds a white RGB_565 bitmap of the given size, independent of any instance state.
	 */
	public static Bitmap GetStartBitmap(Point sz)
	{
		Bitmap bmp = Bitmap.createBitmap(sz.x, sz.y, Bitmap.Config.RGB_565);
		Canvas c=new Canvas(bmp);
		c.drawColor(Color.WHITE);
		return bmp;
	}
	
	public K3_DPoint GetCurrentLocation()
	{
		return m_currentPoint.getPT();
	}


	public CurrentPoint GetCurrentPoint() {
		return m_currentPoint;
	}
	
	/**
	 * Looks the current grid up again by its alias through GetGrid, instead of reading
	 * MPP_Innacurate from the grid it already has.
	 */
	public double GetCurrentMPP()
	{
		return GetGrid(m_currentPoint.GetCurrentGrid(m_Scales).Alias).MPP_Innacurate;
	}
	
	public String GetCurrentGridAlias()
	{
		return m_currentPoint.GetCurrentGrid(m_Scales).Alias;
	}
	
	/**
	 * @return the metersPerPixelApprox
	 */
	public double GetMetersPerPixelFromScale() {
		return m_currentPoint.GetCurrentGrid(m_Scales).MPP_Innacurate;
	}
	
	/**
	 * If CurrentPoint refuses the zoom, returns false and keeps the cache. Otherwise the new grid
	 * gets an empty cache, so the caller has to redraw from the file store or the service.
	 */
	public boolean ZoomIn()
	{
		if(!m_currentPoint.ZoomIn()) return false;
		K3_Scale grid= m_currentPoint.GetCurrentGrid(m_Scales);
		m_Cached = new K_CacheEngine2(grid.TilesCount, grid.Alias);
		return true;
	}
	
	public boolean ZoomOut()
	{
		if(!m_currentPoint.ZoomOut()) return false;
		K3_Scale grid= m_currentPoint.GetCurrentGrid(m_Scales);
		m_Cached = new K_CacheEngine2(grid.TilesCount, grid.Alias);
		return true;
	}

	/**
	 * Scales the existing screen by koef = current MPP / previous MPP, so the old picture stays in
	 * view while new tiles load. Example: zooming in from 10 to 5 m/px gives 0.5, and on a 480x800
	 * screen the centred 240x400 crop at (120,200) is stretched to full screen. Zooming out from 5
	 * to 10 gives 2, and the whole screen is shrunk into 240x400 at (120,200), with the old pixels
	 * left around it.
	 */
	public void StretchScreen(double prevMetersPePixel)
	{
		try
		{
		double currentMetersPePixel=m_currentPoint.GetCurrentGrid(m_Scales).MPP_Innacurate;
		
		double koef=currentMetersPePixel/prevMetersPePixel;
		if(koef<=1)
		{
			int dx = (int)(m_ScreenSize.x * koef);
			int dy = (int)(m_ScreenSize.y * koef);
		
			int x = (m_ScreenSize.x - dx) / 2;
			int y = (m_ScreenSize.y - dy) / 2;
		
			Rect src = new Rect(x,y,x+dx,y+dy);
			Rect dest = new Rect(0,0,m_ScreenSize.x,m_ScreenSize.y);
		
			// The region is first copied into a temporary bitmap, because the source and the
			// target canvas share m_ForScreenBMP.
			Bitmap srcBMP = Bitmap.createBitmap(dx,dy, Bitmap.Config.RGB_565);
			Canvas srcC = new Canvas(srcBMP);
			Rect tmpDest = new Rect(0, 0, dx,dy);
			srcC.drawBitmap(m_ForScreenBMP, src, tmpDest, null);
			m_ScreenCanvas.drawBitmap(srcBMP, tmpDest, dest, null);
			srcBMP.recycle();
		}
		else
		{
					
			int dx =(int)(m_ScreenSize.x / koef);
			int dy =(int)(m_ScreenSize.y / koef);
			
			int x = (m_ScreenSize.x - dx) / 2;
			int y = (m_ScreenSize.y - dy) / 2;
				
			Rect src = new Rect(0, 0, m_ScreenSize.x, m_ScreenSize.y);
			Rect dest = new Rect(x, y, x+dx, y+dy);
				
			Bitmap srcBMP = Bitmap.createBitmap(dx,dy, Bitmap.Config.RGB_565);
			Canvas srcC = new Canvas(srcBMP);
			Rect tmpDest = new Rect(0, 0, dx, dy);
			srcC.drawBitmap(m_ForScreenBMP, src, tmpDest, null);
			m_ScreenCanvas.drawBitmap(srcBMP, tmpDest, dest, null);
			srcBMP.recycle();
		}
			
	}
	catch(Exception e)
	{
		// Reached, for example, when prevMetersPePixel is 0. koef then becomes infinite, dx and dy
		// become 0, and createBitmap throws.
		K_log.e("\t********************************* StretchScreen exception:"+e.toString());
	}
}
	
	/**
	 * Rebuilds the cache only when the grid alias really changes, so tiles survive if the view is
	 * already at the most detailed scale.
	 */
	public void ZoomToMostDetailed()
	{
		
		String prevAlias = m_currentPoint.GetCurrentGrid(m_Scales).Alias;
		
		m_currentPoint.ZoomToMostDetailed();
		
		K3_Scale newGrid = m_currentPoint.GetCurrentGrid(m_Scales);
		
		if(!(newGrid.Alias.equalsIgnoreCase(prevAlias)))
		{
			//grid is changed
			m_Cached = new K_CacheEngine2(newGrid.TilesCount, newGrid.Alias);
		}
	}
	
	public boolean ZoomInPossible()
	{
		return m_currentPoint.ZoomInPossible();
	}
	
	public boolean ZoomOutPossible()
	{
		return m_currentPoint.ZoomOutPossible();
	}

	/**
	 * Creates the screen bitmap, loads the logged user's profile, fills scales and regions, places
	 * the current point at the default point, creates the cache and focus circle, and finally
	 * calls InitAfterLogin. It depends on BGMapsApp.sInstance already holding the service info and
	 * the logged user.
	 */
	public MainData(Point _ScreenSize, Bitmap bmpGround, String startScaleAlias) 
	{
		long constructorStart = System.currentTimeMillis();
		
		try{
			m_ForScreenBMP = Bitmap.createBitmap(_ScreenSize.x, _ScreenSize.y, Bitmap.Config.RGB_565);
			
			m_ScreenCanvas = new Canvas(m_ForScreenBMP);
			Rect src = new Rect(0, 0, bmpGround.getWidth(), bmpGround.getHeight());
			// The ground bitmap is drawn at its own size from the top-left corner, so any part
			// larger than the screen is clipped. If creation fails, the error is only logged and
			// the screen bitmap or canvas may stay null.
			m_ScreenCanvas.drawBitmap(bmpGround, src, src, null);

		}
		catch(Exception e)
		{
			K_log.e(e.toString());
			e.printStackTrace();
		}
		m_paintResize = new Paint();
		m_paintResize.setAntiAlias(true);
		m_paintResize.setFilterBitmap(true);
		m_paintResize.setDither(true);
		// Assigned after the bitmap was built from _ScreenSize, which the code above uses
		// directly.
		m_ScreenSize = _ScreenSize;
		
		m_gps_work=null;// init gps
		
		//get profile of the logged user
		if(BGMapsApp.sInstance.m_LoggedUser.Type=="BGMAPS")
		{				
			if(!BGMapsApp.m_android_dataService.GetProfileFromBGMAPS(BGMapsApp.sInstance.m_LoggedUser))
		 		K_log.e("GetProfileFromBGMAPS ->FALSE");	 		
		}
		else if(BGMapsApp.sInstance.m_LoggedUser.Type=="FACEBOOK")
        {			
				if(!BGMapsApp.m_android_dataService.GetProfileFB(BGMapsApp.sInstance.m_LoggedUser))//error with getFB profile
			 		K_log.e("GetProfileFromFB ->FALSE");
	     }	
		
		
		// Compares the service info with the device info and shows a notice if a newer version
		// exists.
		if(K3_InitInfo.NewVersionAvailable(BGMapsApp.sInstance.m_InfoFromService,BGMapsApp.sInstance.m_InfoFromDevice))
			K_Notify.ShowNewVersionInfo(BGMapsApp.sInstance.m_InfoFromService,BGMapsApp.sInstance.m_InfoFromDevice);
		
		long scalesStart=System.currentTimeMillis();
		
		m_Scales = new K3_Scales();
		// Scales must be filled before CurrentPoint is built below, since it resolves its grid
		// from m_Scales. A failure to create the per-scale folders is only printed.
		m_Scales.Fill(BGMapsApp.sInstance.m_InfoFromService.LastUpdateGrids);
		try {
			BGMapsApp.sInstance.m_KFileStorage.CreateScaleFolders(m_Scales.GetAliases());
		} catch (IOException e) {
			e.printStackTrace();
		}//create of folders
		
		m_Regions = new K3_Regions();
		m_Regions.Fill(BGMapsApp.sInstance.m_InfoFromService.LastUpdateMaps);		
		
		//1. GetCurrentRegion
		long regionStart=System.currentTimeMillis();
		// The region is chosen by the default point, and that point also becomes the first current
		// point.
		K3_Region region = m_Regions.Get(DefaultGrid.m_DefaultPoint);			
		
		//2.SetCurrentPoint(DefPoint)=> current grid, current point
		m_currentPoint = new CurrentPoint(region, m_Scales, DefaultGrid.m_DefaultPoint,
										  startScaleAlias);	
		//3.SetCache
		K3_Scale grid = m_currentPoint.GetCurrentGrid(m_Scales);
		// The first cache is sized to the starting grid's tile counts.
		m_Cached = new K_CacheEngine2(grid.TilesCount, grid.Alias);		
		m_FocusCircle = new FocusCircle(m_currentPoint.getPT(), m_currentPoint.GetRegionAlias());
		
		K_log.i("Зареждане current region, focus circle , cache = "+String.valueOf(System.currentTimeMillis()-regionStart)+"ms.");
		 		
		long initLogStart=System.currentTimeMillis();
		// Runs last, once the map state above exists.
		BGMapsApp.sInstance.InitAfterLogin();
		
		K_log.i("InitAfterLogin за "+String.valueOf(System.currentTimeMillis()-initLogStart)+"ms.");

 		long constructorDuration=System.currentTimeMillis()-constructorStart;
 		K_log.i("MainData constructor:"+constructorDuration+"ms.");
	}	
	public ArrayList<String> GetScaleAliases()
	{
		return m_Scales.GetAliases();
	}
	
	/**
	 * Starts one thread per requested tile index and then waits for them. Each thread fetches the
	 * tile, adds the decoded tile to m_Cached, and writes the raw bytes to file storage under the
	 * alias captured when it started. If there is no network, the threads start but do nothing.
	 */
	private void DownloadTiles(final Point[] forDownload)
 	{
		if (forDownload.length==0) return;
		
		Thread downloadThreads[]=new Thread[forDownload.length];

		long time_start_threads=System.currentTimeMillis();
		K3_Scale grid= m_currentPoint.GetCurrentGrid(m_Scales);
		
		final String grAlias = grid.Alias;
		int i=0;
		final String gridAlias = grAlias;

		//map request threads
		final boolean bNetworkAvailable = BGMapsApp.sInstance.InternetAvailable();
		
		for (final Point pt2:forDownload)
		{
			// Tile indexes are 1-based and bounded by TilesCount. Skipped indexes leave null slots
			// in downloadThreads, which the join loop checks for.
			if(pt2.x>=1 && pt2.x<=grid.TilesCount.x && pt2.y>=1 && pt2.y<=grid.TilesCount.y)
			{
				Thread tmpTR=new Thread(){			
						public void run()
						{
							try
							{
								if (bNetworkAvailable)
								{
									MapTileRaw mtRaw = BGMapsApp.m_android_dataService.GetMapTile(pt2,gridAlias);
									m_Cached.AddTile(mtRaw.Tile, gridAlias);
									BGMapsApp.sInstance.m_KFileStorage.StoreMapTile(gridAlias, pt2, mtRaw.Raw);
								}
							}
							catch (Exception e)
							{
								K_log.i(e.toString());
							}
						}
					};				
				downloadThreads[i]=tmpTR;
				downloadThreads[i].start();
				i++;				
			}
		}
		
		for (Thread th1:downloadThreads)
		{
			if(th1!=null)
			try {
				// Waits at most 3 seconds for each thread in turn. A thread still running after
				// its wait keeps running and may add its tile later.
				th1.join(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				K_log.e(e.toString());
			}
		}
		K_log.i(String.valueOf(System.currentTimeMillis()-time_start_threads)+" ms. for download requested "+forDownload.length+" tiles.");
	}
	
	/**
	 * Meant for the indexes returned by GetMapFromCache. An empty array returns at once; otherwise
	 * the tiles are downloaded and each requested index is drawn from the cache.
	 */
	public void GetMapFromService(final Point[] forDownload)
	{
		if (forDownload.length==0)
		{
			K_log.i("DrawTileOnScreenBitmap 0 tiles from service");
			return;
		}
		
		long time_begin=System.currentTimeMillis();
		
		ScreenTransformations transformations=new ScreenTransformations(m_currentPoint.GetCurrentGrid(m_Scales),
																		m_ScreenSize,
																		m_currentPoint.getPT());
		transformations.SetCurrentPoint(m_currentPoint.getPT());
		
		DownloadTiles(forDownload);
		
		for (int i=0;i<forDownload.length;i++)
			transformations.DrawTileOnScreenBitmap(m_ScreenCanvas, 
					m_currentPoint.GetCurrentGrid(m_Scales),
					m_Cached.GetTile(forDownload[i]));
				
		K_log.i(String.valueOf(System.currentTimeMillis()-time_begin)+"ms. Общо време за GetMapFromService.");
		
	}
	
	/**
	 * Prefetches the buffer tiles around the view into the cache without drawing them. Tiles not
	 * in RAM are loaded from the file store, and the rest are downloaded.
	 */
	public void FillBuffer()
	{
		long startTime=System.currentTimeMillis();
		ScreenTransformations transformations=new ScreenTransformations(m_currentPoint.GetCurrentGrid(m_Scales),
																		m_ScreenSize,
																		m_currentPoint.getPT());
		transformations.SetCurrentPoint(m_currentPoint.getPT());
		K3_Scale grid= m_currentPoint.GetCurrentGrid(m_Scales);
		List<Point> list = transformations.GetBufferTilesList();
		ArrayList<Point> nocache = new ArrayList<Point>();
		for (int i = 0; i < list.size(); i++)
		{
			Point pt = list.get(i);		
			if(!m_Cached.IsCached(pt,grid.Alias))
			{
				//cache file
				byte[] data = BGMapsApp.sInstance.m_KFileStorage.GetMapTile(grid.Alias, pt);
				// An empty array from GetMapTile means no stored file, so the index is queued for
				// download.
				if(data.length>0)
					{
						m_Cached.AddTile(new MapTile(pt, BitmapFactory.decodeByteArray(data, 0, data.length)), grid.Alias);
					}
				else
				{
					nocache.add(pt);
				}
			}
		}
		
		DownloadTiles(nocache.toArray(new Point[nocache.size()]));
		
		K_log.i(String.valueOf(System.currentTimeMillis()-startTime)+"ms. за DownloadBuffer");
	}
	
	/**
	 * For each visible index that is in range and not in RAM, decodes the file copy if one exists
	 * and marks the tile for drawing; otherwise it returns the index. Indexes out of range or
	 * already cached go straight to forDraw. All drawable tiles are then assembled onto the screen
	 * canvas in one pass.
	 */
	public Point[] GetMapFromCache()
 	{
		long startTime=System.currentTimeMillis();
		
		ScreenTransformations transformations=new ScreenTransformations(m_currentPoint.GetCurrentGrid(m_Scales),
																		m_ScreenSize,
																		m_currentPoint.getPT());
		transformations.SetCurrentPoint(m_currentPoint.getPT());
		
		K3_Scale grid= m_currentPoint.GetCurrentGrid(m_Scales);
		
		ArrayList<Point> list = transformations.GetTilesList();
				
		ArrayList<Point> noCach = new ArrayList<Point>();
		ArrayList<Point> forDraw = new ArrayList<Point>();
		for (int i = 0; i < list.size(); i++)
		{
			Point pt = list.get(i);		
			
			if(pt.x>0&&pt.y>0&&pt.x<=grid.TilesCount.x && pt.y<=grid.TilesCount.y && !m_Cached.IsCached(pt,grid.Alias))
			{
				//cache file
				byte[] data = BGMapsApp.sInstance.m_KFileStorage.GetMapTile(grid.Alias, pt);
				if(data.length > 0)
				{
					m_Cached.AddTile(new MapTile(pt, BitmapFactory.decodeByteArray(data, 0, data.length)), grid.Alias);
					forDraw.add(pt);
				}
				else noCach.add(pt);
			}
			else forDraw.add(pt);
		}
			//tiles missing in the caches are returned for download from the service
		
			transformations.AssemleBitmapForScreen(grid,forDraw,m_Cached,m_ScreenCanvas,m_bDrawTileBorders);
		
		long duration=System.currentTimeMillis()-startTime;
		K_log.i(String.valueOf(duration)+"ms. Рисуване от РАМ и файловия кеш в екранния битмап");
		
		return noCach.toArray(new Point[noCach.size()]);
 	}
	
	
	/**
	 * Works out the centre moved by ptOffset pixels and compares the old and new visible tile
	 * lists. Tiles new to the view are drawn, then the old view's edge tiles for that offset are
	 * redrawn, all with the new transformation. m_currentPoint itself is left unchanged.
	 */
	public void OffsetDraw(Point ptOffset)
	{
		long startTime=System.currentTimeMillis();
		//calculate offset in grid (COORDS PIXELS) new Point 
	
		K3_Scale grid = m_currentPoint.GetCurrentGrid(m_Scales);
		
		
		// start To end by offset pixels	
		ScreenTransformations st= new ScreenTransformations(grid, m_ScreenSize, m_currentPoint.getPT());
		st.SetCurrentPoint(m_currentPoint.getPT());
		
		K3_DPoint newPoint=grid.GetCoordsOffsettingPix(m_currentPoint.getPT(), ptOffset);
				
		ScreenTransformations newST= new ScreenTransformations(grid, m_ScreenSize, newPoint);
		newST.SetCurrentPoint(newPoint);
		
		//diff tiles list
		
		ArrayList<Point> prev = st.GetTilesList();
		ArrayList<Point> next = newST.GetTilesList();
		
		// draw tiles that are in next but not in prev

		for(Point ptNext:next)
		{
			if(!ScreenTransformations.ExistInList(prev,ptNext))
			{				
				newST.DrawTileOnScreenBitmap(m_ScreenCanvas, m_currentPoint.GetCurrentGrid(m_Scales), m_Cached.GetTile(ptNext));								
			}
		}
		
		ArrayList<Point> edgeTiles= st.GetEdgeTiles(ptOffset);
		for(Point ptEdge:edgeTiles)
		{			
			newST.DrawTileOnScreenBitmap(m_ScreenCanvas, m_currentPoint.GetCurrentGrid(m_Scales), m_Cached.GetTile(ptEdge));					
		}
		
		K_log.i(String.valueOf(System.currentTimeMillis()-startTime)+"ms. за OffsetDraw");
	}
	
	/**
	 * Clears to white and draws the drag snapshot shifted by (dx,dy), so the uncovered strip stays
	 * white. If GrabDragBitmap was not called, m_DragBitmap is null and the exception is caught
	 * and logged.
	 */
	public void OffsetScreenBmp(int dx,int dy)
	{
		try
		 {
			 long startTime=System.currentTimeMillis();
			 Rect src = new Rect(0, 0, m_DragBitmap.getWidth(), m_DragBitmap.getHeight());
			 Rect dst = new Rect(dx, dy, 
					 m_ScreenCanvas.getWidth() + dx, 
					 m_ScreenCanvas.getHeight() + dy);
			 
			 m_ScreenCanvas.drawColor(Color.WHITE);
			 m_ScreenCanvas.drawBitmap(m_DragBitmap, src, dst, null);
			 K_log.i(String.valueOf(System.currentTimeMillis()-startTime)+"ms. за OffsetScreenBmp dx="+dx+" dy="+dy);
		 }
		 catch (Exception e)
		 {
			 K_log.e("GetOffsetCopy exception="+e.toString());
		 }		
	}
	
	/**
	 * Always returns a new bitmap. For resize 0 or 1 it is a plain copy. Otherwise it is a centred
	 * crop of screen/resize scaled to full screen: with resize 2 on 480x800, the source is
	 * (120,200)-(360,600). On an exception the unscaled copy is returned.
	 */
	public Bitmap GetZoomedCopy(float resize)
	{
		Bitmap bmp = m_ForScreenBMP.copy(Bitmap.Config.RGB_565, false);
		
		if((resize==0)||(resize==1)) return bmp;
		
		Bitmap destBMP = null;
		try{
			
			 destBMP= Bitmap.createBitmap(m_ScreenSize.x, m_ScreenSize.y, Bitmap.Config.RGB_565);
			 Canvas c = new Canvas(destBMP);
			 c.drawColor(Color.WHITE);
			 
		     int dx = (int)(m_ScreenSize.x / resize);
		     int dy = (int)(m_ScreenSize.y / resize);
			        
		     Point scrCenter = new Point(m_ScreenSize.x/2, m_ScreenSize.y/2);
			        
		     Rect src = new Rect(scrCenter.x - dx/2, scrCenter.y - dy/2,
			        scrCenter.x + dx/2,scrCenter.y + dy/2);
			        
		     Rect dest = new Rect(0, 0, m_ScreenSize.x, m_ScreenSize.y);
		     
		     c.drawBitmap(bmp, src, dest, m_paintResize);

		     bmp = destBMP;
			        
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
			 K_log.e(e.toString());
		 }		

		return bmp;
	}
	
	/**
	 * Adds the offset in the current grid's pixel space, not screen space, and converts the result
	 * back to geo coordinates.
	 */
	public K3_DPoint NewGeoByOffsetFromCurrent(int x,int y)
	{
		//to screen coordinats
		Point ptCurrent = m_currentPoint.GetCurrentGrid(m_Scales).CoordToPixels(m_currentPoint.getPT());
		//add
		Point newPT = new Point(ptCurrent.x+x, ptCurrent.y+y);
		// new geo coord
		return m_currentPoint.GetCurrentGrid(m_Scales).PixelsToCoord(newPT);		
	}
	
	public void SetMapPosition(K3_DPoint pt)
	{
		SetCurrentPoint2(pt);
	}
	
	/**
	 * Converts the screen bounds in grid pixels to a geo box, taking min from left/bottom and max
	 * from right/top. Objects count as detailed below BGMapsApp.MPP_border.
	 */
	public void ActualizeObjectsOnScreen()
	{
		K3_Scale grid = m_currentPoint.GetCurrentGrid(m_Scales);
		Point pix = grid.CoordToPixels(m_currentPoint.getPT());
		Rect pixBound = ScreenTransformations.GetScreenBoundInPixels(m_currentPoint.GetCurrentGrid(m_Scales), m_ScreenSize, pix);
		K3_DPoint min = grid.PixelsToCoord(new Point(pixBound.left,pixBound.bottom));
		K3_DPoint max = grid.PixelsToCoord(new Point(pixBound.right,pixBound.top));
		boolean detailed = GetCurrentMPP()<BGMapsApp.MPP_border;
		BGMapsApp.sInstance.UpdateObjectsOnScreen(m_currentPoint.GetRegionAlias(), min, max, detailed);
	}
	
	/**
	 * A point outside every region gives false.
	 */
	public boolean ComplaintsEnabled(K3_DPoint geo)
	{
		K3_Region currentRegion=m_Regions.Get(geo);
		if(currentRegion!=null) return currentRegion.ComplaintEnabled;
		else return false;
	}
	
	/**
	 * True only for the region whose alias is "BG", ignoring case; a point with no region gives
	 * false.
	 */
	public boolean IsBGRegion(K3_DPoint geo)
	{
		K3_Region currentRegion=m_Regions.Get(geo);
		if(currentRegion!=null) return currentRegion.Alias.equalsIgnoreCase("BG");
		else return false;
	}
	
	/**
	 * Inside the previous region, unless that region is the BG one, only the point moves and the
	 * scale is kept. Otherwise a new CurrentPoint is built from a fresh region lookup, asking for
	 * the previous scale alias; the cache is replaced only if the resulting grid differs, and an
	 * analytics event records the new region.
	 */
	private void SetCurrentPoint2(K3_DPoint newCoords)
	{	
		String prevScaleAlias=m_currentPoint.GetCurrentGrid(m_Scales).Alias;
		String prevRegionAlias=m_currentPoint.GetRegionAlias();
		K3_Region prevRegion = m_Regions.Get(prevRegionAlias);
				
		if(prevRegion.Contain(newCoords)&&!prevRegion.Alias.equalsIgnoreCase(this.m_Regions.GetBG().Alias))
		{
			//refresh_currentpoint
			m_currentPoint.SetCurrentPoint(newCoords, m_currentPoint.GetCurrentGrid(m_Scales).Alias);
		}
		else
		{
			K3_Region newR = m_Regions.Get(newCoords); 
			m_currentPoint = new CurrentPoint(newR, m_Scales, newCoords, prevScaleAlias);
			K3_Scale grid= m_currentPoint.GetCurrentGrid(m_Scales);
			if(!prevScaleAlias.equalsIgnoreCase(grid.Alias))
			{
				m_Cached = new K_CacheEngine2(m_currentPoint.GetCurrentGrid(m_Scales).TilesCount, grid.Alias);
			}				
			m_currentPoint.SetCurrentPoint(newCoords, m_currentPoint.GetCurrentGrid(m_Scales).Alias);
			BGMapsApp.sInstance.m_Analitycs.trackEvent("MainData","Change region to",newR.Alias,77);
		}
	}
	
	/**
	 * Turns a screen pixel into an offset from the screen centre with y pointing up, then undoes
	 * the zoom percent. Example: zoom 200 and a tap at (340,300) on 480x800 gives offset
	 * (100,100), which becomes (50,50). Integer division truncates.
	 */
	public K3_DPoint GetGeoFromPointInScreen(Point pt)
	{
		// screen to offset pixels to current point pixel
		//current point=center screen
		// current point pixel to geo
		
		final int zoom = BGMapsApp.m_MapConfig.ZoomPercent;
		
		Point offsetFromCenter = new Point(pt.x-m_ScreenSize.x/2, m_ScreenSize.y/2-pt.y);
		Point newOffsetPT = new Point(offsetFromCenter.x*100/zoom, offsetFromCenter.y*100/zoom);
		return m_currentPoint.GetCoordsOffsettingCurrentPoint(m_Scales, newOffsetPT);
	}
	
	public String GetCurrentCityName()
	{
		return m_currentPoint.GetRegionName();
	}
	
	public double ApproximateMetersPerPixelX()
	{
		double dRet=m_currentPoint.GetCurrentGrid(m_Scales).MPP_Innacurate;
		return dRet;
	}
	
	/**
	 * Asks the service for addresses near the point at the current grid and keeps only the first
	 * result. If none come back, the list is empty.
	 */
	public List<K3_Address> GetNearestAddress(K3_DPoint pt)
 	{
		ArrayList<K3_SearchLocation> locations = BGMapsApp.m_android_dataService.GetAddressesByPosition(pt, m_currentPoint.GetCurrentGrid(m_Scales).Alias);
		
		List<K3_Address> ret=new ArrayList<K3_Address>();
		Iterator<K3_SearchLocation> iterator = locations.iterator();
		// only the first (nearest) address is taken
		if(iterator.hasNext())
		{
			K3_SearchLocation adr = iterator.next();
			ret.add(new K3_Address(adr.Location,
								   adr.SuperType,
								   adr.Header,
								   adr.Description,
								   adr.ExternalLink,
								   adr.RegionAlias,
								   adr.Key));
		}
		
		return ret;
 	}
	
	/**
	 * A null scale counts as detailed. Otherwise the limit here is a fixed 5 m/px, not
	 * BGMapsApp.MPP_border.
	 */
	public boolean IsDetailedScale()
	{
		K3_Scale scale = m_currentPoint.GetCurrentGrid(m_Scales);
		if(scale==null) return true;
		else return scale.MPP_Innacurate <= 5;
	}
	
	/**
	 * Draws in layers: the focus circle, POIs, complaints and messages, the GPS position and
	 * accuracy circle, then the focus circle again so it ends on top. Layers whose manager or GPS
	 * object is null are skipped.
	 */
	public void DrawObjects()
	{
		K3_Scale scale = m_currentPoint.GetCurrentGrid(m_Scales);
		//draw poi here
		final int circlesize=11;
		if(m_FocusCircle!=null) m_FocusCircle.Draw(m_ScreenCanvas, scale, m_ScreenSize, m_currentPoint.getPT());
		BGMapsApp.sInstance.m_POI_Manager.Draw(m_ScreenCanvas,scale,m_ScreenSize, m_currentPoint.getPT(),circlesize);
		
		if(BGMapsApp.m_MyCityManager!=null) 
		{
			BGMapsApp.m_MyCityManager.DrawComplains(m_ScreenCanvas,scale,m_ScreenSize, m_currentPoint.getPT(),circlesize);
			BGMapsApp.m_MyCityManager.DrawMessages(m_ScreenCanvas,scale,m_ScreenSize, m_currentPoint.getPT(),circlesize);
		}
		
		if(m_gps_work!=null)
		{
			m_gps_work.Draw(m_ScreenCanvas,scale,m_ScreenSize, m_currentPoint.getPT(),m_gps_work.Icon,Holder.paintBlue,circlesize);
			m_gps_work.DrawAccuracyCircle(m_ScreenCanvas, scale, m_ScreenSize, m_currentPoint.getPT(), Holder.paintLightPurple);
		}
		if(m_FocusCircle!=null) m_FocusCircle.Draw(m_ScreenCanvas, scale, m_ScreenSize, m_currentPoint.getPT());
	}

	
	/**
	 * m_FocusCircle is created in the constructor, so it is set here.
	 */
	public void SetFocus(K3_DPoint location, String regionAlias) 
	{
		m_FocusCircle.SetPosition(location, regionAlias);
	}


	public void ClearCache() 
	{
		m_Cached.ClearCache();		
	}
	
	/**
	 * Looks the grid up by alias in the scale list loaded in the constructor.
	 */
	public K3_Scale GetGrid(String alias)
	{
		return m_Scales.get(alias);
	}
	public K3_Region GetRegionFromCoord(K3_DPoint ptGEO)
	{
		return m_Regions.Get(ptGEO);
	}
}
