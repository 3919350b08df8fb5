/*
 * Runs as a thread that refreshes the logged-in user's profile from the data service. It does this
 * only when the internet is available and the user's type is BGMAPS, and it only logs failures.
 */
package com.mirivo.bgmaps.profile;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.develop.K_log;

public class GetProfileFromNetwork extends Thread
{
   public GetProfileFromNetwork(String s)
   {
	   super(s);
   }
   
    @Override
    public void run()
    {
	
	    try
	    {
			if (BGMapsApp.sInstance.InternetAvailable() == false)
				return; // If no Internet - Do Nothing
			
			// Writing the literal first means a null Type simply fails the check instead of
			// throwing.
			if ("BGMAPS".equals(BGMapsApp.sInstance.m_LoggedUser.Type))
			{		
				boolean loaded = BGMapsApp.m_android_dataService.GetProfileFromBGMAPS(BGMapsApp.sInstance.m_LoggedUser);
				if ( loaded == false )
				{
					K_log.i("GetProfileFromBGMAPS ->FALSE");
				}
			}
		}
		catch (Exception e)
		{
			K_log.e("" + e.toString());
		}
	
    }
}
