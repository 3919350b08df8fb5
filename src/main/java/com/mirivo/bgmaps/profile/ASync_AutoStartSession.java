/*
 * Logs in on a background thread, then reports the outcome to a Handler. It uses the stored email
 * and password when the desired type is BGMAPS, and an anonymous login for any other type. A
 * progress dialog covers the attempt. The result message's bundle carries the user's type, the
 * boolean result and a readable description.
 */
package com.mirivo.bgmaps.profile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.R;
import com.mirivo.bgmaps.customcontrols.ThinProgressDialog;
import com.mirivo.bgmaps.develop.K_log;

/**
 * Asynchronous task that logs the user in with the desired login type
 * and reports the result to a handler.
 */
public class ASync_AutoStartSession extends AsyncTask<Integer, Integer, Boolean>
{

	private ThinProgressDialog m_MyBar;
	private final Context m_context;
	private final Handler m_handlerResult;
	private final LoggedUser m_lu;
    private final String m_DesiredLoginType;
	public ASync_AutoStartSession(Context context, Handler handlerResult, LoggedUser lo, String desiredLoginType)
	{
		m_context = context;
		m_handlerResult = handlerResult;
		m_lu = lo;
		
		m_DesiredLoginType = desiredLoginType;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		try
		{
			// If showing fails, the error is logged and m_MyBar stays null, so onPostExecute skips
			// the dismiss.
			m_MyBar = ThinProgressDialog.show(m_context, "");
		} catch (Exception e)
		{
			K_log.e(e.toString());
		}
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		
		// Kill progressbar
		if (m_MyBar != null)
		{
			try
			{
				m_MyBar.dismiss();
				m_MyBar = null;
			} catch (Exception e)
			{
				K_log.e(e.toString());
			}
		}
		
		String sErrorDescription = "";
		if ( result == false )
		{
			// Only the BGMAPS type gets a credentials message; every other type gets the generic
			// error text.
			if ( m_DesiredLoginType.equalsIgnoreCase("BGMAPS"))
			{
				sErrorDescription = m_context.getString(R.string.WrongEmailPassword);
			}
			else if (m_DesiredLoginType.equalsIgnoreCase("ANONYMOUS"))
			{
				sErrorDescription = m_context.getString(R.string.Error);
			}
			else
			{
				sErrorDescription = m_context.getString(R.string.Error);
			}
		}
		else
		{
			sErrorDescription = "Ok";
		}
			
		Message msg = m_handlerResult.obtainMessage();
		Bundle b = new Bundle();
		// The reported type comes from the user object, not from the desired login type, so the
		// two can differ.
		b.putString("LoginType", m_lu.Type);
		b.putBoolean("Result", result);
		b.putString("ErrorDescription", sErrorDescription);
		
		msg.setData(b);
		m_handlerResult.sendMessage(msg);
		
		return;
	}

// Login
	@Override
	protected Boolean doInBackground(Integer... arg0)
	{
		// Matching ignores case, so "bgmaps" also takes the email and password path.
		if ( m_DesiredLoginType.equalsIgnoreCase("BGMAPS"))
		{
			return BGMapsApp.sInstance.LogInBG(m_lu.Login_Email, m_lu.BG_Password);
		}
		else if ( m_DesiredLoginType.equalsIgnoreCase("ANONYMOUS"))
		{
			return BGMapsApp.sInstance.LogInAnonymous();
		}
		else
			return BGMapsApp.sInstance.LogInAnonymous();

	}


}
