/*
 * Login screen that signs a user in with email and password. The fields are prefilled from the
 * application's current LoggedUser, and the login button checks both are non-empty, hides the
 * keyboard and hands the credentials to Task_StartBGSession. Links open LostPasswordForm and
 * RegisterForm for a result; when either returns RESULT_OK, the email it sends back is put into
 * the email field. An optional "BGmapsLink" extra from the starting intent is kept in a field.
 */
package com.mirivo.bgmaps.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.Definitions.__Const__;
import com.mirivo.bgmaps.R;
import com.mirivo.bgmaps.develop.K_log;

public class LoginForm extends Activity 
{
	/**
	 * Static, so it counts onCreate calls across every instance; it is used only in log lines.
	 */
	private static int m_iCount = 0;

	
	private ProgressBar m_PB;
	private EditText m_ET_Email;
	private EditText m_ET_Pass;
	
	/**
	 * getStringExtra returns null when the extra is absent, so after onCreate this can be null
	 * rather than "".
	 */
	private String m_externalLink = "";
	
	/**
	 * Needs m_ET_Pass, so it may only be called after onCreate has assigned it.
	 */
	public void Go()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(m_ET_Pass.getWindowToken(), 0);
		finish();
	}

	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		m_iCount++;
		K_log.i("LoginForm -> onCreate " + m_iCount);
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        m_PB = (ProgressBar)LoginForm.this.findViewById(R.id.progressbar);
        // Hidden at start; onPause hides it again so it is not left showing.
        m_PB.setVisibility(View.GONE);

        // Only warns; the form stays usable without a connection.
        if (! BGMapsApp.sInstance.InternetAvailable())
    	{
    		BGMapsApp.ShowNoInternet();
    	}
    	        
        //External calls
        Intent intn = getIntent();
        if (intn!= null)
        	m_externalLink = intn.getStringExtra("BGmapsLink");
        

    	m_ET_Email = (EditText)findViewById(R.id.et_email);        
        TextView tv_recoverpassword = (TextView)findViewById(R.id.tv_recoverpassword);
        tv_recoverpassword.setOnClickListener(new View.OnClickListener() 
    	{
    		public void onClick(View v)
    		{
    			Intent i = new Intent(LoginForm.this, LostPasswordForm.class);
        		// Passes the typed email so LostPasswordForm can prefill it from its "email"
        		// extra.
        		i.putExtra("email", m_ET_Email.getText().toString());
    			startActivityForResult(i,__Const__._requestCode_RecoverPasswordBG);
    		}
    	});


       
    	/////
    	TextView tv_register = (TextView)findViewById(R.id.tv_register);
        tv_register.setOnClickListener(new View.OnClickListener() 
    	{
    		public void onClick(View v)
    		{
    			// Clears the typed password before registration. The listener runs only on click,
    			// after m_ET_Pass has been assigned below.
    			m_ET_Pass.setText("");
    			startActivityForResult(new Intent(LoginForm.this, RegisterForm.class),__Const__._requestCode_RegisterBG);
    		}
    	});
    	
    	/////
    	m_ET_Pass = (EditText)findViewById(R.id.et_password);
    	
    	
    	// Only non-empty stored values are copied, so an empty stored email or password leaves the
    	// field as the layout set it.
    	if (BGMapsApp.sInstance.m_LoggedUser.Login_Email.length()>0)
    		m_ET_Email.setText(BGMapsApp.sInstance.m_LoggedUser.Login_Email);
    	if (BGMapsApp.sInstance.m_LoggedUser.BG_Password.length()>0)
    		m_ET_Pass.setText(BGMapsApp.sInstance.m_LoggedUser.BG_Password);
    	
    	
    	/////
    	Button btnLogin = (Button)findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new Button.OnClickListener()     // Goto Login 
        {
            public void onClick(View v) 
            {
    			String email = m_ET_Email.getText().toString();
    			String pass = m_ET_Pass.getText().toString();
    			
    			// Email is checked before password and only for emptiness, so a value of spaces
    			// passes.
    			if (email.length() == 0)
    			{
    				Toast.makeText(LoginForm.this, getString(R.string.EnterEmail), Toast.LENGTH_LONG).show();
        			return;
    			}
    			if (pass.length() == 0)
    			{
    				Toast.makeText(LoginForm.this, getString(R.string.EnterPassword), Toast.LENGTH_LONG).show();
        			return;
    			}
    			

    			
    			
    			// Hides the keyboard before starting the session so it does not cover any feedback
    			// from the task.
    			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	    	imm.hideSoftInputFromWindow(m_ET_Pass.getWindowToken(), 0);
    			
    			K_log.i("LoginForm -> click BG login " + m_iCount);
    			// The activity itself is passed to the task so the task can act on this screen.
    			new Task_StartBGSession(LoginForm.this, email, pass).execute(null,null,null);
            }            
        });    
        
    }
	

	
	
	
	/**
	 * Both request codes are handled the same way: the returned intent carries the account's email
	 * under "email".
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		
		//registerform
		
		
    	if (
    			(requestCode == __Const__._requestCode_RegisterBG && resultCode == RESULT_OK)
    			||
    			(requestCode == __Const__._requestCode_RecoverPasswordBG && resultCode == RESULT_OK)
    	)    	
    	{ //change pass
    		Bundle extras = data.getExtras();
            String email = (String) extras.get("email");
            
        	// A result without an email leaves the field as it was.
        	if (email != null)
        		m_ET_Email.setText(email);
    	}

		
		
		K_log.i("LoginForm -> onActivityResult"+ m_iCount);    	
	}
	
	
	
	
	@Override
	protected void onPause()
	{
    	// Hides the progress bar when leaving the screen so it is not still visible on return.
    	m_PB.setVisibility(View.GONE);


		super.onPause();
		K_log.i("LoginForm -> onPause"+ m_iCount);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		K_log.i("LoginForm -> onResume"+ m_iCount);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		K_log.i("LoginForm -> onStart" + m_iCount);
	}
	

	
	
	@Override
	protected void onStop()
	{
		super.onStop();
		K_log.i("LoginForm -> onStop"+ m_iCount);
	}


	@Override
	protected void onDestroy() 
	{
		K_log.i("LoginForm -> onDestroy "+ m_iCount);
		
		super.onDestroy();
	}
	
	@Override
	protected void onRestart() 
	{
		K_log.i("LoginForm -> onRestart "+ m_iCount);
		super.onRestart();
	}

}
