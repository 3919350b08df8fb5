/*
 * Dialog for choosing the map zoom percentage, 100, 150 or 200, stored in BGMapsApp.m_MapConfig.
 * Each radio click stores and saves its value at once, so the choice persists even if the dialog
 * is cancelled. OK logs an analytics event with the current percentage, closes the dialog and
 * signals the caller's handler.
 */
package com.mirivo.bgmaps;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

public class MapConfig extends Dialog  implements View.OnClickListener
{	
	private RadioButton m_btn100;
	private RadioButton m_btn150;
	private RadioButton m_btn200;
	private Button m_OK;
	
    private Handler handler_MapConfig;


	public MapConfig(Context context, Handler _handler_MapConfig) 
	{
		super(context);

        handler_MapConfig = _handler_MapConfig;

		setTitle("Настройка карти");
		
		setContentView(R.layout.map_config);
		setCancelable(true);
		
		m_OK = (Button)findViewById(R.id.btnOK);
		m_OK.setOnClickListener(this);
		
		m_btn100 = (RadioButton)findViewById(R.id.radio100);
		m_btn150 = (RadioButton)findViewById(R.id.radio150);
		m_btn200 = (RadioButton)findViewById(R.id.radio200);
		
		m_btn100.setOnClickListener(this);
		m_btn150.setOnClickListener(this);
		m_btn200.setOnClickListener(this);

		
		switch(BGMapsApp.m_MapConfig.ZoomPercent)
		{
		case 100:	m_btn100.setChecked(true); 	break;
		case 150:	m_btn150.setChecked(true);	break;
		case 200:	m_btn200.setChecked(true);	break;
		// Any stored value other than 150 or 200 shows 100 as checked, but the config keeps its
		// value until a radio is clicked.
		default:	m_btn100.setChecked(true); 	break;
		}
	}

	@Override
	public void onClick(View v) 
	{
		// Matching is by view id, so OK and the three radio buttons need distinct ids in the
		// layout.
		if(v.getId() == m_OK.getId())
		{
			BGMapsApp.sInstance.m_Analitycs.trackEvent ("Configuration", "Map", "ZoomPercent", BGMapsApp.m_MapConfig.ZoomPercent);
			dismiss();

            // Sent after dismiss with what set to 0. The handler passed to the constructor decides
            // how the map reacts.
            handler_MapConfig.sendEmptyMessage(0);

		}
		else if(v.getId() == m_btn100.getId())
		{
			BGMapsApp.m_MapConfig.ZoomPercent = 100;
			BGMapsApp.m_MapConfig.Save();
		}
		else if(v.getId() == m_btn150.getId())
		{
			BGMapsApp.m_MapConfig.ZoomPercent = 150;
			BGMapsApp.m_MapConfig.Save();
		}
		else if(v.getId() == m_btn200.getId())
		{
			BGMapsApp.m_MapConfig.ZoomPercent = 200;
			BGMapsApp.m_MapConfig.Save();
		}
	}

}
