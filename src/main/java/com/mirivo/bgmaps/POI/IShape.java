/*
 * Contract for drawable POI geometry: Draw renders onto a canvas for a given scale and map center,
 * and InsideDistance hit-tests a map point against a range.
 */
package com.mirivo.bgmaps.POI;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Scale;

interface IShape
{
	public void Draw(Canvas canvas, K3_Scale scale, Point pixelsize, K3_DPoint mapCenter_l, Bitmap poiIcon, Paint poiPaint, boolean anchorCenter);
	public boolean InsideDistance(K3_DPoint pt,double r);
}
