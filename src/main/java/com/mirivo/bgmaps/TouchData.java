/*
 * Stores reference points and two finger spacings for a two-finger gesture; each spacing is the
 * rounded distance between the event's first two pointers.
 */
package com.mirivo.bgmaps;

import android.graphics.Point;
import android.view.MotionEvent;

class TouchData
{
	public Point Point1;
	public final Point Point2;

	public int Distance1;
	public int Distance2;

	public TouchData()
	{
		Point1 = null;
		Point2 = null;

	}

	public static int Distance(Point a, Point b)
	{
		// Null points yield Integer.MAX_VALUE, so they compare as farther than any real distance.
		if (a == null || b == null)
			return Integer.MAX_VALUE;

		final int dx = Math.abs(a.x - b.x);
		final int dy = Math.abs(a.y - b.y);
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	public void SetDistance1(MotionEvent event)
	{
		Distance1 = spacing(event);
	}

	public void SetDistance2(MotionEvent event)
	{
		Distance2 = spacing(event);
	}

	private int spacing(MotionEvent event)
	{
		// Needs an event carrying at least two pointers.
		final double x = event.getX(0) - event.getX(1);
		final double y = event.getY(0) - event.getY(1);
		return (int) Math.round(Math.sqrt(x * x + y * y));
	}
}
