/*
 * Shows the logged-in user's profile, lets the user edit name and phone, and saves the edits
 * through the data service in a background task. On creation it requests the profile for FACEBOOK
 * and BGMAPS logins, then fills the fields from the shared m_LoggedUser object. Saving first
 * writes the trimmed field values back into that shared object and then starts the save task. As a
 * result, the in-memory user changes even when the remote save fails. Only BGMAPS logins may edit
 * names or open the password screen.
 */
package com.mirivo.bgmaps.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.K_Toast;
import com.mirivo.bgmaps.R;
import com.mirivo.bgmaps.develop.K_log;

public class ProfileForm extends Activity
{
	private TextView	m_tvEmail;
	private Button		m_btnSave;
	private Button		m_btnClose;
	private EditText	m_etFName;
	private EditText	m_etLName;
	private EditText	m_etPhone;
	private Button		m_btnChangePassword;
	

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.profile );
		setTitle( "Профил на потребителя:" );

		// A missing connection only shows a toast. The screen still loads and the profile request
		// below is still made.
		if(!BGMapsApp.sInstance.InternetAvailable())
		{
			K_Toast.ShowPOIDetails( this, "Няма интернет връзка" );
		}
		
		// Both login types fetch through GetProfileFromBGMAPS. Any other type skips the fetch, and
		// the fields show whatever m_LoggedUser already holds.
		final String loginType = BGMapsApp.sInstance.m_LoggedUser.Type; 
		if ("FACEBOOK".equals(loginType))
		{
			BGMapsApp.m_android_dataService.GetProfileFromBGMAPS(BGMapsApp.sInstance.m_LoggedUser);
		} 
		else if("BGMAPS".equals(loginType))
		{
			BGMapsApp.m_android_dataService.GetProfileFromBGMAPS(BGMapsApp.sInstance.m_LoggedUser);
		}
		
		m_btnChangePassword =  (Button)findViewById(R.id.btn_changepassword);
		
		m_tvEmail = (TextView) findViewById( R.id.tv_email );
		m_tvEmail.setText("Ел. поща: " + BGMapsApp.sInstance.m_LoggedUser.Login_Email );
		
		m_etFName = (EditText) findViewById(R.id.et_fname);
		m_etFName.setText(BGMapsApp.sInstance.m_LoggedUser.GetFirstName());
		
		m_etLName = (EditText) findViewById(R.id.et_lname);
		m_etLName.setText(BGMapsApp.sInstance.m_LoggedUser.GetLastName());
		
		m_etPhone = (EditText) findViewById(R.id.et_telefon);
		m_etPhone.setText( BGMapsApp.sInstance.m_LoggedUser.GetPhone() );
		
		m_btnSave = (Button) findViewById( R.id.btn_save );
		
		TextView tvType =  (TextView) findViewById(R.id.tv_current_user);
		tvType.setText("Използвате Вашият "+BGMapsApp.sInstance.m_LoggedUser.Type + " профил");
		
		// Any type other than BGMAPS, FACEBOOK included, gets read-only name fields and a hidden
		// password button, while the phone stays editable. INVISIBLE keeps the button's layout
		// space.
		if(!"BGMAPS".equals(loginType))
		{
			m_etFName.setEnabled(false);
			m_etLName.setEnabled(false);
			m_btnChangePassword.setEnabled(false);
			m_btnChangePassword.setVisibility(View.INVISIBLE);
		}
		
		m_btnSave.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden through the phone field's window token, which belongs to
				// the same window as the other fields.
				imm.hideSoftInputFromWindow(m_etPhone.getWindowToken(), 0);
	
				 	// The shared user is updated before any save task starts, so these edits stay
				 	// in memory whatever the save result.
				 	BGMapsApp.sInstance.m_LoggedUser.SetFirstName(m_etFName.getText().toString().trim());
				 	BGMapsApp.sInstance.m_LoggedUser.SetLastName(m_etLName.getText().toString().trim()); 
					BGMapsApp.sInstance.m_LoggedUser.SetPhone(m_etPhone.getText().toString().trim());   
					
				// Any other login type updates the user object but starts no save.
				if ("BGMAPS".equals(loginType))
				{
					new SaveTaskBG().execute( 0, 0, 0 );
				}
				else if ("FACEBOOK".equals(loginType))
				{
					new SaveTaskFB().execute( 0, 0, 0 );
				}
			}
		} );
		
		m_btnChangePassword.setOnClickListener(new View.OnClickListener()
		{
			public void onClick( View v )
			{
				Intent data = new Intent(ProfileForm.this,ChangePassword.class);
                startActivity(data);
			}
		});

		m_btnClose = (Button) findViewById( R.id.btn_back );
		m_btnClose.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				finish();
			}
		} );
	}

	/**
	 * Saves behind a non-cancelable progress dialog and toasts only on failure. The Integer
	 * arguments and result do not affect the outcome, which m_result carries instead.
	 */
	private class SaveTaskBG extends AsyncTask< Integer, Integer, Integer >
	{
		private ProgressDialog progressBar;

		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
		 * thread after the background work completes.
		 */
		private boolean m_result = false;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressBar = new ProgressDialog( ProfileForm.this );
			progressBar.setIndeterminate( true );
			progressBar.setCancelable( false );
			progressBar.setMessage( "Запис ..." );
			progressBar.show();
		}

		@Override
		protected void onPostExecute( Integer param )
		{
			super.onPostExecute( param );
			progressBar.dismiss();
			
			if (!m_result){
				Toast toast = Toast.makeText( ProfileForm.this, "Грешка при запис", Toast.LENGTH_LONG);
				toast.show();
			}
		}

		@Override
		protected Integer doInBackground( Integer... params )
		{
			// Reset first, so an exception thrown by the service leaves it false and triggers the
			// failure toast.
			m_result = false;
			try{
				m_result = BGMapsApp.m_android_dataService.SetProfileBG(BGMapsApp.sInstance.m_LoggedUser);
			}
			catch(Exception e){
				e.printStackTrace();
				K_log.e(e.toString());
			}
			return 0;
		}
	}

		/**
		 * Follows the same flow and makes the same SetProfileBG call as SaveTaskBG, but its toast
		 * reports success as well as failure.
		 */
		private class SaveTaskFB extends AsyncTask< Integer, Integer, Integer >
		{
			private ProgressDialog progressBar;

			private boolean m_result = false;

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				progressBar = new ProgressDialog( ProfileForm.this );
				progressBar.setIndeterminate( true );
				progressBar.setCancelable( false );
				progressBar.setMessage( "Запис ..." );
				progressBar.show();
			}

			@Override
			protected void onPostExecute( Integer param )
			{
				super.onPostExecute( param );
				progressBar.dismiss();
				

				// The true branch gives the success text and the false branch gives the same error
				// text SaveTaskBG shows.
				String res = m_result? "Готово" : "Грешка при запис";
				Toast toast = Toast.makeText( ProfileForm.this, res, Toast.LENGTH_LONG);
				toast.show();
			}

			@Override
			protected Integer doInBackground( Integer... params )
			{
				m_result = false;
				try{
					m_result = BGMapsApp.m_android_dataService.SetProfileBG(BGMapsApp.sInstance.m_LoggedUser);
				}
				catch(Exception e){
					e.printStackTrace();
					K_log.e(e.toString());
				}
				return 0;
			}
		}
}
