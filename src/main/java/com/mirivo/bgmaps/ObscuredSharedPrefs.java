/*
 * Reads and writes string values in the app's private preferences file named after the package,
 * passing each value through Xoror with a fixed key on the way in and out. Put commits
 * immediately, and Get returns defValue instead of throwing.
 */
package com.mirivo.bgmaps;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirivo.bgmaps.Data_BGMaps.Xoror;
import com.mirivo.bgmaps.develop.K_log;

// Shared preferences whose non-empty values are stored XOR-obscured.
public class ObscuredSharedPrefs {
	
	private static final String m_SEKRIT = "5A3C91E07B2D48F6A1C3E9057D2B64F8";
	
	private final SharedPreferences m_settings;
    
    public ObscuredSharedPrefs(Context context) {
        this.m_settings = context.getSharedPreferences("com.mirivo.bgmaps", Context.MODE_PRIVATE);
    }
    
    public void Clear(){
    	SharedPreferences.Editor editor = m_settings.edit();
        editor.clear();
        editor.commit();
    }
    
    public void Put(final String key, final String value){
    	final SharedPreferences.Editor editor = m_settings.edit();
        // Null is stored as null; an empty value also ends up stored empty, because encrypt maps
        // empty input to "".
        if (value != null && value != ""){
        	editor.putString(key, encrypt(value));
        }else{
        	editor.putString(key, value);
        }
        editor.commit();
    }

public String Get(String key, String defValue) {
	try {
        final String v = m_settings.getString(key, defValue);
        // A stored value that is null or empty comes back as "", not as defValue.
        if (v != null && v != ""){
        	return decrypt(v);
        }else{
        	return "";
        }    
    } catch (Exception ex) {
    	// Any failure, such as ClassCastException when the key holds a non-string, falls back to
    	// defValue.
    	return defValue;
    }
}
    
    private String encrypt(final String value) {
    	if (value == null || value.length() == 0){
    		return "";
    	}
    	try{
    		return new Xoror(m_SEKRIT).CodeString(value);
    	}catch(Exception ex){
    		K_log.e(ex.toString());
    		return "";
    	}
    }
    
    private String decrypt(String encrptedValue) {
    	if (encrptedValue == null || encrptedValue.length() == 0){
    		return "";
    	}
    	try{
    		return new Xoror(m_SEKRIT).DecodeString(encrptedValue);
    	}catch(Exception ex){
    		// A decoding failure is logged and read back as "".
    		K_log.e(ex.toString());
    		return "";
    	}
    }
}
