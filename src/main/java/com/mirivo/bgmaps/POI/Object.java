/*
 * A point of interest that adds a category id and a fallback category name to the base element,
 * and flattens itself into a Bundle. A key/value attribute map is parsed into a temporary object
 * that is converted straight to a Bundle. ToBundle2 adds the category fields and the balloon
 * strings as they are computed at conversion time. The balloon header looks up the current
 * category through the app-wide POI manager, so BGMapsApp.sInstance must be set up before
 * conversion.
 */
package com.mirivo.bgmaps.POI;

import android.os.Bundle;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.ObjectsBase.BaseElement;
import com.mirivo.bgmaps.ObjectsBase.ElementType;
import com.mirivo.bgmaps.develop.K_log;

import java.util.LinkedHashMap;

public class Object extends BaseElement {
	
    public final int CategoryId; 
    public final String CategoryName;
    
    
    /**
     * Copies all fields of src but takes the new category name. The category id is kept, so the
     * balloon header still prefers the live category's name when the manager knows it.
     */
    public Object (Object src, String categoryName)      // Constructor for Filtering POIs
    {
    		this(
    				src.CategoryId, 
    				categoryName,
    				src.Id,
    				src.Key,
    				src.Header,
    				src.Description,
    				src.ExternalLink,
    				src.Location,
    				src.RegionAlias
    				);
    }

    public Object (int category, String categoryName, int pointId, String linkKey, String header, String description, String ext_link, K3_DPoint position, String regionAlias)
    {
    		super(ElementType.POI, pointId, linkKey, position, header, description, ext_link, regionAlias);
    		this.CategoryId = category; 
    		this.CategoryName = categoryName;
    }
    
    
    // construct object form key&value list
    public static Bundle BundleFromKeyValueList (LinkedHashMap<String, String> attrs)
    {
    	Bundle result = null;
    	// A missing or malformed CategoryId, Id, X or Y makes parseInt or parseDouble throw; it is
    	// logged here and null is returned, so callers must check for null. X becomes the
    	// longitude and Y the latitude, while the category name and region alias stay empty.
    	try
    	{
			int category = Integer.parseInt(attrs.get("CategoryId"));
			int pointId = Integer.parseInt(attrs.get("Id"));
	    	
	    	String linkKey = attrs.get("LinkKey");
	    	String header = attrs.get("Name");
	    	String description = attrs.get("Description");
	    	
	    	double lon = Double.parseDouble(attrs.get("X"));
	    	double lat = Double.parseDouble(attrs.get("Y"));
	    	
	    	String ext_link = attrs.get("Link");
	    	
	    	
	    	Object o = new Object(category,"",pointId, linkKey, header, description, ext_link, new K3_DPoint (lon,lat),"");
	    	result = o.ToBundle2();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		K_log.e(e.toString());
    	}
    	
    	return result;
    }
    
    
   
	// convert to Bundle
	public Bundle ToBundle2()
	{
		Bundle result = super.ToBundle2();
		result.putInt("CategoryId", this.CategoryId);
		result.putString("CategoryName", this.CategoryName);

		// The balloon strings are stored as computed now, so a later category rename does not
		// reach this Bundle.
		result.putString("Baloon_HeaderString", GetBaloon_HeaderString());
		result.putString("Baloon_DescriptionString", GetBaloon_DescriptionString());
		
		return result;
	}
	
	
	// we need return the Catalog name and POI name
	public String GetBaloon_HeaderString()
	{
		// Starts from the stored name and replaces it with the current category's Name when that
		// is non-null. For example, a category named Food and a header Cafe give "Food: Cafe".
		String catName = CategoryName;
		{
			Category cat = BGMapsApp.sInstance.m_POI_Manager.getViewCategoryById(CategoryId);
			if (cat != null){
				if (cat.Name != null){
					catName = cat.Name;
				}
			}
		}
	
		return catName + ": " + this.Header;
	}
	
	public String GetBaloon_DescriptionString()
	{
		return Description;
	}

}
