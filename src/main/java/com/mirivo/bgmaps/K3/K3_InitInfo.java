/*
 * Immutable startup data: version, identifier, key and IV bytes, update stamps and two flags.
 */
package com.mirivo.bgmaps.K3;

public class K3_InitInfo 
{
	public final String AppVersion;
	public final int AppVersionId;	
	
	public final byte[] Key;
	public final byte[] IV;
	
	public final String PrivateID;
	public final boolean Logged;
	
	public final long LastUpdateGrids;
	private final long LastUpdateMaps;
	public final long LastUpdateRegions;
	
	public final boolean ad2;
	public final boolean ad3;

	
	/**
	 * Defaults for when no data is available: empty values, not logged in, and ad2 and ad3 set to
	 * true.
	 */
	public K3_InitInfo()
	{
		AppVersion = "0";
		LastUpdateGrids = 0;
		LastUpdateMaps = 0;
		LastUpdateRegions = 0;
		AppVersionId = 0;
		PrivateID = "";
		Key = new byte[]{};
		IV = new byte[]{};
		ad2 = true;
		ad3 = true;
		
		Logged = false;
	}
	
	
	public K3_InitInfo(int ApplicationVersionId, String version, String PublishDate, long LU_Grids, long LastUpdateMaps,
			long lastUpdateRegions, String _PrivateID, byte[] _Key, byte[] _IV, 
			boolean GA, boolean ad1, 
			boolean ad2, boolean ad3, boolean ad4, boolean ad5)
	{
		AppVersion = version;
		LastUpdateGrids = LU_Grids;
		this.LastUpdateMaps = LastUpdateMaps;
		LastUpdateRegions = lastUpdateRegions;
		AppVersionId = ApplicationVersionId;
		PrivateID = _PrivateID;
		Key = _Key;
		IV = _IV;
		
		this.ad2 = ad2;
		this.ad3 = ad3;
		
		// Logged requires a non-empty PrivateID and a Key of exactly 32 bytes; the IV is not
		// checked.
		Logged =  _PrivateID != null && _PrivateID.length() != 0 && _Key != null && _Key.length == 32;
	}
	
	
	public static boolean NewVersionAvailable(final int FromServerVerID, final int AppVerID)
	{
		// The comparison is strictly greater: 12 against 12 reports no new version, while 13
		// against 12 does.
		return FromServerVerID > AppVerID;
	}
}
