/*
 * Profile settings screen that displays and edits the application's shared LoggedUser through
 * preferences inflated from XML. SetProfileMenu fills titles from the user's getters. An accepted
 * edit to first name, last name or phone is written through the matching setter, and for BGMAPS
 * users it is sent to the server by SaveTaskBG in the background. For other types the name and
 * password entries are disabled. Logout starts ASync_AutoStartSession with a fresh anonymous user
 * and handlerLogout, and any message to that handler closes the screen.
 */
package com.mirivo.bgmaps.profile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.R;
import com.mirivo.bgmaps.customcontrols.ThinProgressDialog;
import com.mirivo.bgmaps.develop.K_log;

import java.lang.ref.WeakReference;

public class ProfileScreen extends PreferenceActivity 
{
	/**
	 * Static counter of onCreate calls across instances, used only in log lines.
	 */
	private static int m_iCount = 0;
	
	private
	Preference m_Pref_Email;
	private
	Preference m_Pref_LabelCurrentProfile;
	private 
	EditTextPreference m_Pref_FName;
	private 
	EditTextPreference m_Pref_LName;
	private 
	EditTextPreference m_Pref_GSM;
	private
	Preference m_Pref_ChangePassword;
	private
	Preference m_Pref_Logout;

	//Handler for logout
	private final MyHandler_logout handlerLogout = new MyHandler_logout(this);

	
	/**
	 * Static and holding only a weak reference, so a queued message does not keep a destroyed
	 * screen alive. Any message, whatever its content, finishes the screen.
	 */
	@SuppressLint("HandlerLeak")
	private static class MyHandler_logout extends Handler
	{
    	private final WeakReference<ProfileScreen> mActivity; 

    	public MyHandler_logout(ProfileScreen activity_) 
        {
        	mActivity = new WeakReference<>(activity_);
        }
        
        public void handleMessage(Message msg) 
        {
        	try
        	{
	            // Null once the activity has been collected, in which case the message is ignored.
	            ProfileScreen activity = mActivity.get();
	            if (activity != null) 
	            {
	            	activity.ProccessHandlerLogout();
	            }
        	}
        	catch (Exception e)
        	{
        		K_log.e(e.toString()); 
        	}
    	}
	}
	public void ProccessHandlerLogout()
	{
		finish();
	}

	
	
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		m_iCount++;
		K_log.i("ProfileScreen -> onCreate " + m_iCount);
		
		super.onCreate(savedInstanceState);
        // Must run before SetProfileMenu, since findPreference only finds keys from this inflated
        // XML.
        addPreferencesFromResource(R.xml.profile_preferences);
        
