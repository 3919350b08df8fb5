/*
 * Runs the main map screen. It logs the user in, after a first-run EULA and news pass for each
 * application version, and then loads the saved or linked map position. It draws the map through
 * background DrawMap_Task runs, which hand each finished frame to the UI thread through handler
 * messages. Touch input pans or pinch-zooms a preview bitmap and commits the new position or zoom
 * level on release. A tap opens a quick-action bar and balloon for info, route start and end, and
 * link sharing. Shared state such as map data, the current point, the route and the GPS fix lives
 * on BGMapsApp.sInstance, and most actions do nothing until m_Data.IsInited() is true.
 */
package com.mirivo.bgmaps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivo.bgmaps.Config.Cfg_Orientation;
import com.mirivo.bgmaps.Config.GroupName;
import com.mirivo.bgmaps.Config.K_Storage;
import com.mirivo.bgmaps.Definitions.__Const__;
import com.mirivo.bgmaps.K3.K3_Address;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Region;
import com.mirivo.bgmaps.K3.K3_TilesContainer;
import com.mirivo.bgmaps.LocationServices.GPS_work;
import com.mirivo.bgmaps.LocationServices.K_LocationManager;
import com.mirivo.bgmaps.LocationServices.LocationsCompare;
import com.mirivo.bgmaps.ObjectsBase.BaseElement;
import com.mirivo.bgmaps.ObjectsBase.ElementType;
import com.mirivo.bgmaps.POI.POI_Extended;
import com.mirivo.bgmaps.POI.SelectFromList;
import com.mirivo.bgmaps.POI.SelectLayers;
import com.mirivo.bgmaps.ResourceContainer.Holder;
import com.mirivo.bgmaps.customcontrols.K_ActionItem;
import com.mirivo.bgmaps.customcontrols.K_InfoBaloon;
import com.mirivo.bgmaps.customcontrols.K_QuickAction;
import com.mirivo.bgmaps.customcontrols.ThinProgressDialog;
import com.mirivo.bgmaps.develop.K_log;
import com.mirivo.bgmaps.hyperlink.CreateLinkAsync;
import com.mirivo.bgmaps.hyperlink.K3_HyperLink;
import com.mirivo.bgmaps.hyperlink.ModifyLink;
import com.mirivo.bgmaps.profile.ASync_AutoStartSession;
import com.mirivo.bgmaps.profile.LoggedUser;
import com.mirivo.bgmaps.routing.RInterfaces;
import com.mirivo.bgmaps.routing.RoutePoint;
import com.mirivo.bgmaps.sd.K_ExternalStorage;
import com.mirivo.bgmaps.weather.WeatherView;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Acts as the touch listener for the map image, as the balloon's listener and as the RInterfaces
 * routing callback target, so balloon and routing dialogs call straight back into this activity.
 */
