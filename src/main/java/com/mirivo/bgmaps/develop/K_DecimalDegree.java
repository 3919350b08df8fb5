package com.mirivo.bgmaps.develop;

/**
 * Parses a decimal string such as "42.695" by removing the point and dividing by a power of ten.
 */
public class K_DecimalDegree
	{
	private final static int _tochka_	= 46; // <-- '.'


	public static double parse(String sDecimalDegree, boolean bLon2convert)
		{
		double dRet = parse(sDecimalDegree);
		// Passing false returns the parsed value negated.
		return bLon2convert ? dRet : -dRet;
		}//-----------------------------------

	public static double parse(String sDecimalDegree)
		{
		sDecimalDegree = sDecimalDegree.trim();
		if(sDecimalDegree.length()==0)
			return 0;

		// Without a '.' indexOf gives -1, so tochka becomes -2: a string with no point, such as
		// "42", is a whole number.
		int tochka = -1 + sDecimalDegree.indexOf(_tochka_);
		if(tochka == -2)
			return Long.parseLong(sDecimalDegree);

		// Ten to the count of fraction digits: "42.695" gives 10^(6-2-1) = 1000, then 42695 /
		// 1000.
		long multipiler = (long)Math.pow(10, sDecimalDegree.length()-2-tochka);
		
		// digits without the decimal point, scaled back by the number of fraction digits
		return (double)Long.parseLong(sDecimalDegree.substring(0, tochka+1) + sDecimalDegree.substring(tochka+2)) / multipiler;
		}//----------------------------------------------


	}//class end
