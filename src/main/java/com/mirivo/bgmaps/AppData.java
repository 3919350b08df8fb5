/*
 * Holds the map's shared session state and the operations that change it, working mostly through
 * the BGMapsApp singleton. Init does the one-time setup: it loads regions and scales, builds the
 * current point, the tile cache, the hyperlink and POI managers and the VIP icons, and then marks
 * the object initialised. Zoom and ZoomToMostDetailed replace the tile cache when the grid
 * changes, and DrawObjects paints overlays onto m_ScreenCanvas. ActualizeObjectsOnScreen reloads
 * the POIs inside the visible screen bounds, and GetGeoFromPointInScreen maps a screen point to
 * geographic coordinates.
 */
package com.mirivo.bgmaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.mirivo.bgmaps.Config.K_Storage;
import com.mirivo.bgmaps.CurrentCity.CurrentPoint;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_InitInfo;
import com.mirivo.bgmaps.K3.K3_Region;
import com.mirivo.bgmaps.K3.K3_Regions;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.K3.K3_Scales;
import com.mirivo.bgmaps.K3.SelectedLayer;
import com.mirivo.bgmaps.MapEngine.K_CacheEngine2;
import com.mirivo.bgmaps.MapEngine.ScreenTransformations;
import com.mirivo.bgmaps.POI.Category;
import com.mirivo.bgmaps.POI.IconLoader;
import com.mirivo.bgmaps.ResourceContainer.Holder;
import com.mirivo.bgmaps.develop.K_log;
import com.mirivo.bgmaps.hyperlink.Manager;
import com.mirivo.bgmaps.profile.GetProfileFromNetwork;

public class AppData
{
    public final static String m_DefaultGridAlias = "m5k";
    public static final K3_DPoint m_DefaultPoint = new K3_DPoint(23.322154, 42.697649);
    public static final int CIRCLE_SIZE = 11;

    /**
     * Set only at the very end of InitAfterLogin. If any step there throws, it stays false and a
     * later Init call runs the whole setup again.
     */
    private boolean Inited = false;
    public boolean IsInited(){ return Inited; }

    public final K3_Regions m_Regions = new K3_Regions();
    public final K3_Scales m_Scales = new K3_Scales();
    public BitmapForDrag m_DragBMP;

    public Bitmap m_ForScreenBMP;
    public Canvas m_ScreenCanvas;
    public Bitmap m_ThumbnailForBalloonFullscreen;

    /**
     * Order matters here. Regions and scales must be loaded before the default point's region is
     * looked up, the current point must exist before its grid sizes the tile cache, and the POI
     * manager must exist before VIP icons are assigned to its categories.
     */
    private void InitAfterLogin(long RegionsDate,long ScalesDate,
                                String LastRegionAlias_InitialView,
                                String INIT_USERNAME, Context context) {

        if (K3_InitInfo.NewVersionAvailable(BGMapsApp.sInstance.m_InfoFromService.AppVersionId, BGMapsApp.sInstance.m_InfoFromDevice.applicationVersionId))
            K_Notify.ShowNewVersionInfo(BGMapsApp.sInstance.m_InfoFromService, BGMapsApp.sInstance.m_InfoFromDevice, INIT_USERNAME, context);

        long st = System.currentTimeMillis();

        m_Regions.Load(RegionsDate);
        m_Scales.Load(ScalesDate);

        st = System.currentTimeMillis() - st;
        K_log.i("init regions and scales = "+st+"ms.");

        // Startup always centres on m_DefaultPoint; only the initial view alias comes from the
        // caller.
        K3_Region region = m_Regions.Get(m_DefaultPoint);

        BGMapsApp.sInstance.m_currentPoint = new CurrentPoint(region, m_DefaultPoint, LastRegionAlias_InitialView);

        K3_Scale scale = BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid();

        BGMapsApp.sInstance.m_Cached = new K_CacheEngine2(scale.TilesCount, scale.Alias);

        BGMapsApp.sInstance.m_HyperLinkManager = new Manager();

        // Restore the last selected layer
        BGMapsApp.sInstance.m_currentLayer = SelectedLayer.Load();

        st = System.currentTimeMillis();

        K_Storage dd = new K_Storage();

        BGMapsApp.sInstance.m_POI_Manager = new com.mirivo.bgmaps.POI.Manager
                (BGMapsApp.m_android_dataService.GetPoiCategoriesAndContainers(),
                                dd);
        long t0 = System.currentTimeMillis();
        long t1 = System.currentTimeMillis();
        long t2 = System.currentTimeMillis();

        _SetIconsForVIPCategories(context);
        long a = System.currentTimeMillis();

        K_log.i("new POI.Manager()2 = "+(t0- st)+"ms.");
        K_log.i("commented code: MyCityGetComplainGroups = "+(t1 - t0)+"ms.");
        K_log.i("commented code: MyCityGetMessageCategories = "+(t2- t1)+"ms.");
        K_log.i("_SetIconsForVIPCategories = "+(a-t2)+"ms.");

        GetProfileFromNetwork gpfn = new GetProfileFromNetwork("get profile from network");
        gpfn.start();

        Inited = true;
    }