public class MainScreen extends Activity implements android.view.View.OnTouchListener, K_InfoBaloon.BalloonListener, 
                                                            RInterfaces  {

	
	/**
	 * Request codes for the news and EULA activities. They must stay distinct from the request
	 * codes in __Const__ that are passed to startActivityForResult (3, 4, 6, 7, 12, 20000, 20001, 20002).
	 */
	private static final int _SHOW_NEWS_ACTIVITY_=321; 
	private static final int _SHOW_EULA_ACTIVITY_=322; 
	
	
	//holders
	private ImageView img;
	/**
	 * Anti-aliased, filtering, dithering paint built in onCreate; the shown code uses it only to
	 * scale the pinch-zoom preview.
	 */
	private Paint m_paintResize;
	//holders
	
	private boolean m_bFullScreen=false;
	/**
	 * True when onCreate found the current requested orientation different from the saved one; in
	 * that pass the activity skips ad loading, login, state saving and GPS handling.
	 */
	private boolean m_bSkip;
	/**
	 * Records in onStop whether location updates were running, so onStart can switch them back on
	 * through the GPS toggle.
	 */
	private boolean m_bGPSActiveBecauseUser;
	/**
	 * Set when auto-login succeeds or map data is already loaded; onStart starts the EULA/login
	 * flow only while it is false, and onDestroy clears it.
	 */
	private boolean m_bLoggedIn=false;
	private TouchData m_TouchData; 
	/**
	 * Static, so it is shared across activity instances; _InitScreen_ creates it with
	 * m_locationHandler, __GPS_Start and __Proceed_GPS_Button return early while it is null, and
	 * __GPS_Stop then skips stopping.
	 */
	public static K_LocationManager m_LocationManager; 
	/**
	 * Marker at the last selected or clicked point; DrawObjects receives it on every DrawMap_Task
	 * run so each redraw paints it.
	 */
	private FocusCircle m_FocusCircle;
	/**
	 * Static count of onCreate calls across all instances, used only to tag log lines.
	 */
	private static int m_iCount;
	private Holder m_Resources;
	private K_ScaleControl _scale_control_;
	private ImageView _scale_control_view_;
	/**
	 * Screen-sized output bitmap for SetMapToScreen, reused between calls and reallocated only
	 * when the image view's size changes.
	 */
	private Bitmap m_bBMP;
	/**
	 * Quick-action bar for tapped points; Set_UI_DependingOnAnonymous rebuilds it, and it keeps
	 * the last clicked geo point and region alias that balloon and route callbacks read back.
	 */
	private K_QuickAction m_QA_bar;
	
	/////////////////////////////////////////////////////
	private AdManagerAdView m_adView;
	/**
	 * Pixels taken off the display height for the status bar outside full-screen mode; on
	 * densities other than low, medium and high it keeps its last value, which starts at 0.
	 */
	private int m_iYYhack;
    
	/**
	 * Data URI of the launching intent; _InitScreen_ captures it, and DownloadInitialData_Task
	 * reads it once to extract an object key and then clears it.
	 */
	private String m_LinkToFollow=""; 
	/**
	 * Type and key/value fields of an object opened from a link; DownloadInitialData_Task fills
	 * them on its background thread, and ProccessHandler_ExternalLink reads and then resets them.
	 */
	private String m_follow_typeOBJ="";
	private LinkedHashMap<String,String> m_follow_list=new LinkedHashMap<String,String>(); 
	
	private ImageButton m_btnSearch;
	private ImageButton m_btnGPS;
	private ImageButton m_btnPOI;
	private ImageButton m_btnFAKEMENU;
	private ImageButton m_route_details;
	private ImageButton m_list_pois;
	private ImageButton m_btnMyPlaces;
	private ImageButton m_btnZoomIn;
	private ImageButton m_btnZoomOut;	
	
	private ImageButton m_btnExpandColapse;
	private ImageButton m_btnFullScreen;
	
	private K_InfoBaloon m_balloon;
	private WeatherView m_Weather;
	
	/**
	 * Overlay with a retry button, shown while login cannot proceed because there is no network or
	 * the session was refused.
	 */
	private RelativeLayout m_no_net_layout;
	
	
	/**
	 * Central UI handler: async helpers, dialogs and this class post _MSG_ codes here to update
	 * zoom controls, push a rendered map, show balloons, share links or exit.
	 */
	final private K_Handler handler2=new K_Handler(this);
	
	//events listeners
	private final MyHandler_ExternalLink handlerFollowOutsideLink=new MyHandler_ExternalLink(this);  
	private final MyHandler_GetMap handlerGetMap=new MyHandler_GetMap(this);  
	private final MyHandler_NetworkListener networkListenerHandler=new MyHandler_NetworkListener(this);
	private final MyHandler_Location m_locationHandler=new MyHandler_Location(this);
	private final MyHandler_Refuse handlerRefuse=new MyHandler_Refuse(this);
	private final MyHandler_Nearest handlerGetNearestResult=new MyHandler_Nearest(this);
	private final MyHandler_ForLink handlerGetNearestForLink=new MyHandler_ForLink(this);
	
	//events listeners
	
	
	private TextView m_tv_OldMap;

	/**
	 * Holds the activity weakly, so queued messages do not keep a finished activity alive;
	 * messages that arrive after it is collected are dropped, and map-related cases are ignored
	 * until map data is initialised.
	 */
	static class K_Handler extends Handler {
		
		private final WeakReference<MainScreen> m_owner; 
		
		public K_Handler(MainScreen owner) {
			m_owner= new WeakReference<MainScreen>(owner);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final MainScreen theOwner = m_owner.get();
			if (theOwner == null) return;
			switch (msg.what) {
				case __Const__._MSG_EXIT_APP: // exit the application
					theOwner._exit_();
					break;
				case __Const__._MSG_ZOOM_CONTROLS: // update zoom controls
					theOwner.__UpdateZoomControls();
					break;
				case __Const__._MSG_SHARE_LINK: // share object link
					// The bundle is decoded into a hyperlink, and its key is turned into a share
					// URL before the share chooser opens.
					K3_HyperLink link=new K3_HyperLink(msg.getData());
					theOwner.ShareExistingObject(link.Location,link.Header,link.Description,BaseElement.GetShareURL(link.Key));
					break;
				/////////////////////////////////////////////////////////////////	
				case __Const__._MSG_SET_MAP: // update image
					if (BGMapsApp.sInstance.m_Data.IsInited()) theOwner.SetMapToScreen();
					break;
				case __Const__._MSG_SHOW_SELECTED_OBJ_FROM_SEARCH: // show object in balloon from search
					if (BGMapsApp.sInstance.m_Data.IsInited()) theOwner._ShowObjectInBaloon_FromSearch(msg.getData());
					break;
				case __Const__._MSG_SHOW_SELECTED_OBJ_FROM_MENU: // show object in balloon from menu
					if (BGMapsApp.sInstance.m_Data.IsInited()) theOwner._ShowObjectInBaloon_FromMenu(msg.getData(),true);
					break;	
				case __Const__._MSG_SHOW_SELECTED_OBJ_NO_CENTER: // show object in balloon from menu without moving the map
					if (BGMapsApp.sInstance.m_Data.IsInited()) theOwner._ShowObjectInBaloon_FromMenu(msg.getData(),false);
					break;
				case __Const__._MSG_SELECT_ROUTEPOINT: // center on point
					if (BGMapsApp.sInstance.m_Data.IsInited()) theOwner._CenterOnPoint(msg.getData());
					break;	
				case __Const__._MSG_GPS_ENABLE: // go to the location settings
					if (BGMapsApp.sInstance.m_Data.IsInited()) {
						Intent intentGPS=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						theOwner.startActivityForResult(intentGPS,__Const__._requestCode_EnableGPS);	
					}
					break;	
				default:
					break;	
			}
		}
	};

	/**
	 * Each small handler below follows the same pattern: it holds a weak reference to the owner,
	 * forwards to one Procces method, and logs any exception instead of letting it propagate to
	 * the looper.
	 */
	private static class MyHandler_ExternalLink extends Handler {
		
		private final WeakReference<MainScreen> mActivity; 
		
		public MyHandler_ExternalLink(MainScreen activity) {
			mActivity= new WeakReference<MainScreen>(activity);
		}
		
		@Override
		 public void handleMessage(Message msg) {
			try { 
				final MainScreen l_obj = mActivity.get();
				if (l_obj!=null) l_obj.ProccessHandler_ExternalLink();
			} 
			catch (Exception e) { K_log.e(e.toString()); }
		 }
	 };
	 
	private static class MyHandler_NetworkListener extends Handler {
		
		private final WeakReference<MainScreen> mActivity; 
		
		public MyHandler_NetworkListener(MainScreen activity) {
			mActivity= new WeakReference<MainScreen>(activity);
		}
		
		@Override
		 public void handleMessage(Message msg) {
			try { 
				final MainScreen l_obj = mActivity.get();
				if (l_obj!=null) l_obj.ProccessHandle_NetworkListener();  
			} 
			catch (Exception e) { K_log.e(e.toString()); }
		 }
	 };
	 
	/**
	 * Receives location fixes from K_LocationManager; msg.obj carries the Location and msg.what
	 * the method code.
	 */
	private static class MyHandler_Location extends Handler {
		
		private final WeakReference<MainScreen> mActivity; 
		
		public MyHandler_Location(MainScreen activity) {
			mActivity= new WeakReference<MainScreen>(activity);
		}
		
		@Override
		 public void handleMessage(Message msg) {
			try { 
				final MainScreen l_obj = mActivity.get();
				if (l_obj!=null) l_obj.ProccessHandler_Location( msg);  
			} 
			catch (Exception e) { K_log.e(e.toString()); }
		 }
	 };	 
	 
	 
	 
	/**
	 * Receives the result of ASync_AutoStartSession; the bundle carries a boolean under "Result".
	 */
	private static class MyHandler_Refuse extends Handler {
		
		private final WeakReference<MainScreen> mActivity; 
		
		public MyHandler_Refuse(MainScreen activity) {
			mActivity= new WeakReference<MainScreen>(activity);
		}
		
		@Override
		 public void handleMessage(Message msg) {
			try { 
				final MainScreen l_obj = mActivity.get();
				if (l_obj!=null) l_obj.ProccessHandler_Refuse(msg);  
			} 
			catch (Exception e) { K_log.e(e.toString()); }
		 }
	 };

	 
	/**
	 * Turns a received point with header and description into a hyperlink created asynchronously
	 * through CreateLinkAsync.
	 */
	private static class MyHandler_Nearest extends Handler {
			
		private final WeakReference<MainScreen> mActivity; 
			
		public MyHandler_Nearest(MainScreen activity) {
			mActivity= new WeakReference<MainScreen>(activity);
		}
			
		@Override
		 public void handleMessage(Message msg) {
			try { 
				final MainScreen l_obj = mActivity.get();
				if (l_obj!=null) l_obj.ProccessHandler_Nearest(msg);  
			} 
			catch (Exception e) { K_log.e(e.toString()); }
		 }
	 };

	 
	/**
	 * Turns a received point with header and description into a new link opened in the link
	 * editor.
	 */
	private static class MyHandler_ForLink extends Handler {
			
		private final WeakReference<MainScreen> mActivity; 
			
		public MyHandler_ForLink(MainScreen activity) {
			mActivity= new WeakReference<MainScreen>(activity);
		}
		
		@Override
		 public void handleMessage(Message msg) {
			try { 
				final MainScreen l_obj = mActivity.get();
				if (l_obj!=null) l_obj.ProccessHandler_ForLink(msg);  
			} 
			catch (Exception e) { K_log.e(e.toString()); }
		 }
	 };	 
	
	/**
	 * Signalled by DownloadInitialData_Task when the initial load ends; it starts the first full
	 * redraw.
	 */
	private static class MyHandler_GetMap extends Handler {
			
			private final WeakReference<MainScreen> mActivity; 
				
			public MyHandler_GetMap(MainScreen activity) {
				mActivity= new WeakReference<MainScreen>(activity);
			}
				
			@Override
			 public void handleMessage(Message msg) {
				try { 
					final MainScreen l_obj = mActivity.get();
					if (l_obj!=null) l_obj.ProccessHandle_GetMap();  
				} 
				catch (Exception e) { K_log.e(e.toString()); }
			 }
	};
	
	
	/**
	 * A missing header or description becomes an empty string and a missing region alias defaults
	 * to "bg"; the grid passed is the current grid's Alias, whereas sharing paths pass
	 * OriginalAlias.
	 */
	private void ProccessHandler_ForLink(Message msg) {
		
		try {
			Bundle bundle=msg.getData();
			String header=bundle.getString("Header");
			if (header==null) header=""; 
			
			String description=bundle.getString("Description");
			if (description==null) description="";
			
			String region_alias=bundle.getString("RegionAlias");
			if (region_alias==null) region_alias="bg";
			
			// Bundle.getDouble yields 0.0 for an absent X or Y.
			K3_DPoint p=new K3_DPoint(bundle.getDouble("X"),bundle.getDouble("Y"));
			OpenNewLink(p,BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid().Alias,region_alias,header,description);
		} 
		catch(Exception e) {
			K_log.e(e.toString());	
		}
	}
	
	private void ProccessHandler_Nearest(Message msg) {
	
		try {
			Bundle bundle=msg.getData();
			String header=bundle.getString("Header");
			if (header==null) header=""; 
			
			String description=bundle.getString("Description");
			if (description==null) description="";
				
			K3_DPoint p=new K3_DPoint(bundle.getDouble("X"),bundle.getDouble("Y"));
		
			// The region alias is looked up from the point itself in m_Regions instead of being
			// read from the bundle.
			K3_HyperLink link=new K3_HyperLink(p, BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid().OriginalAlias, header, description, "", BGMapsApp.sInstance.m_Data.m_Regions.Get(p).Alias,true); 
		
			// Link creation runs asynchronously and reports through handler2.
			CreateLinkAsync al=new CreateLinkAsync(this, handler2, link);
				
			al.execute(null, null, null);
		} 
		catch(Exception e) {
			K_log.e(e.toString());	
		}
	}
	
	
	/**
	 * A null bundle or a missing "Result" counts as failure and leaves the retry overlay visible;
	 * success marks the user logged in and builds the screen.
	 */
	private void ProccessHandler_Refuse(Message msg) {
		
		Bundle bundle=msg.getData();
		boolean result=false;
		if (bundle!=null) result=bundle.getBoolean("Result",false);
		
		if (!result) {
			m_bLoggedIn=false;
			m_no_net_layout.setVisibility(View.VISIBLE);
		}
		else {
			K_log.i("MainScreen -> handlerResult -> autologin success"); 
			m_bLoggedIn=true;
			m_no_net_layout.setVisibility(View.GONE);
			// Screen wiring and the initial data download start only from here or from
			// TryAutoLogin when data is already loaded.
			_InitScreen_();
		}
	}
	
	/**
	 * Ignores fixes until map data is ready. A fix is used only if LocationsCompare judges its
	 * accuracy acceptable and it is not older than the current GPS_work; the map then recentres on
	 * it and redraws.
	 */
	private void ProccessHandler_Location(Message msg) {
		 
		 if (!(BGMapsApp.sInstance.m_Data.IsInited())) return;
		 
		 Location mLocation = (Location)msg.obj;
		 // Only the go-to-my-location code is handled; any other what value is dropped.
		 if(msg.what == __Const__.MethodGoToMyLocation) { // location update
				if (LocationsCompare.BigError(mLocation)) 
					K_log.i("Location => BigError= "+Float.toString(mLocation.getAccuracy()) +" source="+mLocation.getProvider()); ///accuracy in meters
				else {
					K_log.i("Location => Accuracy Ok = "+Float.toString(mLocation.getAccuracy()) +" source="+mLocation.getProvider());
					if (LocationsCompare.OldLocation(mLocation, BGMapsApp.sInstance.m_gps_work)) 
						K_log.i("Location => OldLocation! source="+mLocation.getProvider());
					else {
						// K3_DPoint takes longitude first as X, then latitude as Y.
						K3_DPoint geop=new K3_DPoint(mLocation.getLongitude(), mLocation.getLatitude());	
						if 	(BGMapsApp.sInstance.SetMapPosition2(geop)) m_Weather.Update();
						__UpdateZoomControls();
						// The new GPS_work replaces the previous fix and carries an arrow icon
						// chosen from bearing and speed; the next OldLocation check compares
						// against it.
						BGMapsApp.sInstance.m_gps_work=new GPS_work(geop, 
																	m_Resources.Arrow(mLocation.getBearing(),mLocation.getSpeed()), 
																	mLocation.getTime(),
																	(int)mLocation.getAccuracy(),
																	mLocation.getBearing(),
																	mLocation.getSpeed());
						// True makes the task re-query objects on screen, because the visible area
						// moved.
						new DrawMap_Task(true,false).execute(null, null, null);
					}
				}
		 }
	}
	
	private void ProccessHandle_GetMap() {
		new DrawMap_Task(true,false).execute(null, null, null);
	}
	
	private void ProccessHandle_NetworkListener() {
		NetworkConnectivityListener netListener=BGMapsApp.sInstance.m_NetListener;
		// Any state other than CONNECTED counts as offline, which starts the blinking offline
		// indicator.
		boolean offline=netListener.getState() != NetworkConnectivityListener.State.CONNECTED;
		_NetStatus(offline);
		if (m_Weather!=null) m_Weather.Update();
	}
	
	/**
	 * Clears the follow fields after use, so a later load does not show the same object again.
	 */
	private void ProccessHandler_ExternalLink() {
		__ShowObjectFromOutsideCall(m_follow_typeOBJ,m_follow_list);
		m_follow_typeOBJ="";
		m_follow_list=new LinkedHashMap<String,String>();
	}
	
	
	
	  /**
	   * Returns the usable map area: the full display size in full-screen mode, otherwise the
	   * height minus a density-based status-bar allowance. Example: a high-density 480x800 display
	   * outside full screen gives 480x762.
	   */
	  private Point __SetScreenSize() {
			final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics ();
	        this.getWindowManager().getDefaultDisplay().getMetrics(metrics); 
	        Point size = new Point();
	        display.getSize(size);
	        
	        if (m_bFullScreen) return size;
	        else {
	        	// height taken by the status bar, depending on the screen density
		        switch(metrics.densityDpi){
		            case DisplayMetrics.DENSITY_HIGH:
		            	m_iYYhack=38;
		             break;
		            case DisplayMetrics.DENSITY_MEDIUM:
		            	m_iYYhack=25;
		                break;
		            case DisplayMetrics.DENSITY_LOW:
		            	m_iYYhack=19;
		             break;
		         }
		        
		        return new Point(size.x,size.y-m_iYYhack);
	        }
	  }
	  
	  
	/**
	 * Builds a fresh quick-action bar anchored to the map image with three items, id 0 for info,
	 * 20 for route start and 21 for route end; each route item shows its filled icon only when
	 * that endpoint already has a name.
	 */
	private void _QuickAction_Init(boolean touch,K3_DPoint p) { 

		m_QA_bar=new K_QuickAction(this,img,p);
		
		K_ActionItem i_info=new K_ActionItem(0,getString(R.string.Information), getResources().getDrawable(R.drawable.light_button_info),true);
	        
		Drawable icon1;
		if (BGMapsApp.sInstance.m_CurrentRoute.m_Params.Begin.Name.length()>0)  icon1=getResources().getDrawable(R.drawable.light_button_from);
		else icon1=getResources().getDrawable(R.drawable.empty_menuitem);
		K_ActionItem i_from=new K_ActionItem(20,getString(R.string.RouteBegin), icon1,true);
	        
		Drawable icon2;
		if (BGMapsApp.sInstance.m_CurrentRoute.m_Params.End.Name.length()>0)  icon2=getResources().getDrawable(R.drawable.light_button_to);
		else icon2=getResources().getDrawable(R.drawable.empty_menuitem);
	        
		K_ActionItem i_to=new K_ActionItem(21,getString(R.string.RouteEnd), icon2,true);
	           
	    m_QA_bar.addActionItem(i_info);
	    m_QA_bar.addActionItem(i_from);
	    // The icon for id 20 is recomputed through SetIcon by the same rule used when the item was
	    // created.
	    _UpdateContextMenuItem_From();
	    m_QA_bar.addActionItem(i_to);
	    _UpdateContextMenuItem_To();
	    m_QA_bar.setOnActionItemClickListener(new K_QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(K_QuickAction source, int pos, int actionId) {
				
				// Every action needs the network, so none runs offline.
				if (!BGMapsApp.sInstance.InternetAvailable()) {
					BGMapsApp.ShowNoInternet();
					return;
				}
				
				// This p is the bar's remembered click, not the p passed to _QuickAction_Init.
				K3_DPoint p=m_QA_bar.GetGeo();
				switch(actionId)
				{
					case 0:
						new ATask_GetInfoForArea(MainScreen.this, handler2, p).execute(null, null, null);
						break;
					case 20: // from here
						// Once both route ends are set, the routing screen opens; otherwise only
						// the map redraws, without re-querying objects.
						BGMapsApp.sInstance.m_CurrentRoute.m_Params.Begin=new RoutePoint(p,"Начална точка в "+BGMapsApp.sInstance.m_currentPoint.GetRegionName(),true);
						_UpdateContextMenuItem_From();
						m_balloon._setFrom();
						if (BGMapsApp.sInstance.m_CurrentRoute.RoutePointsAreSet()) {
							StartRouteActivity();
						}
						else {
							new DrawMap_Task(false,false).execute(null, null, null);
						}
						break;
					case 21:  // to here
						BGMapsApp.sInstance.m_CurrentRoute.m_Params.End=new RoutePoint(p,"Крайна точка в "+BGMapsApp.sInstance.m_currentPoint.GetRegionName(),true);
						_UpdateContextMenuItem_To();
						m_balloon._setTo();
						if (BGMapsApp.sInstance.m_CurrentRoute.RoutePointsAreSet()) {
							StartRouteActivity();
						}
						else {
							new DrawMap_Task(false,false).execute(null, null, null);
						}
						break;
                  default:
                	 break;
				}
				
			}
		});
	}
	
	/**
	 * Looks up the views and shows the last saved map snapshot "ground" at once, or a white bitmap
	 * of the usable screen size if there is none, so the screen is not blank before login.
	 */
	private void _LinkControls() {
		
		img=(ImageView)findViewById(R.id.imageView_map);
		
		Bitmap bf=K_ExternalStorage.FileToBitmap("ground");
		
		Point size=__SetScreenSize();
		// Setting the bounds directly makes getWidth and getHeight report this size before the
		// first layout pass.
		img.layout(0, 0, size.x,size.y);
	    if (bf==null) bf=__GetStartBitmap(size); 
	    
	    __SetMapImage(bf);
	    
	    m_route_details=(ImageButton)findViewById(R.id.btn_route_details);
	    m_list_pois=(ImageButton)findViewById(R.id.m_main_list_pois);
		m_btnZoomIn=(ImageButton)findViewById(R.id.m_main_zoomin_button);
		m_btnZoomOut=(ImageButton)findViewById(R.id.m_main_zoomout_button);
		m_btnSearch=(ImageButton)findViewById(R.id.m_main_search_button);
		m_btnGPS=(ImageButton)findViewById(R.id.m_main_GPS_button);
		m_btnPOI=(ImageButton)findViewById(R.id.m_main_poi);
		m_btnMyPlaces=(ImageButton)findViewById(R.id.m_main_my_places);
		_scale_control_view_=(ImageView)findViewById(R.id.m_main_scale_control);
		m_btnFAKEMENU=(ImageButton)findViewById(R.id.m_main_fake_menu);
		m_no_net_layout=(RelativeLayout)findViewById(R.id.m_no_net);
		
		m_tv_OldMap=(TextView)findViewById(R.id.tv_old_map_tiles);
		
		m_btnExpandColapse=(ImageButton)findViewById(R.id.m_main_colapse_menu);
		
		m_btnFullScreen=(ImageButton)findViewById(R.id.m_main_fullscreen);
		m_btnFullScreen.setOnClickListener(new Button.OnClickListener() { 
			
			public void onClick(View v) {
				// Toggles the flag and reapplies it, which also rebuilds the screen canvas at the
				// new size.
				m_bFullScreen=!m_bFullScreen;
				__SetFullScreenMode(m_bFullScreen);
			}
		});
		
		Button btn_retry=((Button)findViewById(R.id.btn_reload));
		btn_retry.setOnClickListener(new Button.OnClickListener() { 
			
			public void onClick(View v) {
				m_no_net_layout.setVisibility(View.GONE);
			    // Hides the overlay and retries auto-login with the last stored login type; the
			    // overlay shows again if that attempt fails.
			    TryAutoLogin(LoggedUser.LoadLastLoginType());
			}
		});
		
		
		m_balloon=(K_InfoBaloon)findViewById(R.id.testControlK);  
		
		m_NetStatus = (ImageView)findViewById(R.id.img_blinker);
		// The cast throws unless the blinker's drawable is an AnimationDrawable; setVisible(true,
		// true) restarts it from the first frame, and _NetStatus later starts and stops it.
		m_NetStatusFrameAnimation = (AnimationDrawable)m_NetStatus.getDrawable();
		m_NetStatusFrameAnimation.setCallback(m_NetStatus);
        m_NetStatusFrameAnimation.setVisible(true, true);

	}
	 /**
	  * Records the image view's size as the app-wide screen size and allocates the off-screen
	  * RGB_565 bitmap and canvas that map drawing renders into; if createBitmap fails, for example
	  * at zero size, the error is only logged.
	  */
	 private void __InitScreenSizeAndCanvas() {
		 
		 if (img!=null) BGMapsApp.sInstance.m_ScreenSize=new Point(img.getWidth(),img.getHeight());
		 
		 try {
			 
			 if (BGMapsApp.sInstance.m_ScreenSize!=null) {
				 BGMapsApp.sInstance.m_Data.m_ForScreenBMP=Bitmap.createBitmap(BGMapsApp.sInstance.m_ScreenSize.x, BGMapsApp.sInstance.m_ScreenSize.y, Bitmap.Config.RGB_565);
				 BGMapsApp.sInstance.m_Data.m_ScreenCanvas=new Canvas(BGMapsApp.sInstance.m_Data.m_ForScreenBMP);
			 }
		 }
		 catch(Exception e) { K_log.e(e.toString());  } 
	}
	
	/**
	 * Swaps the window's full-screen flags, updates the toggle icon, resizes the image view and
	 * rebuilds the canvas, then redraws when map data is loaded so the new canvas gets content.
	 */
	private void __SetFullScreenMode(boolean fsm) {
		
		if (m_btnFullScreen!=null) m_btnFullScreen.setImageResource(fsm ? R.drawable.button_fullscreen2 : R.drawable.button_fullscreen);
		
		if (fsm) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    m_bFullScreen=true;
		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		    m_bFullScreen=false;
		}
		
		if (img!=null) {
			Point size=__SetScreenSize();
			img.layout(0, 0, size.x,size.y);
		}
		__InitScreenSizeAndCanvas();
		if (BGMapsApp.sInstance.m_Data.IsInited()) new DrawMap_Task(false,false).execute(null, null, null);
    }
	
    /**
     * Compares orientations before super.onCreate. When the saved orientation differs from the
     * current request, this pass applies the saved orientation, sets up the layout and returns
     * before loading the ad.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	m_iCount++;
    	K_log.i("MainScreen -> onCreate "+m_iCount);
    	
    	//read and set Screen orientation
    	K_Storage ks=new K_Storage();
    	// Loads the saved orientation preference into the app before the comparison reads it back.
    	BGMapsApp.sInstance.SetScrOrientation(Cfg_Orientation.Load(ks));
    	int def_orientation=BGMapsApp.sInstance.GetScrOrientation();
    	int req_orientation=getRequestedOrientation();
        if (req_orientation!=def_orientation) m_bSkip=true; 
		else m_bSkip=false;
        
    	super.onCreate(savedInstanceState); 
    	setRequestedOrientation(BGMapsApp.sInstance.GetScrOrientation());
    	// requestWindowFeature must come before setContentView, which is why title removal and the
    	// full-screen flags come first.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.__SetFullScreenMode(m_bFullScreen);
        setContentView(R.layout.main);
        
        _LinkControls();
    	m_paintResize= new Paint();
        m_paintResize.setAntiAlias(true);
        m_paintResize.setFilterBitmap(true);//smooth
        m_paintResize.setDither(true); //dithering
        
        
    	// The focus circle starts at the default point; DownloadInitialData_Task later moves it to
    	// the restored position.
    	m_FocusCircle=new FocusCircle(AppData.m_DefaultPoint,AppData.m_DefaultGridAlias);

    	if (m_bSkip) {
    		K_log.i("MainScreen -> onCreate SKIP "+m_iCount);	
    		return;
    	}
    	
    	/////////////////////////////////////////////////////////////
		if ((m_adView == null)){ 
			
			// The ad view is looked up once, and a fresh request is loaded on every create that is
			// not skipped.
			m_adView =(AdManagerAdView)this.findViewById(R.id.adView);
		}
		AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
	    m_adView.loadAd(adRequest);
	    ////////////////////////////////////////////////////////////////////
		
    
    }
    
    /**
     * The EULA flag is stored per application version id, so a new version shows the first-run
     * screen again; any storage failure falls back to logging in directly.
     */
    private void _ShowEulaOrLogin() {
    	
    	try {
	    	String eula_key="eula:"+BGMapsApp.sInstance.m_InfoFromDevice.applicationVersionId;
	    	boolean bShown=(new K_Storage()).GetBoolean(GroupName.General, eula_key, false);
	    	if (bShown) TryAutoLogin(LoggedUser.LoadLastLoginType());
	    	else {
	    		Intent intentFirstActivity=new Intent(this,FirstActivity.class);
	    		startActivityForResult(intentFirstActivity,_SHOW_EULA_ACTIVITY_);
	    	}
    	}
    	catch(Exception e) {
    		TryAutoLogin(LoggedUser.LoadLastLoginType());
    	}
    	
    }
    
	@Override
	public void onStart() {
		// Login starts before super.onStart, and only while not logged in and not in a skipped
		// orientation pass.
		if (!m_bSkip && !m_bLoggedIn) {
			    _ShowEulaOrLogin();
		} ;
		
		super.onStart();
		
		BGMapsApp.sInstance.getDefaultTracker().enableAutoActivityTracking(true);
		
		K_log.i("MainScreen -> onStart"+m_iCount);
		
		// Restores GPS that was on at the last onStop; __Proceed_GPS_Button toggles, and onStop
		// left the listener stopped, so this call is expected to switch it back on.
		if (!m_bSkip && m_bGPSActiveBecauseUser) __Proceed_GPS_Button(true);
	}
	
	
    /**
     * Implements drag and pinch on the map image. A drag offsets a snapshot live; on release a
     * move of more than 10 px becomes a new map position and a shorter one a tap. A second finger
     * at more than 10 px spread starts a pinch, which shows a scaled preview and zooms one level
     * on release. Every event is consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
    	
    	// Touches are consumed but ignored until map data is loaded.
    	if (!(BGMapsApp.sInstance.m_Data.IsInited())) return true;
    	
    	int x=(int)(event.getX()-img.getLeft());
		int y=(int)(event.getY()-img.getTop());
	
		Point p=new Point(x,y);
		
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				// Snapshot taken at touch-down; each move redraws from it with the total offset
				// since Point1, so offsets do not accumulate.
				BGMapsApp.sInstance.m_Data.GrabDragBitmap();
				m_TouchData.Point1=p;
				Touch_Mode=TOUCH_DRAG;
				break;
				
			case MotionEvent.ACTION_POINTER_DOWN:
				m_TouchData.SetDistance1(event);
				// Spreads of 10 px or less are treated as accidental and keep drag mode.
				if (m_TouchData.Distance1 > 10) {
			               Touch_Mode = TOUCH_ZOOM;
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				if(Touch_Mode==TOUCH_DRAG) {
					if (TouchData.Distance(m_TouchData.Point1,p)>0) {
						
						// Screen pixels are scaled back to map pixels by 100/ZoomPercent. Example:
						// a 50 px drag at ZoomPercent 200 gives 25. dx subtracts the current point
						// from the start, while dy subtracts the start from the current point.
						int coef=100;
						int zoomPercent=BGMapsApp.m_MapConfig.ZoomPercent;
						
						double dx=(m_TouchData.Point1.x-p.x)*coef;
						dx/=zoomPercent; 
						
						double dy=(p.y-m_TouchData.Point1.y)*coef;
						dy/=zoomPercent;
						
						// The screen canvas is redrawn shifted, and SetMapToScreen then pushes it
						// to the view.
						BGMapsApp.sInstance.m_Data.m_DragBMP.OffsetScreenBmp((int)(-dx),(int)(dy),BGMapsApp.sInstance.m_Data.m_ScreenCanvas);
						BitmapOperations.OffsetDraw(new Point((int)dx,(int)dy));
						SetMapToScreen();
					}
				}
				else if(Touch_Mode==TOUCH_ZOOM) {
					m_TouchData.SetDistance2(event);
					// A ratio above 1 means the fingers moved apart, which is zoom in. Example: a
					// start spread of 100 px and a current spread of 150 px give 1.5; a preview
					// appears only when a level exists in that direction.
					float ratio = (float)m_TouchData.Distance2 / m_TouchData.Distance1;
					
					if ((ratio<1.0f && BGMapsApp.sInstance.m_currentPoint.ZoomOutPossible()) || (ratio>1.0f && BGMapsApp.sInstance.m_currentPoint.ZoomInPossible())) {
						Bitmap bitmap=BitmapOperations.GetZoomedCopy(ratio,m_paintResize);
						__SetMapImage(bitmap); 
					}
				}
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				
				// The drag snapshot is released on any finger lift, whatever the mode.
				BGMapsApp.sInstance.m_Data.m_DragBMP.Clear();
				
				if(Touch_Mode==TOUCH_ZOOM) {
					
					m_TouchData.SetDistance2(event);
					boolean zoomsuccess=false;
					// The final spread must exceed 10 px to count; equal spreads leave zoomsuccess
					// false.
					if (m_TouchData.Distance2 > 10) {
						
						double mpp_old=BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid().MPP_Innacurate;
						boolean prevZoomLevelIsCity=BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid().IsCityScale();
						boolean forcerefresh=false;
						// Each gesture zooms one level whatever the ratio. Zooming out always
						// forces an object refresh; zooming in forces one only when it crosses
						// from non-city to city scale.
						if (m_TouchData.Distance1 > m_TouchData.Distance2) {
							 boolean zoomed_out=BGMapsApp.sInstance.m_Data.Zoom(false);
							 if (zoomed_out)  forcerefresh=true;
							 zoomsuccess=zoomed_out;
			       	    }
			       	    else if (m_TouchData.Distance2 > m_TouchData.Distance1)
			             {
			             	zoomsuccess=BGMapsApp.sInstance.m_Data.Zoom(true);
			             }
				   
					   if (zoomsuccess) {
						   boolean currentZoomLevelIsCity=BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid().IsCityScale();
						   ___DrawMapAfterZoom(mpp_old,(forcerefresh || (!prevZoomLevelIsCity && currentZoomLevelIsCity)));
					   }
					}
					// Without a zoom the scaled preview gives way to the map as it stands.
					if (!zoomsuccess) SetMapToScreen();
				}
				else if (Touch_Mode==TOUCH_DRAG) {
					
					// A release at 10 px or less from the touch-down point is a tap. Example: a
					// release 6 px away calls ClickOnPointProceed.
					if (TouchData.Distance(m_TouchData.Point1, p)>10) {
						
						int coef=100;
						int zoomPercent=BGMapsApp.m_MapConfig.ZoomPercent;
						double dx=(m_TouchData.Point1.x-p.x)*coef;
						dx/=zoomPercent; 
						
						double dy=(p.y-m_TouchData.Point1.y)*coef;
						dy/=zoomPercent;
						
						// The offset is turned into a new geo point from the current one, followed
						// by a full redraw with object refresh.
						K3_DPoint newgeo=BGMapsApp.sInstance.m_currentPoint.NewGeoByOffsetFromCurrent((int)dx, (int)dy);
						if (BGMapsApp.sInstance.SetMapPosition2(newgeo)) m_Weather.Update();	
						new DrawMap_Task(true,false).execute(null, null, null);
						__UpdateZoomControls();
					}
					else  ClickOnPointProceed(p); // CLICK 
				}
				
				Touch_Mode = TOUCH_NONE;
				break;
		}
		
		
		return true;
    }
    
    /**
     * Handles a tap: hides the balloon, moves the focus circle to the tapped geo point, clears the
     * address marker, redraws without refreshing objects, and shows the quick-action bar at the
     * tap with the point and its region remembered.
     */
    private void ClickOnPointProceed(Point p) {
    	
    	if (!(BGMapsApp.sInstance.m_Data.IsInited())) return;
    	
    	m_balloon.ClearObject();
		m_balloon.setVisibility(View.INVISIBLE);
		
		
		K3_DPoint pclicked=BGMapsApp.sInstance.m_Data.GetGeoFromPointInScreen(p);
		K3_Region r=BGMapsApp.sInstance.m_Data.m_Regions.Get(pclicked);
		
		// The circle takes the current view's region alias, while the bar remembers the alias of
		// the region that contains the tapped point.
		m_FocusCircle.SetPosition(pclicked,BGMapsApp.sInstance.m_currentPoint.GetRegionAlias());
		BGMapsApp.sInstance.m_AddressMarker.Clear();
		new DrawMap_Task(false,false).execute(null, null, null);
		
		m_QA_bar.RememberClickedPosition(pclicked,r.Alias);
		m_QA_bar.show(p);
		m_QA_bar.setAnimStyle(1);
		
		
	 }
  
    /**
     * Converts a linked object's key/value list into the bundle form of its type and shows it as a
     * search pick. Only Address, Link and POI are handled; other types or a null bundle do
     * nothing. handleMessage is called directly, so it runs synchronously instead of being queued.
     */
    private void __ShowObjectFromOutsideCall(String typeOBJ,LinkedHashMap<String,String> list) {
	  	
    	ElementType type=BaseElement.StringToElementType(typeOBJ);
    	Message msg=handler2.obtainMessage(__Const__._MSG_SHOW_SELECTED_OBJ_FROM_SEARCH);
		Bundle params = null;
		switch(type) 
		{
			case Address: params=K3_Address.BundleFromKeyValueList(list);
				break; 
			case Link: params=K3_HyperLink.BundleFromKeyValueList(list);
				break; 
			case POI: params=POI_Extended.BundleFromKeyValueList(list);
				break;
			default: return;
		}
		
		if (params==null) return;
	  			
		msg.setData(params);
		handler2.handleMessage(msg);  
  }
  
  
  /**
   * Finishes the activity; if logging fails, the catch still calls finish().
   */
  private void _exit_() {
	  try {
  		K_log.i("MainScreen -> _exit_ "+m_iCount);
  		finish();
	  }
	  catch(Exception ex) {
		  K_log.e(ex.toString());
		  finish();
	  }
	 
  }
  
  /**
   * Saves the chosen layer, then redraws with object refresh so the new layer's POIs load.
   */
  private void POI_Cfg_Changed() {
	  
	  BGMapsApp.sInstance.m_currentLayer.Save();
	  new DrawMap_Task(true,false).execute(null, null, null);
	  K_log.i("/// POI_SaveCfg ///");
  }
  
  
  /**
   * Copies the centre of the off-screen map bitmap into the view, scaled by ZoomPercent. It crops
   * a rectangle of view size times 100/ZoomPercent around the centre and stretches it to the full
   * view. Example: a 480x800 view at ZoomPercent 200 crops 240x400 starting at (120,200) and
   * doubles it. It also logs the elapsed time.
   */
  private void SetMapToScreen() {
	  
	  
	  long timestart=System.currentTimeMillis();
	  
	  try {
		  
		   int zoom=BGMapsApp.m_MapConfig.ZoomPercent;
		   
		   int bwidth=(img.getWidth()*100/zoom);
		   int bheight=(img.getHeight()*100/zoom);
		    
		   int x=img.getWidth()/2 - bwidth/2;
		   int y=img.getHeight()/2 - bheight/2;
		  
		   Rect src=new Rect(x, y, x+bwidth, y+bheight);
		   int w=img.getWidth();
		   int h=img.getHeight();
		   Rect dst=new Rect(0, 0, w, h); 
		   
		   // The output bitmap is reused unless it is missing or the view size changed, which
		   // avoids an allocation on every frame.
		   boolean reset=((m_bBMP==null) || (m_bBMP.getWidth()!=img.getWidth()) || (m_bBMP.getHeight()!=img.getHeight()));
		   if (reset) m_bBMP=Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.RGB_565);
		   
		   Canvas canvas=new Canvas(m_bBMP);
		   Paint paint = new Paint();
	   	   paint.setAntiAlias(true);
	   	   paint.setFilterBitmap(true);//smooth
	   	   paint.setDither(true); //dithering
		  
	         
		   canvas.drawBitmap(BGMapsApp.sInstance.m_Data.m_ForScreenBMP,src,dst,paint);
		   // The view shows m_bBMP itself, so the next call draws into the bitmap that is already
		   // on screen.
		   __SetMapImage(m_bBMP);
		   
	  }
	  catch(Exception ex) { K_log.e(ex.toString()); }
	  
	  long timeelapsed=System.currentTimeMillis() - timestart;
	  K_log.i(String.valueOf(timeelapsed)+"ms. "+"*****************/SetMapToScreen/*****************");	
  }

  /**
   * Shows an object in the balloon. For an Address, the map, balloon, focus circle and bar use the
   * last clicked point while the address marker goes to the object's location; other types use the
   * object's location throughout and clear the marker. Moving the map is optional, and the redraw
   * also builds a balloon thumbnail.
   */
  private void _ShowObjectInBaloon_FromMenu(Bundle params,boolean set_map_position) {
  	
	  try {
  		String objecttype = params.getString("ElementType");
  		String URL= params.getString("ExternalLink");
  		// Header and description may carry HTML and are reduced to plain text.
  		String header = Html.fromHtml(params.getString("Header")).toString();
  		String description = Html.fromHtml(params.getString("Description")).toString();
  		ElementType type=BaseElement.StringToElementType(objecttype);
  		K3_DPoint Loc=new K3_DPoint(params.getDouble("X"),params.getDouble("Y"));
  		String share_link=BaseElement.GetShareURL(params.getString("Key")); 
  		String regionAlias=params.getString("RegionAlias");
  		if (regionAlias==null) regionAlias="bg";
  		K3_DPoint click_pt=m_QA_bar.GetGeo();
  		
  		if (set_map_position) {
  			if (type==ElementType.Address) {
  				if (BGMapsApp.sInstance.SetMapPosition2(click_pt)) m_Weather.Update();
  			}	
  			else {
  				if (BGMapsApp.sInstance.SetMapPosition2(Loc)) m_Weather.Update();
  			}
  		}
  		
  		 
  		// An optional "Zoom" flag jumps to the most detailed level before the controls update.
  		boolean zoom=params.getBoolean("Zoom",false);
  		if (zoom) BGMapsApp.sInstance.m_Data.ZoomToMostDetailed();
  		
  		__UpdateZoomControls();  
  		
  		m_balloon.setVisibility(View.VISIBLE);
  		if (type==ElementType.Address)  m_balloon.setObject( header, description, type, share_link,URL,click_pt); 
  		else m_balloon.setObject( header, description, type, share_link,URL,Loc);
  		
  		if (type==ElementType.Address) {
  			
  			m_FocusCircle.SetPosition(click_pt,regionAlias);
  			
  			BGMapsApp.sInstance.m_AddressMarker.Set(Loc);
  			m_QA_bar.RememberClickedPosition(click_pt,regionAlias);
  		}
  		else {
  			
  			m_FocusCircle.SetPosition(Loc,regionAlias);
  			
  			BGMapsApp.sInstance.m_AddressMarker.Clear();
  			m_QA_bar.RememberClickedPosition(Loc,regionAlias);
  		}
  		
  		// Objects are re-queried only if the map moved; true also captures the fullscreen
  		// thumbnail.
  		new DrawMap_Task(set_map_position,true).execute(null, null, null);
  		
	  } catch(Exception ex) { K_log.e("Exception in _ShowObjectInBaloon exc= "+ ex.toString()); } 
  } 
  
  /**
   * Centres on a route point returned by the routing screen; it reads "regionAlias" with a
   * lowercase r and applies no default when the key is absent.
   */
  private void _CenterOnPoint(Bundle params) {
	  try {
		  K3_DPoint p=new K3_DPoint(params.getDouble("X"),params.getDouble("Y"));
		  String regionAlias=params.getString("regionAlias");
		  if 	(BGMapsApp.sInstance.SetMapPosition2(p)) m_Weather.Update();
		  
		  m_FocusCircle.SetPosition(p,regionAlias);
		  BGMapsApp.sInstance.m_AddressMarker.Clear();
		  __UpdateZoomControls();
		  new DrawMap_Task(true,false).execute(null, null, null);
	  }  
	  catch(Exception ex) { K_log.e("Exception in _CenterOnPoint exc= "+ ex.toString()); } 
  }
  
  /**
   * Like the menu variant, but it always moves the map to the object's location and uses that
   * location for the balloon, focus circle and bar whatever the type; it leaves the address marker
   * unchanged.
   */
  private void _ShowObjectInBaloon_FromSearch(Bundle params) {
  	
  	    	
  	try {
  		
  		String objecttype = params.getString("ElementType");
  		String URL= params.getString("ExternalLink");
  		String header = Html.fromHtml(params.getString("Header")).toString();
  		String description = Html.fromHtml(params.getString("Description")).toString();
  		
  		ElementType type=BaseElement.StringToElementType(objecttype);
  		
  		K3_DPoint Loc=new K3_DPoint(params.getDouble("X"),params.getDouble("Y"));
  		
  		
  		
  		String share_link=BaseElement.GetShareURL(params.getString("Key"));
  		String regionAlias=params.getString("RegionAlias");
  		if (regionAlias==null) regionAlias="bg";
  		
  		if 	(BGMapsApp.sInstance.SetMapPosition2(Loc)) m_Weather.Update();
  		
  		boolean zoom=params.getBoolean("Zoom",false);
  		if (zoom) BGMapsApp.sInstance.m_Data.ZoomToMostDetailed();
  		
  		__UpdateZoomControls();  
  		
  		m_balloon.setVisibility(View.VISIBLE);
  		m_balloon.setObject( header, description, type, share_link,URL,Loc);
  		
  		m_FocusCircle.SetPosition(Loc,regionAlias);
  		
  		m_QA_bar.RememberClickedPosition(Loc,regionAlias);
  		new DrawMap_Task(true,true).execute(null, null, null);
  		
  	} catch(Exception ex) { K_log.e("Exception in _ShowObjectInBaloon exc= "+ ex.toString()); } 
    } 
  
	/**
	 * Saves the current position and grid under MapX:, MapY: and MapZ:, which
	 * DownloadInitialData_Task reads at the next start, and writes the screen bitmap as "ground"
	 * for _LinkControls. Each save has its own try, so one failure does not skip the other;
	 * skipped orientation passes save nothing.
	 */
	@Override
	protected void onPause() {
		if (m_adView != null) {
			m_adView.pause();
		}
		
		try {
			if (!m_bSkip) {
			
				if (BGMapsApp.sInstance.m_Data!=null) {
					
					try {
						if (BGMapsApp.sInstance.m_currentPoint!=null) {
							K3_DPoint p=BGMapsApp.sInstance.m_currentPoint.getPT();
							K_Storage kst=new K_Storage();
							kst.PutDouble(GroupName.Map, "MapX:", p.X);  
							kst.PutDouble(GroupName.Map, "MapY:", p.Y); 
							kst.PutString(GroupName.Map, "MapZ:",BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid().Alias);
						}
					}
					catch(Exception e) { K_log.e("OnPause 1 => exception= "+e.toString()); }
					
				}
				
				try {
				
					if (BGMapsApp.sInstance.m_Data!=null) K_ExternalStorage.BitmapToFile(K_ExternalStorage.getRootFolder(), BGMapsApp.sInstance.m_Data.m_ForScreenBMP, "ground");
				}
				catch(Exception e) { K_log.e("OnPause 2 => exception= "+e.toString()); }
				
			}
			
			
			// Weather polling stops while paused and restarts in onResume.
			if (m_Weather!=null) m_Weather.StopUpdater();
			
			super.onPause();
			
			// Network callbacks are unregistered after pausing; onResume registers them again.
			if (BGMapsApp.sInstance.m_NetListener!=null) BGMapsApp.sInstance.m_NetListener.unregisterHandler(networkListenerHandler);
		}
		catch (Exception e) {
			K_log.e(e.toString()); 
		}
		K_log.i("MainScreen -> onPause"+m_iCount);
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		if (m_adView != null) {
			m_adView.resume();
		}
		
		try { 
			if (m_Weather!=null) m_Weather.StartUpdater(this,300);
		} catch (Exception e) {e.printStackTrace();}
		
		// While registered, connectivity changes reach ProccessHandle_NetworkListener.
		BGMapsApp.sInstance.m_NetListener.registerHandler(networkListenerHandler, 0);
		
		K_log.i("MainScreen -> onResume"+m_iCount);
		
	}
	
	/**
	 * Current gesture state for onTouch: none, drag with one finger down, or zoom once a second
	 * finger is down with a spread above 10 px.
	 */
	private int Touch_Mode=0;
	private static final int TOUCH_NONE=0;
	private static final int TOUCH_DRAG=1;
	private static final int TOUCH_ZOOM=2;
	
	/**
	 * Stops location updates, lets the screen sleep again, resets the button and drops the last
	 * fix, so the location marker is gone after the next redraw; the redraw happens here only when
	 * update_map_with_clear_location_circle is true and data is loaded.
	 */
	private void __GPS_Stop(boolean dontchangebutton,boolean update_map_with_clear_location_circle) {
		
		if (m_LocationManager!=null) m_LocationManager.StopLocationListener(); 
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		m_btnGPS.setImageResource(R.drawable.ic_noaction_gps);
		
		BGMapsApp.sInstance.m_gps_work=null;
		m_btnGPS.clearColorFilter();
		
		
		if (BGMapsApp.sInstance.m_Data.IsInited() && update_map_with_clear_location_circle) new DrawMap_Task(false,false).execute(null, null, null);
     }
	
	/**
	 * Keeps the screen on, then starts the listener; the button shows the on icon only if it
	 * started, and the result is returned.
	 */
	private boolean __GPS_Start() {
		
		if (m_LocationManager==null) return false;
		
		
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 

		boolean started=m_LocationManager.StartLocationListener();
		
		 m_btnGPS.setImageResource(started ? R.drawable.ic_gps_on : R.drawable.ic_noaction_gps);
		 
		 return started;
     }
	
	/**
	 * Toggles GPS: stops it if running, otherwise starts it. If starting fails and
	 * location_settings_allow is true, a dialog offers the location settings; returning from them
	 * calls here with false, so the dialog does not repeat.
	 */
	private void __Proceed_GPS_Button(boolean location_settings_allow) {
		
		if (!(BGMapsApp.sInstance.m_Data.IsInited())) return;
		
		try
		{
			boolean bWasUpdating;
			if (m_LocationManager==null) return;
			
			bWasUpdating=m_LocationManager.GPSOn();
			
			if (bWasUpdating) __GPS_Stop(false,true);
			else {
				if (!__GPS_Start()) {
					if (location_settings_allow) K_Dialogs.GPSDisabled(MainScreen.this,handler2);
				}
			}
		 }
		 catch(Exception ex)
		 {
			 K_log.e("Exception in __Proceed_GPS_Button. exc="+ ex.toString());
		 }
	}
	
	@Override	 
	public void onLowMemory() {
		K_log.e("MainScreen->onLowMemory");
		
		BGMapsApp.sInstance.getDefaultTracker().send(new HitBuilders.EventBuilder()
		.setCategory("SYSTEM")
		.setAction("lowMemory")
		.build());
	}
	
  @Override
  protected void onDestroy() {
	  
	  if (m_adView != null) {
		  m_adView.destroy();
	  }
	  
	  super.onDestroy();
	    
	    K_log.i("MainScreen -> onDestroy"+m_iCount);
	    
	    m_bLoggedIn=false;
  }
  
  
   @Override
   protected void onRestart() {
        super.onRestart();
       
        K_log.i("MainScreen -> onStop"+m_iCount);
   }

   /**
    * Remembers whether GPS was on and stops it without redrawing, for onStart to restore; pending
    * analytics hits are dispatched on every stop.
    */
   @Override
   protected void onStop() {
	
	   if (!m_bSkip) {
		   
		   if (m_LocationManager!=null) m_bGPSActiveBecauseUser=m_LocationManager.GPSOn();
		   __GPS_Stop(false,false);
		   
	   }
	   GoogleAnalytics.getInstance(getBaseContext()).dispatchLocalHits();
	   
	   super.onStop();
       
       K_log.i("MainScreen -> onStop"+m_iCount);
	   
	   
   }
	
	
	/**
	 * Disables both zoom buttons before data is loaded. Otherwise it sets the scale bar from the
	 * grid's MPP_Innacurate scaled by 100/ZoomPercent, and enables each button only where a
	 * further level exists. Example: MPP_Innacurate 2.0 at ZoomPercent 200 gives 1.0.
	 */
	private void __UpdateZoomControls() {
		
		if (!(BGMapsApp.sInstance.m_Data.IsInited())) {
			m_btnZoomIn.setEnabled(false);
			m_btnZoomOut.setEnabled(false);
		}
		else
		{
			double mpp=(BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid().MPP_Innacurate*100)/(BGMapsApp.m_MapConfig.ZoomPercent);
			_scale_control_.SetScale(mpp); 
			boolean limit_in=BGMapsApp.sInstance.m_currentPoint.ZoomInPossible();
			m_btnZoomIn.setEnabled(limit_in);
			boolean limit_out=BGMapsApp.sInstance.m_currentPoint.ZoomOutPossible();
			m_btnZoomOut.setEnabled(limit_out);
			
		}
	}
	
	 /**
	  * Back opens an exit confirmation dialog that reports through handler2, instead of finishing
	  * directly.
	  */
	 @Override
	 public void onBackPressed() {
	    	K_Dialogs.Exit(this,handler2);
	 }
	
	
	 /**
	  * Shares an arbitrary point by first creating a link for it asynchronously;
	  * onCreateAndShareLink uses it for Address objects.
	  */
	 private void SharePosition(K3_DPoint p,String header,String description) {
	    	
		  if (!(BGMapsApp.sInstance.m_Data.IsInited())) return;
		 
		  BGMapsApp.sInstance.getDefaultTracker().send(new HitBuilders.EventBuilder()
			.setCategory("Share position")
			.setAction("share")
			.build());
		  
	    	K3_HyperLink link=new K3_HyperLink(p, BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid().OriginalAlias, header, description, "", BGMapsApp.sInstance.m_Data.m_Regions.Get(p).Alias,true); 
	    	
	    	CreateLinkAsync al=new CreateLinkAsync(this, handler2, link);
	    	
	    	al.execute(null, null, null);
	    	
	    }
	 
	    /**
	     * Opens a share chooser with plain text of the form "header; description; url", with HTML
	     * stripped from the first two parts.
	     */
	    private void ShareExistingObject(K3_DPoint p,String header,String description,String shareURL) {
	    	 
	    	 String sharedText=Html.fromHtml(header).toString()+"; "+Html.fromHtml(description).toString()+"; "+shareURL;
	    	 BGMapsApp.sInstance.getDefaultTracker().send(new HitBuilders.EventBuilder()
				.setCategory("Share object")
				.setAction("share")
				.build());
				
		    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, this.getString(R.string.link_from_bgmapsandroidapp));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,sharedText);
			
			this.startActivity(Intent.createChooser(emailIntent,this.getString(R.string.ShareVia)));
	    }
	    
	    /**
	     * Opens the link editor in create mode, with "new" set to true, prefilled from the point;
	     * null or empty points are ignored.
	     */
	    private void OpenNewLink(K3_DPoint location,String gridAlias,String regionAlias,String header,String description) {
	    	
	    	if (K3_DPoint.IsNullOrEmpty(location)) return;
	    		
	    	K3_HyperLink link=new K3_HyperLink(location, gridAlias, header, description, "", regionAlias,false); 
			Bundle params=link.ToBundle2();
			params.putBoolean("new",true);
			
			Intent intentLink=new Intent(this,ModifyLink.class);
			intentLink.putExtras(params);
			
			startActivityForResult(intentLink,__Const__._requestCode_EditLink);
	    	
	 }
	    
	 /**
	  * Anonymous sessions lose My Places, sending from the balloon and link creation; the
	  * quick-action bar is rebuilt around p on every call.
	  */
	 private void Set_UI_DependingOnAnonymous(K3_DPoint p) {
		 
		 boolean enabled=!(BGMapsApp.sInstance.m_LoggedUser.IsAnonymous());
		 m_btnMyPlaces.setEnabled(enabled);
		 _QuickAction_Init(enabled,p); 
		 m_balloon.SetAllowSend(enabled);  
		 m_balloon.setVisibilityCreateLink(enabled);
		 
	 }
	 
	/**
	 * Dispatches the results of child screens by request code. Search, EULA, My Places and layer
	 * selection act only on RESULT_OK, while news, GPS settings, preferences, routing and the
	 * fullscreen balloon act on any result.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,final Intent data) {
	
		K_log.i("onActivityResult"+m_iCount);
		
		switch (requestCode) {
		
		   case 	__Const__._requestCode_FindActivity_:	// search
						if (resultCode == Activity.RESULT_OK) {
							if (BGMapsApp.sInstance.m_Data.IsInited()) {
										Bundle extras=data.getExtras();
										if (extras!=null) {
													_ShowObjectInBaloon_FromSearch(extras);
										}
							}
						}
						break;
			
		   // Accepting the first-run screen stores the per-version flag and opens the news screen;
		   // any other result finishes this activity.
		   case _SHOW_EULA_ACTIVITY_:
			   
			   if (resultCode == Activity.RESULT_OK) {
				   //show news
				   try {
					    String eula_key="eula:"+BGMapsApp.sInstance.m_InfoFromDevice.applicationVersionId;
					    (new K_Storage()).PutBoolean(GroupName.General, eula_key, true);
				   } 
				   catch(Exception e) {
					   K_log.e("MainScreen -> exception in pUT shown Flag. Exc= "+e.toString()); 
					   
				   }
				   
				   Intent intentNewsActivity=new Intent(MainScreen.this,NewsActivity.class);
				   intentNewsActivity.putExtra("Title", BGMapsApp.sInstance.m_InfoFromDevice.applicationVersion);
				   startActivityForResult(intentNewsActivity,_SHOW_NEWS_ACTIVITY_);
			   }
			   else finish();
			   break;
		 	   
		   case _SHOW_NEWS_ACTIVITY_:
			   // Login follows the news screen whatever its result.
			   TryAutoLogin(LoggedUser.LoadLastLoginType());
			   break;
		   
		   case __Const__._requestCode_EnableGPS: // location settings
			   __Proceed_GPS_Button(false);
			   break;
		   
		   case __Const__._requestCode_My: // my places
			   	if (resultCode == Activity.RESULT_OK) {
			   		
			   		K_log.i("MainScreen -> _requestCode_My");
			   		// My Places results are queued on handler2 rather than shown directly, so the
			   		// balloon appears after this callback returns.
			   		Message msg=handler2.obtainMessage(__Const__._MSG_SHOW_SELECTED_OBJ_FROM_SEARCH);
	   				msg.setData(data.getExtras());
	   				handler2.sendMessage(msg);
			   	}
			   break;
		   	
			case __Const__._requestCode_Preferences: // menu
					
					{
							// If preferences changed the orientation, the new one is applied and
							// the method returns before refreshing anything else.
							int def_orientation=BGMapsApp.sInstance.GetScrOrientation();
							int req_orientation=getRequestedOrientation();
							
							if (req_orientation!=def_orientation) {
								setRequestedOrientation(def_orientation);
								return;	
							}
							
							// Controls that depend on an anonymous session are refreshed around
							// the current point.
							Set_UI_DependingOnAnonymous(BGMapsApp.sInstance.m_currentPoint.getPT());
							
							String request = (data!=null) ? data.getStringExtra("MenuItem") : "";
							
							__UpdateZoomControls();
							
							new DrawMap_Task(true,false).execute(null, null, null);
				            
				            if (request!=null) {
				            	// Preferences may return MenuItem "Exit", compared
				            	// case-insensitively, to ask for the exit dialog.
				            	if (request.equalsIgnoreCase("Exit")) K_Dialogs.Exit(MainScreen.this,MainScreen.this.handler2);
				            }
					}
					break;
				case __Const__._requestCode_SelectLayers: // layer selection
				{
					if (resultCode == Activity.RESULT_OK) {
						POI_Cfg_Changed();
						m_balloon.ClearObject();
						m_balloon.setVisibility(View.INVISIBLE);
					}
				}
				break;
				case __Const__._requestCode_FindRoute: // routing
				{
					
					// Route endpoints may have changed in the routing screen, so the icons and
					// balloon state refresh whatever the result.
					_UpdateContextMenuItem_From();
					_UpdateContextMenuItem_To();
					m_balloon._setFrom();
					m_balloon._setTo();
					
					if (resultCode == Activity.RESULT_OK) {
							
						Message msg=handler2.obtainMessage(__Const__._MSG_SELECT_ROUTEPOINT);
						msg.setData(data.getExtras());
						handler2.sendMessage(msg);
					}
					else {
						new DrawMap_Task(false,false).execute(null, null, null);
					}
				}
				
				break;
				case __Const__._requestCode_FullBalloon: // balloon fullscreen
					new DrawMap_Task(true,false).execute(null, null, null);
					break;
					
				default:
					break;
		
			}
	
	}
	
	/**
	 * Icon id 20 matches the route-start item created in _QuickAction_Init; a named start shows
	 * the filled icon, an empty name the blank one.
	 */
	private void _UpdateContextMenuItem_From() {
		
		int icon=(BGMapsApp.sInstance.m_CurrentRoute.m_Params.Begin.Name.length()>0) 
				? R.drawable.light_button_from : R.drawable.empty_menuitem;
		
		m_QA_bar.SetIcon(20,getResources().getDrawable(icon));
		
	}
	
	/**
	 * Same rule as the start item, for id 21 and the route end.
	 */
	private void _UpdateContextMenuItem_To() {
		
		int icon=(BGMapsApp.sInstance.m_CurrentRoute.m_Params.End.Name.length()>0) 
				? R.drawable.light_button_to : R.drawable.empty_menuitem;
		
		
		m_QA_bar.SetIcon(21,getResources().getDrawable(icon));
		
	}
	
	
	
   
   /**
    * The search key opens FindActivity; returning true marks the key handled even when data is not
    * loaded and nothing opens.
    */
   @Override
   public boolean onSearchRequested() {
	   __CallFindDialog();
	   return true;
   }
   
   private void __CallFindDialog() {
	   
	   if (!(BGMapsApp.sInstance.m_Data.IsInited())) return;
	   Intent intentSearch=new Intent(this,FindActivity.class);
       // Passes the current region alias and the service's ad flag to the search screen.
       intentSearch.putExtra("regonAlias", BGMapsApp.sInstance.m_currentPoint.GetRegionAlias());
       intentSearch.putExtra("showAds",BGMapsApp.sInstance.m_InfoFromService.ad3);
       startActivityForResult(intentSearch,__Const__._requestCode_FindActivity_);
   }
   
   private void StartRouteActivity() {
	
      Intent intentRouting=new Intent(this,FindRoute.class);
      intentRouting.putExtra("CurrentRegionAlias", BGMapsApp.sInstance.m_currentPoint.GetRegionAlias()); 
      startActivityForResult(intentRouting,__Const__._requestCode_FindRoute);
      
	}
   
   /**
    * The menu key opens preferences only while the on-screen menu button is enabled, which
    * _InitScreen_ does, and the key is consumed either way.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_MENU:
	        	if (m_btnFAKEMENU.isEnabled()) _ShowMenu_();
	            return true;	        
	    }
	    return super.onKeyDown(keyCode, event);
	}
    
   private void _ShowMenu_() {
	   if (BGMapsApp.sInstance.m_Data!=null) {
		   Intent intentPref=new Intent(this,KPreferences.class);
		   startActivityForResult(intentPref,__Const__._requestCode_Preferences);
	   }
   }
   
   /**
    * Zooms one level from a button: the current image is stretched as a preview, then redrawn.
    * Zooming out always refreshes objects; zooming in refreshes them only on entering city scale.
    */
   private void __MakeZoom(boolean zoomin) {
	   	
	   if (!(BGMapsApp.sInstance.m_Data.IsInited())) return;
		
		double mpp_old=BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid().MPP_Innacurate;
		boolean prevZoomLevelIsCity=BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid().IsCityScale();
		boolean complete_remeasurement=false;
		if (BGMapsApp.sInstance.m_Data.Zoom(zoomin)) {
			 if (!zoomin) complete_remeasurement=true; 
			 boolean currentZoomLevelIsCity=BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid().IsCityScale();
			___DrawMapAfterZoom(mpp_old,(complete_remeasurement || (!prevZoomLevelIsCity && currentZoomLevelIsCity)));
	     }
   }
   
   /**
    * Stretches the existing screen bitmap from the old scale mpp_old so the view changes at once,
    * then starts a redraw that replaces it; actualize decides whether objects are re-queried.
    */
   private void ___DrawMapAfterZoom(double mpp_old,boolean actualize) {
	   BitmapOperations.StretchScreen(BGMapsApp.sInstance.m_Data.m_ScreenCanvas,mpp_old);
	   __SetMapImage(BGMapsApp.sInstance.m_Data.m_ForScreenBMP);
	   __UpdateZoomControls();
	  	new DrawMap_Task(actualize,false).execute(null, null, null);
   }
  
   /**
    * If map data is already loaded, it skips the session and builds the screen; with no internet,
    * it shows the retry overlay. Otherwise a "BGMAPS" login type uses stored credentials when they
    * are filled, while any other type, missing credentials or an exception starts an anonymous
    * session; the result arrives in ProccessHandler_Refuse.
    */
   private void TryAutoLogin(String type) {
   
	   
	    K_log.i("MainScreen -> Attempt AutoLogin "+m_iCount);

	    
	    if (BGMapsApp.sInstance.m_Data.IsInited()) {
	    	
	    	K_log.i("MainScreen -> Attempt AutoLogin - forced to exit -> already logged -> proceed with initscreen "+m_iCount);
	    	m_bLoggedIn=true;
	    	m_no_net_layout.setVisibility(View.GONE);
	    	_InitScreen_();
	    	
	    	return;
	    	
	    }
	     
	    
	    if (!BGMapsApp.sInstance.InternetAvailable()) {
	    	m_no_net_layout.setVisibility(View.VISIBLE);
	    	K_log.i("MainScreen -> TryAutoLogin -> NO INTERNET CONNECTION "+m_iCount);
	    	m_bLoggedIn=false;
	    	return;
	    }
	  
	    try {
		    if (type.equalsIgnoreCase("BGMAPS")) {
		    	
		    	if (BGMapsApp.sInstance.m_LoggedUser.IsLoginDataFilled()) new ASync_AutoStartSession(this, handlerRefuse, BGMapsApp.sInstance.m_LoggedUser, "BGMAPS").execute(null, null, null);
		    	else new ASync_AutoStartSession(this, handlerRefuse, BGMapsApp.sInstance.m_LoggedUser, "ANONYMOUS").execute(null, null, null);
		    }
		    else
		    {
		    	new ASync_AutoStartSession(this, handlerRefuse, BGMapsApp.sInstance.m_LoggedUser, "ANONYMOUS").execute(null, null, null);
		    }
	    }
	    catch(Exception ex) {
	    	
			BGMapsApp.sInstance.getDefaultTracker().send(new HitBuilders.EventBuilder()
			.setCategory("exception")
			.setAction(ex.toString())
			.build());
	    	
	    	new ASync_AutoStartSession(this, handlerRefuse, BGMapsApp.sInstance.m_LoggedUser, "ANONYMOUS").execute(null, null, null);
	    }
	    
   }
   
   
   /**
    * Wires the screen once a session exists: captures any link from the launch intent, attaches
    * touch and button listeners, sizes the scale bar, creates the location manager and starts
    * DownloadInitialData_Task. Each call assigns the listeners again, replacing the earlier ones.
    */
   private void _InitScreen_() {
	   
	   K_log.i("_InitScreen_ "+m_iCount);
	   
	   // check the intent for a link to follow
		Intent intent = getIntent();
		if(intent!=null){
			Uri data = intent.getData();
			if (data!=null) {
					m_LinkToFollow=data.toString();
			}
		}
	   
	    m_Resources=new Holder(getResources());
	    m_TouchData=new TouchData();
	    img.setOnTouchListener(this);
 	    img.setScaleType(ImageView.ScaleType.CENTER);
	   
	    m_btnFAKEMENU.setEnabled(true);
	    m_btnFAKEMENU.setOnClickListener(new ImageButton.OnClickListener() { 
			
			public void onClick(View v) {
				if (!(BGMapsApp.sInstance.m_Data.IsInited())) return;
				_ShowMenu_();
			}
		});
	    
	    m_btnMyPlaces.setOnClickListener(new ImageButton.OnClickListener() { 
			
			public void onClick(View v) {
				if (!(BGMapsApp.sInstance.m_Data.IsInited())) return;
				startActivityForResult(new Intent(MainScreen.this,My.class),__Const__._requestCode_My);
			}
		});
	    
	    m_balloon.setVisibility(View.INVISIBLE);
	    m_balloon.setBalloonListener(this);
	    
	   
	    Point s=__SetScreenSize();
	    // The scale bar may take a quarter of the width in portrait and a fifth otherwise.
	    // Example: 480 px wide in portrait gives 120 px.
	    int max_bar_size=(getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ? s.x/4 : s.x/5;
	    _scale_control_=new K_ScaleControl(_scale_control_view_,max_bar_size);
   	    
   	    m_route_details.setOnClickListener(new View.OnClickListener()
		{ 
				
				public void onClick(View v) {
					
					if (!(BGMapsApp.sInstance.m_Data.IsInited())) return;
					
					  // With a valid route, the details dialog opens; otherwise the routing screen
					  // opens.
					  if (BGMapsApp.sInstance.m_CurrentRoute.IsValid()) {
						  new RoutingDetails(MainScreen.this, handler2, MainScreen.this).show();
					  }
					  else {
						  StartRouteActivity();
					  }
					 
				}
		});
   	    
   	   m_list_pois.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View v) {
				if (!(BGMapsApp.sInstance.m_Data.IsInited())) return;
				
				// the parking zones layer shows a legend instead of a list
				if (BGMapsApp.sInstance.m_currentLayer.Type==0 && BGMapsApp.sInstance.m_currentLayer.ID==123456789) {
					K_Dialogs.Legend(MainScreen.this,"Зони за паркиране","Синя зона: 2 лв/ч, SMS на 1302, до 2 часа \r\nРаботни дни: 8 - 19 ч, събота: 8 - 14 ч. \r\n\r\nЗелена зона: 1 лв/ч, SMS на 1303, до 4 часа.\r\nРаботни дни: 8 - 19 ч.");
				} else 
				{
					
					ArrayList<K3_Address> addr_list=new ArrayList<K3_Address>();
					ArrayList<POI_Extended> poi_list=new ArrayList<POI_Extended>();
					// Only layers of type 0 supply POIs; the address list passed here is always
					// empty.
					poi_list=(BGMapsApp.sInstance.m_currentLayer.Type==0) ? BGMapsApp.sInstance.m_POI_Manager.GetCurrentPOIs() : poi_list;
					SelectFromList sfl=new SelectFromList();
					sfl.Show(MainScreen.this, addr_list, poi_list, MainScreen.this.handler2);
					
				} 
			}
		});
   	    
   	   m_btnPOI.setOnClickListener(new View.OnClickListener() { 
			
			public void onClick(View v) {
				if (!(BGMapsApp.sInstance.m_Data.IsInited())) return;
				Intent intentSelectLayers=new Intent(MainScreen.this,SelectLayers.class);
				intentSelectLayers.putExtra("CityScale", BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid().IsCityScale());
				startActivityForResult(intentSelectLayers,__Const__._requestCode_SelectLayers);
			}
		});
	   	    
	   m_btnSearch.setOnClickListener(new View.OnClickListener()
			{ 
				
				public void onClick(View v) {
					__CallFindDialog();
			 }
		});
	   
	   // Toggles each control between visible and gone independently (the GPS button back to what
	   // the start chose from the hardware); the expand icon then follows the search button's state.
	   m_btnExpandColapse.setOnClickListener(new View.OnClickListener() { 
			
			public void onClick(View v) {
				
				m_btnSearch.setVisibility(m_btnSearch.getVisibility()==View.GONE ? View.VISIBLE : View.GONE);
				m_btnGPS.setVisibility(m_btnGPS.getVisibility()==View.GONE ? (m_LocationManager.GPSHardwareExist() ? View.VISIBLE : View.INVISIBLE) : View.GONE);
				m_btnPOI.setVisibility(m_btnPOI.getVisibility()==View.GONE ? View.VISIBLE : View.GONE);
				m_route_details.setVisibility(m_route_details.getVisibility()==View.GONE ? View.VISIBLE : View.GONE);
				m_btnFAKEMENU.setVisibility(m_btnFAKEMENU.getVisibility()==View.GONE ? View.VISIBLE : View.GONE);
				m_btnZoomIn.setVisibility(m_btnZoomIn.getVisibility()==View.GONE ? View.VISIBLE : View.GONE);
				m_btnZoomOut.setVisibility(m_btnZoomOut.getVisibility()==View.GONE ? View.VISIBLE : View.GONE);
				m_list_pois.setVisibility(m_list_pois.getVisibility()==View.GONE ? View.VISIBLE : View.GONE);
				m_btnMyPlaces.setVisibility(m_btnMyPlaces.getVisibility()==View.GONE ? View.VISIBLE : View.GONE);
				m_Weather.setVisibility(m_Weather.getVisibility()==View.GONE ? View.VISIBLE : View.GONE);
				m_Weather.getBackground().setAlpha(185);
				
				if (getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
					m_btnExpandColapse.setImageResource((m_btnSearch.getVisibility()==View.GONE) ? R.drawable.button_expand_v : R.drawable.button_colapse_v);
				else m_btnExpandColapse.setImageResource((m_btnSearch.getVisibility()==View.GONE) ? R.drawable.button_expand : R.drawable.button_colapse);
				
			}
	   });
	   
	   
	   m_btnGPS.setOnClickListener(new View.OnClickListener() { 
			
			public void onClick(View v) {
				
				__Proceed_GPS_Button(true);
				
			}
	   });
	   
	   m_btnZoomIn.setOnClickListener(new View.OnClickListener() { 
			
			public void onClick(View v) {
				__MakeZoom(true);
			}
	   });
	   	    
	   	    
	   m_btnZoomOut.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				__MakeZoom(false);
			}
      });
	        
	    	// Builds the quick-action bar at the default point, before the restored position is
	    	// known.
	    	Set_UI_DependingOnAnonymous(AppData.m_DefaultPoint);
		 
		// m_Weather is null until this line; onResume, onPause and the network handler check for
		// that.
		m_Weather=(WeatherView)findViewById(R.id.weather_control);
   
		   try {
			   
			   // The canvas is built before the download task starts, so the first redraw has a
			   // target.
			   __InitScreenSizeAndCanvas(); 
			   
			   new DownloadInitialData_Task().execute(null, null, null);

		   }
		   catch(Exception e) {
			   K_log.e(e.toString());
		   }
		   
		   // Created after the download task starts; ProccessHandler_Location ignores fixes that
		   // arrive before data is ready.
		   m_LocationManager=new K_LocationManager(m_locationHandler);
		   
		   // Without GPS hardware the button becomes INVISIBLE, which keeps its space, rather than
		   // GONE.
		   boolean has_GPS_hardware=m_LocationManager.GPSHardwareExist();
		   m_btnGPS.setVisibility(has_GPS_hardware ? View.VISIBLE : View.INVISIBLE);
		   m_btnGPS.setVisibility(has_GPS_hardware ? View.VISIBLE : View.INVISIBLE);
		   
		   View v_background=findViewById(R.id.m_main_zoom);
		   v_background.getBackground().setAlpha(165);
		   
		   m_Weather.getBackground().setAlpha(185);
		   
		   View v2_background=findViewById(R.id.m_main_buttons);
		   v2_background.getBackground().setAlpha(165);
	   
   }
   
	
   /**
    * Shows a progress dialog while it initialises map data from the service's last-update info and
    * the saved grid alias. It restores the saved position, or a linked object's position, and
    * zooms to the most detailed level. It then posts the zoom-control update, the first redraw
    * and, when a linked object was found, its display; weather polling starts when it finishes.
    */
   private class DownloadInitialData_Task extends AsyncTask<Integer, Integer, Integer>
	{ 
	    private ThinProgressDialog pd;
		
		@Override
		  protected void onPreExecute()
		  {
		    super.onPreExecute();
		    
		    pd=ThinProgressDialog.show(MainScreen.this, "");
		  }
		
		  @Override
		  protected void onPostExecute( Integer download_result )
		  {
		    super.onPostExecute(download_result);
		    
		    try {
		    	
		    	if (pd!=null) {
		    		pd.dismiss();
		    		pd=null;
		    	}
		    	
		    }
		    catch(Exception e) {
		    	e.printStackTrace();
		    }
		    
		    
		    	    
		    try {
		    	if (m_Weather!=null)  m_Weather.StartUpdater(MainScreen.this,300);
		    }
			 catch(Exception e) { e.printStackTrace(); }
		  }
		  
		  @Override
		  protected Integer doInBackground( Integer... params )
		  {
			  String follow_objectkey="";
			  
			  // Reset on the background thread; ProccessHandler_ExternalLink reads them only after
			  // the message at the end is posted.
			  m_follow_typeOBJ="";
			  m_follow_list=new LinkedHashMap<String,String>();
			  
			  try {
				  
				  K_Storage ks=new K_Storage();
				  // Falls back to the default grid and point when onPause has saved nothing.
				  String gridAlias=ks.GetString(GroupName.Map, "MapZ:",AppData.m_DefaultGridAlias);
				  double x=ks.GetDouble(GroupName.Map, "MapX:", AppData.m_DefaultPoint.X);
				  double y=ks.GetDouble(GroupName.Map, "MapY:", AppData.m_DefaultPoint.Y);
				  BGMapsApp.sInstance.m_Data.Init(BGMapsApp.sInstance.m_InfoFromService.LastUpdateRegions,BGMapsApp.sInstance.m_InfoFromService.LastUpdateGrids, 
						  						  gridAlias, getString(R.string.NewVersionFound), MainScreen.this);  
				  m_FocusCircle.SetPosition(BGMapsApp.sInstance.m_currentPoint.getPT(),BGMapsApp.sInstance.m_currentPoint.GetRegionAlias());
				  BGMapsApp.sInstance.m_AddressMarker.Clear();
				  
				  // if there is HYPERLINK
				  follow_objectkey = BaseElement.GetKeyFromURL(m_LinkToFollow);
				  m_LinkToFollow="";
				  if (follow_objectkey.length()>0) {
					  
					  m_follow_list=BGMapsApp.m_android_dataService.GetObjectFromLinkKey(follow_objectkey);
					  if (m_follow_list.containsKey("StructureType")) {
						  
						   m_follow_typeOBJ=m_follow_list.get("StructureType");
						   if (m_follow_typeOBJ!=null) {
							  // Double.parseDouble throws on a missing or malformed X or Y, and
							  // the catch then skips all of the repositioning below.
							  x=Double.parseDouble(m_follow_list.get("X"));
							  y=Double.parseDouble(m_follow_list.get("Y"));
						   }
					  }
					  
				  }
				  
				  if (BGMapsApp.sInstance.SetMapPosition2(new K3_DPoint(x,y))) m_Weather.Update();
				  // The start view is zoomed to the most detailed level after positioning.
				  BGMapsApp.sInstance.m_Data.ZoomToMostDetailed();
				  m_FocusCircle.SetPosition(new K3_DPoint(x,y),BGMapsApp.sInstance.m_currentPoint.GetRegionAlias());
				  BGMapsApp.sInstance.m_AddressMarker.Clear();
				  
			  }
			  catch(Exception e) {
				  K_log.e(e.toString());
			  }
			  
			  // These messages are sent even when initialisation failed; __UpdateZoomControls and
			  // DrawMap_Task both handle data that is not yet inited.
			  Message m=handler2.obtainMessage(__Const__._MSG_ZOOM_CONTROLS);
			  handler2.sendMessage(m);
			  handlerGetMap.sendEmptyMessage(0);
			  
			  // The object is shown only when the link yielded a key and a non-empty type.
			  if (follow_objectkey.length()>0 && m_follow_typeOBJ!=null && m_follow_typeOBJ.length()>0) handlerFollowOutsideLink.sendEmptyMessage(0);
				 			  
			  return 0;
		  }
	}
   
   /**
    * Renders one map frame in the background. It can re-query objects in view, which also sets the
    * POI list button, then loads cached tiles and shows them. It downloads missing tiles, draws
    * objects and the focus circle, shows the frame again, and can capture a balloon thumbnail. On
    * finishing it shows a warning with the number of expired tiles.
    */
   private class DrawMap_Task extends AsyncTask<Integer, Integer, Integer>
   {
	   	
	    /**
	     * POI list button state, captured before the run and restored after it; when objects are
	     * re-queried, it is replaced by whether any are on screen.
	     */
	    private boolean m_bPreviousListPOIsState;
	   	private final boolean m_bCreateThumbnail;
	   	private final boolean m_bActualizeObjects;
	   	/**
	   	 * Number of expired cached tiles from the cache lookup; 0 hides the old-map warning.
	   	 */
	   	private int m_nShowOldMapWarning;
	    
	    
	    public DrawMap_Task(boolean aobj,boolean create_thumbnail) {
	    	
	    	
	    	m_bCreateThumbnail=create_thumbnail;
	    	m_bActualizeObjects=aobj;
	    	m_nShowOldMapWarning=0;
	    }
	   	
	   	@Override
	   	  protected void onPreExecute()
	   	  {
	   	    super.onPreExecute();
	   	    
	   	   if (m_list_pois!=null) m_bPreviousListPOIsState=m_list_pois.isEnabled();
	   	    
	    }
	    
	    @Override
	    protected void onPostExecute( Integer download_result )
	    {
	      super.onPostExecute(download_result);
	      m_list_pois.setEnabled(m_bPreviousListPOIsState);
	     
	      m_tv_OldMap.setVisibility((m_nShowOldMapWarning>0) ? View.VISIBLE : View.INVISIBLE);
	      m_tv_OldMap.setText(Integer.toString(m_nShowOldMapWarning)+" фрагмента от картата са стари!");
	      
	    }
		  
	    @Override
	    protected Integer doInBackground( Integer... params )
	    {
	    		    	
	    	K_log.i("******************************DrawMap_Task!*********************************");
	    	
	    	if (!(BGMapsApp.sInstance.m_Data.IsInited())) return 0;
	    	
	    	// Starts empty, so a failed cache lookup still leaves a container for the download
	    	// step.
	    	K3_TilesContainer mc = new K3_TilesContainer(0, new Point[]{}, new Point[]{} );
	    	
	    	try {
	    		
	    		if (m_bActualizeObjects) {
	    			m_bPreviousListPOIsState=BGMapsApp.sInstance.m_Data.ActualizeObjectsOnScreen()>0;
	    		}
	    		
	    		// Button state must change on the UI thread, hence runOnUiThread.
	    		MainScreen.this.runOnUiThread(new Runnable() {
	    	          public void run() {
	    	        	  m_list_pois.setEnabled(m_bPreviousListPOIsState);
	    	          }
	    	     });
	    	}
	    	catch(Exception e) {
	    		K_log.e(e.toString());
	    	}
	    	
	    	m_nShowOldMapWarning=0;
	   		
	    	try { 
	    		
					mc=MapDownloader.GetMapFromCache(BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid(),BGMapsApp.sInstance.m_currentPoint.GetRegion());
					m_nShowOldMapWarning=mc.Expired;
	    				
    		}
	    	catch(Exception e) {
    			K_log.e(e.toString());
    		}
	    	
	    	handler2.sendEmptyMessage(__Const__._MSG_SET_MAP); // show the cached part before downloading the missing tiles
	    	
	    	try { 
	    			MapDownloader.GetMapFromService(mc.Missing,BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid());
	    	}
	    	catch(Exception e) {
	    		K_log.e(e.toString());
	    	}
	    	
	    	// Draws onto the shared screen canvas, so the second _MSG_SET_MAP shows the tiles
	    	// together with the objects.
	    	BGMapsApp.sInstance.m_Data.DrawObjects(m_FocusCircle,MainScreen.this);
	    	
	    	handler2.sendEmptyMessage(__Const__._MSG_SET_MAP);
	    	
	    	
	    	// The thumbnail is taken after the objects are drawn, so it includes them.
	    	if (m_bCreateThumbnail) BGMapsApp.sInstance.m_Data.m_ThumbnailForBalloonFullscreen=BitmapOperations.GetThumbnailFromMapCenter();
	    	
	    	return 0;
	    }
   }

   
   @Override
   public void onExecuteURL(String url,String autokey) {
	   
	   if (url==null) return;
	   if (url.length()==0) return;
	   
	   BGMapsApp.sInstance.getDefaultTracker().send(new HitBuilders.EventBuilder()
		.setCategory("execute_url")
		.setAction("url")
		.build());
		
	   String url2=(url.startsWith("http://") || url.startsWith("https://")) ? url : "http://"+url;
	   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url2)));
   }

   /**
    * Needs the network; the region alias comes from the quick-action bar's remembered click.
    */
   @Override
   public void onCreateLink(String header, String description, K3_DPoint location) {
        
	   if (!BGMapsApp.sInstance.InternetAvailable()) {
		        BGMapsApp.ShowNoInternet();
		        return;
       }
	   
	   OpenNewLink(location,BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid().OriginalAlias,m_QA_bar.GetRegionAlias(),header, description);
   }
   
   /**
    * Addresses get a newly created link for their point; other types are shared with link_key
    * passed as the share URL.
    */
   @Override
   public void onCreateAndShareLink(ElementType type,String link_key,String header, String description, K3_DPoint location) {
       
	   if (!BGMapsApp.sInstance.InternetAvailable()) {
		        BGMapsApp.ShowNoInternet();
		        return;
       }
	   
	   if (type==ElementType.Address) SharePosition(location,header,description);
	   else ShareExistingObject(location,header,description,link_key);
   
   }
   
   /**
    * Adds the current map centre, region and grid to the balloon's own bundle; on return, the
    * _requestCode_FullBalloon case redraws the map.
    */
   @Override
   public void onExpandBalloon(Bundle params) {
	   
	   Intent intentBalloon=new Intent(MainScreen.this,BalloonFullscreen.class);
	   params.putString("ObjectRegionAlias",BGMapsApp.sInstance.m_currentPoint.GetRegionAlias());
	   params.putDouble("X",BGMapsApp.sInstance.m_currentPoint.getPT().X);
	   params.putDouble("Y",BGMapsApp.sInstance.m_currentPoint.getPT().Y);
	   String gridAlias=BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid().OriginalAlias;
	   params.putString("ObjectGridAlias",gridAlias);
	   intentBalloon.putExtras(params);
	   startActivityForResult(intentBalloon,__Const__._requestCode_FullBalloon);
	   
   }

   /**
    * Balloon counterpart of the quick-action start item, using the caller's caption.
    */
   @Override
   public void onRouteFrom(String caption) {
	   
	   BGMapsApp.sInstance.m_CurrentRoute.m_Params.Begin=new RoutePoint(m_QA_bar.GetGeo(),caption,true);
	   _UpdateContextMenuItem_From();
	   m_balloon._setFrom();
	   if (BGMapsApp.sInstance.m_CurrentRoute.RoutePointsAreSet()) {
			StartRouteActivity();
	   }
	   else {
			new DrawMap_Task(false,false).execute(null, null, null);
	   }
	   
   }

   /**
    * Balloon counterpart of the quick-action end item, using the caller's caption.
    */
   @Override
   public void onRouteTo(String caption) {
	   
	   BGMapsApp.sInstance.m_CurrentRoute.m_Params.End=new RoutePoint(m_QA_bar.GetGeo(),caption,true);
	   _UpdateContextMenuItem_To();  
	   m_balloon._setTo(); 
	   if (BGMapsApp.sInstance.m_CurrentRoute.RoutePointsAreSet()) {
		   StartRouteActivity();
	   }
	   else {
		   new DrawMap_Task(false,false).execute(null, null, null);
	   }
	   
   }
	 
   
   /**
    * Blinking indicator shown while offline.
    */
   private ImageView m_NetStatus;
   private AnimationDrawable m_NetStatusFrameAnimation;
   
   @Override
   public void openFindRouteActivity() {
     StartRouteActivity();
   }
   
   /**
    * True shows and animates the offline blinker; false stops it and hides it.
    */
   private void _NetStatus(boolean bOn) {
	   
	   if (bOn) { 
		   m_NetStatus.setVisibility(View.VISIBLE);
		   	m_NetStatusFrameAnimation.start();
	   }
	   else { 
		   	m_NetStatusFrameAnimation.stop();
		   	m_NetStatus.setVisibility(View.INVISIBLE);
	   }
   }
  
   
   /**
    * White placeholder, used only when no saved "ground" snapshot exists.
    */
   private Bitmap __GetStartBitmap(Point s) {
	   Bitmap b=Bitmap.createBitmap(s.x,s.y,Bitmap.Config.RGB_565);
	   Canvas c=new Canvas(b);
	   c.drawColor(Color.WHITE);
	   return b;
		  
   }
   
   private void __SetMapImage(Bitmap b) {
	   img.setImageBitmap(b);
   } 
   
   /**
    * On regaining focus, the offline indicator is refreshed to cover changes made while another
    * screen was in front.
    */
   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    
	    if (hasFocus) { 
	    	boolean offline=!BGMapsApp.sInstance.InternetAvailable();
	    	_NetStatus(offline);
	    }
	    
	}
   
}
