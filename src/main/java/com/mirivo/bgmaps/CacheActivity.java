/*
 * Lets the user download every map tile of the current region, delete that region's tiles or the
 * whole tile cache, and choose internal or SD-card storage. onCreate builds a CityCache from the
 * current point's region and binds each button to a confirm dialog. The dialog's positive button
 * starts one of three AsyncTasks. Each task shows a progress bar and disables the buttons through
 * UI(false) in onPreExecute, then does its file work off the main thread. In onPostExecute it
 * hides the bar, re-enables the buttons and refreshes the cached label and free-space texts. Back
 * is refused while a bar is visible.
 */
package com.mirivo.bgmaps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivo.bgmaps.K3.K3_Region;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.K3.K_String;
import com.mirivo.bgmaps.develop.K_log;
import com.mirivo.bgmaps.sd.K_ExternalStorage;

import java.lang.ref.WeakReference;

public class CacheActivity extends Activity
{
	private ProgressBar		m_PB_del;
	private ProgressBar		m_PB_save;
	private TextView		m_tv_count_progress;
	private RadioButton		m_radioInternal;
	private RadioButton		m_radioExternal;
	private TextView		m_tv_current_city_state;
	private CheckBox		m_chDontCache;
	private CityCache		m_cityCache;
	private Button			m_clear_all;
	private Button			m_clear_city;
	private Button			m_cache_city;

	/**
	 * Enables or disables the three action buttons together. The city-cache button also stays off
	 * while the don't-cache box is ticked, so a download can't be started when caching is
	 * forbidden.
	 */
	private void UI(boolean bEnable)
	{
		m_clear_all.setEnabled(bEnable);
		m_clear_city.setEnabled(bEnable);
		m_cache_city.setEnabled(bEnable && !m_chDontCache.isChecked());
	}

	private void SetInternalUI()
	{
		m_radioInternal.setText("Internal memory" + ": " + K_String.FormatFileSize(K_ExternalStorage.GetInternalFreeSpace()) + " free space");
	}

	private void SetExternalUI()
	{
		// With no card the SD choice is disabled and labelled not found; these labels are
		// refreshed after every task so the free space stays current.
		boolean bExistSDCard = K_ExternalStorage.ExistSDCard();
		m_radioExternal.setEnabled(bExistSDCard);
		m_radioExternal.setText("SD card" + ": " + (bExistSDCard ? K_String.FormatFileSize(K_ExternalStorage.GetSDCardFreeSpace()) + " free space" : " Not found"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cache);

		m_PB_del = (ProgressBar) findViewById(R.id.progressbar);
		m_PB_save = (ProgressBar) findViewById(R.id.progressbar2);
		m_tv_count_progress = (TextView) findViewById(R.id.tv_images_count_progress);
		m_PB_del.setVisibility(View.GONE);
		m_PB_save.setVisibility(View.GONE);
		m_tv_count_progress.setVisibility(View.GONE);

		m_chDontCache = (CheckBox) findViewById(R.id.checkBoxNoChache);
		// The saved value is applied before the change listener is attached below, so restoring it
		// neither opens the clearing dialog nor saves the config again.
		m_chDontCache.setChecked(BGMapsApp.m_MapConfig.DontCache);
		m_radioInternal = (RadioButton) findViewById(R.id.radioButton1);
		SetInternalUI();
		m_radioExternal = (RadioButton) findViewById(R.id.radioButton2);
		SetExternalUI();
		m_radioInternal.setChecked(!K_ExternalStorage.IsSDCardSelected());
		m_radioExternal.setChecked(K_ExternalStorage.IsSDCardSelected());

		K3_Region region = BGMapsApp.sInstance.m_currentPoint.GetRegion();

		// Without a region there is nothing to size or download, so the screen closes before any
		// button is bound.
		if (region == null)
		{
			K_log.e("CacheActivity -> onCreate" + " region == null");
			finish();
			return;
		}

		m_chDontCache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Clearing starts only when the dialog's Ok is pressed. The setting below is saved
				// right away either way, and the city-cache button follows the box unless a task runs.
				if (buttonView.isChecked())
				{
					new AlertDialog.Builder(CacheActivity.this).setTitle("Забраняване на кеширането").setMessage("Запазените до момента карти ще бъдат изтрити. В зависимост от размера на картите изтриването може да трае продължително време.").setNeutralButton("Ok", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							new ClearCache_Task().execute(null, null, null);
						}
					}).show();
				}

