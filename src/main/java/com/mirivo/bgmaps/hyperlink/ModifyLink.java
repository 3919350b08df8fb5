/*
 * Screen for entering or changing a link's header and description. The link and a "new" flag
 * arrive in the intent extras; the save button checks both fields, hides the keyboard and starts
 * ProgressCtrlTask. That task creates or updates the link through the application's
 * HyperLinkManager in the background, then closes the screen on success or shows an error so the
 * user can retry.
 */
package com.mirivo.bgmaps.hyperlink;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.R;
import com.mirivo.bgmaps.develop.K_log;

public class ModifyLink extends Activity
	{
	/**
	 * Static, so it counts onCreate calls across all instances; it is used only in the log line.
	 */
	private static int m_iCount = 0;
	private EditText m_et_Header, m_et_Description;
	/**
	 * These defaults stay in effect only when the intent has no extras.
	 */
	private K3_DPoint m_Point = new K3_DPoint(-1,-1);
	private String m_scaleAlias = "m5k";
	private String m_regionAlias = "bg";
	private String m_Key = "";
	/**
	 * False by default, so without extras the screen acts as an edit of an existing link.
	 */
	private boolean m_bNew;
	private ProgressBar m_PB;
	
	
 	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
 		++m_iCount;
 		K_log.e("ModifyLink -> onCreate " + m_iCount);
 		
		super.onCreate(savedInstanceState);

      	String Header="", Description="";
      	
      	Bundle extras = getIntent().getExtras(); 
      	if(extras != null)
			{
			// The "new" flag is read from the same Bundle as the link fields.
			m_bNew  = extras.getBoolean("new", false); 
      		K3_HyperLink link = new K3_HyperLink(extras);
			m_Point 		= link.Location;
			m_scaleAlias	= link.ScaleAlias;
			m_regionAlias	= link.RegionAlias;
			Description		= link.Description;
			Header			= link.Header;
			m_Key			= link.Key;
			}

		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.modify_link);
		
		TextView tv_label = (TextView) findViewById(R.id.custom_tv_label);
		tv_label.setText(m_bNew ? R.string.SaveAsLink : R.string.MyLink);
		
		m_PB = (ProgressBar) findViewById(R.id.progressbar);
		m_PB.setVisibility(View.GONE);
		
		m_et_Header = (EditText) findViewById(R.id.et_header);
		// The stored text is treated as HTML and shown as styled text, with the cursor placed at
		// its end.
		m_et_Header.setText(Html.fromHtml(Header));
		m_et_Header.setSelection(m_et_Header.getText().toString().length());
		
		m_et_Description = (EditText) findViewById(R.id.et_description);
		m_et_Description.setText(Html.fromHtml(Description));
		m_et_Description.setSelection(m_et_Description.getText().toString().length());
		
		Button btn = (Button)findViewById(R.id.custom_btn_send);
		if(!m_bNew)
			btn.setText(getString(R.string.Change__));
		btn.setOnClickListener(new Button.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				// Text of only spaces counts as empty, as it is trimmed when saved. The hint is
				// shown as the message.
				if(m_et_Header.getText().toString().trim().length() == 0)
					{
					Toast.makeText(ModifyLink.this, m_et_Header.getHint().toString(), Toast.LENGTH_LONG).show();
					return;
					}

				if(m_et_Description.getText().toString().trim().length() == 0)
					{
					Toast.makeText(ModifyLink.this, m_et_Description.getHint().toString(), Toast.LENGTH_LONG).show();
					return;
					}

				try
					{
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(m_et_Description.getWindowToken(), 0);
					
					// The trimmed text is captured when the button is clicked; the Integer array
					// passed to execute is never read.
					new ProgressCtrlTask(	m_et_Header.getText().toString().trim(),
											m_et_Description.getText().toString().trim())
					  		.execute(new Integer[]{null, null, null});
					}
				catch (Exception e)
					{
					K_log.e(e.toString());
					}
				}//onClick
			});


		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open when the screen appears.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}//----------------------------------------


	private class ProgressCtrlTask extends AsyncTask<Integer, Integer, Integer>
		{
		/**
		 * doInBackground writes the outcome here and onPostExecute reads it; the Integer result is
		 * always 0 and carries nothing.
		 */
		private boolean m_result = false;

		private final String m_header, m_description;

		public ProgressCtrlTask(String header, String description)
			{
			m_header = header;
			m_description = description;
			}

		@Override
		protected void onPreExecute()
			{
			super.onPreExecute();
			m_PB.setVisibility(View.VISIBLE);
			}

		@Override
		protected void onPostExecute(Integer result_int)
			{
			super.onPostExecute(result_int);

			m_PB.setVisibility(View.GONE);

			// On success the screen finishes; on failure it stays open with the entered text so
			// the user can try again.
			if(m_result)
				{
				Toast.makeText(ModifyLink.this, getString(R.string.Ready2), Toast.LENGTH_LONG).show();
				finish();
				}
			else
				Toast.makeText(ModifyLink.this, getString(R.string.ErrorSaving), Toast.LENGTH_LONG).show();
			}

		@Override
		protected Integer doInBackground(Integer... params)
			{
			m_result = false;
			
			try
				{
				// Key is the one from the extras; for a new link NewLink2 replaces it with the key
				// from the service.
				K3_HyperLink link = new K3_HyperLink(
					m_Point,
					m_scaleAlias,
					m_header,
					m_description,
					m_Key,
					m_regionAlias,
					false);

				
				// NewLink2 catches its own errors, while an exception from UpdateLink2 is caught
				// below and leaves m_result false.
				if(m_bNew)
					m_result = BGMapsApp.sInstance.m_HyperLinkManager.NewLink2(link);
				else
					m_result = BGMapsApp.sInstance.m_HyperLinkManager.UpdateLink2(link);
				}
			catch (Exception e)
				{
				K_log.e(e.toString());
				}
			
			return 0;
			}
		}//class end


}//class end