    public void Init(long RegionsDate, long ScalesDate,
                             String LastRegionAlias_InitialView,
                             String INIT_USERNAME, Context context)
    {
        // Guards against repeated setup: once Inited is true, further calls do nothing.
        if (!Inited)
            InitAfterLogin(RegionsDate, ScalesDate,
                    LastRegionAlias_InitialView, INIT_USERNAME, context);
    }


    /**
     * Wraps the current screen bitmap in a new BitmapForDrag, replacing any earlier one.
     */
    public void GrabDragBitmap() {
        m_DragBMP = new BitmapForDrag();
        m_DragBMP.Set(m_ForScreenBMP);
    }

    public K3_DPoint GetGeoFromPointInScreen(Point p)
    {
        // Moves the origin to the screen centre and flips y so that up is positive, then divides
        // out the zoom with integer arithmetic. For a 1080x1920 screen, tap (640, 860) and
        // ZoomPercent 200, the offset is (100, 100) and the unzoomed value is (50, 50), which the
        // current point turns into coordinates.
        Point dragAsStandardPpp = new Point(p.x - BGMapsApp.sInstance.m_ScreenSize.x / 2,
                BGMapsApp.sInstance.m_ScreenSize.y / 2 - p.y );

        //remove current bitmap zoom
        Point unzoomed = new Point(dragAsStandardPpp.x * 100 / BGMapsApp.m_MapConfig.ZoomPercent,
                dragAsStandardPpp.y * 100 / BGMapsApp.m_MapConfig.ZoomPercent);

        return BGMapsApp.sInstance.m_currentPoint.GetCoordsOffsettingCurrentPoint(unzoomed);
    }

    //returns false if the current point cannot be zoomed
    public boolean Zoom(boolean zoomIn)
    {
        // When the current point cannot change scale, the cache is kept. Otherwise a new cache
        // sized for the new grid's TilesCount and Alias replaces the old one.
        boolean ok = BGMapsApp.sInstance.m_currentPoint.Zoom( zoomIn );
        if( false == ok )
            return false;

        K3_Scale scale = BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid();

        BGMapsApp.sInstance.m_Cached = new K_CacheEngine2(scale.TilesCount, scale.Alias);

        return true;
    }

    public void ZoomToMostDetailed()
    {
        String oldScale = BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid().Alias;
        BGMapsApp.sInstance.m_currentPoint.ZoomToMostDetailed();
        K3_Scale scale = BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid();

        // The same alias, compared ignoring case, means the scale did not change, so the existing
        // cache is kept.
        if( scale.Alias.equalsIgnoreCase(oldScale) )
            return;

        BGMapsApp.sInstance.m_Cached = new K_CacheEngine2(scale.TilesCount, scale.Alias);
    }

