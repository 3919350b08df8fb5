/*
 * Central POI store for the map. The constructor builds category views from a ListsContainer and
 * adds two hardcoded categories. LoadVisibleObjects replaces the current POI list for the selected
 * layer, and Draw and POIsByDistance render and hit-test that list while locking on it. A separate
 * list of the user's own POIs is loaded and edited through BGMapsApp's data service, and the icon
 * setting is read from K_Storage and written back by ShowIcon_Save.
 */
package com.mirivo.bgmaps.POI;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.SparseArray;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.Config.GroupName;
import com.mirivo.bgmaps.Config.K_Storage;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.K3.SelectedLayer;
import com.mirivo.bgmaps.PolyShit;
import com.mirivo.bgmaps.ResourceContainer.Holder;
import com.mirivo.bgmaps.VeloShit;
import com.mirivo.bgmaps.develop.K_log;

import java.util.ArrayList;
import java.util.List;

public class Manager
{
	/**
	 * Storage key under GroupName.POI_cfg for m_bDrawPoiIcon.
	 */
	private static final	String __Icon__ = "POI_UseIcon";
	
	/*SETTINGS*/	
	public boolean m_bDrawPoiIcon = true;
	 
	/*DATAVIEW*/
	public final ArrayList<Category> m_CategoriesDataView;

	/*EDIT*/
	public final ArrayList<Category> m_CategoriesForEdit;
	
	/*LISTOFSHAPES*/
	private final ArrayList<POI_Extended> m_POIs;
	private final ArrayList<POI_Extended> m_MyPOIs;
	
	/*PARKING*/
	private PolyShit m_ParkingShit;
	
	/*VELOALEI*/
	private VeloShit m_Veloalei;
	
	/*VIP*/	
	public final SparseArray<Bitmap> m_Vip;
	
	/**
	 * Same list object as in the ListsContainer passed in, so Ids appended by the constructor also
	 * appear there.
	 */
	public final List<Group> m_Groups;
	
	private final Paint m_paintRed;
	private final Paint m_paintYellow;
	
	public Manager(ListsContainer lists, K_Storage storage)
	{
		/*SETTINGS*/
		K_Storage config = new K_Storage();
		m_bDrawPoiIcon = config.GetBoolean(GroupName.POI_cfg, __Icon__, true);
				
		/*CATEGORIES*/
		List<Category> Cls = lists.Categories;
		int nClCount = Cls.size();
		
		/*DATAVIEW*/
		m_CategoriesDataView = new ArrayList<Category>(nClCount);

		/*EDIT*/
		m_CategoriesForEdit = new ArrayList<Category>(20);

		/*LISTOFSHAPES*/
		m_POIs = new ArrayList<POI_Extended>();
		m_MyPOIs = new ArrayList<POI_Extended>();

		/*VIP*/
		m_Vip	= new SparseArray<Bitmap>();
		
		/*GROUPS+CATEGORIES*/
		m_Groups = lists.Groups;
		Category	c;
		
		
		//FILL DATA VIEW COLLECTIONS
		c	= null;
		for (int i = 0; i < nClCount; i++)
		{
			c = Cls.get(i);
			m_CategoriesDataView.add(c);
			
			// Categories with Edit above zero are also offered for editing as a copy whose Id is
			// the Edit value, e.g. Id 12 with Edit 7 yields an edit entry with Id 7.
			if (c.Edit > 0)
			{
				m_CategoriesForEdit.add(new Category(c.Edit, c.Name, c.Edit, c.CityList, c.BGList, c.Icon, c.IconAnchorCenter, c.VIP));
			}
		}
		
		// hardcoded categories: parking zones and bicycle lanes
		Category category = new Category(123456789, "Зони за паркиране", 0, true, false, null, true, false);
		m_CategoriesDataView.add(category);
		// Requires at least one group whose Categories list accepts additions; both hardcoded Ids
		// go into the first group.
		m_Groups.get(0).Categories.add(123456789);
		
		category = new Category(123456790, "Велоалеи", 0, true, false, null, true, false);
		m_CategoriesDataView.add(category);
		m_Groups.get(0).Categories.add(123456790);

		m_paintRed = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_paintRed.setColor(0xffff0000);
		m_paintRed.setAlpha(129);
		
		m_paintYellow = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_paintYellow.setColor(0xffffff00);
		m_paintYellow.setAlpha(129);
	}

