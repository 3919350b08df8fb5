/*
 * Keeps the list of map regions, with the first entry as the BG region, and stores it in a binary
 * file in the regions folder. Load tries that file first through LoadBinary and falls back to the
 * data service, whose string list goes through Set, which builds the regions, attaches scale lists
 * and writes the file through SaveBinary. Regions share three scale lists: one for the BG entry
 * and one each for type 1 and type 2 regions. The file stores each list once, ahead of the
 * regions. Lookups by location or alias fall back to the BG region.
 */
package com.mirivo.bgmaps.K3;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.develop.K_log;
import com.mirivo.bgmaps.sd.K_ExternalStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public class K3_Regions {
	private static final long serialVersionUID = 1L;
	private static final String REGIONS_FILENAME = "regions4.bin";
	/**
	 * Compared in Load with the stored structure version, so a stored value below 1, or a failed
	 * cache read that leaves 0, makes Load refetch from the service.
	 */
	private final int iAppStructureVersion = 1;
	private long m_DataVersion = 0;
	private long m_StructureVersion = 0;
	private K3_Region[] m_List = new K3_Region[0]; // including BG
	/**
	 * Kept apart from m_List so lookups have a fallback; GetFromCache fills it with a copy of
	 * entry 0 that shares its scale list.
	 */
	private K3_Region m_RegionBG;

	public boolean __DeleteFile() {
		try {
			return new File(K_ExternalStorage.GetRegionsFolder(), REGIONS_FILENAME).delete();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Needs at least two entries, BG first. With fewer, it returns false and leaves the list, the
	 * versions and the BG region as they were.
	 */
	public boolean Set(long DataVersion, ArrayList<String> Regions) {
		if ((Regions == null) || (Regions.size() < 2)) {
			return false;
		}
		// State is replaced before the file is written, so when SaveBinary fails the new list
		// stays in memory even though Set returns false.
		m_DataVersion = DataVersion;
		m_StructureVersion = 1;
		m_List = new K3_Region[Regions.size()];

		//************ BG Scales
		ArrayList<String> BG_Scales = new ArrayList<String>();
		// The list is always empty here, so the BG scales always come from entry 0.
		if (BG_Scales.size() == 0) {
			BG_Scales.addAll(K3_Region.GetScales(Regions.get(0), null));
		}
		m_RegionBG = new K3_Region(Regions.get(0), null);
		m_RegionBG.Scales = BG_Scales;
		m_List[0] = new K3_Region(Regions.get(0), null);
		m_List[0].Scales = BG_Scales;
		//**************

		//************ Type 1 and type 2 region scales
		ArrayList<String> T1_Scales = new ArrayList<String>();
		ArrayList<String> T2_Scales = new ArrayList<String>();
		// Each type gets one list, built from the first region of that type, and every later
		// region of the same type holds that same list object; regions of any other type get no
		// scales here.
		for (int i = 1; i < Regions.size(); i++) {
			m_List[i] = new K3_Region(Regions.get(i), null);
			if (m_List[i].Type == 1) {
				if (T1_Scales.size() == 0) {
					T1_Scales.addAll(K3_Region.GetScales(Regions.get(i), BG_Scales));
				}
				m_List[i].Scales = T1_Scales;
			} else if (m_List[i].Type == 2) {
				if (T2_Scales.size() == 0) {
					T2_Scales.addAll(K3_Region.GetScales(Regions.get(i), BG_Scales));
				}
				m_List[i].Scales = T2_Scales;
			}
		}
		//**************
		try {
			return SaveBinary(m_List, BG_Scales, T1_Scales, T2_Scales);
		} catch (IOException e) {
			K_log.e(e.toString());
			return false;
		}
	}

	public K3_Region GetBG() {
		return m_RegionBG;
	}

	public boolean IsBG(String RegionAlias) {
		// Null or empty aliases are never BG.
		if ((RegionAlias == null) || (RegionAlias.length() <= 0)) {
			return false;
		}
		return RegionAlias.equalsIgnoreCase(m_RegionBG.Alias);
	}

	private boolean GetFromCache() {
		long start = System.currentTimeMillis();
		try {
			if (!LoadBinary()) {
				m_DataVersion = 0;
				return false;
			}

			if ((m_List.length == 0) || (m_DataVersion == 0) || (m_StructureVersion == 0)) {
				m_DataVersion = 0;
				return false;
			}
			// The copy keeps the same Scales list as entry 0 rather than a separate one.
			m_RegionBG = m_List[0].GetCopy();
			m_RegionBG.Scales = m_List[0].Scales;
		} catch (Exception e) {
			K_log.e(e.toString());
			return false;
		}
		K_log.i("Зареждане на " + m_List.length + " региони от кеша за " + (System.currentTimeMillis() - start) + "ms.");
		return true;
	}

	private boolean GetFromService(long MapObjectsVersion) {
		long start = System.currentTimeMillis();
		boolean rs = Set(MapObjectsVersion, BGMapsApp.m_android_dataService.GetRegions2());
		K_log.i("Зареждане на региони от сайта:" + (System.currentTimeMillis() - start) + "ms.");
		return rs;
	}

	public boolean ComplaintsEnabledForRegion(K3_DPoint Location) {
		K3_Region region = Get(Location);
		if (region != null) {
			if (region.ComplaintEnabled) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get returns the BG region only as its fallback, so this is true when no other region
	 * contains the point and the BG entry's alias is "BG" in any case.
	 */
	public boolean CoordinatesAreInBGRegion(K3_DPoint Location) {
		K3_Region region = Get(Location);
		if (region != null) {
			if (region.Alias.equalsIgnoreCase("BG")) {
				return true;
			}
		}
		return false;
	}

	public K3_Region Get(K3_DPoint Location) {
		try {
			// Starts from BG and takes the first other region whose bound contains the point; the
			// BG entry is skipped by alias, so its bound never wins over a smaller region.
			K3_Region RetRegion = m_RegionBG;
			for (K3_Region region : m_List) {
				if (region.Bound.Contain(Location) && !region.Alias.equalsIgnoreCase(m_RegionBG.Alias)) {
					RetRegion = region;
					break;
				}
			}
			return RetRegion;
		} catch (Exception e) {
			K_log.e(e.toString());
			// Any failure, such as a null BG region, also yields the BG region.
			return m_RegionBG;
		}
	}

	public K3_Region Get(String alias) {
		try {
			K3_Region RetRegion = m_RegionBG;
			for (K3_Region region : m_List) {
				// A null alias throws here when the list is non-empty, and the catch returns null;
				// with an empty list the BG region is returned instead.
				if (alias.equalsIgnoreCase(region.Alias)) {
					RetRegion = region;
					break;
				}
			}
			return RetRegion;
		} catch (Exception e) {
			return null;
		}
	}

	public boolean Load(long MapObjectsVersion) {
		boolean b1 = GetFromCache();
		boolean b2 = false;
		// Refetches when the cache failed, when the requested version is newer than the cached
		// one, or when the app structure version exceeds the stored one; the result is true if
		// either source succeeded.
		if (!b1 || (MapObjectsVersion > m_DataVersion) || (iAppStructureVersion > m_StructureVersion)) {
			b2 = GetFromService(MapObjectsVersion);
		}
		return b1 || b2;
	}

	/**
	 * Example: ["a","b"] gives 00 00 00 03 followed by "a,b", 7 bytes; an empty list gives a zero
	 * length.
	 */
	private byte[] ListScalesToByteArray(ArrayList<String> Scales) {
		StringBuilder sb = new StringBuilder(50);
		for (String s : Scales) {
			sb.append(s);
			sb.append(",");
		}
		if (sb.length() > 0) sb.delete(sb.length() - 1, sb.length()); // remove last ","
		try {
			byte[] b = sb.toString().getBytes("UTF-8");
			// scalesAlias_length(4), scalesAlias_value
			ByteBuffer bb = ByteBuffer.allocate(4 + b.length);
			bb.order(ByteOrder.BIG_ENDIAN);
			bb.putInt(b.length);
			bb.put(b);
			return bb.array();
		} catch (UnsupportedEncodingException e) {
			K_log.e(e.toString());
			// On failure the returned array has no length prefix at all.
			return new byte[0];
		}
	}

	private ArrayList<String> ByteArrayToListScales(ByteBuffer bb) {
		try {
			int scalesAlias_length = bb.getInt();
			byte[] scalesAlias_value = new byte[scalesAlias_length];
			bb.get(scalesAlias_value, 0, scalesAlias_length);
			String scalesAlias = new String(scalesAlias_value, "UTF-8");
			// A zero-length entry splits to one empty string, so a saved empty list reads back as
			// a one-element list.
			String[] scales_arr = scalesAlias.split(",");
			return new ArrayList<String>(Arrays.asList(scales_arr));
		} catch (UnsupportedEncodingException e) {
			K_log.e(e.toString());
		}
		return new ArrayList<String>();
	}

	private boolean SaveBinary(K3_Region[] List, ArrayList<String> BG_Scales,
			ArrayList<String> T1_Scales, ArrayList<String> T2_Scales) throws IOException {

		File RegionsFile = new File(K_ExternalStorage.GetRegionsFolder(), REGIONS_FILENAME);
		OutputStream output = null;

		try {
			output = new FileOutputStream(RegionsFile);
			// scalesAlias_length(4) + scalesAlias_value + scalesAlias_length(4) + scalesAlias_value + scalesAlias_length(4) + scalesAlias_value
			byte[] scalesBG = ListScalesToByteArray(BG_Scales);
			byte[] scalesT1 = ListScalesToByteArray(T1_Scales);
			byte[] scalesT2 = ListScalesToByteArray(T2_Scales);
			// m_DataVersion(8) + m_StructureVersion(8) + scalesAlias_length(4) + scalesAlias_value + scalesAlias_length(4) + scalesAlias_value + scalesAlias_length(4) + scalesAlias_value
			// + length(4)
			ByteBuffer bb = ByteBuffer.allocate(8 + 8 + scalesBG.length + scalesT1.length + scalesT2.length + 4);
			bb.order(ByteOrder.BIG_ENDIAN);
			bb.putLong(m_DataVersion);
			bb.putLong(m_StructureVersion);
			bb.put(scalesBG);
			bb.put(scalesT1);
			bb.put(scalesT2);
			bb.putInt(List.length);
			output.write(bb.array());
			for (K3_Region r : List) {
				// Each region writes its own record, which K3_Region.FromBytes reads back in the
				// same order.
				output.write(r.AsBytes());
			}
			output.flush();
			return true;
		} catch (Exception e) {
			K_log.e(e.toString());
		} finally {
			if (output != null) {
				// An IOException from close is not caught here; it reaches the caller, where Set
				// logs it and returns false.
				output.close();
			}
		}
		return false;
	}

	private boolean LoadBinary() throws IOException {
		// Cleared first so that any failure leaves an empty list, which GetFromCache treats as a
		// miss.
		m_List = new K3_Region[0];
		File RegionsFile = new File(K_ExternalStorage.GetRegionsFolder(), REGIONS_FILENAME);
		if (!RegionsFile.exists()) {
			return false;
		}
		InputStream input = null;
		try {
			input = new FileInputStream(RegionsFile);
			byte[] mFileBytes = new byte[(int) RegionsFile.length()];
			// The whole file is read in one call; a short read skips parsing and returns false.
			if (input.read(mFileBytes) == RegionsFile.length()) {
				ByteBuffer bb = ByteBuffer.wrap(mFileBytes);
				bb.order(ByteOrder.BIG_ENDIAN);
				m_DataVersion = bb.getLong();
				m_StructureVersion = bb.getLong();

				ArrayList<String> BG_Scales = ByteArrayToListScales(bb);
				ArrayList<String> T1_Scales = ByteArrayToListScales(bb);
				ArrayList<String> T2_Scales = ByteArrayToListScales(bb);

				int count = bb.getInt();
				m_List = new K3_Region[count];
				for (int i = 0; i < count; i++) {
					m_List[i] = K3_Region.FromBytes(bb);
					// Types 0, 1 and 2 get the matching shared list; any other type gets none.
					if (m_List[i].Type == 0) {
						m_List[i].Scales = BG_Scales;
					} else if (m_List[i].Type == 1) {
						m_List[i].Scales = T1_Scales;
					} else if (m_List[i].Type == 2) {
						m_List[i].Scales = T2_Scales;
					}
				}
				return true;
			}
		} catch (Exception e) {
			K_log.e(e.toString());
		} finally {
			if (input != null) {
				input.close();
			}
		}
		return false;
	}
}
