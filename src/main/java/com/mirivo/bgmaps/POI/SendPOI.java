/*
 * Shows a form for submitting a new point of interest at a given map coordinate, or for editing an
 * existing one, chosen by the "new" extra read in onCreate. onCreate fills the form and builds
 * m_categoryIds so that each index matches a spinner entry. onClick validates through __CheckForm,
 * turns the chosen position into a category id and starts ProgressCtrlTask. The task sends or
 * edits the point on a background thread using m_POI and m_bNew. Its UI callback then shows a
 * result dialog, and the dialog's OK closes the activity only after a success.
 */
package com.mirivo.bgmaps.POI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.K3.DoubleRect;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.R;
import com.mirivo.bgmaps.develop.K_log;

import java.util.ArrayList;

/**
 * Изпраща нов POI или редактира съществуващ
 */
public class SendPOI extends Activity implements android.view.View.OnClickListener {

	private EditText m_etName, m_etDescription, m_etLink;
	private Button m_btnSend;
	private POI_Extended m_POI;
	/**
	 * Defaults to true, so without extras the screen behaves as a new-point form.
	 */
	private boolean m_bNew = true;
	private Spinner m_Type;
	private ProgressBar m_PB;
	/**
	 * Parallel to the spinner items: the id at index i belongs to the name shown at spinner
	 * position i.
	 */
	private ArrayList<Integer> m_categoryIds;

