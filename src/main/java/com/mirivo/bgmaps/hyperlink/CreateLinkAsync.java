package com.mirivo.bgmaps.hyperlink;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.Definitions.__Const__;
import com.mirivo.bgmaps.R;
import com.mirivo.bgmaps.customcontrols.ThinProgressDialog;
import com.mirivo.bgmaps.develop.K_log;

/**
 * Saves a link on the server in the background and posts it, with the key the server returned, to
 * the handler.
 */
public class CreateLinkAsync extends AsyncTask<Integer, Integer, Boolean>
	{
	private final Context		m_context;
	private final Handler		m_handler;
	private K3_HyperLink 	m_link;
	private ThinProgressDialog progressBar;


    public CreateLinkAsync(final Context context, final Handler handler, final K3_HyperLink link)
		{
		m_context 	= context;
		m_handler 	= handler;
		m_link 		= link;
		}//----------------------------------------------

	/** Runs in the UI thread before doInBackground() and shows the progress dialog */
	@Override
	protected void onPreExecute()
		{
		super.onPreExecute();
		progressBar = ThinProgressDialog.show(m_context, "");
		}

	/** The system calls this to perform work in the UI thread and delivers the result from doInBackground() */
	@Override
	protected void onPostExecute(final Boolean bResult)
		{
		super.onPostExecute(bResult);
		
		try
			{
			if(progressBar != null)
				{
				progressBar.dismiss();
				progressBar = null;
				}
			}
		catch(Exception e)
			{
			K_log.e(e.toString());
			}

		// False when the server gave no key, the message was not queued, or an exception was
		// logged.
		if(!bResult.booleanValue())
			Toast.makeText(m_context, m_context.getString(R.string.ErrorSaving), Toast.LENGTH_LONG).show();
		}

	/** Runs in a background thread: saves the link on the server and sends it to the handler */
	@Override
	protected Boolean doInBackground(final Integer... urls)
		{
		boolean bResult = false;

		try
			{
			String key = BGMapsApp.m_android_dataService.NewLink2(m_link);
			if(key != null && key.length() != 0)
				{
				// Rebuilt so the bundle sent to the handler carries the key the server returned.
				m_link = new K3_HyperLink(
					m_link.Location,
					m_link.ScaleAlias,
					m_link.Header,
					m_link.Description,
					key,
					m_link.RegionAlias,
					m_link.Anonymous);
				
				// 202: link created
				Message msg = m_handler.obtainMessage(__Const__._MSG_SHARE_LINK);
				msg.setData(m_link.ToBundle2());
				// The result is true only if the handler accepted the message.
				bResult = m_handler.sendMessage(msg);
				}
			}
		catch (Exception e)
			{
			K_log.e(e.toString());
			}

		// Never null, so onPostExecute can unbox it.
		return Boolean.valueOf(bResult);
		}

     }//class end
