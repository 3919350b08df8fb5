/*
 * Application subclass that builds the app-wide state once at process start and exposes it through
 * the static sInstance and public fields that activities read directly. onCreate sets up ads,
 * analytics, map configuration, storage-backed options, network monitoring and the data service.
 * The login methods then talk to that service and persist the user. SetMapPosition2 moves the
 * current point between regions and swaps the tile cache when the grid changes. Most calls assume
 * onCreate has already run.
 */
package com.mirivo.bgmaps;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.mirivo.bgmaps.Config.Cfg_Orientation;
import com.mirivo.bgmaps.Config.K_Storage;
import com.mirivo.bgmaps.Config.Location_Options;
import com.mirivo.bgmaps.Config.Map;
import com.mirivo.bgmaps.CurrentCity.CurrentPoint;
import com.mirivo.bgmaps.Data_BGMaps.BGMaps_AndroidService;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_DeviceInfo;
import com.mirivo.bgmaps.K3.K3_InitInfo;
import com.mirivo.bgmaps.K3.K3_Region;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.K3.SelectedLayer;
import com.mirivo.bgmaps.LocationServices.GPS_work;
import com.mirivo.bgmaps.MapEngine.K_CacheEngine2;
import com.mirivo.bgmaps.ObjectsBase.BaseElement;
import com.mirivo.bgmaps.POI.IconLoader;
import com.mirivo.bgmaps.develop.K_log;
import com.mirivo.bgmaps.hyperlink.Manager;
import com.mirivo.bgmaps.profile.LoggedUser;
import com.mirivo.bgmaps.routing.Route;
import com.mirivo.bgmaps.sd.K_ExternalStorage;
import com.mirivo.bgmaps.weather.WeatherCache;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public class BGMapsApp extends Application
{
	public NetworkConnectivityListener m_NetListener;
	private ConnectivityManager m_NetworkManager;
	/**
	 * Seconds between local analytics dispatches, handed to setLocalDispatchPeriod in onCreate.
	 */
	private static final Integer _ANALYTICS_SEND_INTERVAL_=30;
	public K3_InitInfo m_InfoFromService;
	public K3_DeviceInfo m_InfoFromDevice;
	/**
	 * Static so other screens can read the last object without a reference to the application;
	 * BalloonFullscreen uses it to build the inaccuracy report text.
	 */
	public static BaseElement m_LastUsedObject=null;
	public LoggedUser m_LoggedUser=new LoggedUser(false);
	private final Locale locale = null;
	private int m_ScrOrientation=Configuration.ORIENTATION_PORTRAIT;
	public final Route m_CurrentRoute=new Route();
	public static BGMaps_AndroidService m_android_dataService;
	public static Location_Options m_LocationOptions;
	public static Map m_MapConfig;
	public Marker m_AddressMarker;
	public int GetScrOrientation()
	{
		return m_ScrOrientation;
	}	
	/**
	 * Keeps 0 (undefined) or portrait as given and turns any other value into portrait, so a
	 * stored landscape value of 2 ends up as 1.
	 */
	public void SetScrOrientation(int x)
	{
		switch (x)
		{
		case 0:
		case Configuration.ORIENTATION_PORTRAIT:
		{
			m_ScrOrientation=x;
			break;
		}
		default:
		{
			m_ScrOrientation=Configuration.ORIENTATION_PORTRAIT;
		}
		}
	}
	public AppData m_Data;
	public K_CacheEngine2 m_Cached;
	public GPS_work m_gps_work;
	public CurrentPoint m_currentPoint;
	public SelectedLayer m_currentLayer;
	public static BGMapsApp sInstance;
	public WeatherCache m_WeatherCache;
	public Manager m_HyperLinkManager;
	public com.mirivo.bgmaps.POI.Manager m_POI_Manager;
	public final K_Analitycs m_Analitycs=new K_Analitycs();
	private static GoogleAnalytics sAnalytics;
	private static Tracker sTracker;
	private static Toast m_Toast;
	public Point m_ScreenSize;
	/**
	 * Creates the tracker lazily on the first call from sAnalytics, which only onCreate sets;
	 * synchronized so concurrent first callers share one tracker.
	 */
	synchronized public Tracker getDefaultTracker()
	{
		if (sTracker == null)
		{
			sTracker = sAnalytics.newTracker(R.xml.global_tracker);
			sTracker.enableAdvertisingIdCollection(true);
			sTracker.enableAutoActivityTracking(true);
		}
		return sTracker;		
	}
	@Override
	public void onCreate()
	{
	  super.onCreate();
	  // Published first so that code reaching the app through sInstance during the rest of startup
	  // finds it.
	  sInstance=this;
    MobileAds.initialize(this);
	
	  // The map config must exist before the external storage helper, which takes its SD card
	  // cache setting.
	  m_MapConfig=new Map(K_Screen.GetProperZoomLevel(this));
	  K_ExternalStorage extStorageHelper= new K_ExternalStorage(m_MapConfig.SDCardCache);
	  // One storage instance feeds both the location options and the saved orientation below.
	  K_Storage data=new K_Storage();
	  sAnalytics=GoogleAnalytics.getInstance(this);
	  sAnalytics.setLocalDispatchPeriod(_ANALYTICS_SEND_INTERVAL_);
	  m_NetListener=new NetworkConnectivityListener();
	  m_NetListener.startListening(getApplicationContext());
	  m_Data=new AppData();
	  m_WeatherCache=new WeatherCache();
	  // Built once and reused by the static ShowNoInternet, which does nothing until this line has
	  // run.
	  m_Toast=Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.MissingInternet), Toast.LENGTH_SHORT);
	  m_LoggedUser= new LoggedUser(true);
	  IconLoader poi_icons=new IconLoader(0, false, false, false);
	  m_AddressMarker= new Marker(poi_icons.Get(false,this));
	  m_InfoFromDevice=DeviceInfo.SetInfoFromDevice(this);
	  // InternetAvailable depends on this manager, so it cannot be called before onCreate.
	  m_NetworkManager=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	  m_LocationOptions=new Location_Options(data);
	  m_LocationOptions.Load();
	  SetScrOrientation(Cfg_Orientation.Load(data));
	  // The service base address comes from a system property and falls back to the built-in
	  // default when that property is unset.
	  m_android_dataService= new BGMaps_AndroidService(System.getProperty("bgmaps.serviceUrl", "http://mobile.mapservice.example/Android/"));
	  m_CurrentRoute.IconBegin=BitmapFactory.decodeResource(getResources(),R.drawable.begin);
	  m_CurrentRoute.IconEnd=BitmapFactory.decodeResource(getResources(),R.drawable.end);
	  
	}
	@Override
	public void onLowMemory()
	{
		K_log.i("App -> onLowMemory");
		super.onLowMemory();
	}
	@Override
	public void onTerminate()
	{
		K_log.i("App -> onTerminate");
		super.onTerminate();
	}
	/**
	 * Reports false when there is no active network; otherwise it reports the connected state of
	 * that network.
	 */
	public boolean InternetAvailable()
	{
		NetworkInfo ANinfo = m_NetworkManager.getActiveNetworkInfo();
		if (ANinfo!=null)
		{
			return ANinfo.isConnected();
		}
		else
		{
			return false;
		}
	}
	public static void ShowNoInternet()
	{
		if (m_Toast==null)
		{
			return;
		}
		// Cancelling first means a repeated call restarts the display of the same toast.
		m_Toast.cancel();
		K_log.i("*** NO INTERNET ***");
		m_Toast.show();
	}
	/**
	 * On success the service credentials (PrivateID, Key, IV) go to the data service and the
	 * anonymous user is saved. On failure the user is still marked anonymous in memory but is not
	 * saved, and the previous service info is discarded, unlike in LogInBG.
	 */
	public boolean LogInAnonymous()
    {
		m_InfoFromService=m_android_dataService.InitServiceAnonymous(m_InfoFromDevice);
		if (m_LoggedUser==null)
		{
			m_LoggedUser= new LoggedUser(false);
		}
		if ( (m_InfoFromService!=null) && (m_InfoFromService.Logged))
		{
			// The analytics opt-out is set on every successful login, anonymous or not.
			__DisableAnalytics();
			m_android_dataService.SetPrivateID(m_InfoFromService.PrivateID, m_InfoFromService.Key, m_InfoFromService.IV);
			m_LoggedUser.Type="ANONYMOUS";
			m_LoggedUser.BG_Password="";
			m_LoggedUser.Save();
			LoggedUser.SaveLastLoginType("ANONYMOUS");
			return true;
		}
		else
		{
			m_LoggedUser.Type="ANONYMOUS";
			m_LoggedUser.BG_Password="";
			m_InfoFromService=null;
			return false;
		}	
    }
	private void __DisableAnalytics()
	{
	    GoogleAnalytics.getInstance(this).setAppOptOut(true);	
	}
	public boolean LogInBG(String Email,String Password)
    {
		// A refused login leaves the session that is running (and its info) as it was.
		K3_InitInfo info=m_android_dataService.InitServiceBG(m_InfoFromDevice, Email, Password);
		if (m_LoggedUser==null)
		{
			m_LoggedUser= new LoggedUser(false);
		}
		if ( (info!=null) && (info.Logged))
		{
			m_InfoFromService=info;
			__DisableAnalytics();
			m_android_dataService.SetPrivateID(m_InfoFromService.PrivateID, m_InfoFromService.Key,m_InfoFromService.IV);
			m_LoggedUser.Type="BGMAPS";
			// A failed profile fetch is only logged; the login still counts as successful.
			if (!m_android_dataService.GetProfileFromBGMAPS(m_LoggedUser))
			{
				K_log.i("LogInBG=> GetProfileFromBGMAPS ->FALSE");
			}
			m_LoggedUser.Login_Email=Email;
			m_LoggedUser.BG_Password=Password;
			m_LoggedUser.Save();
			LoggedUser.SaveLastLoginType("BGMAPS");
			return true;
		}
		else
		{
			// The email stays in memory while the password is cleared; nothing is persisted on
			// failure.
			m_LoggedUser.Login_Email=Email;
			m_LoggedUser.BG_Password="";
			return false;
		}
	}
    public void Logout()
    {
    	// The last login type is reset even when no user object exists, and the service's private
    	// ID is always cleared.
    	LoggedUser.SaveLastLoginType("ANONYMOUS");
    	if (m_LoggedUser!=null)
    	{
    		m_LoggedUser.BG_Password="";
    		m_LoggedUser.Type="ANONYMOUS";
    		m_LoggedUser.Save();
    	}
    	m_android_dataService.ClearPrivateID();
    }
    /**
     * Returns false when the point stays inside the current region and that region is not the one
     * GetBG returns; in that case only the position moves. Otherwise it looks up the region for
     * the point, builds a new CurrentPoint that keeps the previous grid alias, and returns true.
     * Assumes m_currentPoint is already set.
     */
    public boolean SetMapPosition2(final K3_DPoint geo_CenterMap)
    {
		String prevgrid=m_currentPoint.GetCurrentGrid().Alias;
		String prevregion=m_currentPoint.GetRegionAlias();
		K3_Region 	currentRegion =m_Data.m_Regions.Get(prevregion);
		if (currentRegion.Contain(geo_CenterMap))
		{
			if (!currentRegion.Alias.equalsIgnoreCase(m_Data.m_Regions.GetBG().Alias))
			{
				m_currentPoint.SetCurrentPoint(geo_CenterMap,m_currentPoint.GetCurrentGrid().Alias);
                return false;
			}
		}
		K3_Region newRegion=m_Data.m_Regions.Get(geo_CenterMap);
		m_currentPoint= new CurrentPoint(newRegion,geo_CenterMap,prevgrid);
    	K3_Scale sc=m_currentPoint.GetCurrentGrid();
		// The tile cache is rebuilt only when the new point's grid differs from the previous one,
		// and it is sized by that grid's TilesCount.
		if (!prevgrid.equalsIgnoreCase(sc.Alias))
		{
            m_Cached = new K_CacheEngine2(m_currentPoint.GetCurrentGrid().TilesCount,sc.Alias);
		}
        m_currentPoint.SetCurrentPoint(geo_CenterMap,m_currentPoint.GetCurrentGrid().Alias);
        return true;
    }
    
    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        if (locale != null)
        {
            newConfig.locale = locale;
            Locale.setDefault(locale);
            getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
        }
    }
    @SuppressWarnings("unused")
	private void CreateSignature()
    {
    }
}
