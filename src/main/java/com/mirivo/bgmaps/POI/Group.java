/*
 * Named group of POI categories referenced by category Id; Manager appends extra Ids to the first
 * group's list.
 */
package com.mirivo.bgmaps.POI;

import java.util.List;

public class Group
{
	public final int Id;
	public final String Name;
	public final List<Integer> Categories;
	
	public Group(int Id, String Name, List<Integer> Categories)
	{
		this.Id = Id;
		this.Name = Name;
		this.Categories = Categories;
	}
}
