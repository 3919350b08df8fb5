/*
 * Geometry helpers that give the ground distance in meters between two coordinate points, the
 * planar distance between two screen points, and the foot of a perpendicular on a line.
 */
package com.mirivo.bgmaps.Definitions;

import android.graphics.Point;
import android.location.Location;

import com.mirivo.bgmaps.K3.K3_DPoint;

public class Calculations 
{
	public static double Distance(final K3_DPoint p1, final K3_DPoint p2)
	{
		try
		{
			float[] results = new float[]{9999999};	
			// Y is passed as latitude and X as longitude, and the result in meters is written to
			// results[0]; if an IllegalArgumentException is thrown, 0 is returned.
			Location.distanceBetween(p1.Y, p1.X, p2.Y, p2.X, results);	
			return results[0];
		}
		catch (IllegalArgumentException e)
		{
			return 0;
		}
	}
	
	public static int Distance(final Point p1, final Point p2)
	{
		int diffX = Math.abs(p1.x - p2.x);
		int diffY = Math.abs(p1.y - p2.y);					
		return (int) Math.sqrt((double) (diffX * diffX + diffY * diffY));		
	}

	
	// Foot of the perpendicular from target_pt onto the line through pt1 and pt2
	public static K3_DPoint PerpendicularCoordinates(K3_DPoint target_pt, K3_DPoint pt1, K3_DPoint pt2)
	{
		// Equal pt1 and pt2 define no line and would make len zero below, so pt1 itself is
		// returned.
		if (pt1.X == pt2.X && pt1.Y == pt2.Y)	return new K3_DPoint(pt1.X, pt1.Y);
		
		double dx =  pt2.X - pt1.X;
		double dy =  pt2.Y - pt1.Y;
 
        double a = target_pt.X * dx + target_pt.Y * dy;
        double b = pt1.Y * dx - pt1.X * dy;
        double len = dx * dx + dy * dy;
        // Example: pt1 (0,0), pt2 (2,0) and target (1,5) give a=2, b=0 and len=4, so the foot is
        // (1,0).
        double x = (dx * a - dy * b) / len;
        double y = (dy * a + dx * b) / len;
 
        return new K3_DPoint(x, y);
	}
}
