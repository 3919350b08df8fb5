/*
 * Immutable axis-aligned rectangle in double coordinates, with Top above Bottom, used to test
 * whether a point lies inside it.
 */
package com.mirivo.bgmaps.K3;

public class DoubleRect 
{
	public final double Left;		// x1
	public final double Top;		// y2
	public final double Right;		// x2
	public final double Bottom;		// y1
	
	
	public DoubleRect(double left, double top, double right, double bottom)
	{
		Left = left;
		Top = top;
		Right = right;
		Bottom = bottom;
	}
	
	public static DoubleRect Parse(String left, String top, String right, String bottom, K3_DPoint defaultPoint)
	{
		try
		{
		   return new DoubleRect(com.mirivo.bgmaps.develop.K_DecimalDegree.parse(left), 
				   			     com.mirivo.bgmaps.develop.K_DecimalDegree.parse(top), 
				   			     com.mirivo.bgmaps.develop.K_DecimalDegree.parse(right), 
				   			     com.mirivo.bgmaps.develop.K_DecimalDegree.parse(bottom));
		}
		catch(Exception e)
		{
			// On any parse failure, returns a zero-size rectangle at defaultPoint that contains
			// only that point.
			return new DoubleRect(defaultPoint.X, defaultPoint.Y, defaultPoint.X, defaultPoint.Y);
		}
	}
	
	
	public boolean Contain(K3_DPoint pt)
	{
		// Edges are inclusive: with Left 20, Right 23, Bottom 41 and Top 44, (23,42) is inside but
		// (23.1,42) is not.
		if (pt.X < Left) return false;
		if (pt.X > Right) return false;
		if (pt.Y < Bottom) return false;
		if (pt.Y > Top) return false;
		
		return true;
	}
}
