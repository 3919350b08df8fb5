/*
 * Polyline POI shape parsed from WKT once at construction. Draw reprojects the vertices into a
 * reused pixel buffer and strokes them as an open Path; InsideDistance reports whether a point
 * comes within range of any segment.
 */
package com.mirivo.bgmaps.POI;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.mirivo.bgmaps.Definitions.Calculations;
import com.mirivo.bgmaps.K3.DoubleRect;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.MapEngine.ScreenTransformations;

public class Figure_Polyline extends ShapeBase
{
	private final K3_DPoint[] Locations;
	private final Point[] pixLocations;
	private final Paint m_paintBorder;
	private final Path m_path;
	
	
	public Figure_Polyline(K3_DPoint center_l, DoubleRect bbox, String geomWKT, ShapeConfig shapeCfg)
	{
		super(center_l, bbox);
		Locations = WellKnownText.ParsePolyline(geomWKT).contur;
		pixLocations = new Point[Locations.length];
		m_path = new Path();
		m_paintBorder = new Paint();
		m_paintBorder.setColor(shapeCfg.contur_color);
		m_paintBorder.setStyle(Paint.Style.STROKE);
		m_paintBorder.setStrokeWidth(shapeCfg.contur_width);
		m_paintBorder.setAlpha(shapeCfg.contur_alpha);
	}
	@Override
	public void Draw(Canvas canvas, K3_Scale scale, Point pixelsize, K3_DPoint mapCenter_l, Bitmap poiIcon, Paint poiPaint, boolean anchorCenter)
	{
		if (canvas == null) return;	
		
		ScreenTransformations.PixelsFromScreenTL(Locations, scale, pixelsize, mapCenter_l, pixLocations);
		m_path.rewind();
		// The path is never closed, so the last vertex is not joined back to the first.
		m_path.moveTo(pixLocations[0].x, pixLocations[0].y);
		for (int i = 0; i < pixLocations.length; i++)
		{
			m_path.lineTo(pixLocations[i].x, pixLocations[i].y);
		}
		
		canvas.drawPath(m_path, m_paintBorder);
		
	}

	/**
	 * 
	 * @param pt - item geometry
	 * @param r - range
	 * @return true if pt is closer than r to a segment of the line
	 */
	@Override
	public boolean InsideDistance(K3_DPoint pt, double r)
	{
		if (K3_DPoint.IsNullOrEmpty(pt)) return false;
		if (Locations.length == 0) return false;
		// A single vertex forms no segment, so the ShapeBase distance check is used instead.
		if (Locations.length == 1) return super.InsideDistance(pt, r);
		try
		{
			for (int i= 1; i< Locations.length; i++)
			{
				K3_DPoint start_pt = Locations[i-1];
				K3_DPoint end_pt = Locations[i];
				// Each consecutive vertex pair is one segment; pt is measured against the point
				// Calculations.PerpendicularCoordinates returns, and the first segment closer than
				// r ends the search.
				K3_DPoint estimate_pt = Calculations.PerpendicularCoordinates(pt, start_pt, end_pt);
				double distance = Calculations.Distance(pt, estimate_pt);
				if (distance < r) return true;
			}
		}
		catch (Exception e)
		{
		}
		// Reached when no segment is in range, and also when a calculation threw, since exceptions
		// are swallowed above.
		return false;
	}
}
