/*
 * Writes a point into a Bundle under the keys X and Y, and reads it back.
 */
package com.mirivo.bgmaps.Definitions;

import android.os.Bundle;

import com.mirivo.bgmaps.K3.K3_DPoint;

class K_Bundle 
{

	public static K3_DPoint GetGeoPoint(Bundle b)
	{
		// Missing keys read as 0, and any exception, such as one from a null bundle, gives (0,0).
		try {
			return new K3_DPoint(b.getDouble("X"), b.getDouble("Y"));
		} catch (Exception e) {
			return new K3_DPoint(0, 0);
		}
	}
	
	
	public static boolean PutGeoPoint(K3_DPoint pt, Bundle b)
	{
		if (pt == null) return false;
		if (b == null) return false;
		
		b.putDouble("X", pt.X);	
		b.putDouble("Y", pt.Y);
		
		return true;
	}
}
