/*
 * Draws a point POI at its projected screen position, skipping it when off screen. It draws either
 * a bitmap icon scaled by the map zoom percentage or, with no icon, a circle sized from the shape
 * config and canvas density.
 */
package com.mirivo.bgmaps.POI;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.K3.DoubleRect;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.MapEngine.ScreenTransformations;

public class Figure_Point extends ShapeBase
{
	private final ShapeConfig m_shapeCfg;
	
	public Figure_Point(K3_DPoint center_l, DoubleRect bbox, ShapeConfig shapeCfg)
	{
		super(center_l, bbox);
		this.m_shapeCfg = shapeCfg;
	}
	
	@Override
	public void Draw(Canvas canvas, K3_Scale scale, Point pixelsize, K3_DPoint mapCenter_l, Bitmap poiIcon , Paint poiPaint,  boolean anchorCenter)
	{
		if (canvas == null) return;
		
		Point pixPos = ScreenTransformations.PixelsFromScreenTL(CenterPT, scale, pixelsize, mapCenter_l);
		if (!ScreenTransformations.InsideScreen(pixPos, pixelsize))
			return;

		if (poiIcon != null) DrawIcon (canvas, pixelsize, pixPos, poiIcon, anchorCenter, BGMapsApp.m_MapConfig.ZoomPercent);
		else
		{
			// Integer math multiplies before dividing, e.g. radius 5, density 480, ZoomPercent 200
			// gives 100*5*480/(240*200) = 5 pixels.
			int radiusdp = 100 * m_shapeCfg.radius * (int) canvas.getDensity() / (240 * BGMapsApp.m_MapConfig.ZoomPercent);
			canvas.drawCircle(pixPos.x, pixPos.y, radiusdp, poiPaint);
		}
	}

	private void DrawIcon(Canvas canvas, Point pixelsize, Point pixPos, Bitmap poiIcon, boolean anchorCenter, int zoom)
	{
		if (poiIcon == null)
			return;

		int w = poiIcon.getWidth() * 100 / zoom;
		int h = poiIcon.getHeight() * 100 / zoom;

		int left = pixPos.x - w / 2;
		int right = left + w;
		// With center anchoring the icon is centered on the point; otherwise its bottom edge sits
		// on the point, e.g. a 48x48 icon at zoom 200 becomes 24x24 and spans y-24 to y.
		int top = anchorCenter ? (pixPos.y - h / 2) : (pixPos.y - h);
		int bottom = anchorCenter ? (top + h) : (pixPos.y);

		Rect rect = new Rect(left, top, right, bottom);

		if (ScreenTransformations.InsideScreen(rect, pixelsize))
		{
			canvas.drawBitmap(poiIcon, null, rect, null);
		}
	}
}
