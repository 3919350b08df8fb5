/*
 * Lets the logged-in user change the account password. The click handler trims the three fields
 * and requires a current password equal to the locally stored one. It also requires the new pair
 * to pass K3_Password_Rules before hiding the keyboard and starting ChangePassword_Task. The task
 * sends the device id, email, old password and new password to the data service in the background.
 * The reply is split on '^'. On success the new password is stored and saved on the shared logged
 * user, and a dialog closes the screen. On failure the server's detail is shown and the screen
 * stays open.
 */
package com.mirivo.bgmaps.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

/**
 * This class is responsible to display UI for changing the password in the server
 * 
 * 
 */
public class ChangePassword extends Activity
{
	private EditText m_et_old;
	private EditText m_et_new;
	private EditText m_et_new2;
	private ProgressBar m_PB;
	/**
	 * Static counter of onCreate calls across instances; it is used only for logging.
	 */
	private static int m_iCount = 0;

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		m_iCount++;
		K_log.i("ChangePassword -> onCreate " + m_iCount);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepassword);
		
		m_PB = (ProgressBar)findViewById(R.id.progressbar);
		m_PB.setVisibility(View.GONE);
		

		setTitle(R.string.change_pass_for_bgmaps);

		m_et_old = (EditText) findViewById(R.id.et_oldpass);
		m_et_new = (EditText) findViewById(R.id.et_pass);
		m_et_new2 = (EditText) findViewById(R.id.et_pass2);
		
		TextView tv_passrequirements = (TextView)findViewById(R.id.tv_hint2);	
		// Shows the same rule set the click handler checks against.
		tv_passrequirements.setText(K3_Password_Rules.GetPasswordRequirements());
		

		Button saveChange = (Button) findViewById(R.id.btn_changepassword);
		saveChange.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				// All three values are trimmed, so spaces at either end never become part of a
				// stored or sent password.
				String oldpass = m_et_old.getText().toString().trim();
				String newpass = m_et_new.getText().toString().trim();
				String newpass2 = m_et_new2.getText().toString().trim();

				if (oldpass.length() == 0)
				{
					Toast.makeText(ChangePassword.this, getString(R.string.enter_current_pass), Toast.LENGTH_LONG)
							.show();
					return;
				}

				// Checked against the stored password before any network call; compareTo is an
				// exact, case-sensitive match.
				if (oldpass.compareTo(BGMapsApp.sInstance.m_LoggedUser.BG_Password) != 0)
				{
					Toast.makeText(ChangePassword.this, getString(R.string.InvalidPass), Toast.LENGTH_LONG).show();
					return;
				}
				
				// A true result means the new pair was rejected, and the click stops here.
				if ( K3_Password_Rules.Invalid(ChangePassword.this, newpass, newpass2))
					return;

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(m_et_new2.getWindowToken(), 0);

				String deviceID = BGMapsApp.sInstance.m_InfoFromDevice.deviceID;
				String email = BGMapsApp.sInstance.m_LoggedUser.Login_Email;  
				new ChangePassword_Task(deviceID, email, oldpass, newpass).execute(new Integer[] { null, null, null });
			}
		});

		Button cancel = (Button) findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				ChangePassword.this.finish();
			}
		});
	}



	/**
	 * Asynchronous task that changes the password on the server.
	 */
	private class ChangePassword_Task extends AsyncTask<Integer, Integer, Integer>
	{
		private final String m_deviceID;
		private final String m_email;
		private final String m_newpassword;
		private final String m_oldpassword;
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs only after
		 * doInBackground returns.
		 */
		private String m_result;

		public ChangePassword_Task(String deviceID, String email, String old, String newpass)
		{
			m_email = email;
			m_oldpassword = old;
			m_newpassword = newpass;
			m_deviceID = deviceID;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			m_PB.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Integer vo)
		{
			super.onPostExecute(vo);
			m_PB.setVisibility(View.GONE);
			
			// The separator is a regular expression, so the caret is escaped to mean a literal
			// '^'.
			if (Parse.GetBooleanFromResponseString(m_result, "\\^"))
			{
				// The next check here and the next start's login use the new password.
				BGMapsApp.sInstance.m_LoggedUser.BG_Password = m_newpassword;
				BGMapsApp.sInstance.m_LoggedUser.Save();
				AlertDialog.Builder builder = new AlertDialog.Builder(ChangePassword.this);
				builder.setMessage(R.string.PasswordChanged);
				builder.setCancelable(true);
				builder.setNeutralButton(R.string._OK_, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						ChangePassword.this.finish();
					}
				});
				AlertDialog alertPopUp = builder.create();
				// The dialog is shown only while the activity is not finishing, since a closing
				// activity cannot host it.
				if (!isFinishing()) alertPopUp.show();
			} else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(ChangePassword.this);
				// The server's detail from the reply is appended to the local failure text.
				builder.setMessage(getString(R.string.not_PasswordChanged) + Parse.GetDataFromResponseString(m_result, "\\^"));
				builder.setCancelable(true);
				builder.setNeutralButton(R.string._OK_, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
					}
				});
				AlertDialog alertPopUp = builder.create();
				if (!isFinishing()) alertPopUp.show();
			}

		}

		@Override
		protected Integer doInBackground(Integer... params)
		{
			m_result = BGMapsApp.m_android_dataService.ChangePassword(m_deviceID, m_email, m_oldpassword, m_newpassword);

			// The returned value is unused; onPostExecute decides from m_result.
			return 0;
		}
	}

}