	public void ShowIcon_Save()
	{
		K_Storage cg = new K_Storage();
		cg.PutBoolean(GroupName.POI_cfg, Manager.__Icon__, this.m_bDrawPoiIcon);
	}
	
	public void ClearStoredData()
	{
		this.m_bDrawPoiIcon = true;
		ShowIcon_Save();
	}
	
	
	public Category getViewCategoryById(int idCategory)
	{
		Category cat=null;
		for (int i=0; i < m_CategoriesDataView.size(); i++)
		{
			cat= m_CategoriesDataView.get(i);
			// Linear search over the data view, which also covers the two hardcoded categories;
			// null when no Id matches.
			if(cat.Id== idCategory) return cat;
		}
		return null;
	}

	public ArrayList<POI_Extended> GetCurrentPOIs()
	{
		// Returns the live list itself, so changes made by SetPOIs and ClearPOIs show through it.
		return m_POIs;		
	}

	public boolean EditMyPOI(POI_Extended newPoi)
	{
		for (int i = 0; i < m_MyPOIs.size(); i++)
		{
			POI_Extended poi = m_MyPOIs.get(i);
			if (poi.Id == newPoi.Id)
			{
				//save new POI
				boolean result = BGMapsApp.m_android_dataService.EditMyPOI(newPoi);
				if (!result) return result;
				m_MyPOIs.remove(i);
				m_MyPOIs.add(i, newPoi);
				return true;
			}
		}
		return false;
	}
	
	public void DeleteMyPOIFromServer(int poiId)
	{
		for (int i = 0; i < m_MyPOIs.size(); i++)
		{
			POI_Extended poi = m_MyPOIs.get(i);
			if (poi.Id == poiId)
			{
				//delete POI on the server
				BGMapsApp.m_android_dataService.DeleteMyPOI(poiId);
				return;
			}
		}
		return;
	}
	
	public void DeleteMyPOIFromLocalCollection(int poiId)
	{
		for (int i = 0; i < m_MyPOIs.size(); i++)
		{
			POI_Extended poi = m_MyPOIs.get(i);
			if (poi.Id == poiId)
			{
				//remove POI from the local list
				m_MyPOIs.remove(i);
				return;
			}
		}
		return;
	}
	
	public void LoadMyPOIsFromService()
	{
		// A null result from the service leaves the list empty, because SetMyPOIs clears it first.
		ArrayList<POI_Extended> pois = BGMapsApp.m_android_dataService.GetMyPOIs(10000, 1);
	
		//load my POIs into memory
		SetMyPOIs(pois);
	}

	public ArrayList<POI_Extended> GetMyPOIs()
	{
		if (m_MyPOIs == null) return new ArrayList<POI_Extended>();
		else return m_MyPOIs;
	}
	
	private int SetPOIs(ArrayList<POI_Extended> POIs)
	{
		// A null list leaves the current POIs untouched and reports zero loaded.
		if (POIs == null) return 0;
		
		synchronized (m_POIs)
		{
			// Clearing and refilling under the lock keeps Draw and POIsByDistance from seeing a
			// partly replaced list.
			this.m_POIs.clear();
			this.m_POIs.addAll(POIs);
		}
		return m_POIs.size();
	}
	
	private void SetMyPOIs(ArrayList<POI_Extended> POIs)
	{
		m_MyPOIs.clear();
		if (POIs != null) m_MyPOIs.addAll(POIs);
	}
	
