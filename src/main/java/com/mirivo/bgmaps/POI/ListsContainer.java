/*
 * Pairs the group and category lists that Manager's constructor reads to build its category views.
 */
package com.mirivo.bgmaps.POI;

import java.util.List;

public class ListsContainer
{
	public final List<Group> Groups;
	public final List<Category> Categories;
	public ListsContainer(List<Group> Groups, List<Category> Categories)
	{
		this.Groups = Groups;
		this.Categories = Categories;
	}
}
