/*
 * Pairs a parsed transport type with a line name for display.
 */
package com.mirivo.bgmaps.routing;

public final class Vehicle
{
    public final TransportType Type;
    public final String Name;
 
    public Vehicle(String type, String name)
    {
    	Type = new TransportType(type);
    	Name = name;
    }

    @Override
    public String toString() {
    	// Walking shows only the type name; other types append the line name, e.g. "автобус 94".
    	return Type.Index == TransportType.WALK ? Type.LongName : Type.LongName + " " + Name;
    }
}
