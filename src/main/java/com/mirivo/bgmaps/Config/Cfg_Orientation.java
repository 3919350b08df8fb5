/*
 * Reads and writes a single orientation setting through K_Storage, accepting only 0 or 1 and
 * falling back to 1 for any other value or when storage throws.
 */
package com.mirivo.bgmaps.Config;

import com.mirivo.bgmaps.develop.K_log;

public class Cfg_Orientation {
	private static final String Tag = "Orientation";

	static public int Load(K_Storage config) {
		int res = 1;
		try {
			// A stored value of any other number, e.g. 2, is read back as 1; if the key holds a
			// non-int type, the getter throws and the catch below leaves res at 1.
			res = config.GetInt(GroupName.Orientation, "Orientation", 1);
			if (res != 1 && res != 0)
				res = 1;
		}
		catch (Exception ex) {
			K_log.e(ex.toString());
		}
		return res;
	}

	static public void Store(K_Storage config, int val) {
		try {
			if (val != 1 && val != 0)
				val = 1;
			config.PutInt(GroupName.Orientation, "Orientation", val);
		}
		catch (Exception ex) {
			K_log.e(ex.toString());
		}
	}
}
