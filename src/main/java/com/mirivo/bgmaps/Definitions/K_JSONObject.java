/*
 * Returns the string stored under key, or "" on any exception, such as one for a missing key.
 */
package com.mirivo.bgmaps.Definitions;

import org.json.JSONObject;

class K_JSONObject 
{
	public static String GetValue(JSONObject obj, String key)
	{
		try {
			return obj.getString(key);
		} catch (Exception e) {
			return "";
		}
	}
}
