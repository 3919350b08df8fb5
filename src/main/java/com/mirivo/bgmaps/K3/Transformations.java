package com.mirivo.bgmaps.K3;

import java.util.ArrayList;

public class Transformations
{
	/**
	 * Joins the ids with "," for a URL value (not URL-encoded).
	 */
	public static String IntegersToString(ArrayList<Integer> values)
	{
		StringBuilder sb=new StringBuilder();
		for (int i=0; i<values.size(); i++)
		{
			if (i>0)
			{
				sb.append(',');
			}
			sb.append(values.get(i));
		}
		return sb.toString();
	}
}
