/*
 * Shows the user's saved links and own points of interest as two groups of an expandable list,
 * each row with a map thumbnail, and hands the tapped item back to the caller as result extras.
 * Every onResume starts a LoadTask that, when online, refreshes both lists from the service on a
 * background thread and then installs a new adapter over the managers' lists. Edit buttons open
 * ModifyLink or SendPOI for a result. Delete buttons ask for confirmation, run the server delete
 * in the background and then start another LoadTask. The result stays RESULT_CANCELED unless a row
 * is tapped.
 */
package com.mirivo.bgmaps;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivo.bgmaps.Definitions.__Const__;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Region;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.POI.POI_Extended;
import com.mirivo.bgmaps.POI.SendPOI;
import com.mirivo.bgmaps.develop.K_log;
import com.mirivo.bgmaps.hyperlink.K3_HyperLink;
import com.mirivo.bgmaps.hyperlink.ModifyLink;
import com.mirivo.bgmaps.map.MapControlInfo;

import java.util.ArrayList;
import java.util.List;

public class My extends ExpandableListActivity {
	
	private K_ExpandableListAdapter m_adapter;
	
	/**
	 * Static, so it keeps counting across instances in the same process; it is read only by the
	 * log line in onCreate.
	 */
	private static int m_iCount = 0;
    
    private ExpandableListView m_list;
    
    private ProgressBar m_PB;
    
    private Drawable m_checkON;
    private Drawable m_checkOFF;
    
    @Override
	protected void onResume(){
    	// Runs on every resume, including the return from ModifyLink or SendPOI, so edits made
    	// there reach the list; the three integer arguments are ignored by doInBackground.
    	LoadTask loadTask = new LoadTask();
		loadTask.execute(0, 0, 0);
    	super.onResume();
    }
    
