/*
 * Immutable bundle of what one route step needs for display: a layout type, a location, three
 * texts and three integer image values, all set once.
 */
package com.mirivo.bgmaps.routing;

import com.mirivo.bgmaps.K3.K3_DPoint;

public class PartFacade
{
	public final int LayoutType;
	public final K3_DPoint Location;
		
	public final int Img0, Img1, Img2; 
	public final String Text0, Text1, Text2;
	
	/**
	 * Arguments take the texts before the images, the reverse of the field declarations.
	 */
	public PartFacade(int layoutType, K3_DPoint location, 
			String text0, String text1, String text2,
			int img0, int img1, int img2)
	{
		LayoutType = layoutType;
		Location = location;
		Img0 = img0; Img1 = img1; Img2 = img2;
		Text0 = text0; Text1 = text1; Text2 = text2;
	}
}
