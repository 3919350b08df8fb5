/*
 * A small settings dialog whose three buttons close it, clear cached map data, or restore default
 * configuration. Clearing runs in an AsyncTask behind an indeterminate progress dialog that cannot
 * be cancelled. Resetting clears the stored map, location and logged-user data, saves a fresh (-1,
 * -1) layer selection, and then posts an empty message to the handler passed in so the caller can
 * reset its categories.
 */
package com.mirivo.bgmaps;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.mirivo.bgmaps.K3.SelectedLayer;
import com.mirivo.bgmaps.develop.K_log;
import com.mirivo.bgmaps.sd.K_ExternalStorage;

import java.util.ArrayList;

public class ConfigOther extends Dialog implements View.OnClickListener {

	private Button m_OK;
	private Button m_ClearCache;
	private Button m_ResetConfig;
	/**
	 * Supplied by the caller; only the reset branch uses it, and only to send message 0 after all
	 * stored data has been cleared and saved.
	 */
	private final Handler m_handlerResetCategories;
	private final ArrayList<String> m_scaleAlias;
	
	public ConfigOther(Context context,ArrayList<String> scaleAlias,  Handler handlerResetCategories) {
		super(context);
		
		m_handlerResetCategories=handlerResetCategories;
		m_scaleAlias=scaleAlias;
		
		setTitle("Други");

		this.setContentView(R.layout.config_other);
		this.setCancelable(true);

		m_OK = (Button) this.findViewById(R.id.btn_ok);
		m_OK.setOnClickListener(this);
		
		m_ClearCache = (Button) this.findViewById(R.id.btn_clearcache);
		m_ClearCache.setOnClickListener(this);
		
		m_ResetConfig = (Button) this.findViewById(R.id.btn_reset);
		m_ResetConfig.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Buttons are told apart by view id, so the three buttons in the layout need distinct ids.
		if (v.getId() == m_OK.getId()) {
			dismiss();
		} else if (v.getId() == m_ClearCache.getId()) {
			
			// Clearing runs off the UI thread and empties every scale subfolder of the storage.
			new ClearCache_Task(this.getContext(),m_scaleAlias).execute(null,null,null);
			BGMapsApp.sInstance.m_Analitycs.trackEvent("Configuration", "Other", "Clear cache", 0);
			
		} else if (v.getId() == m_ResetConfig.getId()) {
			BGMapsApp.sInstance.m_Analitycs.trackEvent("Configuration", "Other", "Reset configuration", 0);
			
			// The stored data is cleared before the layer is replaced, and the caller's handler is
			// notified only after the new layer is saved.
			BGMapsApp.m_MapConfig.ClearStoredData();
			BGMapsApp.m_LocationOptions.ClearStoredData();
			BGMapsApp.sInstance.m_LoggedUser.ClearStoredData();
			// A layer built from (-1, -1) is saved in place of the current selection.
			BGMapsApp.sInstance.m_currentLayer = new SelectedLayer(-1, -1);
			BGMapsApp.sInstance.m_currentLayer.Save();
			
			m_handlerResetCategories.sendEmptyMessage(0);
	
			Toast.makeText(BGMapsApp.sInstance.getApplicationContext(), "Първоначалните настройки са възстановени. Моля, рестартирайте програмата!", Toast.LENGTH_LONG).show();
			
		}
	}
	
// ClearCashedData 	
	
	private class ClearCache_Task extends AsyncTask<Integer, Integer, Integer> {

		/**
		 * Built and shown in onPreExecute on the UI thread and dismissed in onPostExecute; because
		 * it is not cancelable, the user waits until clearing ends.
		 */
		private ProgressDialog progressBar;
		private final Context m_con;
		private ArrayList<String> m_subfolders;

		public ClearCache_Task(Context con,ArrayList<String> subfolders) {
			m_con=con;
			m_subfolders=subfolders;
		}

		protected void onPreExecute() {
			super.onPreExecute();

			progressBar = new ProgressDialog(m_con);
			progressBar.setIndeterminate(true);
			progressBar.setCancelable(false);
			progressBar.setMessage("Изтриване на запазените карти." +"Моля, изчакайте...");
			
			progressBar.show();
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progressBar.dismiss();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				// Any exception is logged and swallowed and 0 is returned anyway, so onPostExecute
				// always runs and the progress dialog is always dismissed.
				K_ExternalStorage.ClearCache();			
			} catch (Exception e) {
				e.printStackTrace();
				K_log.e(e.toString());
			}
			return 0;
		}
	}
}