    @Override
    public void onCreate(Bundle icicle) {
    	m_iCount++;
    	K_log.i("My -> onCreate " + m_iCount);
        super.onCreate(icicle);
        // Must come before setContentView, because the platform rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.my);
        TextView tvLabel = (TextView) findViewById(R.id.custom_tv_label);
		tvLabel.setText(R.string.MyStuff);

        m_PB = (ProgressBar) findViewById(R.id.progressbar);
        // Stays hidden until LoadTask.onPreExecute finds a connection.
        m_PB.setVisibility(View.GONE);
		
		// Back or the Map button therefore report RESULT_CANCELED; only a tapped link or POI
		// replaces this with RESULT_OK.
		setResult(RESULT_CANCELED);

	   	m_checkON = getResources().getDrawable(android.R.drawable.checkbox_on_background);
	   	m_checkOFF = getResources().getDrawable(android.R.drawable.checkbox_off_background);
        
    	m_list = getExpandableListView();
    	m_list.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
    	
    	// Starts with two empty lists, so both groups show zero children until
    	// LoadTask.onPostExecute replaces this adapter.
    	m_adapter = new K_ExpandableListAdapter(new ArrayList<K3_HyperLink>(), new ArrayList<POI_Extended>());
        setListAdapter(m_adapter);
        m_list.setDividerHeight(2);
        m_list.setFadingEdgeLength(15);
        
        Button btnSend = (Button) findViewById(R.id.custom_btn_send);
        btnSend.setText(R.string._Map);
        btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoToMap();
			}
		});
        
        // Lets the edit and delete buttons inside child rows take focus and clicks alongside the
        // row itself.
        m_list.setItemsCanFocus(true);
        m_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,long id) {
				// Returning false leaves the tap to the default handling; the rows' own click
				// listeners do the actual work.
				m_adapter.notifyDataSetChanged();
				return false;
			}
		});
        
    }
    
    /**
     * Only finishes, so the caller gets the RESULT_CANCELED set in onCreate.
     */
    private void GoToMap() {
	 	this.finish();
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Both branches only redraw the current adapter; the reload comes from the LoadTask in
    	// onResume, which runs after this callback on return.
    	if (requestCode == __Const__._requestCode_EditLink){
    		// returned from ModifyLink
    		m_adapter.notifyDataSetChanged();
    		
    	}else if (requestCode == __Const__._requestCode_EditPOI){
    		// returned from SendPOI
    		m_adapter.notifyDataSetChanged();
    	}
    }
    
    // Adapter for expandable list view
    
    private class K_ExpandableListAdapter extends BaseExpandableListAdapter{
        
    	/**
    	 * Always two entries: index 0 is the links group, index 1 the POI group; getGroupCount
    	 * returns this size.
    	 */
    	private final List<String> m_groupHeaders = new ArrayList<String>(); // header titles
    	/**
    	 * Both lists are held by reference and read on every count and row request.
    	 */
    	private final List<K3_HyperLink> m_links;
    	private final List<POI_Extended> m_pois;
    	private final LayoutInflater m_li;
        
        // Constructor         
        public K_ExpandableListAdapter(final List<K3_HyperLink> links, final List<POI_Extended> pois) 
        {        	
            m_groupHeaders.add(getString(R.string.Places));
            m_groupHeaders.add(getString(R.string.POIs));
            
            m_links = links;
            
            m_pois = pois;
            m_li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getChildrenCount(int groupPosition) 
        {
        	// A null link list gives zero children for both groups, the POI group included.
        	if (m_links == null){
        		return 0;
        	}
        	if (groupPosition == 0)
        		return m_links.size();
        	else if (groupPosition == 1)
        		return m_pois.size();
        	else 
        		return 0;
        }
        
        /**
         * Looks up the region by alias in the app data and renders a bitmap for it synchronously
         * on the calling thread. It returns null when the region or the scale is unknown, which
         * leaves the ImageView without an image.
         */
        private Bitmap getBkgrnd(final K3_DPoint location, final String aliasScale, final Point imageSize, final String aliasReg){
	    	K3_Region reg = BGMapsApp.sInstance.m_Data.m_Regions.Get(aliasReg);
	    	
	    	if (reg == null){
	    		return null;
	    	}
	    	
	    	// without an explicit scale, use the region's first one
	    	String aScale = aliasScale;
	    	if (aliasScale == null)
	    		aScale = reg.Scales.get(0);
	    	
	    	K3_Scale scale = BGMapsApp.sInstance.m_Data.m_Scales.get(aScale);
	    	
	    	if (scale == null){
	    		return null;
	    	}
	    	
	    	// Built anew for every thumbnail, so each row display renders the map again.
	    	MapControlInfo mci = new MapControlInfo(imageSize, location, scale, reg, 100);
	    	return mci.Get(true, true);
	    }

		@Override
        public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View _cv, final ViewGroup parent) 
        {
			// The recycled view is not reused: a fresh row is inflated on every call.
			View cv = _cv;
			if (groupPosition == 0){
				cv = m_li.inflate(R.layout.my_editable_link_row, null);
				
				// With an empty list, an unfilled row is returned instead of indexing into it.
				if (m_links.size() == 0) return cv;
				
				final K3_HyperLink hlink = m_links.get(childPosition);
								
			    final TextView tv_header = (TextView) cv.findViewById(R.id.tv_header);
			    final TextView tv_description = (TextView) cv.findViewById(R.id.tv_description);					    	
		    	tv_header.setText(Html.fromHtml(hlink.Header));
				tv_description.setText(Html.fromHtml(hlink.Description));
				 
				RelativeLayout rl = (RelativeLayout) cv.findViewById(R.id.root);
				ImageView iv_map = (ImageView) rl.findViewById(R.id.imagebackground);
		        long startTime = System.currentTimeMillis();
		        // Width follows the list's current width and height is fixed, so a 480-pixel-wide
		        // list gives a 480x160 thumbnail.
		        Point imageSize = new Point (m_list.getWidth(), 160);		        
		        iv_map.setImageBitmap(getBkgrnd(hlink.Location, hlink.ScaleAlias, imageSize, hlink.RegionAlias));
		        K_log.i("Thumbnail time= " + (System.currentTimeMillis() - startTime) + "ms.");
		        
		        // Tapping anywhere on a link row returns that link to the caller.
		        cv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						__ProceedHLinkClick(hlink);
					}
				});
		        
		        final ImageButton btn_edit = (ImageButton) cv.findViewById(R.id.btn_edit);
		        // SRC_ATOP tints only the icon's opaque pixels with the blue colour.
		        btn_edit.setColorFilter(Color.rgb(0, 80, 153), PorterDuff.Mode.SRC_ATOP);
		        btn_edit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(My.this, ModifyLink.class);
				    	Bundle b = hlink.ToBundle2();
				    	// "new" set to false marks the bundle as an existing link; the editor's
				    	// result arrives in onActivityResult under _requestCode_EditLink.
				    	b.putBoolean("new", false);
				    	i.putExtras(b);
				    	
				    	startActivityForResult(i, __Const__._requestCode_EditLink);
					}
				});
		        
		        final ImageButton btn_delete = (ImageButton) cv.findViewById(R.id.btn_delete);
		        btn_delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ShowDialogDeletehLink(hlink);
					}
				});
				
			} else if (groupPosition == 1){
				cv = m_li.inflate(R.layout.my_editable_poi_row, null);
				
				if (m_pois.size() == 0) return cv;
				
				final POI_Extended poi = m_pois.get(childPosition);
				
			    final RelativeLayout rl = (RelativeLayout) cv.findViewById(R.id.root);
			    final ImageView iv_map = (ImageView) rl.findViewById(R.id.imagebackground);
			    long startTime = System.currentTimeMillis();
		        Point imageSize = new Point (m_list.getWidth(), 160);		        
		        // POIs carry no scale alias, so null makes getBkgrnd use the region's first scale.
		        iv_map.setImageBitmap(getBkgrnd(poi.Location, null, imageSize, poi.RegionAlias));
		        K_log.i("Thumbnail time= " + (System.currentTimeMillis() - startTime) + "ms.");
			    
			    final TextView tv = (TextView) cv.findViewById(R.id.text1);
						        
		        // Header and description go into one TextView, parsed as HTML with a line break
		        // between them.
		        tv.setText(Html.fromHtml(poi.Header+ "<br>" + poi.Description));
		        
		        // Unlike link rows, only the text returns the POI; taps on the thumbnail area do
		        // not.
		        tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Bundle b = poi.ToBundle2();
				    	Intent i = new Intent();
				    	i.putExtras(b);
				    	setResult(RESULT_OK, i);
				    	finish();
					}
				});
		        
		        final ImageButton btn_edit = (ImageButton) cv.findViewById(R.id.btn_edit);
		        btn_edit.setColorFilter(Color.rgb(0, 80, 153), PorterDuff.Mode.SRC_ATOP);
		        btn_edit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(My.this, SendPOI.class);
			    		Bundle b = poi.ToBundle2();
			    		b.putBoolean("new", false);
			    		intent.putExtras(b);
			    		startActivityForResult(intent, __Const__._requestCode_EditPOI);
					}
				});
		        
		        final ImageButton btn_delete = (ImageButton) cv.findViewById(R.id.btn_delete);
		        btn_delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ShowDialogDeletePOI(poi);
					}
				});
			} else if (groupPosition == 2){
				cv = m_li.inflate(R.layout.my_complaints_child_row, null);
			}
			return cv;
        }

		@Override
        public long getChildId(int groupPosition, int childPosition) 
        {
            // Ids are the child positions, so the first child of each group gets id 0.
            return childPosition;
        }
		
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public String getGroup(int groupPosition) {
			return m_groupHeaders.get(groupPosition);
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		/**
		 * Packs the link into the result extras with RESULT_OK and closes, so the caller receives
		 * the chosen link.
		 */
		private void __ProceedHLinkClick(final K3_HyperLink hlink){
			Bundle b = hlink.ToBundle2();
	    	Intent i = new Intent();
	    	i.putExtras(b);
	    	setResult(RESULT_OK, i);
	    	finish();
		}

		@Override
		public int getGroupCount() {
			return m_groupHeaders.size();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Rows read their data straight from m_links and m_pois in getChildView, not through
			// this method.
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Unlike child rows, group rows reuse the recycled view when one is given.
			View cv = convertView;
            if (cv == null) 
            {
                cv = m_li.inflate(R.layout.my_group_row, null);
            }
            		
            final TextView v = (TextView) cv.findViewById(android.R.id.text1);
			// Shows the header with its child count, for example "POIs (3)".
			v.setText(m_groupHeaders.get(groupPosition)+ " (" + getChildrenCount(groupPosition) + ")");
			
			return cv;
		}
    }
    
    private class LoadTask extends AsyncTask<Integer, Integer, Integer> {
    	/**
    	 * Set on the UI thread in onPreExecute and read in doInBackground; AsyncTask runs
    	 * onPreExecute to completion before doInBackground starts.
    	 */
    	private boolean m_bInternet;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			m_bInternet = BGMapsApp.sInstance.InternetAvailable();
			if (!m_bInternet){
				// When offline, the service load is skipped, but onPostExecute still builds the
				// adapter from whatever the managers already hold.
				BGMapsApp.ShowNoInternet();
			} else {
				m_PB.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			try{
				// The bar is hidden before the adapter swap, so a failure there does not leave it
				// spinning.
				m_PB.setVisibility(View.GONE);
				
				m_adapter = new K_ExpandableListAdapter(BGMapsApp.sInstance.m_HyperLinkManager.GetLinks(), 
						BGMapsApp.sInstance.m_POI_Manager.GetMyPOIs());
		        setListAdapter(m_adapter);
			}catch(Exception ex){
				K_log.e(ex.toString());
			}
		}

		@Override
		protected Integer doInBackground(final Integer... params) {
			if (!m_bInternet){
				return 0;
			}
    		try { 	
    			// Both loads share one try, so a failure loading links also skips the POI load and
    			// is only logged.
    			BGMapsApp.sInstance.m_HyperLinkManager.LoadFromService();
    			BGMapsApp.sInstance.m_POI_Manager.LoadMyPOIsFromService();
    			
    		}catch(Exception ex){
    			K_log.e(ex.toString());
    		}
			return 0;
		}
	}
    
    /**
     * Runs the server delete while the item is still in the local list, then reloads both lists. A
     * failure is only logged and not retried, so the item shows again after the reload.
     */
    private class DeletePOIFromServer_Task extends AsyncTask<Integer, Integer, Void> {
    	private final int m_Id;
    	public DeletePOIFromServer_Task(int id){
			m_Id = id;
		}

    	@Override
		protected Void doInBackground(final Integer... params) {
			try {
				BGMapsApp.sInstance.m_POI_Manager.DeleteMyPOIFromServer(m_Id);
			}catch(Exception ex){
				K_log.e(ex.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			new LoadTask().execute(0, 0, 0);
		}
	}
    
    /**
     * Same flow as the POI delete task, keyed by the link's string Key instead of a numeric id.
     */
    private class DeleteLinkFromServer_Task extends AsyncTask<Integer, Integer, Void> {
    	private final String m_Key;
    	public DeleteLinkFromServer_Task(String key){
			m_Key = key;
		}

    	@Override
		protected Void doInBackground(final Integer... params) {
			try {
				BGMapsApp.sInstance.m_HyperLinkManager.DeleteLinkFromServer(m_Key);
			}catch(Exception ex){
				K_log.e(ex.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			new LoadTask().execute(0, 0, 0);
		}
	}
    
    /**
     * Yes starts the background delete; No does nothing. Being cancelable, Back also dismisses the
     * dialog without deleting.
     */
    private void ShowDialogDeletePOI(final POI_Extended poi){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.DeletePOIQuestion);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The server delete runs first in the background; the list reloads after it.
				new DeletePOIFromServer_Task(poi.Id).execute();
			}
		});
		builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				
			}
		});
		
		AlertDialog dlg = builder.create();
		dlg.show();
    }
    
    /**
     * Mirrors ShowDialogDeletePOI for links, with its own question text.
     */
    private void ShowDialogDeletehLink(final K3_HyperLink hlink){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.DeleteLinkQuestion);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The server delete runs first in the background; the list reloads after it.
				new DeleteLinkFromServer_Task(hlink.Key).execute();
			}
		});
		builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				
			}
		});
		
		AlertDialog dlg = builder.create();
		dlg.show();
    }

}
