/*
 * Collects first name, last name, email and a repeated password, validates them on the UI thread,
 * then sends a registration request to the data service from a background task. The send button's
 * handler checks the fields in order and stops at the first failure. When all checks pass it hides
 * the keyboard and starts a Register_Task with the device id and an empty phone number. The task
 * shows the progress bar while it runs and keeps the raw server response in m_result. On
 * completion it parses that response: success shows a confirmation whose OK returns the entered
 * email to the caller with RESULT_OK and finishes, while failure shows the server's message; the
 * cancel button finishes without a result.
 */
package com.mirivo.bgmaps.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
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

public class RegisterForm extends Activity {

	private ProgressBar m_PB;
	private EditText m_ET_FName , m_ET_LName, m_ET_Email, m_ET_Pass, m_ET_Pass2;
	
	/**
	 * Counts onCreate calls across every instance for the log line below; being static, it
	 * survives activity recreation and is never reset.
	 */
	private static int m_iCount = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	m_iCount++;
    	K_log.i("RegisterForm -> onCreate " + m_iCount);

		super.onCreate(savedInstanceState);
        
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.register);
        
        ((TextView)findViewById(R.id.custom_tv_label)).setText(R.string.RegistrationInBGmaps);
        
        m_PB = findViewById(R.id.progressbar);
        // Hidden until the task's onPreExecute shows it.
        m_PB.setVisibility(View.GONE);
          
        m_ET_FName = findViewById(R.id.et_fname);
        m_ET_LName = findViewById(R.id.et_lname);
        m_ET_Email = findViewById(R.id.et_email);
        m_ET_Pass = findViewById(R.id.et_pass);
        m_ET_Pass2 = findViewById(R.id.et_pass2);
        
        TextView tv_hint2 = findViewById(R.id.tv_hint2);
        tv_hint2.setText(K3_Password_Rules.GetPasswordRequirements());
        
        Button btnRegister = findViewById(R.id.custom_btn_send);
        btnRegister.setText("Регистрация");
        btnRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	
                String email = m_ET_Email.getText().toString();
                // Passwords are trimmed before checking and sending, while email and names are
                // kept as typed, so the checks below reject only a completely empty field.
                String pass = m_ET_Pass.getText().toString().trim();
                String pass2 = m_ET_Pass2.getText().toString().trim();
                
                String fname = m_ET_FName.getText().toString();
                String lname = m_ET_LName.getText().toString();

                // Checks run in this fixed order, and each failure shows one toast and returns, so
                // the user sees one problem at a time.
                if (fname.length() == 0)
                {
                	Toast.makeText(RegisterForm.this, getString(R.string.EnterName), Toast.LENGTH_LONG).show();
                	return;
                }
                
                if (lname.length() == 0)
                {
                	Toast.makeText(RegisterForm.this, getString(R.string.EnterFamily), Toast.LENGTH_LONG).show();
                	return;
                }

                if (email.length() == 0)
                {
                	Toast.makeText(RegisterForm.this, getString(R.string.EnterEmail), Toast.LENGTH_LONG).show();
                	return;
                }
                
                // Returns true when the pair is not acceptable; this handler adds no message of
                // its own for that case.
                if ( K3_Password_Rules.Invalid(RegisterForm.this, pass, pass2) )
                {
                	return;
                }
                    
                // Hides the keyboard so it does not cover the progress bar and the result dialog.
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(m_ET_Pass.getWindowToken(), 0);
                                
                String deviceID = BGMapsApp.sInstance.m_InfoFromDevice.deviceID;
                
                // Constructor order is email, password, device id, phone, first name, last name,
                // which differs from the order passed to RegisterBG in doInBackground.
                Register_Task rt = new Register_Task(email, pass, deviceID, "", fname, lname);
                // The three null Integers are never read by doInBackground.
                rt.execute(new Integer[]{null,null,null});
            }
        });
        
        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
    }

    private class Register_Task extends AsyncTask<Integer, Integer, Integer> 
    {
        private final String m_email, m_pass, m_deviceID, m_fname, m_lname, m_phnumb;
        /**
         * Written on the background thread in doInBackground and read in onPostExecute; AsyncTask
         * runs the second only after the first returns.
         */
        private String m_result;
                
        public Register_Task(String email, String pass, String deviceID, String phnumb, String fname, String lname) 
        {
            super();
            m_email = email;
            m_pass = pass;
            m_deviceID = deviceID;
            
            m_fname = fname;
            m_lname = lname;
            
            m_phnumb = phnumb;
        }

        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            m_PB.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Integer result) 
        {
            super.onPostExecute(result);
            // If the user left through cancel while the request ran, the activity is finishing, so
            // neither the progress bar nor a dialog is touched.
            if (isFinishing()) return;
                        
            m_PB.setVisibility(View.GONE);
                        
            // The response is read with the pattern "\\^" (a literal caret as a regular
            // expression), both for the success flag here and for the failure text appended below.
            boolean bSuccess = Parse.GetBooleanFromResponseString(m_result, "\\^");
            if ( bSuccess )
            {
            	AlertDialog.Builder builder = new AlertDialog.Builder(RegisterForm.this);
            	builder.setMessage(R.string.RegistrationConfirmMessage);
            	// Dismissing with back leaves the form open and sets no result.
            	builder.setCancelable(true);
            	builder.setNeutralButton(R.string._OK_,
            	     new DialogInterface.OnClickListener() 
            		 {
						@Override
            	        public void onClick(DialogInterface dialog, int id) 
						{
            	            	
            	        	Intent data = new Intent();
            	        	// The email is re-read from the field when OK is pressed rather than
            	        	// taken from m_email, and the caller receives it under the key
            	        	// "email".
            	        	data.putExtra("email", m_ET_Email.getText().toString());
            	        	setResult(RESULT_OK, data);

            	        	finish();
            	         }
            	     });
            	
            	builder.create().show();
            
            }
            else
            {
            	AlertDialog.Builder builder = new AlertDialog.Builder(RegisterForm.this);
            	builder.setMessage( getString(R.string.ErrorDuringRegistration) + Parse.GetDataFromResponseString(m_result, "\\^") );
            	builder.setCancelable(true);
            	builder.setNeutralButton(R.string._OK_,
            	     new DialogInterface.OnClickListener() {
            	         // OK only closes the dialog, so the form stays filled and the user can
            	         // correct it and retry.
            	         @Override
						public void onClick(DialogInterface dialog, int id) {
            	         }
            	     });
            	AlertDialog alert = builder.create();
            	alert.show();
            	
            }
        }
        
        @Override
        protected Integer doInBackground(final Integer... args) 
        {
            m_result = BGMapsApp.m_android_dataService.RegisterBG(m_deviceID, m_email, m_pass, m_fname, m_lname, m_phnumb);
            // The return value is unused; the outcome reaches onPostExecute through m_result.
            return 0;
        }
    }
}
