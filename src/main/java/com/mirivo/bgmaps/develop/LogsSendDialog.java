/*
 * Collects the app's logs and mails them to the error address from the service info on a
 * background thread. An indeterminate progress dialog stays up until the work ends, and the
 * collector field is replaced on every Do call.
 */
package com.mirivo.bgmaps.develop;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.MainScreen;

public class LogsSendDialog {

	private LogCollector mLogCollector;

	public void Do(final MainScreen context) {

		final String email = BGMapsApp.sInstance.m_InfoFromService.ErrorsMail;
		mLogCollector = new LogCollector(context);

		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog pd;

			@Override
			protected Void doInBackground(Void... params) {
				// Sending is skipped when collect reports failure.
				if (mLogCollector.collect())
					mLogCollector.sendLog(email, "Error Log",
							"Preface\nPreface line 2");
				return null;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pd = new ProgressDialog(context);
				pd.setTitle("");
				pd.setMessage("Търсене на грешки ...");
				pd.setIndeterminate(true);
				pd.show();
			}

			@Override
			protected void onPostExecute(Void param) {
				super.onPostExecute(param);
				pd.dismiss();
			}
		}.execute();

	}

}
