/*
 * Holds a name, Id and type, all private and set only by the constructor.
 */
package com.mirivo.bgmaps.POI;

class Item
{
	private final String Name;
	private final int Id;
	private final int Type;

	public Item(String name, int ID, int type)
	{
		Name = name;
		Id = ID;
		Type = type;
	}

}
