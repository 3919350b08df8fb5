/*
 * Turns a raw transport keyword into a table index, and takes the long name, short name and
 * drawable id from that index, all fixed at construction.
 */
package com.mirivo.bgmaps.routing;

import com.mirivo.bgmaps.K3.K_String;
import com.mirivo.bgmaps.R;

public final class TransportType
{
	public static final int
		WALK = 0;
	
	/**
	 * Each row holds the raw keyword, matched case-insensitively, then the long name and the short
	 * name; the row order sets the index that _GetIconId switches on.
	 */
	private static final String[][] Values = {
		{"walking", "ходене", "ход."},
        {"bus", "автобус", "авт."},
        {"tram", "трамвай", "трам."},
        {"troley", "тролейбус", "трол."},
		{"metro", "метро", "ме."}
    };
	
    public final String Raw;
    public final int Index;
    public final String LongName;
    public final String ShortName;
	public final int Icon;
    
    public TransportType(String raw)
    {
    	Raw = raw;
    	Index = InternalToInt(raw);
    	LongName = ToLongName(Index);
    	ShortName = ToShortName(Index);
    	Icon = _GetIconId();
    }
    
    public static String ToLongName(int index) {
		return index >= 0 && index < Values.length ? Values[index][1] : "";
	}
    
    public static String ToShortName(int index) {
		return index >= 0 && index < Values.length ? Values[index][2] : "";
	}
	
    private int InternalToInt(String raw) {
		if (!K_String.IsNullOrEmpty(raw))
	    	for (int loop = 0; loop < Values.length; loop++)
	    		if (Values[loop][0].equalsIgnoreCase(raw))
	    			return loop;
		// Null, empty or unknown text gives -1, which yields empty names and the d_none icon.
		return -1;
    }

    private int _GetIconId() {
		switch (Index) {
		case WALK:
			return R.drawable.walk1;
		case 1:
			return R.drawable.bus;
		case 2:
			return R.drawable.tramway;
		case 3:
			return R.drawable.troley;
		case 4:
			return R.drawable.underground;
		default:
			return R.drawable.d_none;
		}
	}
}
