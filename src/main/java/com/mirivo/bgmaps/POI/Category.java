/*
 * Immutable description of a POI category, except for Icon, which can be assigned after
 * construction; NewCategory derives a copy carrying a new icon, VIP flag and anchor mode.
 */
package com.mirivo.bgmaps.POI;

import android.graphics.Bitmap;

public class Category
{
	public final int Id;			//IdCategory
	public final String Name;				//Name
	/**
	 * When above zero, Manager lists a copy of this category for editing whose Id is this value.
	 */
	public final int Edit;			//Edit_idCategory
	public final boolean CityList;			//City_list
	public final boolean BGList;			//BG_list
	public Bitmap Icon;				//icon Bitmap , set externaly
	public final boolean VIP;			//VIP
	public final boolean IconAnchorCenter;	//icon_anchor
	
	public Category(int Id, String Name, int Edit, boolean CityList, boolean BGList, Bitmap Icon, boolean IconAnchorCenter, boolean VIP)
	{
		this.Id = Id;
		this.Name = Name;
		this.Edit = Edit;
		this.CityList = CityList;
		this.BGList = BGList;
		this.Icon = Icon;
		this.VIP = VIP;
		this.IconAnchorCenter = IconAnchorCenter;
	}
	
	public Category NewCategory(Bitmap icon,  boolean isVIP, boolean iconAnchorCenter)
	{
		return new Category(Id, Name, Edit, CityList, BGList, icon, iconAnchorCenter,isVIP);
	}
}