	/**
	 * Static, so it counts onCreate calls across every instance in the process; it is only logged.
	 */
	private static int m_iCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		m_iCount++;		
		K_log.i("SendPOI -> onCreate "+m_iCount );
		
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.send_poi);

		m_PB = (ProgressBar) findViewById(R.id.progressbar);
		m_PB.setVisibility(View.GONE);
		
		m_btnSend = (Button) findViewById(R.id.custom_btn_send);
		m_btnSend.setOnClickListener(this);

		m_etName = (EditText) findViewById(R.id.et_name);
		m_etDescription = (EditText) findViewById(R.id.et_descr);
		m_etLink = (EditText) findViewById(R.id.et_link);

		m_Type = (Spinner) findViewById(R.id.spinner1);

		TextView tvLable = (TextView) findViewById(R.id.custom_tv_label);

		double dX = 0, dY = 0;
		String sCaption = "";
		ArrayList<String> arr = new ArrayList<String>();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// X and Y become the point's location and the corners of its one-point bounding
			// rectangle; a missing key reads as 0.
			dX = extras.getDouble("X");
			dY = extras.getDouble("Y");
			m_bNew = extras.getBoolean("new");
			
			if (m_bNew) {
				
				m_categoryIds = new ArrayList<Integer>(extras.getIntegerArrayList("categoryIDs"));
				// A -1 at position 0 pairs with the prompt entry added to the names below, and
				// __CheckForm refuses position 0 for a new POI. Both lists are copied, so a
				// recreated activity reads the extras unchanged.
				m_categoryIds.add(0, -1);
								
				arr = new ArrayList<String>(extras.getStringArrayList("categorynames"));
				arr.add(0, getString(R.string.PleaseSelectPOIType));
				
				// The placeholder for a new point carries only the location; doInBackground reads
				// its Location and RegionAlias and takes everything else from the form.
				m_POI = new POI_Extended(0, -1, "", "", "", "", new K3_DPoint(
						dX, dY), "", ShapeConfig.GetPointDefault(), "", new DoubleRect(dX,dY,dX,dY),ShapeConfig._SHAPE_TYPE_POINT);
				
			} else {
				m_categoryIds = new ArrayList<Integer>();

				int iCateogryID = extras.getInt("CategoryId");
				// The caption is stored under the text of the header string resource, not under a
				// fixed key, so the sender must use that same resource.
				sCaption = extras.getString(getString(R.string.header));
				m_etName.setText(sCaption);

				int iID = extras.getInt("Id");
				String sKey = extras.getString("Key");

				String sDesc = extras.getString("Description");
				m_etDescription.setText(sDesc);

				String sLink = extras.getString("RegionAlias");

				String sExtL = extras.getString("ExternalLink");
				m_etLink.setText(sExtL);

				// A null lookup still adds an empty label, so spinner position 0 exists and maps
				// to the category id added below.
				Category cat = BGMapsApp.sInstance.m_POI_Manager.getViewCategoryById(iCateogryID);
				if (cat != null)
					arr.add(cat.Name);
				else
					arr.add("");
				
				m_POI = new POI_Extended(iCateogryID, iID, sKey, sCaption,
						sDesc, sExtL, new K3_DPoint(dX, dY), sLink, 
						ShapeConfig.GetPointDefault(), "",
						new DoubleRect(dX,dY,dX,dY)
						,ShapeConfig._SHAPE_TYPE_POINT);
				
				// единствената категория отговаря на позиция 0 в спинъра
				m_categoryIds.add(iCateogryID);
				
			}
		}

		if (m_bNew)
			tvLable.setText(getString(R.string.NewPOI));
		else
			tvLable.setText(getString(R.string.EditPOI));

		// Built from arr after both branches, so spinner positions follow the same order as
		// m_categoryIds.
		ArrayAdapter<String> type_Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,arr.toArray(new String[arr.size()]));
				
		type_Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_Type.setAdapter(type_Adapter);
		// Editing cannot change the category, and doInBackground keeps m_POI.CategoryId for edits
		// anyway.
		m_Type.setEnabled(m_bNew);

		m_Type.setSelection(0);
	}

	/**
	 * Checks name, then description, then category, and stops at the first failure with a toast
	 * built from that field's hint; the link may stay empty.
	 */
	private boolean __CheckForm() {
		if (m_etName.getText().length() == 0) {
			Toast.makeText(this, m_etName.getHint().toString() + getString(R.string.upto100chars),Toast.LENGTH_LONG).show();
			return false;
		}
		if (m_etDescription.getText().length() == 0) {
			Toast.makeText(this, m_etDescription.getHint().toString() + getString(R.string.upto100chars),Toast.LENGTH_LONG).show();
			return false;
		}
		
		// Position 0 is the prompt only for a new point; for an edit it is the real category.
		if (m_Type.getSelectedItemPosition() == 0&&m_bNew) 
		{
			Toast.makeText(this, R.string.PleaseSelectType, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	
	@Override
	public void onClick(View v) {

		if (v.getId() != m_btnSend.getId())
			return;

		if (__CheckForm() == false)
			return;
		try {
								
			int iPosition =m_Type.getSelectedItemPosition();
			// Example: names [prompt, A, B] with ids [-1, 7, 9]; choosing position 2 sends
			// category 9.
			int iCategory = m_categoryIds.get(iPosition);

			ProgressCtrlTask task = new ProgressCtrlTask(m_etName.getText().toString(), m_etDescription.getText().toString(),m_etLink.getText().toString(), iCategory);
			// The three nulls are never read, because doInBackground ignores its arguments.
			task.execute(new Integer[] { null, null, null });

			
		} catch (Exception e) {
			K_log.e(e.toString());
		}

	}

	/**
	 * Holds a snapshot of the form text taken at the click, so typing after that does not change a
	 * send that is already running.
	 */
	private class ProgressCtrlTask extends AsyncTask<Integer, Integer, Integer> {

		private final String m_name;
		private final String m_descr;
		private final String m_link;
		private final int m_type; 
				
		public ProgressCtrlTask(String name, String descr, String link,int type) {
			m_name = name;
			m_descr = descr;
			m_link = link;
			m_type = type;
		}

		protected void onPreExecute() {
			super.onPreExecute();

			m_PB.setVisibility(View.VISIBLE);
			// Disabling Send keeps a second tap from starting a parallel task.
			m_btnSend.setEnabled(false);
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Skips view updates and dialogs once the activity is closing.
			if (isFinishing()) return;

			m_PB.setVisibility(View.GONE);
			// Send becomes usable again only after a failure, so the user can retry; after a
			// success the dialog's OK closes the activity instead.
			m_btnSend.setEnabled(m_result < 1);

			// Any value of 1 or more counts as success; the default -1 remains when doInBackground
			// threw.
			if (m_result < 1) {

				AlertDialog.Builder builder3 = new AlertDialog.Builder(SendPOI.this);
				builder3.setMessage(R.string.ErrorSending);
				builder3.setCancelable(true);
				builder3.setNeutralButton(R.string._OK_, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				AlertDialog alert3 = builder3.create();
				alert3.show();

			} else {

				String strMsg = getString((m_bNew)? R.string.SendPOIOKexplanation: R.string.EditPOIOK);
				AlertDialog.Builder builder = new AlertDialog.Builder(SendPOI.this);
				builder.setMessage(strMsg);
				builder.setCancelable(true);
				builder.setNeutralButton(R.string._OK_, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SendPOI.this.finish();
					}
				});

				AlertDialog alert1 = builder.create();
				alert1.show();
			}
		}

		/**
		 * Starts at -1, so an exception in doInBackground reports failure.
		 */
		private int m_result = -1;

		@Override
		protected Integer doInBackground(Integer... values) {

			try {

				// A new point gets the spinner's category, id -1 and an empty key; only location
				// and region alias come from m_POI.
				if (m_bNew) 	{
					
					POI_Extended extPOI = new POI_Extended(m_type, -1, "", m_name,
							m_descr, m_link, m_POI.Location, m_POI.RegionAlias,
							ShapeConfig.GetPointDefault(), "", new DoubleRect(
									m_POI.Location.X, m_POI.Location.Y,
									m_POI.Location.X, m_POI.Location.Y),ShapeConfig._SHAPE_TYPE_POINT);

					m_result = BGMapsApp.m_android_dataService.SendPOI(extPOI);
										
					
				}
				else {

					// Редактиране
					POI_Extended extPOI = new POI_Extended(m_POI.CategoryId,
							m_POI.Id, m_POI.Key, m_name, m_descr, m_link,
							m_POI.Location, m_POI.RegionAlias,
							ShapeConfig.GetPointDefault(), "", new DoubleRect(
									m_POI.Location.X, m_POI.Location.Y,
									m_POI.Location.X, m_POI.Location.Y),ShapeConfig._SHAPE_TYPE_POINT);

					// The boolean from EditMyPOI maps to 1 or -1 so that both branches share the
					// success test in onPostExecute. For edits the chosen m_type is unused, and
					// id, key and category stay as in m_POI.
					m_result = (BGMapsApp.sInstance.m_POI_Manager.EditMyPOI(extPOI) ) ? 1 : -1;

				}

			} catch (Exception e) {
				K_log.e(e.toString());
			}

			return m_result;
		}

	}
}
