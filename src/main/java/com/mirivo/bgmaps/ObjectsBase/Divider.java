/*
 * A named divider element with id -1, empty key and texts, and a zero location, whose balloon
 * header and description are always empty.
 */
package com.mirivo.bgmaps.ObjectsBase;

import android.os.Bundle;

import com.mirivo.bgmaps.K3.K3_DPoint;

public class Divider extends BaseElement {

	public Divider (String name)
	{
		super(ElementType.Divider, -1,"",new K3_DPoint(0, 0), name, "", "", "");
	}
	
	public Bundle ToBundle2()
	{
		return super.ToBundle2();
	}
	
	public String GetBaloon_HeaderString() {
		return "";
	}
	
	public String GetBaloon_DescriptionString() {
		return "";
	}
	
	
}
