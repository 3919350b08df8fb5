/*
 * Finds positions in a list of scale aliases.
 */
package com.mirivo.bgmaps.K3;

import com.mirivo.bgmaps.develop.K_log;

import java.util.ArrayList;

public class K3_Helper 
{	
	/**
	 * Returns the first case-insensitive match; 0 is returned both for no match and after an
	 * exception, which looks the same as a match at index 0.
	 */
	public static int GetPositionFromAlias(ArrayList<String> m_aliases, String scaleAlias)
	{
		try{
			for (int i = 0; i < m_aliases.size(); i++)
				if (m_aliases.get(i).equalsIgnoreCase(scaleAlias)) return i;
		} catch (Exception e) {
			K_log.e(e.toString());
		}
		
		return 0;
	}
	
	
	/**
	 * Returns the last index whose scale has MPP_Innacurate below mppSoftScale and skips aliases
	 * with no scale; for values 20, 50 and 100 with a limit of 60, it returns 1.
	 */
	public static int GetClosestLowerAlias(K3_Scales scales,  ArrayList<String> m_aliases, double mppSoftScale)
	{
		int iClosest = 0;
		
		try{
			for (int i = 0; i < m_aliases.size(); i++)
			{
				K3_Scale g = scales.get(m_aliases.get(i));
				if (g == null) continue;
				
				if (g.MPP_Innacurate < mppSoftScale)
				{
					iClosest = i;
				}
			}
		} catch (Exception e) {
			K_log.e(e.toString());
			return 0;
		}
		
		return iClosest;
	}
}
