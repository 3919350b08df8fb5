package com.mirivo.bgmaps.K3;

import java.util.Locale;

public class K_String
{
	private static final String[] _SIZE_UNITS_={"B", "KB", "MB", "GB", "TB"};

	public static boolean IsNullOrEmpty(String s)
	{
		return (s==null) || (s.length()==0);
	}

	/**
	 * One byte per character: each character's low byte, so a 32-character key gives 32 bytes.
	 */
	public static byte[] OneChar2OneByte(String s)
	{
		byte[] result=new byte[s.length()];
		for (int i=0; i<s.length(); i++)
		{
			result[i]=(byte)s.charAt(i);
		}
		return result;
	}

	/**
	 * Human-readable size such as "1.2 GB" (1024-based units).
	 */
	public static String FormatFileSize(long size)
	{
		double value=size;
		int unit=0;
		while ((value>=1024) && (unit<_SIZE_UNITS_.length-1))
		{
			value/=1024;
			unit++;
		}
		return String.format(Locale.ENGLISH, (unit==0) ? "%.0f %s" : "%.1f %s", value, _SIZE_UNITS_[unit]);
	}
}