				BGMapsApp.m_MapConfig.DontCache = buttonView.isChecked();
				BGMapsApp.m_MapConfig.Save();
				UI(m_clear_all.isEnabled());
			}
		});

		// Tile rectangles, counts and the size estimate are computed once here, and all three
		// tasks read this same instance.
		m_cityCache = new CityCache(region, BGMapsApp.sInstance.m_Data.m_Scales);

		setTitle("Запазване на карта: " + m_cityCache.CityName);

		TextView tV = (TextView) findViewById(R.id.tv_current_city_info);
		// DownloadSize is an estimate built from the tile count, shown in whole MB rounded down.
		tV.setText("Карта на " + m_cityCache.CityName + ": " + CityCache.BytesToMBs(m_cityCache.DownloadSize) + "МБ");

		m_tv_current_city_state = (TextView) findViewById(R.id.tv_current_city_state);
		m_tv_current_city_state.setText((m_cityCache.IsCached() ? "Картата вече е запазена на устройството Ви!" : ""));

		m_clear_all = (Button) findViewById(R.id.btn_clear_all);
		m_clear_all.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new AlertDialog.Builder(CacheActivity.this).setTitle("Изтриване на всички кеширани карти!").setMessage("В зависимост от размера на картите изтриването може да трае продължително време.").setPositiveButton("Изтриване", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						new ClearCache_Task().execute(null, null, null);
					}
				}).setNegativeButton("Назад", null).show();
			}
		});

		m_cache_city = (Button) findViewById(R.id.btn_cache_city);
		m_cache_city.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new AlertDialog.Builder(CacheActivity.this).setTitle("Запазване на картата на " + m_cityCache.CityName).setMessage("В зависимост от размера на картата изтеглянето може да отнеме до няколко минути.").setPositiveButton("Запис", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						new CreateCityCache_Task(CacheActivity.this).execute(null, null, null);
					}
				}).setNegativeButton("Назад", null).show();
			}
		});

		m_clear_city = (Button) findViewById(R.id.btn_clear_city);
		m_clear_city.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new AlertDialog.Builder(CacheActivity.this).setTitle("Изтриване на запазените карти за " + m_cityCache.CityName).setMessage("В зависимост от размера на картите изтриването може да трае продължително време.").setPositiveButton("Изтриване", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						new ClearCityCache_Task().execute(null, null, null);
					}
				}).setNegativeButton("Назад", null).show();
			}
		});

		UI(true);
	}

	/**
	 * Handles the storage radio buttons, and only the button that is now checked acts. It switches
	 * the primary store, saves the choice, creates the scale folders in the new place and
	 * refreshes both free-space labels.
	 */
	public void onRadioButtonClicked(View view)
	{
		boolean checked = ((RadioButton) view).isChecked();

		switch (view.getId())
		{
		case R.id.radioButton1:
			if (checked)
			{
				K_ExternalStorage.SetInternalStorageAsPrimary();
				BGMapsApp.m_MapConfig.SDCardCache = false;
				BGMapsApp.m_MapConfig.Save();
				BGMapsApp.sInstance.m_Data.m_Scales.CreateFolders();
				SetInternalUI();
				SetExternalUI();
			}
			break;
		case R.id.radioButton2:
			if (checked)
			{
				K_ExternalStorage.SetExternalStorageAsPrimary();
				BGMapsApp.m_MapConfig.SDCardCache = true;
				BGMapsApp.m_MapConfig.Save();
				BGMapsApp.sInstance.m_Data.m_Scales.CreateFolders();
				SetInternalUI();
				SetExternalUI();
			}
			break;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Both bars are GONE except while a task runs (m_PB_del while clearing everything,
		// m_PB_save while saving or clearing a city), so their visibility serves as the busy flag.
		if (m_PB_del.getVisibility() == View.VISIBLE || m_PB_save.getVisibility() == View.VISIBLE)
		{
			Toast.makeText(this, "Моля, изчакайте края на операцията!", Toast.LENGTH_SHORT).show();
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Downloads every tile in each scale's widened rectangle. It reaches the activity's views
	 * through a WeakReference in the UI callbacks.
	 */
	private class CreateCityCache_Task extends AsyncTask<Integer, Integer, Integer>
	{
		private final WeakReference<CacheActivity>	m_con;

		public CreateCityCache_Task(CacheActivity activity)
		{
			m_con = new WeakReference<CacheActivity>(activity);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			if (m_con != null)
			{
				CacheActivity activity = m_con.get();
				if (activity != null)
				{
					// The maximum is the total tile count over all scales, the same scale as the
					// running count that doInBackground publishes.
					activity.m_PB_save.setMax(m_cityCache.ImagesCount);
					activity.m_PB_save.setVisibility(View.VISIBLE);
					activity.m_tv_count_progress.setVisibility(View.VISIBLE);
					activity.m_tv_count_progress.setText("0 от " + m_cityCache.ImagesCount);
					activity.UI(false);
				}
			}
		}

		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);

			if (m_con != null)
			{
				CacheActivity activity = m_con.get();
				if (activity != null)
				{
					activity.m_PB_save.setVisibility(View.GONE);
					activity.m_tv_count_progress.setVisibility(View.GONE);
					UI(true);
				}
			}

			// The cached label reads the marker file, so it reflects whether MarkAsCached ran for
			// this download.
			m_tv_current_city_state.setText((m_cityCache.IsCached() ? "Картата вече е запазена на устройството Ви!" : ""));
			SetInternalUI();
			SetExternalUI();
		}

		@Override
		protected Integer doInBackground(Integer... params)
		{
			int count = 0;
			boolean bAllSaved = true;

			for (String alias : m_cityCache.m_rcBounds.keySet())
			{
				Rect rc = m_cityCache.m_rcBounds.get(alias);

				K3_Scale scale = BGMapsApp.sInstance.m_Data.m_Scales.get(alias);
				// Tiles are requested from the scale's OriginalAlias directory on the service, but
				// stored under the region's scale alias.
				String sDirOfOriginalTiles = scale.OriginalAlias;

				for (int x = rc.left; x <= rc.right; ++x)
				{
					// y runs from bottom up to top inclusive, matching how CityCache widens the
					// rectangle; a rectangle whose bottom is above its top adds no tiles.
					for (int y = rc.bottom; y <= rc.top; ++y)
					{
						++count;
						Point index = new Point(x, y);
						// &= keeps false once any tile fails, while the loop still tries all the
						// remaining tiles.
						bAllSaved &= m_cityCache.DownloadFile(alias, index, sDirOfOriginalTiles);

						// Publishes every 10 tiles. With 1234 tiles the bar gets 10, 20 … 1230,
						// and the last 4 are never shown before the bar hides.
						if (count % 10 == 0)
						{
							publishProgress(count);
						}
					}
				}
			}

			// Marked only when every tile was got: none came back null and "don't cache" stayed off.
			if (bAllSaved)
				m_cityCache.MarkAsCached();

			return 0;
		}

		protected void onProgressUpdate(Integer... progress)
		{
			super.onProgressUpdate(progress);

			if (m_con != null)
			{
				CacheActivity activity = m_con.get();
				if (activity != null)
				{
					// refresh the free space only now and then
					if (progress[0] % (10 * 50) == 0)
					{
						SetInternalUI();
						SetExternalUI();
					}

					activity.m_PB_save.setProgress(progress[0]);
					activity.m_tv_count_progress.setText("" + progress[0] + " от " + m_cityCache.ImagesCount);
				}
			}
		}
	}

	/**
	 * Deletes every tile in the city's rectangles over all scales, then removes the city's marker
	 * so IsCached reports false. It reuses the save bar and the count text.
	 */
	private class ClearCityCache_Task extends AsyncTask<Integer, Integer, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			m_PB_save.setMax(m_cityCache.ImagesCount);
			m_PB_save.setVisibility(View.VISIBLE);
			m_tv_count_progress.setVisibility(View.VISIBLE);
			m_tv_count_progress.setText("0 от " + m_cityCache.ImagesCount);

			UI(false);
		}

		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			m_PB_save.setVisibility(View.GONE);
			m_tv_count_progress.setVisibility(View.GONE);
			UI(true);

			m_tv_current_city_state.setText((m_cityCache.IsCached() ? "Картата вече е запазена на устройството Ви!" : ""));
			SetInternalUI();
			SetExternalUI();
		}

		@Override
		protected Integer doInBackground(Integer... params)
		{
			try
			{
				int count = 0;

				for (String alias : m_cityCache.m_rcBounds.keySet())
				{
					Rect rc = m_cityCache.m_rcBounds.get(alias);

					for (int x = rc.left; x <= rc.right; ++x)
					{
						for (int y = rc.bottom; y <= rc.top; ++y)
						{
							++count;
							K_ExternalStorage.DeleteMapTile(alias, new Point(x, y));

							// Deletion publishes once per 500 tiles rather than every 10.
							if (count % 500 == 0)
							{
								publishProgress(count);
							}
						}
					}
				}

				// Reached only if no tile deletion threw. After an exception the marker stays and
				// the city still shows as cached.
				m_cityCache.MarkAsNotCached();
			}
			catch (Exception e)
			{
				K_log.e(e.toString());
			}

			return 0;
		}

		protected void onProgressUpdate(Integer... progress)
		{
			super.onProgressUpdate(progress);
			m_PB_save.setProgress(progress[0]);
			m_tv_count_progress.setText("" + progress[0] + " от " + m_cityCache.ImagesCount);
		}
	}

	/**
	 * Wipes the whole tile store and every city marker. Only the delete bar is shown, with no
	 * count text.
	 */
	private class ClearCache_Task extends AsyncTask<Integer, Integer, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			m_PB_del.setVisibility(View.VISIBLE);
			UI(false);
		}

		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);

			m_PB_del.setVisibility(View.GONE);
			UI(true);

			m_tv_current_city_state.setText((m_cityCache.IsCached() ? "Картата вече е запазена на устройството Ви!" : ""));
			SetInternalUI();
			SetExternalUI();
		}

		@Override
		protected Integer doInBackground(Integer... params)
		{
			try
			{
				K_ExternalStorage.ClearCache();
				// Markers are removed only after ClearCache returns without throwing.
				m_cityCache.MarkAllAsNotCached();
			}
			catch (Exception e)
			{
				K_log.e(e.toString());
			}

			return 0;
		}
	}
}
