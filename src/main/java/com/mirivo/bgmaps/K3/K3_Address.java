package com.mirivo.bgmaps.K3;

import android.os.Bundle;

import com.mirivo.bgmaps.ObjectsBase.BaseElement;
import com.mirivo.bgmaps.ObjectsBase.ElementType;
import com.mirivo.bgmaps.develop.K_log;
import com.mirivo.bgmaps.routing.K_Enum;

import java.util.LinkedHashMap;

public class K3_Address extends BaseElement
{
	public K3_Address(K3_DPoint dpt, String Name, String Description, int Distance, String IconBlob, String DefaultIconAlias 
			, String ID, int Direction)
	{
		super(ElementType.Address, 0, ID, dpt, _constructHeader(Name, Distance, Direction), Description, IconBlob, DefaultIconAlias);
	}	
	
	
	public Bundle ToBundle2() {
		return super.ToBundle2();
	}	
	
	
	/**
	 * X and Y are required. A missing or non-numeric value is logged and returns null, so callers
	 * must handle null. Distance and Direction default to 0. Name goes into the header, Link
	 * becomes the icon blob, and Alias becomes the default icon alias.
	 */
	public static Bundle BundleFromKeyValueList(LinkedHashMap<String, String> m)
	{
		try {
			final double X = Double.parseDouble(m.get("X"));
			final double Y = Double.parseDouble(m.get("Y"));
			final String Name = m.get("Name");
			final String Description = m.get("Description");
			final String Alias = m.get("Alias");
			final String Blob = m.get("Link");
			final String ID = m.get("LinkKey");
			
			final String s1 = m.get("Distance");
			final int Distance = (s1 == null ? 0 : Integer.parseInt(s1));
		
			final String s2 = m.get("Direction");
			final int Direction = (s2 == null ? 0 : Integer.parseInt(s2));
			
			K3_Address a = new K3_Address(new K3_DPoint(X, Y), Name, Description, Distance, Blob, Alias, ID, Direction);
			
			return a.ToBundle2();	
			
		} catch (Exception e) {
			K_log.e(e.toString());
		}
		
		return null;
	}
	

	/**
	 * Distances under 10 show only the name. Otherwise the text holds the distance in meters, the
	 * direction and the name. For example, 120 produces "120м." followed by the direction.
	 */
	private static String _constructHeader(String Name, int Distance, int Direction)
	{
		String header = "";
		
		if (Distance < 10) header = Name;
		else header = "Позиция на " + Distance + "м. " + K_Enum.DirectionToString(Direction) + " от " + Name;
	
		return header;
	}
}
