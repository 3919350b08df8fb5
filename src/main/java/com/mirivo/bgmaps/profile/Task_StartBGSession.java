/*
 * Logs a user in on a background thread for a LoginForm, with a thin progress dialog shown
 * meanwhile. onPreExecute opens the dialog, and doInBackground calls LogInBG with the stored email
 * and password. onPostExecute closes the dialog, then either calls the form's Go or shows a
 * wrong-credentials toast.
 */
package com.mirivo.bgmaps.profile;

import android.os.AsyncTask;
import android.widget.Toast;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.R;
import com.mirivo.bgmaps.customcontrols.ThinProgressDialog;
import com.mirivo.bgmaps.develop.K_log;

class Task_StartBGSession extends AsyncTask<Integer, Integer, Boolean> 
{
    
	private final String m_email, m_pass;
    private final LoginForm m_context;
        
    private ThinProgressDialog m_MyBar;
    
    public Task_StartBGSession(LoginForm context, String email, String pass) 
    {
        super();
        m_context = context;
        m_email = email;
        m_pass = pass;
    }

    @Override
    protected void onPreExecute() 
    {
        super.onPreExecute();
        m_MyBar = ThinProgressDialog.show(m_context, "");
    }

    @Override
    protected void onPostExecute(Boolean result) 
    {
        super.onPostExecute(result);
        
        if ( m_MyBar != null )
        {
        	// Dismiss is guarded because the dialog's window may no longer be attached, for
        	// example after the form closed; the failure is logged and the result is still
        	// handled.
        	try 
        	{
	        	m_MyBar.dismiss();
	        	m_MyBar = null;
        	}
        	catch (Exception e)
        	{
        		K_log.e(e.toString());
        	}
        }
        
        if ( result )
        {
        	m_context.Go();
        }
        else
        {
        	Toast.makeText(m_context, m_context.getString(R.string.WrongEmailPassword), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected Boolean doInBackground(Integer... params) 
    {
        // connect in BG
        return BGMapsApp.sInstance.LogInBG(m_email, m_pass);
    }
}
