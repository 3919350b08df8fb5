/*
 * Keeps a shape's centre point and bounds and answers whether a coordinate lies within a given
 * distance of that centre.
 */
package com.mirivo.bgmaps.POI;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.mirivo.bgmaps.K3.DoubleRect;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Scale;

public class ShapeBase implements IShape {
	
	final K3_DPoint CenterPT;
	private final DoubleRect Bound;
	
	public ShapeBase(K3_DPoint PT,DoubleRect BOUND) {
		CenterPT=PT;
		Bound = BOUND;
	}
	
	/**
	 * X is passed as longitude and Y as latitude to Location.distanceBetween, and the metre
	 * distance must be strictly below dReach. An exact match of the centre returns true even for a
	 * zero reach, and an IllegalArgumentException counts as inside.
	 */
	@Override
	public boolean InsideDistance(K3_DPoint PT,double dReach) {

		if (K3_DPoint.IsNullOrEmpty(PT))
			return false;
		
		if (PT.X==CenterPT.X && PT.Y==CenterPT.Y)
			return true;

		try {			
			float[] fResult = {9999999};			
			Location.distanceBetween(PT.Y,PT.X, CenterPT.Y, CenterPT.X, fResult);
			return fResult[0] < dReach;
		} catch (IllegalArgumentException e) {
			return true;
		}

	}

	@Override
	public void Draw(Canvas canvas,
			K3_Scale scale, Point pixelsize,
			K3_DPoint mapCenter_l, Bitmap poiIcon, Paint poiPaint,boolean anchorCenter) {
		
	}

}