        SetProfileMenu();
    }
    

	//----------------------- Profile Menu ------------------------------------------    
	private void SetProfileMenu()
	{
		m_Pref_Email = findPreference("_email_");
		
		m_Pref_LabelCurrentProfile = findPreference("curr_active_profile");
    	
		m_Pref_FName = (EditTextPreference)findPreference("fname");
		m_Pref_LName = (EditTextPreference)findPreference("lname");
		
		m_Pref_ChangePassword = findPreference("password_change");


		// Disable editing for non-BGMaps profiles

		if (!"BGMAPS".equalsIgnoreCase(BGMapsApp.sInstance.m_LoggedUser.Type))
		{
				m_Pref_FName.setEnabled(false);
				m_Pref_LName.setEnabled(false);
				m_Pref_ChangePassword.setEnabled(false);
		}

		
		
		if (m_Pref_LabelCurrentProfile != null)
		{
				// The raw Type string is shown, for example "BGMAPS".
				m_Pref_LabelCurrentProfile.setSummary(getString(R.string.LoggedWith) + " " + BGMapsApp.sInstance.m_LoggedUser.Type + " профил");
		}

		if (m_Pref_Email != null)
		{
			m_Pref_Email.setTitle(BGMapsApp.sInstance.m_LoggedUser.Login_Email);
		}
		
		if (m_Pref_FName != null)
		{
			// For non-BGMAPS users GetFirstName returns "", so the title is blank.
			m_Pref_FName.setTitle(BGMapsApp.sInstance.m_LoggedUser.GetFirstName());
			
			m_Pref_FName.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{
					// Returning false for a null or empty value rejects the edit, so the title and
					// user field stay unchanged.
					String value = (String) newValue;
					if (value == null || value.length() == 0)
						return false;

					preference.setTitle(value);
					BGMapsApp.sInstance.m_LoggedUser.SetFirstName(value);
					saveInfo();
					return true;
				}
			});
		}
		if (m_Pref_LName != null)
		{
			m_Pref_LName.setTitle(BGMapsApp.sInstance.m_LoggedUser.GetLastName());
			m_Pref_LName.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{
					String value = (String) newValue;
					if (value == null || value.length() == 0)
						return false;

					preference.setTitle(value);
					BGMapsApp.sInstance.m_LoggedUser.SetLastName(value);
					saveInfo();
					return true;
				}
			});
		}

		m_Pref_GSM = (EditTextPreference)findPreference("gsm");
		if (m_Pref_GSM != null)
		{
			m_Pref_GSM.setTitle(BGMapsApp.sInstance.m_LoggedUser.GetPhone());
			m_Pref_GSM.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{
					// Unlike the name entries, an empty phone is accepted and saved.
					String value = (String) newValue;
										
					preference.setTitle(value);
					BGMapsApp.sInstance.m_LoggedUser.SetPhone(value);
					
					// Every accepted change starts its own save task.
					saveInfo();
					return true;
				}
			});
		}

		if (m_Pref_ChangePassword != null)
		{
			m_Pref_ChangePassword.setOnPreferenceClickListener(new OnPreferenceClickListener() 
			{
				public boolean onPreferenceClick(Preference preference) 
				{
					Intent intent = new Intent(ProfileScreen.this, ChangePassword.class);
					startActivity(intent);
					return true;
				}
			});
		}

		
		//log out
		m_Pref_Logout = findPreference("logout");
		if (m_Pref_Logout != null)
		{
			m_Pref_Logout.setOnPreferenceClickListener(new OnPreferenceClickListener() 
			{
				public boolean onPreferenceClick(Preference preference) 
				{
					// LoggedUser(false) reads nothing from storage, so the session starts with
					// default anonymous values. The screen closes only when the task posts to
					// handlerLogout.
					ASync_AutoStartSession mtTask = new ASync_AutoStartSession(ProfileScreen.this, handlerLogout,new LoggedUser(false),"ANONYMOUS");
					mtTask.execute(null, null, null);

					// Returning false reports the click as unhandled to the preference framework.
					return false;
				}
			});
		}
	}
	
 	private void saveInfo()
	{
 	    // For non-BGMAPS users nothing is sent; edits stay only in the in-memory LoggedUser.
 	    if ("BGMAPS".equalsIgnoreCase(BGMapsApp.sInstance.m_LoggedUser.Type))
 	    {
			new SaveTaskBG().execute(null, null, null);
 	    }
	}	
	
	//----------------------- Save Settings ------------------------------------------    
	private
	class SaveTaskBG extends AsyncTask<Integer, Integer, Integer> 
	{
 	    private ThinProgressDialog progressBar;
		/**
		 * Starts false, so an exception in the call leaves it false and produces the error toast.
		 */
		private boolean m_result = false;
 		
		@Override
		protected void onPreExecute() 
		{
	 	   super.onPreExecute();
			// Shown before the work starts and dismissed in onPostExecute, whatever the result.
			progressBar = ThinProgressDialog.show(ProfileScreen.this, "");
		}

 		@Override
 		protected void onPostExecute(Integer result2) 
 		{
			super.onPostExecute(result2);

			try 
			{
				// Dismissal errors are logged rather than thrown, so the failure toast below still
				// runs.
				if (progressBar != null)
				{
					progressBar.dismiss();
					progressBar = null;
				}
			} 
			catch (Exception e) 
			{
				K_log.e(e.toString());
			}
			
			
			if (! m_result)
 		    {
					Toast.makeText(ProfileScreen.this, getString(R.string.ErrorDuringSave), Toast.LENGTH_LONG).show();
 		    }
 	    }

 	    @Override
 	    protected Integer doInBackground(Integer... vars) 
 	    {
 			m_result = false;
 			try
 			{
 				// Sends the shared LoggedUser object, carrying whatever the setters have just
 				// changed.
 				m_result = BGMapsApp.m_android_dataService.SetProfileBG(BGMapsApp.sInstance.m_LoggedUser);
 			}
 			catch(Exception e)
 			{
 				K_log.e(e.toString());
 			}
 	    		
 	       return 0;
 	    }
 	}

}
