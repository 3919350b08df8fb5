/*
 * Wraps one private SharedPreferences file with typed get and put calls, each keyed by a GroupName
 * plus an id. Every put opens its own editor and commits at once, so each call is a separate
 * synchronous write. Doubles have no native preference type, so PutDouble and GetDouble store a
 * fixed-point int with six decimal places instead.
 */
package com.mirivo.bgmaps.Config;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirivo.bgmaps.BGMapsApp;

import java.util.ArrayList;

public class K_Storage {

	/**
	 * Every K_Storage instance opens the same named file, so values written by one instance are
	 * visible to all others.
	 */
	private final SharedPreferences m_settings;

	public  static final String USE = "Use:";
	public  static final String SELECTED_TYPE = "selected_type";
	public  static final String SELECTED_ID = "selected_id";


	public  static final String MAPX = "MapX:";
	public  static final String MAPY = "MapY:";
	public  static final String MAPZ = "MapZ:";
	public  static final String SCALE = "Scale:";


	private final static String BGMAPS_CFG = "com.mirivo.bgmaps";


	private String GetUniqueKeyName(GroupName group, String id) {
		// E.g. GroupName.Location with "Distance" gives the key "Location.Distance", so equal ids
		// in different groups never collide.
		return group.toString()+"."+id;
	}

	public boolean GetBoolean(GroupName group, String id, boolean defvalue){
		return m_settings.getBoolean(GetUniqueKeyName(group, id), defvalue);
	}


	public float GetFloat(GroupName group, String id, float defvalue){
		return m_settings.getFloat(GetUniqueKeyName(group, id), defvalue);
	}

	public int GetInt(GroupName group, String id, int defvalue){
		return m_settings.getInt(GetUniqueKeyName(group, id), defvalue);
	}

	public long GetLong(GroupName group, String id, long defvalue){
		return m_settings.getLong(GetUniqueKeyName(group, id), defvalue);
	}

	public String GetString(GroupName group, String id, String defvalue){
		return m_settings.getString(GetUniqueKeyName(group, id), defvalue);
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////////
	public void PutBoolean(GroupName group, String id, boolean value){
		final SharedPreferences.Editor editor = m_settings.edit();
		editor.putBoolean(GetUniqueKeyName(group, id), value);
		editor.commit();
	}

	public void PutFloat(GroupName group, String id, float value){
		final SharedPreferences.Editor editor = m_settings.edit();
		editor.putFloat(GetUniqueKeyName(group, id), value);
		editor.commit();
	}

	public void PutInt(GroupName group, String id, int value){
		final SharedPreferences.Editor editor = m_settings.edit();
		editor.putInt(GetUniqueKeyName(group, id), value);
		editor.commit();
	}

	public void PutLong(GroupName group, String id, long value){
		final SharedPreferences.Editor editor = m_settings.edit();
		editor.putLong(GetUniqueKeyName(group, id), value);
		editor.commit();
	}

	public void PutString(GroupName group, String id, String value){
		final SharedPreferences.Editor editor = m_settings.edit();
		editor.putString(GetUniqueKeyName(group, id), value);
		editor.commit();
	}

	/**
	 * Writes all pairs in one commit; values must hold at least ids.size() entries, and entry i is
	 * stored under id i.
	 */
	public void Put(GroupName group, ArrayList<String> ids, ArrayList<String> values){
		final SharedPreferences.Editor editor = m_settings.edit();
		for(int i = 0; i < ids.size(); i++) {
			editor.putString(GetUniqueKeyName(group, ids.get(i)), values.get(i));
		}
		editor.commit();
	}

	public K_Storage() {
		// Needs BGMapsApp.sInstance to be set already, so no instance can be built before the
		// application object exists.
		m_settings = BGMapsApp.sInstance.getSharedPreferences( BGMAPS_CFG, Context.MODE_PRIVATE);
	}

	public void PutDouble(GroupName group, String id, double value){
		final SharedPreferences.Editor editor = m_settings.edit();

		// E.g. 1.5 is stored as 1500000; digits beyond the sixth decimal are cut toward zero, and
		// magnitudes above about 2147.48 saturate at the int limits under Java's narrowing rules.
		editor.putInt(GetUniqueKeyName(group, id), (int)(value * 1000000.0)); //ИЗПОЛЗВА ИНТЕХЕРА ОТ ПРЕФЕРЕНСИТЕ
		editor.commit();
	}

	public double GetDouble(GroupName group, String id, double value){
		// The default is scaled the same way as stored values, so a missing key returns the
		// default truncated to six decimals, e.g. 1.5 stays 1.5. Reading a key that was written
		// with PutFloat or PutLong instead would throw, since the file holds it under a different
		// type.
		return ((double) m_settings.getInt(GetUniqueKeyName(group, id), (int)(value * 1000000.0))) / 1000000.0;
	}

}
