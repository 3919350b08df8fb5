/*
 * Holds the data shown in an info balloon and copies it to and from a Bundle so it can be passed
 * between Android components. ToBundle and FromBundle use the same string keys, and the location
 * is stored as two doubles "X" and "Y". Changing a key on one side only breaks the round trip.
 */
package com.mirivo.bgmaps.customcontrols;

import android.os.Bundle;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.ObjectsBase.BaseElement;
import com.mirivo.bgmaps.ObjectsBase.ElementType;

public class K_BalloonObject {

	public final String Header;
	public final String Description;
	public final ElementType Type;
	/**
	 * Unlike the other fields, this one is not final and can be reassigned after construction.
	 */
	public String BGmapsLink;
	public final String ExternalLink;
	public final K3_DPoint Location;

	public K_BalloonObject(String header, String descr, ElementType type, String bgMapsLink, String externalLink, K3_DPoint location){
		Header = header;
		Description = descr;
		Type = type;
		BGmapsLink = bgMapsLink;
		ExternalLink= externalLink;
		Location=location;
	}
	
	/**
	 * The Type string goes back through BaseElement.StringToElementType, so it must be in the form
	 * that ToBundle writes with toString().
	 */
	public static K_BalloonObject FromBundle(Bundle myBundle){		
		return new K_BalloonObject(
				myBundle.getString("Header"),
				myBundle.getString("Description"),
				BaseElement.StringToElementType(myBundle.getString("Type")),
				myBundle.getString("BGmapsLink"),
				myBundle.getString("ExternalLink"),
				new K3_DPoint(myBundle.getDouble("X"), myBundle.getDouble("Y")));					  
	}
	
	/**
	 * Type and Location are dereferenced, so both must be non-null before this is called.
	 */
	public Bundle ToBundle(){
		Bundle myBundle= new Bundle();		
		myBundle.putString("Header",this.Header);
		myBundle.putString("Description", this.Description);
		myBundle.putString("Type", this.Type.toString());
		myBundle.putString("BGmapsLink", this.BGmapsLink);
		myBundle.putString("ExternalLink", this.ExternalLink);
		myBundle.putDouble("X", this.Location.X);
		myBundle.putDouble("Y", this.Location.Y);	
		return myBundle;
	}
	
	
}
