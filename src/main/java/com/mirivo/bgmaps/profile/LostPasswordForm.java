/*
 * Resets an account password from a form with an email field and two new-password fields. The
 * email comes prefilled from an "email" extra; on submit the passwords are trimmed and checked by
 * K3_Password_Rules.Invalid, then Password_Task sends device ID, email and new password to the
 * data service in the background. The caret-separated reply decides the outcome: success shows a
 * confirmation whose OK returns RESULT_OK with the email to the caller, and failure shows the
 * server's message and leaves the form open.
 */
package com.mirivo.bgmaps.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.Definitions.K3_Password_Rules;
import com.mirivo.bgmaps.K3.Parse;
import com.mirivo.bgmaps.R;
import com.mirivo.bgmaps.develop.K_log;

public class LostPasswordForm extends Activity
{
	/**
	 * Static counter of onCreate calls across instances, used only in log lines.
	 */
	private static int m_iCount = 0;

	private ProgressBar m_PB;
	private EditText m_ET_Email;
	private EditText m_ET_newpass1;
	private EditText m_ET_newpass2;
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		m_iCount++;
		K_log.i("LostPasswordForm -> onCreate " + m_iCount);

		super.onCreate(savedInstanceState);
        setContentView(R.layout.lostpassword);

        m_PB = (ProgressBar)LostPasswordForm.this.findViewById(R.id.progressbar);
        m_PB.setVisibility(View.GONE);

		setTitle(R.string.ChangePassword2);

        
        /////
    	m_ET_Email = (EditText)findViewById(R.id.et_email);
    	
    	// When there are no extras, passedmail stays ""; getString can also return null for a
    	// missing key, hence the null check.
    	Bundle extras = getIntent().getExtras(); 
    	String passedmail = "";
		if(extras != null) 
		    passedmail = extras.getString("email");
		if (passedmail != null)
			m_ET_Email.setText(passedmail);


    	m_ET_newpass1 = (EditText)findViewById(R.id.et_newpass1);
    	m_ET_newpass2 = (EditText)findViewById(R.id.et_newpass2);
    	TextView tx = (TextView)findViewById(R.id.tv_hint2);
    	// Shows the same rules text that Invalid enforces on submit.
    	tx.setText(K3_Password_Rules.GetPasswordRequirements());

    	/////
    	Button btnLogin = (Button)findViewById(R.id.btn_password);
        btnLogin.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v) 
            {
            	String email = m_ET_Email.getText().toString();
            	// Both passwords are trimmed, so leading and trailing spaces never reach the
            	// server; the email is not trimmed.
            	String StrPass = m_ET_newpass1.getText().toString().trim();
				String StrPass2 = m_ET_newpass2.getText().toString().trim();
    						
    			if (email.length() == 0)
    			{
    				Toast.makeText(LostPasswordForm.this, getString(R.string.EnterEmail), Toast.LENGTH_LONG).show();
        			return;
    			}
    			
    			// When the rules report the pair as invalid, nothing is sent.
    			if (K3_Password_Rules.Invalid(LostPasswordForm.this, StrPass, StrPass2))
    				return;
    			
    			
    			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	    	imm.hideSoftInputFromWindow(m_ET_Email.getWindowToken(), 0);
    			
    			// The device ID from the application's device info is sent along with the email
    			// and password.
    			String deviceID = BGMapsApp.sInstance.m_InfoFromDevice.deviceID;
    			new Password_Task(email, deviceID, StrPass).execute(null,null,null);
    			
            }            
        });    
    	
    	
    	// The variable is reused for the cancel button. Finishing without setResult returns
    	// RESULT_CANCELED, so LoginForm leaves its email as it was.
    	btnLogin = (Button)findViewById(R.id.btn_cancel);
        btnLogin.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v) 
            {
            	finish();
            }            
        });    

    	
	}

	
	
	/**
	 * The reply travels in m_result, written in doInBackground and read in onPostExecute on the UI
	 * thread; the Integer type arguments carry nothing.
	 */
	private class Password_Task extends AsyncTask<Integer, Integer, Integer> 
	{
		private String m_result;
		private final String m_email;
		private final String m_deviceID;
		private final String m_pass;
		
		public Password_Task(String email, String deviceid, String newpass)
		{
			m_email = email;
			m_deviceID = deviceid;
			m_pass = newpass;
		}
		
		@Override
		protected void onPreExecute() 
		{
	     	   super.onPreExecute();
	     	   m_PB.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Integer result2)
		{
			super.onPostExecute(result2);
			// If the activity is already closing, the reply is dropped and no dialog is shown.
			if (isFinishing()) return;
			m_PB.setVisibility(View.GONE);
			
			// The same "\\^" separator is used here for the success flag and below for the message
			// text.
			boolean ok = Parse.GetBooleanFromResponseString(m_result, "\\^");
			
			if (ok)
			{
				final AlertDialog.Builder CustomDialog = new AlertDialog.Builder(LostPasswordForm.this);
				CustomDialog.setMessage(R.string.PasswordChangeConfirmation);
				CustomDialog.setCancelable(true);
 			
				CustomDialog.setNeutralButton(R.string._OK_, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Returns the email so the caller can prefill its own email field.
						Intent intent = new Intent();
						intent.putExtra("email", m_email);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
 			
				AlertDialog dlg = CustomDialog.create();
				dlg.show();
			}
			else
			{
				// The server's message is appended straight after the localized error prefix.
				String msg = getString(R.string.ErrorBGmaps) + Parse.GetDataFromResponseString(m_result,"\\^");
				
				final AlertDialog.Builder CustomDialog = new AlertDialog.Builder(LostPasswordForm.this);
				CustomDialog.setMessage(msg);
				CustomDialog.setCancelable(true);
				CustomDialog.setNeutralButton(R.string._OK_, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						//nothing
					}
				});
 			
				AlertDialog dlg = CustomDialog.create();
				dlg.show();
			}
		}

		@Override
		protected Integer doInBackground(Integer... vars) 
		{
			 // Runs off the UI thread; the returned 0 is not used.
			 m_result = BGMapsApp.m_android_dataService.LostPassword(m_deviceID,m_email,m_pass);
			 return 0;
		}
	}
	
}
