/*
 * Polygon POI shape whose outer contour and hole rings are parsed once from WKT. Draw reprojects
 * them to pixels on every call into a reused Path, which is filled and then stroked with paints
 * built from ShapeConfig. InsideDistance tests containment by counting ray crossings against the
 * contour and each hole.
 */
package com.mirivo.bgmaps.POI;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.mirivo.bgmaps.K3.DoubleRect;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.MapEngine.ScreenTransformations;

import java.util.ArrayList;

public class Figure_Polygon extends ShapeBase
{
	private final K3_DPoint[] Contur;
	/**
	 * Reused pixel buffer sized to Contur and refilled by ScreenTransformations on every Draw.
	 */
	private final Point[] pixContur;
	private final ArrayList<K3_DPoint[]> Holes;
	private final Paint m_paintBorder;
	private final Paint m_paintFill;
	private final Path m_path;
	
	public Figure_Polygon(K3_DPoint center_l, DoubleRect bbox, String geomWKT, ShapeConfig shapeCfg)
	{
		super(center_l, bbox);

		PolygonGeometryContainer pgc = WellKnownText.ParsePolygon(geomWKT);
		Contur = pgc.contur;
		Holes = pgc.holes;
		pixContur = new Point[Contur.length];
		
		m_paintBorder = new Paint();
		m_paintBorder.setColor(shapeCfg.contur_color);
		m_paintBorder.setStyle(Paint.Style.STROKE);
		m_paintBorder.setStrokeWidth(shapeCfg.contur_width);
		m_paintBorder.setAlpha(shapeCfg.contur_alpha);
		
		m_paintFill = new Paint();
		m_paintFill.setColor(shapeCfg.fill_color);
		m_paintFill.setStyle(Paint.Style.FILL);
		m_paintFill.setAlpha(shapeCfg.fill_alpha);
		
		m_path = new Path();
	}
	
	@Override
	public void Draw(Canvas canvas, K3_Scale scale, Point pixelsize, K3_DPoint mapCenter_l, Bitmap poiIcon, Paint poiPaint, boolean anchorCenter)
	{
		if (canvas == null) return;
		ScreenTransformations.PixelsFromScreenTL(Contur, scale, pixelsize, mapCenter_l, pixContur);
		// rewind drops the previous frame's geometry but keeps the Path's allocated storage.
		m_path.rewind();
		m_path.moveTo(pixContur[0].x, pixContur[0].y);
		for (int i = 0; i < pixContur.length; i++)
		{
			m_path.lineTo(pixContur[i].x, pixContur[i].y);
		}
		m_path.close();
		
		for (K3_DPoint[] hol : Holes)
		{
			//convert to pixels using transformations
			//add contur of hole to the path
			// Hole buffers are allocated on each draw, unlike the contour buffer.
			Point[] pixHol = new Point[hol.length];
			ScreenTransformations.PixelsFromScreenTL(hol, scale, pixelsize, mapCenter_l, pixHol);
			m_path.moveTo(pixHol[0].x, pixHol[0].y);
			for (int i = 0; i < pixHol.length; i++)
			{
				m_path.lineTo(pixHol[i].x, pixHol[i].y);
			}
			m_path.close();
		}
		
		// Under the even-odd rule, an area enclosed by both the contour and a hole ring is crossed
		// twice and stays unfilled, so holes render as gaps.
		m_path.setFillType(Path.FillType.EVEN_ODD);
		canvas.drawPath(m_path, m_paintFill);
		canvas.drawPath(m_path, m_paintBorder);
	} 
	
	/**
	 * 
	 * @param pt - item geometry
	 * @param r - range
	 * @return is poly containing pt
	 */
	@Override
	public boolean InsideDistance(K3_DPoint pt, double r)
	{
		// The range r is not used; a point counts only when it lies inside the outer contour and
		// outside every hole.
		if (!this.__PointInPolygon(pt, Contur)) return false;
		for (int i=0; i<Holes.size(); i++)
		{			
			if (__PointInPolygon(pt, Holes.get(i))) return false;
		}
		return true;
	}

	private boolean __PointInPolygon(K3_DPoint point, K3_DPoint[] poly)
	{
		int i, j;
		boolean c = false;
		for (i = 0, j = poly.length - 1; i < poly.length; j = i++)
		{
			// Edge j-i counts when it straddles the horizontal line through the point and its
			// crossing x lies left of point.X; straddling means the two Y values differ, so the
			// division is never by zero. An odd count means inside.
			if ((((poly[i].Y < point.Y) && (poly[j].Y >= point.Y)) || ((poly[j].Y < point.Y) && (poly[i].Y >= point.Y))) && (poly[i].X + (point.Y - poly[i].Y) / (poly[j].Y - poly[i].Y) * (poly[j].X - poly[i].X) < point.X))
				c = !c;
		}
		return c;
	}
}
