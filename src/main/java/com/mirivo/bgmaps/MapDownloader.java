/*
 * Fills an in-memory tile cache for the current map position from three sources in turn: the
 * memory cache, a versioned file cache on external storage, and a network data service. FillBuffer
 * and GetMapFromCache walk a tile grid that ScreenTransformations builds around the app's current
 * point. A tile already in memory is skipped, an up-to-date file is decoded and cached, and a
 * missing file or, while online, an outdated one is queued for download. GetMapFromCache also
 * draws the resolved tiles onto the shared screen canvas and returns the queued ones, which
 * GetMapFromService can download, wait for and draw. DownloadTiles runs one thread per tile and
 * writes results to the memory cache and, unless caching is off in the map config, to the file
 * cache.
 */
package com.mirivo.bgmaps;

import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.mirivo.bgmaps.K3.K3_CachedFile;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Region;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.K3.K3_TilesContainer;
import com.mirivo.bgmaps.MapEngine.MapTile;
import com.mirivo.bgmaps.MapEngine.MapTileRaw;
import com.mirivo.bgmaps.MapEngine.ScreenTransformations;
import com.mirivo.bgmaps.develop.K_log;
import com.mirivo.bgmaps.sd.K_ExternalStorage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MapDownloader {
	
	/**
	 * Starts one background thread per requested tile whose 1-based coordinates lie within
	 * TilesCount; other tiles are skipped silently. Each thread fetches the tile by OriginalAlias
	 * but files it, in memory and on storage, under scaleAlias. Does nothing when the list is null
	 * or empty or the app reports no internet.
	 */
	public static void DownloadTiles(Point[] forDownload, final String scaleAlias, String OriginalAlias, Point TilesCount, boolean Wait, final boolean add_to_cache, boolean Fake, double ResizingKoeff) {
		if (forDownload == null || forDownload.length == 0 || BGMapsApp.sInstance.InternetAvailable() == false) return;
		
		int tasksCount = forDownload.length;
		int counter = 0;
        // Sized for every requested point; slots for skipped out-of-range points stay null at the
        // end, which is why the join loop checks for null.
        Thread[] _Threads = new Thread[tasksCount];

        long ttt = System.currentTimeMillis();
        // Read once before any thread starts, so all threads of one call agree on whether to write
        // the file cache.
        final boolean save = (!BGMapsApp.m_MapConfig.DontCache) ;
        for (final Point pt : forDownload) {
            // With TilesCount 8x6, points (0,3) and (9,1) are skipped while (1,1) and (8,6) are
            // fetched.
            if ((pt.x < 1) || (pt.x > TilesCount.x) || (pt.y < 1) || (pt.y > TilesCount.y)) continue;
            _Threads[counter] = new Thread("download " + pt.x + ":" + pt.y){
                @Override
                public void run() {
                    try {
                        MapTileRaw mapTile = BGMapsApp.m_android_dataService.GetMapTile(pt, OriginalAlias);
                        
                        if (add_to_cache && mapTile != null) BGMapsApp.sInstance.m_Cached.AddTile(mapTile.Tile, scaleAlias);
                        if (mapTile != null
						        && save) 
                        	K_ExternalStorage.StoreMapTile(scaleAlias, pt, mapTile.Raw);
                    }
                    	catch (Exception e) {
                            K_log.e("Downloading pt:"+pt.x+"_"+pt.y+" => "+e.toString());
                        }
                }
            };
            _Threads[counter].start();
            counter++;
        }
        // Joins run one after another with a 3000 ms limit each, so a waiting caller blocks at
        // most about 3 s per started thread. A thread still running after its limit keeps going
        // and may fill the cache after this method returns.
        if (Wait) for (Thread _thread : _Threads) {
            if (_thread != null) try {
                _thread.join(3000);
            } catch (InterruptedException e) {
            	K_log.e(e.toString());
                }
        }
        // The count is of requested points, including skipped ones.
        K_log.i(String.valueOf(System.currentTimeMillis() - ttt) + " ms. for download requested "+ forDownload.length + " tiles.");
	}
	
	/**
	 * Resolves every tile of the buffer grid for InScale without drawing, queueing the rest for a
	 * background download that is not waited for. Returns how many outdated file-cache tiles were
	 * used because the app was offline.
	 */
	public static int FillBuffer(K3_Scale InScale, K3_Region InRegion){
        K3_CachedFile _BufferCacheFile = null;
        long ttt1 = System.currentTimeMillis();
        K3_DPoint currentPoint = BGMapsApp.sInstance.m_currentPoint.getPT();
        ScreenTransformations ScreenTransform = new ScreenTransformations(InScale, BGMapsApp.sInstance.m_ScreenSize, currentPoint);
        ScreenTransform.SetCurrentPoint(currentPoint);
        List<Point> AllBuferGrid = ScreenTransform.GetBufferTilesList();
        boolean OnLine = BGMapsApp.sInstance.InternetAvailable();
        List<Point> failedToDownload = new ArrayList<Point>();
        int _InternetMapsCount = 0, _CachedMapsCount = 0, _RestoredMapsCount = 0, _MemoryCachedMapsCount = 0;
        // File-cache entries are judged current or outdated against this timestamp.
        long MapVersionLong = GetMapVersionAsLong(InRegion.MapVersion);
        for (Point pt : AllBuferGrid) 
        {
            if (BGMapsApp.sInstance.m_Cached.IsCached(pt))
            {
                //1. Зарежда се от паметта
            	_MemoryCachedMapsCount++;
            }
            else
            {
                _BufferCacheFile = K_ExternalStorage.GetCachedMapTile(InScale.Alias, pt, MapVersionLong);
                if (_BufferCacheFile.Missing) //2. Не е в файлова кеш памет
                {
                    failedToDownload.add(pt);
                }
                else if (_BufferCacheFile.Actual) //3. В кеша има файл с актуалната версия и той се използва.
                {
                    _CachedMapsCount++;
                    BGMapsApp.sInstance.m_Cached.AddTile(new MapTile(pt, BitmapFactory.decodeByteArray(_BufferCacheFile.Data, 0, _BufferCacheFile.Data.length)), InScale.Alias);
                }
                else if (OnLine) //4. В кеша има файл, но той е остарял и остава запис за download
                {
                    failedToDownload.add(pt);

                }
                else //5. В кеша има файл, но той е остарял и OffLine сработка/ можем да го използваме.
                {
                    // Counted both as restored and as read from storage, so the logged storage
                    // count includes restored tiles.
                    _RestoredMapsCount++;
                    _CachedMapsCount++;
                    BGMapsApp.sInstance.m_Cached.AddTile(new MapTile(pt, BitmapFactory.decodeByteArray(_BufferCacheFile.Data, 0, _BufferCacheFile.Data.length)), InScale.Alias);
                }
            }
        }
        // This is the number queued, not fetched: offline the download call returns at once, and
        // out-of-range points are dropped there.
        _InternetMapsCount = failedToDownload.size();

        // Wait is false, so tiles land in the memory cache some time after FillBuffer returns.
        DownloadTiles(failedToDownload.toArray(new Point[failedToDownload.size()]), InScale.Alias, InScale.OriginalAlias, InScale.TilesCount, false, true, InScale.Fake, InScale.ResizingKoef);

        K_log.i(String.valueOf(System.currentTimeMillis() - ttt1) +
                "ms. за FillBuffer InRAM/FromSD/downloaded/all files " + _MemoryCachedMapsCount + "/" + _CachedMapsCount + "/" + _InternetMapsCount + "/" +AllBuferGrid.size() );
        return _RestoredMapsCount;
	}

	/**
	 * Turns a MapVersion whose decimal digits read as two-digit year, month, day and hour into
	 * epoch milliseconds in the default time zone. Strict parsing rejects out-of-range fields,
	 * such as a month pair above 12; any parse failure is printed and yields 0.
	 */
	private static long GetMapVersionAsLong(int MapVersion) {
    	long MapVersionLong = 0;
    	SimpleDateFormat simpDate;
    	simpDate = new SimpleDateFormat("yyMMddHH");
			simpDate.setLenient(false);
			try {
				MapVersionLong = simpDate.parse(String.valueOf(MapVersion)).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
				return 0;
			}
		return MapVersionLong;	}

	/**
	 * Unlike FillBuffer, walks only the on-screen tile list, builds its transformation from the
	 * current point's grid, and downloads nothing.
	 */
	public static K3_TilesContainer GetMapFromCache(K3_Scale scale, K3_Region region){
        K3_CachedFile _BufferCacheFile = null;
        long ttt = System.currentTimeMillis();
        long MapVersionLong = MapDownloader.GetMapVersionAsLong(region.MapVersion);
        K3_DPoint cPoint = BGMapsApp.sInstance.m_currentPoint.getPT();
        ScreenTransformations ScreenTransform = new ScreenTransformations(BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid(), BGMapsApp.sInstance.m_ScreenSize, cPoint);
        ScreenTransform.SetCurrentPoint(cPoint);
        ArrayList<Point> AllBuferGrid = ScreenTransform.GetTilesList();
        List<Point> failedToDownload = new ArrayList<Point>();
        ArrayList<Point> forDraw = new ArrayList<Point>();
        boolean OnLine = BGMapsApp.sInstance.InternetAvailable();
        int _RestoredMapsCount = 0;
        
        Point _tilePoint;
        for (int i = 0; i < AllBuferGrid.size(); i++) 
        { 
            _tilePoint = AllBuferGrid.get(i);
            
            // Points outside the 1-based tile range and points already in memory both fall to the
            // else branch and are passed on for drawing.
            if (_tilePoint.x > 0 && _tilePoint.y > 0 && _tilePoint.x <= scale.TilesCount.x && _tilePoint.y <= scale.TilesCount.y
                    && !BGMapsApp.sInstance.m_Cached.IsCached(_tilePoint))
            {
                _BufferCacheFile = K_ExternalStorage.GetCachedMapTile(scale.Alias, _tilePoint, MapVersionLong);
                if (_BufferCacheFile.Missing) //2. Не е в файлова кеш памет
                {
                    failedToDownload.add(_tilePoint);
                }
                else if (_BufferCacheFile.Actual) //3. В кеша има файл с актуалната версия и той се използва.
                {
                    BGMapsApp.sInstance.m_Cached.AddTile(new MapTile(_tilePoint, BitmapFactory.decodeByteArray(_BufferCacheFile.Data, 0, _BufferCacheFile.Data.length)), scale.Alias);
                    forDraw.add(_tilePoint);
                }
                else if (OnLine) //4. В кеша има файл, но той е остарял и остава запис за download
                {
                    failedToDownload.add(_tilePoint);

                }
                else //5. В кеша има файл, но той е остарял и OffLine сработка/ можем да го използваме.
                {
                    BGMapsApp.sInstance.m_Cached.AddTile(new MapTile(_tilePoint, BitmapFactory.decodeByteArray(_BufferCacheFile.Data, 0, _BufferCacheFile.Data.length)), scale.Alias);
                    forDraw.add(_tilePoint);
                    _RestoredMapsCount++;
                }
            }
            else
            {
                //1. Зарежда се от паметта или е извън картата
                forDraw.add(_tilePoint);
            }
        }
        // Drawing reads tiles from the memory cache, so each file hit above is added to it before
        // this call.
        ScreenTransform.AssemleBitmapForScreen(scale, forDraw, BGMapsApp.sInstance.m_Cached, BGMapsApp.sInstance.m_Data.m_ScreenCanvas, false);
        K_log.i(String.valueOf(System.currentTimeMillis() - ttt) + "ms. Рисуване от РАМ и файловия кеш в екранния битмап");

        // Holds the restored count, the tiles drawn now, and the tiles still needed, which the
        // caller is left to fetch.
        return new K3_TilesContainer(
                _RestoredMapsCount
                , forDraw.toArray(new Point[forDraw.size()])
                , failedToDownload.toArray(new Point[failedToDownload.size()])
        );
	}

    /**
     * Downloads the given tiles, waits for them and draws them on the screen bitmap.
     */
	public static void GetMapFromService(Point[] forDownload, K3_Scale scale){
        if (forDownload == null) 
        {
        	K_log.i("GetMapFromService forDownload is NULL!");
            return;
        }
        if (forDownload.length == 0) 
		{
        	K_log.i("GetMapFromService 0 tiles from service");
			return;
		}

        long ttt = System.currentTimeMillis();
        K3_DPoint cPoint = BGMapsApp.sInstance.m_currentPoint.getPT();
        ScreenTransformations ScreenTransform = new ScreenTransformations(scale, BGMapsApp.sInstance.m_ScreenSize, cPoint);
        ScreenTransform.SetCurrentPoint(cPoint);
        // With Wait set, this blocks up to about 3 s per tile before drawing; add_to_cache lets
        // the loop below read the results back from memory.
        MapDownloader.DownloadTiles(forDownload, scale.Alias, scale.OriginalAlias, scale.TilesCount, true, true, scale.Fake, scale.ResizingKoef);
        MapTile _mapTile;
        for (int _fKey = 0; _fKey < forDownload.length; _fKey++) 
        {
            // A tile whose download failed, timed out or was skipped offline is looked up too, and
            // whatever GetTile returns is passed to drawing.
            _mapTile = BGMapsApp.sInstance.m_Cached.GetTile(forDownload[_fKey]);
            ScreenTransform.DrawTileOnScreenBitmap(BGMapsApp.sInstance.m_Data.m_ScreenCanvas, scale, _mapTile);
        }

        K_log.i(String.valueOf(System.currentTimeMillis() - ttt + "ms. Общо време за GetMapFromService."));
	}
}
