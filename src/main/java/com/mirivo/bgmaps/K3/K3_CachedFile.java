/*
 * Cached file contents with a freshness flag; null data is stored as an empty array, which then
 * counts as Missing.
 */
package com.mirivo.bgmaps.K3;

public class K3_CachedFile 
{
	public final byte[] Data;
	public final boolean Actual;
	public final boolean Missing;


	public K3_CachedFile(byte[] data, boolean actual)
	{
		if (data == null) data = new byte[0];
		
		Data = data;
		Actual = actual;
		Missing = (data.length == 0);
	}
}
