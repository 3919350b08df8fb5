/*
 * Immutable X/Y point with fixed-format text output.
 */
package com.mirivo.bgmaps.K3;

import java.util.Locale;

public class K3_DPoint 
{
	public final double X;
	public final double Y;
	
	
	public K3_DPoint(double x, double y)
	{
		X = x;
		Y = y;
	}

	
	public String X2String()
	{
		return Double2String(X);
	}
	
	
	public String Y2String()
	{
		return Double2String(Y);
	}
	
	
	public static String Double2String(double x)
	{
		// Six decimals in the English locale, so the separator is always a dot; 23.5 becomes
		// "23.500000".
		return String.format(Locale.ENGLISH, "%.06f", x);
	}
	
	
	public static boolean IsNullOrEmpty(K3_DPoint pt)
	{
		// A point with either coordinate exactly 0 also counts as empty.
		return pt == null || pt.X == 0 || pt.Y == 0;
	}
}
