/*
 * Dialog that edits the app-wide location options held in BGMapsApp.m_LocationOptions. The
 * constructor loads the current values into two source checkboxes, a disabled hide-button checkbox
 * and two spinners that list Location_Options.list_Interval and list_Distance. OK converts the
 * spinner positions back to values, writes every field, calls Store and closes the dialog. Cancel,
 * or the back key allowed by setCancelable, closes it without writing anything.
 */
package com.mirivo.bgmaps;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.mirivo.bgmaps.Config.Location_Options;

public class GPSConfig  extends Dialog  implements View.OnClickListener
{
	private Button m_Cancel;
	private Button m_OK;
	private Spinner m_spinDist;
	private Spinner m_spinTime;
	private CheckBox m_checkGPS;
	private CheckBox m_checkWiFi;
	private CheckBox m_checkGPSHide;
	

	public GPSConfig(Context context) 
	{
		super(context);
		
		String strTitleNew = context.getString(R.string.title_GPS_config);
		setTitle(strTitleNew);
		
		
		setContentView(R.layout.config_gps);

		m_checkGPS = (CheckBox)findViewById(R.id.config_checkBox_GPS);
		m_checkGPS.setChecked(BGMapsApp.m_LocationOptions.Source_GPS);
		m_checkWiFi = (CheckBox)findViewById(R.id.config_checkBox_WIFI);
		m_checkWiFi.setChecked(BGMapsApp.m_LocationOptions.Source_WiFi);
		m_checkGPSHide = (CheckBox)findViewById(R.id.cb_showGPSbutton);
		// Shows the inverse of ShowGPSButton, so checked means hidden. OK inverts it back, and
		// because the box is disabled, the stored value is written back unchanged.
		m_checkGPSHide.setChecked(!BGMapsApp.m_LocationOptions.ShowGPSButton);
		// the GPS button hide option cannot be changed by the user
		m_checkGPSHide.setEnabled(false);
		
		m_Cancel = (Button)findViewById(R.id.config_gps_button_Cancel);
		m_OK = (Button)findViewById(R.id.config_gps_button_OK);

		ArrayAdapter<Integer> hAdapter = new ArrayAdapter<Integer>(getContext(), android.R.layout.simple_spinner_item, Location_Options.list_Interval);
		hAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
		
		m_spinTime = (Spinner)findViewById(R.id.config_spinner_time);
		m_spinTime.setAdapter(hAdapter);
		// The stored Interval is turned into an index into list_Interval here, and OK turns the
		// selected index back into a value through Interval_PositionToValue. Distance goes through
		// the same round trip.
		m_spinTime.setSelection(BGMapsApp.m_LocationOptions.getIntervalPosition(BGMapsApp.m_LocationOptions.Interval));
		
		ArrayAdapter<Integer> hAdapter1 = new ArrayAdapter<Integer>(getContext(), android.R.layout.simple_spinner_item, Location_Options.list_Distance);
		hAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_item);
		
		m_spinDist = (Spinner)findViewById(R.id.config_spinner_distance);
		m_spinDist.setAdapter(hAdapter1);
		m_spinDist.setSelection(BGMapsApp.m_LocationOptions.getDistancePosition(BGMapsApp.m_LocationOptions.Distance));
		
        setCancelable(true);
		
		m_Cancel.setOnClickListener(this);
		m_OK.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) 
	{
		// The two ifs are not chained, but a view is only ever one of the two buttons, so at most
		// one branch runs.
		if(v == m_Cancel)
			dismiss();
		
		if(v == m_OK)
		{
			BGMapsApp.m_LocationOptions.Distance = BGMapsApp.m_LocationOptions.Distance_PositionToValue(m_spinDist.getSelectedItemPosition());
			BGMapsApp.m_LocationOptions.Interval = BGMapsApp.m_LocationOptions.Interval_PositionToValue(m_spinTime.getSelectedItemPosition());
			BGMapsApp.m_LocationOptions.Source_GPS = m_checkGPS.isChecked();
			BGMapsApp.m_LocationOptions.Source_WiFi = m_checkWiFi.isChecked();
			BGMapsApp.m_LocationOptions.ShowGPSButton = !m_checkGPSHide.isChecked();
			// Every field is assigned before Store, so the saved options hold the values the
			// dialog shows.
			BGMapsApp.m_LocationOptions.Store();
			
			dismiss();
		}
	}
	
}