    /**
     * Draw order sets the layering: POIs first, then the GPS overlay, the address marker, the
     * focus circle, and finally the route on top. Each overlay is skipped when its object is null.
     */
    public void DrawObjects(FocusCircle focusCircle, Context context)
    {
        K3_Scale scale = BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid();
        K3_DPoint MapCenter = BGMapsApp.sInstance.m_currentPoint.getPT();

        // POIs are drawn only when the current layer's Type is 0, which matches the check in
        // UpdateObjectsOnScreen.
        if (BGMapsApp.sInstance.m_currentLayer.Type == 0) {

            Category cat = BGMapsApp.sInstance.m_POI_Manager.getViewCategoryById(BGMapsApp.sInstance.m_currentLayer.ID);

            if(cat != null) {
                if (false == BGMapsApp.sInstance.m_POI_Manager.m_bDrawPoiIcon) {
                    BGMapsApp.sInstance.m_POI_Manager.Draw(this.m_ScreenCanvas,
                            scale, BGMapsApp.sInstance.m_ScreenSize, MapCenter, AppData.CIRCLE_SIZE, null, cat.VIP);
                } else {
                    // The icon is loaded on first use and stored on the category, so later draws
                    // reuse it.
                    if (cat.Icon == null) {
                        IconLoader icon = new IconLoader(cat.Id, cat.VIP, false, false);
                        cat.Icon = icon.Get(false, context);
                    }
                    BGMapsApp.sInstance.m_POI_Manager.Draw(this.m_ScreenCanvas,
                            scale, BGMapsApp.sInstance.m_ScreenSize, MapCenter, AppData.CIRCLE_SIZE, cat.Icon, cat.VIP);
                }

            } else {
                K_log.e("AppData->DrawObjects: POI Category ID is NULL");
            }
        }

        if( null != BGMapsApp.sInstance.m_gps_work )
        {
            BGMapsApp.sInstance.m_gps_work.Draw(0, this.m_ScreenCanvas,
                    scale, BGMapsApp.sInstance.m_ScreenSize, MapCenter, Holder.paintLightPurple);
        }

        if( null != BGMapsApp.sInstance.m_AddressMarker )
            BGMapsApp.sInstance.m_AddressMarker.Draw(this.m_ScreenCanvas, scale, BGMapsApp.sInstance.m_ScreenSize, MapCenter, AppData.CIRCLE_SIZE, false);

        if (null != focusCircle)
            focusCircle.Draw(m_ScreenCanvas, scale, BGMapsApp.sInstance.m_ScreenSize, MapCenter);

        if (null != BGMapsApp.sInstance.m_CurrentRoute)
            BGMapsApp.sInstance.m_CurrentRoute.Draw(m_ScreenCanvas, scale, MapCenter, AppData.CIRCLE_SIZE);
    }

    /**
     * Clears m_Vip, then replaces each VIP category in m_CategoriesDataView with a copy that
     * carries its loaded icon. It also records the other icon variant in m_Vip under the new
     * category's Id. If loading fails for a category, the exception is logged and the loop moves
     * on to the next one.
     */
    private void _SetIconsForVIPCategories(Context context)
    {
        BGMapsApp.sInstance.m_POI_Manager.m_Vip.clear();
        for(int i = 0; i < BGMapsApp.sInstance.m_POI_Manager.m_CategoriesDataView.size(); i++) {
            Category cat = BGMapsApp.sInstance.m_POI_Manager.m_CategoriesDataView.get(i);
            if(cat.VIP){
                try{
                    IconLoader icon = new IconLoader(cat.Id, true, true, true);
                    Category newcat = cat.NewCategory(icon.Get(false, context), true, true);
                    BGMapsApp.sInstance.m_POI_Manager.m_CategoriesDataView.set(i, newcat);
                    BGMapsApp.sInstance.m_POI_Manager.m_Vip.put(newcat.Id, icon.Get(true, context));
                }catch(Exception e){
                    K_log.i("BGmapsApp -> _SetIconsForVIPCategories exc= "+e.toString() );
                }
            }
        }
    }

    public int ActualizeObjectsOnScreen()
    {
        K3_Scale scale = BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid();
        // Converts the map centre to pixels in the current grid and takes the screen rectangle
        // around it. Its left-bottom and right-top corners are turned back into coordinates to
        // give the south-west and north-east bounds of the POI query, whose int result is returned
        // unchanged.
        Point middle = scale.CoordToPixels(BGMapsApp.sInstance.m_currentPoint.getPT());

        Rect screenInPixels = ScreenTransformations.GetScreenBoundInPixels(BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid(), BGMapsApp.sInstance.m_ScreenSize, middle);

        K3_DPoint southWest = scale.PixelsToCoord(new Point(screenInPixels.left, screenInPixels.bottom));
        K3_DPoint northEast = scale.PixelsToCoord(new Point(screenInPixels.right, screenInPixels.top));

        return UpdateObjectsOnScreen(BGMapsApp.sInstance.m_currentPoint.GetRegionAlias(), southWest, northEast,
                BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid().IsCityScale());
    }

    private int UpdateObjectsOnScreen(String regionAlias, K3_DPoint southWest, K3_DPoint northEast, boolean isCity)
    {
        // POIs are cleared before the layer check, so a layer whose Type is not 0 leaves none
        // loaded and returns 0.
        BGMapsApp.sInstance.m_POI_Manager.ClearPOIs();

        if (BGMapsApp.sInstance.m_currentLayer.Type != 0)
        {
            return 0;
        }

        return BGMapsApp.sInstance.m_POI_Manager.LoadVisibleObjects(0, regionAlias, southWest, northEast, isCity);
    }


}
