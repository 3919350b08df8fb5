/*
 * Immutable pair of a numeric id and a display name.
 */
package com.mirivo.bgmaps.MyCity;

public class Category {

    public final int    Id;
    public final String Name;

    public Category(int id, String name)
    {
        Id = id;
        Name = name;
    }

}
