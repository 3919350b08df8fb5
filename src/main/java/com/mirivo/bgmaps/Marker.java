package com.mirivo.bgmaps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.MapEngine.ScreenTransformations;

/**
 * Map marker drawn at a location, as an icon or, without an icon, as a red circle.
 * Its size is scaled by the configured zoom percent.
 */
public class Marker {
	
	private final Bitmap Icon;
	
	private K3_DPoint Location;
	
	private final Paint m_paintRed;
	
	public Marker(Bitmap icon) {
		Icon = icon;
		Location = null;
		m_paintRed = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_paintRed.setColor(Color.RED);
		// An alpha of 129 out of 255 draws the circle about half transparent.
		m_paintRed.setAlpha(129);
	}
	
	/**
	 * Set location for marker.
	 * @param location
	 */
	public void Set(K3_DPoint location) {
		Location = location;
	}
	
	/**
	 * Clear marker location.
	 */
    public void Clear() {
        Location = null;
    }
    
	/**
	 * Draw marker on the canvas if its location is on screen. The icon is centered on the point
	 * when TopScreenIndicator is set, otherwise its bottom center is at the point.
	 */
	public void Draw(Canvas canvas, K3_Scale scale, Point screenSize, K3_DPoint currentPoint, int DefaultDiameter, boolean TopScreenIndicator) {
		
		if (Location == null) {
			return;
		}
		if (canvas == null) return;

        Point point = ScreenTransformations.PixelsFromScreenTL(Location, scale, screenSize, currentPoint);
        
        if (!ScreenTransformations.InsideScreen(point, screenSize)) return;
		
		if (Icon != null) {
			
			// Size shrinks as ZoomPercent grows. A 32 px icon at ZoomPercent 200 is drawn 16 px
			// wide. A ZoomPercent of 0 throws ArithmeticException.
			int W = (Icon.getWidth() * 100) / BGMapsApp.m_MapConfig.ZoomPercent;
			int H = (Icon.getHeight() * 100) / BGMapsApp.m_MapConfig.ZoomPercent;

			int x = point.x - W / 2, y = TopScreenIndicator ? point.y - H / 2 : point.y - H;
			Rect iconRect = new Rect(x, y, x + W, TopScreenIndicator ? y + H : point.y);
			
			// The icon is skipped entirely unless its whole rectangle is on screen, even though
			// its anchor point passed the check above.
			if (ScreenTransformations.InsideScreen(iconRect, screenSize))
			    canvas.drawBitmap(Icon, null, iconRect, null);
			
			
		} else {
			// Scaled by ZoomPercent the same way as the icon.
			int diameter = (DefaultDiameter * 100) / BGMapsApp.m_MapConfig.ZoomPercent;			
			canvas.drawCircle(point.x, point.y, diameter / 2, m_paintRed);
			
		}
	}

	

}