	public void ClearPOIs()
	{
		synchronized(m_POIs)
		{
			this.m_POIs.clear();
		}
	}
	
	public void ClearMyPOIs()
	{
		m_MyPOIs.clear();
	}

	public void Draw(Canvas canvas, K3_Scale scale, Point pixelsize, K3_DPoint mapCenter_l, int currentLevel, Bitmap poiIcon, boolean anchorCenter)
	{
		if (canvas == null || scale == null) return;
		synchronized(m_POIs)
		{	
			POI_Extended p;
			try
			{	
				for (int i = 0; i < m_POIs.size(); i++)
				{
					p = m_POIs.get(i);
					if (p != null) p.Draw(canvas, scale, pixelsize, mapCenter_l, poiIcon, anchorCenter,  Holder.paintBlueObject , currentLevel);
				}
			}
			catch (Exception e)
			{
				// An exception stops drawing the remaining POIs for this frame and is only logged.
				K_log.e(e.toString());;
			}
		}
	}
	
	public List<POI_Extended> POIsByDistance(K3_DPoint pt, double r)
	{
		List<POI_Extended> result = new ArrayList<POI_Extended>();
		synchronized (m_POIs)
		{
			try{
				for (POI_Extended po : m_POIs)
				{
					if (po == null) continue;
					// The range test is left to each POI; if one throws, the exception is logged
					// and the matches found so far are returned.
					if (po.InsideDistance(pt,  r))
					{
						result.add(po);
					}
				}
			}
			catch(Exception e)
			{
				K_log.e(e.toString());
			}
			
		}
		return result;
	}
	
	private boolean HardcodedCategory()
	{
		// True only when the selected layer is a POI layer whose Id is one of the two hardcoded
		// category Ids added in the constructor.
		return  (BGMapsApp.sInstance.m_currentLayer.Type == SelectedLayer.Type_POI) 
				&& ((BGMapsApp.sInstance.m_currentLayer.ID == 123456789) ||  (BGMapsApp.sInstance.m_currentLayer.ID == 123456790));
	}
	
	public int LoadVisibleObjects(int zoom, String xmlpois, K3_DPoint topLeft_l, K3_DPoint botRight_l, boolean isCity)
	{
		int nObjectsLoaded = 0;
		
		if(HardcodedCategory())
		{
			// Hardcoded layers are served from PolyShit or VeloShit instances that are created on
			// first use and then kept.
			if(123456789 == BGMapsApp.sInstance.m_currentLayer.ID)
			{
				if (m_ParkingShit == null) m_ParkingShit =  new PolyShit();
				return	 SetPOIs(m_ParkingShit.GetCopy());
			}
			else if(123456790 == BGMapsApp.sInstance.m_currentLayer.ID)
			{
				if (m_Veloalei == null) m_Veloalei =  new VeloShit();
				return	 SetPOIs(m_Veloalei.GetCopy());
			}
		}
		
		Category obj	= getViewCategoryById(BGMapsApp.sInstance.m_currentLayer.ID);
		// A category loads only when it is listed for the current context: CityList when isCity,
		// BGList otherwise; e.g. a category with CityList false loads nothing in a city.
		if(obj != null && (isCity && obj.CityList ||!isCity && obj.BGList))
		{
			ArrayList<Integer> categories = new ArrayList<Integer>();
			categories.add( BGMapsApp.sInstance.m_currentLayer.ID );
			// The service is asked for this one category within the rectangle between the two
			// corner points, and the result replaces the current POIs.
			ArrayList<POI_Extended> POIs = BGMapsApp.m_android_dataService.GetPOIs(categories, topLeft_l, botRight_l);
			return SetPOIs(POIs);
		}
		// Zero when the layer matches no known category or is not listed for this context; m_POIs
		// then keeps its previous contents.
		return nObjectsLoaded;
	}
}
