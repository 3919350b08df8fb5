/*
 * Collects and sends a user's report about a spot on the map. onCreate reads the map context from
 * the launching intent's extras: the point, scale alias, map center, map size, region, search text
 * and mail. It shows a message field, plus an email field for users who are not registered.
 * Pressing send validates the form, then starts ProgressCtrlTask. The task passes all of that
 * context to the data service on a background thread, then shows a success or error dialog on the
 * UI thread.
 */
package com.mirivo.bgmaps.inaccuracy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.R;
import com.mirivo.bgmaps.develop.K_log;

public class InaccuracyReport extends Activity implements View.OnClickListener
{

	/**
	 * Static, so it counts onCreate calls across every instance of this activity; it is used only
	 * in the log line.
	 */
	private static int m_iCount = 0;

	/**
	 * Defaults hold only when the intent has no extras; m_centerMap then stays null and is passed
	 * to the service as null.
	 */
	private K3_DPoint m_Point = new K3_DPoint(-1, -1);
	private String m_scaleAlias = "m5k";
	private K3_DPoint m_centerMap;
	private Point m_mapSize = new Point(800, 480);
	private String m_regionalias = "";
	private String m_stext = "";
	private String m_lastSearch = "";
	/**
	 * For registered users this mail from the extras is what gets sent; for others doInBackground
	 * overwrites it with the typed email.
	 */
	private String m_mailToSend = "";
	private boolean m_bRegisteredUser = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		m_iCount++;
		K_log.i("InaccuracyReport -> onCreate " + m_iCount);
		
		super.onCreate(savedInstanceState);
		
		// Bundle getters return 0, 0.0, false or null for absent keys, so a partially filled
		// intent yields zero coordinates or null strings rather than the defaults above.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			double x = extras.getDouble("X");
			double y = extras.getDouble("Y");
			m_Point = new K3_DPoint(x, y);
			m_scaleAlias = extras.getString("ScaleAlias");
			
			double cx = extras.getDouble("CenterX");
			double cy = extras.getDouble("CenterY");
			m_centerMap = new K3_DPoint(cx, cy);
			
			int mx = extras.getInt("Mapdx");
			int my = extras.getInt("Mapdy");
			m_mapSize = new Point(mx, my);
			
			m_regionalias = extras.getString("RegionAlias");
			m_stext = extras.getString("Stext");
			m_lastSearch = extras.getString("LastSearch");
			m_mailToSend = extras.getString("Mail");
			m_bRegisteredUser = extras.getBoolean("Registered");
		}
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.inaccuracy);

		TextView tv = (TextView) findViewById(R.id.custom_tv_label);
		tv.setText(R.string._Inaccuracy);
		
		m_PB = (ProgressBar) findViewById(R.id.progressbar);
		m_PB.setVisibility(View.GONE);
		
		m_edittext_Message = (EditText) findViewById(R.id.et_message);

		m_button_send = (Button) findViewById(R.id.custom_btn_send);
		m_button_send.setText(R.string.send);
		m_button_send.setOnClickListener(this);

		m_etMail = (EditText) findViewById(R.id.et_mail);
		// INVISIBLE rather than GONE keeps the field's space in the layout for registered users.
		m_etMail.setVisibility( m_bRegisteredUser? View.INVISIBLE : View.VISIBLE);

		// Only when the mail field is in use does the keyboard action chain go message, Next,
		// mail, Done.
		if (m_bRegisteredUser == false)
		{
			m_edittext_Message.setNextFocusRightId(R.id.et_mail);
			m_edittext_Message.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			m_etMail.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
	}

	private EditText m_edittext_Message;
	private EditText m_etMail;
	private Button m_button_send;

	/**
	 * validate the form fields for not nullable fields
	 * 
	 */
	private boolean __CheckForm()
	{
		// Each field's hint doubles as its error toast, so changing a hint changes the validation
		// message.
		if (m_edittext_Message.getText().length() == 0)
		{
			Toast.makeText(InaccuracyReport.this, m_edittext_Message.getHint().toString(), Toast.LENGTH_LONG).show();
			return false;
		}
		// The mail field is required only for unregistered users, matching its visibility set in
		// onCreate.
		if (m_bRegisteredUser == false)
		{
			if (m_etMail.getText().length() == 0)
			{
				Toast.makeText(InaccuracyReport.this, m_etMail.getHint().toString(), Toast.LENGTH_LONG).show();
				return false;
			}
		}
		
		return true;
	}

	public void onClick(View v)
	{
		if (v.getId() == m_button_send.getId())
		{
			// The task keeps the button disabled while it sends, and after a successful send.
			if (__CheckForm() == false) return;

			try
			{
				// Field text is captured here on the UI thread so the background task never reads
				// the views.
				ProgressCtrlTask process = new ProgressCtrlTask(m_etMail.getText().toString(),
																m_edittext_Message.getText().toString());
				
				
				// The parameters are ignored by doInBackground; a fresh task is built per click
				// because an AsyncTask can execute only once.
				process.execute(new Integer[] { null, null, null });
			} catch (Exception e)
			{
				K_log.e(e.toString());
			}
		}

	}

	
	private ProgressBar m_PB;
	
	
	private class ProgressCtrlTask extends AsyncTask<Integer, Integer, Integer>
	{
		private final String m_email;
		private final String m_message;

		/**
		 * Stays -1 if the service call throws, which onPostExecute treats as a failure like any
		 * value below 1.
		 */
		private int m_result = -1;

		public ProgressCtrlTask(String email, String message)
		{
			m_email = email;
			m_message = message;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			m_PB.setVisibility(View.VISIBLE);
			m_button_send.setEnabled(false);
		}

		@Override
		protected void onPostExecute(Integer vo)
		{
			super.onPostExecute(vo);
			// Skips all view and dialog work once the activity is closing, since a dialog needs a
			// live window.
			if (isFinishing()) return;
			m_PB.setVisibility(View.GONE);
			// For example, a result of 0 or -1 re-enables send and shows the error dialog, while a
			// result of 1 keeps send disabled and shows the success dialog.
			m_button_send.setEnabled(m_result < 1);

			if (m_result < 1)
			{
				
				AlertDialog.Builder builder = new AlertDialog.Builder(InaccuracyReport.this);
				builder.setMessage(getString(R.string.ErrorSending));				
				builder.setCancelable(true);
				builder.setNeutralButton(getString(R.string._OK_), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
					}
				});
				AlertDialog alertPopUp = builder.create();
				alertPopUp.show();
			} else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(InaccuracyReport.this);
				builder.setMessage(getString(R.string.InacuracySendOKexplain));				
				builder.setCancelable(true);
				builder.setNeutralButton(getString(R.string._OK_), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Only the success dialog closes the report screen; the error dialog
						// leaves the form for another try.
						InaccuracyReport.this.finish(); // back
					}
				});
				AlertDialog alertPopUp = builder.create();
				alertPopUp.show();

			}
		}

		@Override
		protected Integer doInBackground(Integer... params)
		{

			try{
				
				// This writes the outer activity's field from the background thread, before the
				// service call reads it.
				if ( m_bRegisteredUser == false )
					m_mailToSend = m_email;

				m_result = BGMapsApp.m_android_dataService.StoreInaccuracyReport2(m_scaleAlias, 
																	m_centerMap,
																	m_mapSize,
																	m_regionalias,
																	m_stext,
																	m_lastSearch,
																	m_message,
																	m_mailToSend,
																	m_Point);
			}
			catch (Exception e)
			{
				K_log.e( e.toString());
			}
			// onPostExecute decides by the m_result field, not by this returned value.
			return m_result;
		}

	}

}
