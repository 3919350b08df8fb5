/*
 * A map region with alias, name, type, bounds, a complaints flag, a map version and scale aliases.
 * It is built from a comma-separated line, where MapVersion is the highest scale version, or from
 * a binary record that AsBytes writes and FromBytes reads. The binary record and GetCopy both
 * leave out Scales.
 */
package com.mirivo.bgmaps.K3;

import com.mirivo.bgmaps.develop.K_DecimalDegree;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class K3_Region 
{
	public static final int TYPE_BG = 0;
	public static final int TYPE_CITY = 1;
	public static final int TYPE_RESORT = 2;
	
	public static final String REGEX = ",";
	private static final Pattern m_PAT = Pattern.compile(REGEX);	
	
	public ArrayList<String> Scales;
	public final String Name;
	public final DoubleRect Bound;
	public final int Type;
	public final String Alias;
	public final boolean ComplaintEnabled;
	public final int MapVersion;

	
	public K3_Region(String ID, String Name, int type, DoubleRect rect, boolean complaints_enabled, int MapVersion)
	{
		this.Alias = ID;
		this.Name = Name;
		this.Type = type;
		this.Bound = rect;
		this.ComplaintEnabled = complaints_enabled;
		this.MapVersion = MapVersion;
	}

	
	public K3_Region(String RegionLine, ArrayList<String> OtherScales)
	{
		// Limit 0 drops trailing empty fields. Field 8 is never read, and alias/version pairs
		// start at field 9.
		String[] data = m_PAT.split(RegionLine, 0);
		
		Alias = data[0];
		Name = data[1];
		Type = Integer.parseInt(data[2]);
		// The line gives bounds as left, bottom, right, top, but DoubleRect takes left, top,
		// right, bottom, hence indices 3, 6, 5, 4.
		Bound = new DoubleRect(K_DecimalDegree.parse(data[3]), K_DecimalDegree.parse(data[6]), K_DecimalDegree.parse(data[5]), K_DecimalDegree.parse(data[4]));
		ComplaintEnabled = data[7].equalsIgnoreCase("1");

		Scales = new ArrayList<String>();
		
		int m = 0;
		
		// alias,name,type,left,bottom,right,top,complaints,...,scale_alias,scale_version,...
		 
		for (int i=9; i < data.length; i+=2)
		{
			Scales.add(data[i]);
			
			int a = Integer.parseInt(data[i+1]);
			// Pairs s1,3 and s2,5 give Scales [s1, s2] and MapVersion 5; with no pairs, MapVersion
			// is 0.
			if (a > m) m = a;
		}
		
		MapVersion = m;
		
		if (OtherScales != null)
		{
			Scales.addAll(OtherScales);
		}
	}
	
	
	public static ArrayList<String> GetScales(String RegionLine, ArrayList<String> OtherScales)
	{
		String[] data = RegionLine.split(K3_Region.REGEX);
		 
		int dataCount = data.length;
		
		ArrayList<String> Scales = new ArrayList<String>(10);
		
		for (int i=9; i < dataCount; i+=2)
		{
			// Each alias adds two entries, first the alias with "_fake" and then the alias itself;
			// versions are skipped, so s1,3 gives [s1_fake, s1].
			Scales.add(data[i] + "_fake");
			Scales.add(data[i]);
		}
		
		if (OtherScales != null)
		{
			Scales.addAll(OtherScales);
		}
			
		return Scales;
	}
	
	
	public K3_Region GetCopy()
	{
		// The six-argument constructor never sets Scales, so the copy's Scales is null.
		return new K3_Region(Alias, Name, Type, Bound, ComplaintEnabled, MapVersion);
	}


	/**
	 * Reads in the buffer's current byte order, which must be big-endian to match AsBytes.
	 */
	public static K3_Region FromBytes(ByteBuffer buff) throws UnsupportedEncodingException 
	{
		// record length, not needed here
		buff.getInt();		
		
		byte ID_len =  buff.get();
		byte[] b1 = new byte[ID_len];
		buff.get(b1, 0, ID_len);
		
		byte Name_len =  buff.get();
		byte[] b2 = new byte[Name_len];
		buff.get(b2, 0, Name_len);
		
		int type = buff.getInt();
		
		// Java evaluates arguments left to right, so the doubles are read in the order Left, Top,
		// Right, Bottom, as AsBytes writes them.
		K3_Region r = new K3_Region(
				new String(b1, "UTF-8"), 
				new String(b2, "UTF-8"),								
				type, 
				new DoubleRect(buff.getDouble(), buff.getDouble(), buff.getDouble(), buff.getDouble()), 
				buff.get() == 1, buff.getInt());
		
		return r; 
	}
	
	
	public boolean Contain(K3_DPoint pt)
	{
		return Bound.Contain(pt);		
	}


	public byte[] AsBytes() throws UnsupportedEncodingException 
	{
		final byte[] b1 = Alias.getBytes("UTF-8");
		final byte[] b2 = Name.getBytes("UTF-8");
		// The record is 47 bytes plus both strings; for example, a 3-byte alias and a 5-byte name
		// give 55.
		final int rec_len = 4 + 1 + b1.length + 1 + b2.length + 4 + 8 * 4 + 1 + 4;
		
		ByteBuffer buff = ByteBuffer.allocate(rec_len);
	    buff.order(ByteOrder.BIG_ENDIAN);
	    
	    buff.putInt(rec_len);		
	    
	    buff.put((byte)b1.length);
	    buff.put(b1);
	    
	    buff.put((byte)b2.length);
	    buff.put(b2);
		
		buff.putInt(Type);
		buff.putDouble(Bound.Left);		
		buff.putDouble(Bound.Top);		
		buff.putDouble(Bound.Right);		
		buff.putDouble(Bound.Bottom);
		buff.put((byte)(ComplaintEnabled ? 1 : 0));
		buff.putInt(MapVersion);		

		return buff.array();
	}
}
