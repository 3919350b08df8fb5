/*
 * Holds the current user's login type, login email and password, plus a name and phone that apply
 * only to "BGMAPS" accounts, and persists them through ObscuredSharedPrefs. The constructor (with
 * load set) reads each field from a fixed key, and Save writes the same keys back, so the two must
 * stay in step. Name and phone accessors check Type case-insensitively: reads return "" and writes
 * are dropped unless Type is BGMAPS. The static pair stores the last login type under its own key,
 * apart from the profile fields.
 */
package com.mirivo.bgmaps.profile;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.ObscuredSharedPrefs;
import com.mirivo.bgmaps.develop.K_log;

import java.util.LinkedHashMap;

public class LoggedUser 
{
	/**
	 * Compared case-insensitively everywhere; "ANONYMOUS" and "BGMAPS" are the only values the
	 * code tests for, and any other value hides name and phone.
	 */
	public String 	Type = "ANONYMOUS";
	public String 	Login_Email = "";
	public String 	BG_Password = "";
	private String 	m_BG_Phone = "";
	private String 	m_BG_FirstName = "";
	private String 	m_BG_LastName = "";
	
	/**
	 * With load false, storage is not touched and every field keeps its default, giving a plain
	 * anonymous user.
	 */
	public LoggedUser(boolean load)
	{
		if (load)
		{
			ObscuredSharedPrefs sp = new ObscuredSharedPrefs(BGMapsApp.sInstance);
	    	// Each key here must match the key Save writes, or a saved value is lost on the next
	    	// load.
	    	Type = sp.Get("Type","ANONYMOUS");
	    	m_BG_Phone = sp.Get("BGPhone", "");
	    	m_BG_FirstName = sp.Get("BGFirstName", "");
	    	m_BG_LastName = sp.Get("BGLastName", "");
	    	Login_Email = sp.Get("Login_Email","");
	    	BG_Password = sp.Get("BG_Password","");
		}
	}
	
	
	/**
	 * If opening or reading the store throws, the error is logged and "ANONYMOUS" is returned.
	 */
	public static String LoadLastLoginType()
	{
		try
		{
			ObscuredSharedPrefs sp = new ObscuredSharedPrefs(BGMapsApp.sInstance);
			return sp.Get("lastlogintype","ANONYMOUS");
		}
		catch(Exception e)
		{
			K_log.e(e.toString());
			return "ANONYMOUS";
		}
	}

	/**
	 * Failures are logged and swallowed, so callers get no signal that the type was not stored.
	 */
	public static void SaveLastLoginType(String logintype)
	{
		try
		{
			ObscuredSharedPrefs sp = new ObscuredSharedPrefs(BGMapsApp.sInstance);
			sp.Put("lastlogintype", logintype);
		}
		catch(Exception e)
		{
			K_log.e(e.toString());
		}
	}

	
	
	
	public String GetPhone()
	{
		// For a non-BGMAPS type this returns "" even if a phone is held in the field.
		if (Type.equalsIgnoreCase("BGMAPS"))
			return m_BG_Phone;
		else
			return "";
	}
	public void SetPhone(String value)
	{
		if (Type.equalsIgnoreCase("BGMAPS"))
			m_BG_Phone = value;
	}
	
	
	public String GetFirstName()
	{
		if (Type.equalsIgnoreCase("BGMAPS"))
			return m_BG_FirstName;
		else
			return "";
	}
	public void SetFirstName(String value)
	{
		if (Type.equalsIgnoreCase("BGMAPS"))
			m_BG_FirstName = value;
	}

	
	public String GetLastName()
	{
		if (Type.equalsIgnoreCase("BGMAPS"))
			return m_BG_LastName;
		else
			return "";
	}
	public void SetLastName(String value)
	{
		if (Type.equalsIgnoreCase("BGMAPS"))
			m_BG_LastName = value;
	}


	
	/**
	 * Requires a BGMAPS type and all three fields non-empty; for example first "A", last "B" and
	 * phone "" gives false.
	 */
	public boolean IsMyCityReady()
	{
		boolean ret = false;
		if (
				Type.equalsIgnoreCase("BGMAPS")
				&& m_BG_FirstName != null
				&& m_BG_LastName != null
				&& m_BG_Phone != null
			)
		{
			if (
					m_BG_FirstName.length()>0
					&& m_BG_LastName.length()>0
					&& m_BG_Phone.length()>0
				)
			{
				ret= true;
			}
		}
		return ret;
	}

	
	/**
	 * Fields are reset to fixed default texts and phone "000" before the map is read, so a null
	 * map returns false but still leaves those defaults. A missing or empty FirstName or LastName
	 * keeps its default, while Phone is taken even when empty, so {"Phone": ""} clears it.
	 * Non-BGMAPS users are left unchanged and get false.
	 */
	public boolean SetDetails(LinkedHashMap<String, String> info)
	{
		boolean result = false;
		try
		{
			if (Type.equalsIgnoreCase("BGMAPS"))
			{
				m_BG_FirstName = "BGmaps Потребител";
				m_BG_LastName = "BGmaps Потребителов";
				m_BG_Phone = "000";
		
				if (info == null)
				{
					return result;
				}
				String fname = info.get("FirstName");
				if (fname != null && fname.length()>0)
				{
					m_BG_FirstName = fname;
				}
				String lname = info.get("LastName");
				if (lname != null && lname.length()>0)
				{
					m_BG_LastName = lname;
				}
		
				String gsm = info.get("Phone");
				if (gsm != null)
				{
					m_BG_Phone = gsm;
				}
				
				result = true;
			}
				
		}
		catch(Exception e)
		{
			K_log.e(e.toString());
		}

		return result;
	}


	public boolean IsAnonymous() 
	{
		return Type.equalsIgnoreCase("ANONYMOUS");
	}

	public boolean IsLoginDataFilled()
	{
		return (
					Type.equalsIgnoreCase("BGMAPS")
					&& Login_Email != null && Login_Email.length()>0
					&& BG_Password != null && BG_Password.length()>0
				);
	}
	
	
	
	/**
	 * Changes made through the setters reach storage only when this is called.
	 */
	public void Save()
	{
		ObscuredSharedPrefs sp = new ObscuredSharedPrefs(BGMapsApp.sInstance);
		sp.Put("Type",Type);
		sp.Put("BGPhone",m_BG_Phone);
		sp.Put("BGFirstName",m_BG_FirstName);
		sp.Put("BGLastName",m_BG_LastName);
		sp.Put("Login_Email",Login_Email);
		sp.Put("BG_Password",BG_Password);
	}
	
	
	/**
	 * Empties the backing store but leaves this object's fields as they are.
	 */
	public void ClearStoredData()
	{
		ObscuredSharedPrefs sp = new ObscuredSharedPrefs(BGMapsApp.sInstance);
		sp.Clear();
	}
	
}
