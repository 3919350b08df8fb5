/*
 * Full-screen activity that shows one map object's header, description, optional external link and
 * a map thumbnail, and launches report, complaint or new-POI screens for it. onCreate reads the
 * object and its map context from the intent extras, fills the views through UpdateUI and sends
 * every click through onClick. The thumbnail and the user state come from the BGMapsApp singleton,
 * so the application must already be initialised.
 */
package com.mirivo.bgmaps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivo.bgmaps.Config.GroupName;
import com.mirivo.bgmaps.Config.K_Storage;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.MyCity.ComplainDialog;
import com.mirivo.bgmaps.POI.Category;
import com.mirivo.bgmaps.POI.SendPOI;
import com.mirivo.bgmaps.customcontrols.K_BalloonObject;
import com.mirivo.bgmaps.inaccuracy.InaccuracyReport;

import java.util.ArrayList;

public class BalloonFullscreen extends Activity implements OnClickListener
{

	private K_BalloonObject m_Object;		
	private TextView m_tv_header;
	private TextView m_tv_description;
	private TextView m_tv_externalURL;
	private Button 	 m_btnIncorrect;
	private Button   m_btnComplaint;
	private Button   m_btn_NewPOI;
	private K3_DPoint m_geoMapCenter;
	private String    m_Object_RegionAlias;
	/**
	 * Fixed caption shown in place of the raw link text.
	 */
	private final String m_ExternalLinkTitle = "Повече информация - в сайта";
	private String m_GridAlias;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature ( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.k_balloon_fullscreen);

	    Bundle extras = getIntent().getExtras();
	    // Without extras the layout is shown, but no views are bound or filled and no click
	    // handling is set.
	    if (extras == null)
	    {
	    	return;
	    }	
	    m_Object = K_BalloonObject.FromBundle(extras);
        m_Object_RegionAlias = extras.getString("ObjectRegionAlias");
	    // X and Y carry the map center, not the object's own location, which travels inside the
	    // balloon object.
	    m_geoMapCenter = new K3_DPoint(extras.getDouble("X"),extras.getDouble("Y"));
	    m_GridAlias= extras.getString("ObjectGridAlias");
		
		m_tv_header 		= (TextView) findViewById(R.id.tv_header);
		m_tv_description 	= (TextView) findViewById(R.id.tv_description);
		m_tv_externalURL 	= (TextView) findViewById(R.id.tv_external_site);
		
		m_btnIncorrect		= (Button) findViewById(R.id.btn_incorrect);
		m_btnComplaint		= (Button) findViewById(R.id.btn_complaint);
		m_btn_NewPOI		= (Button) findViewById(R.id.btn_new_poi);
		
		ImageView image_view= (ImageView) findViewById(R.id.img_map);
		// The image keeps its layout default when the app holds no thumbnail.
		if(BGMapsApp.sInstance.m_Data.m_ThumbnailForBalloonFullscreen != null)
		{
			image_view.setImageBitmap(BGMapsApp.sInstance.m_Data.m_ThumbnailForBalloonFullscreen);
		}
		
		UpdateUI();
		
		m_tv_externalURL.setOnClickListener(this);
		m_btnIncorrect.setOnClickListener(this);
		m_btnComplaint.setOnClickListener(this);
		m_btn_NewPOI.setOnClickListener(this);
		
		// Backgrounds are set to an alpha of 75 out of 255, about 29 percent opacity.
		m_btnIncorrect.getBackground().setAlpha(75);
		m_btnComplaint.getBackground().setAlpha(75);
		m_btn_NewPOI.getBackground().setAlpha(75);
		
	}
	/**
	 * An empty ExternalLink hides the link view entirely; ExternalLink is assumed non-null. The
	 * complaint and new-POI buttons are disabled for anonymous users, while the inaccuracy button
	 * stays enabled for everyone.
	 */
	private void UpdateUI()
	{
		m_tv_header.setText(m_Object.Header);
		m_tv_description.setText(m_Object.Description);
		m_tv_externalURL.setText(m_Object.ExternalLink.length()> 0 ? m_ExternalLinkTitle : "");
		m_tv_externalURL.setVisibility(m_Object.ExternalLink.length()> 0 ? View.VISIBLE : View.GONE);
		boolean enabled = !BGMapsApp.sInstance.m_LoggedUser.IsAnonymous();
		m_btnComplaint.setEnabled(enabled);
		m_btn_NewPOI.setEnabled(enabled);
	}

	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		if(id == m_btnIncorrect.getId())
		{
			__CreateInacuracy();
		}
		else if(id == m_tv_externalURL.getId())
		{
			String url = m_Object.ExternalLink;
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((url.startsWith("http://") || url.startsWith("https://")) ? url : "http://"+url)));
		}
		else if(id == m_btn_NewPOI.getId())
		{
			__CreateNewPOI();
		}
		else if(id == m_btnComplaint.getId())
		{
			// Complaints are placed at the object's location, not at the map center.
			Intent intComplaint = new Intent(this, ComplainDialog.class);
			intComplaint.putExtra("X", m_Object.Location.X);
			intComplaint.putExtra("Y", m_Object.Location.Y);
			intComplaint.putExtra("RegionAlias", m_Object_RegionAlias);
			startActivity(intComplaint);
		}
	}
	/**
	 * Fills the report with the user's mail and registration state, the object's location, the
	 * grid alias under ScaleAlias, the map center, and the screen size from the app, which must be
	 * set by then.
	 */
	private void __CreateInacuracy()
    {
	    Intent intInacuracy= new Intent(this, InaccuracyReport.class);
		intInacuracy.putExtra("Mail",BGMapsApp.sInstance.m_LoggedUser.Login_Email);
	    intInacuracy.putExtra("Registered",!BGMapsApp.sInstance.m_LoggedUser.IsAnonymous());
        intInacuracy.putExtra("X", m_Object.Location.X);
        intInacuracy.putExtra("Y", m_Object.Location.Y);
        intInacuracy.putExtra("ScaleAlias", m_GridAlias);
        intInacuracy.putExtra("CenterX", m_geoMapCenter.X);
        intInacuracy.putExtra("CenterY", m_geoMapCenter.Y);
        intInacuracy.putExtra("Mapdx", BGMapsApp.sInstance.m_ScreenSize.x);
        intInacuracy.putExtra("Mapdy", BGMapsApp.sInstance.m_ScreenSize.y);
        intInacuracy.putExtra("RegionAlias",m_Object_RegionAlias);
        // Stext joins the last used object's header, its string form and its coordinates, or is
        // empty when no object was used.
        if (BGMapsApp.m_LastUsedObject==null)
        {
        	intInacuracy.putExtra("Stext","");
        }
        else
        {
            intInacuracy.putExtra("Stext", BGMapsApp.m_LastUsedObject.Header+" "+
                    BGMapsApp.m_LastUsedObject+
                    " x="+BGMapsApp.m_LastUsedObject.Location.X+" y="+BGMapsApp.m_LastUsedObject.Location.Y);
        }
        K_Storage data= new K_Storage();
        // The last search text is read from the Find group and defaults to an empty string.
        intInacuracy.putExtra("LastSearch", data.GetString(GroupName.Find, "search", ""));
        startActivity(intInacuracy);     	
    }
	private void __CreateNewPOI()
	{
		Intent intent_new_poi = new Intent(BalloonFullscreen.this, SendPOI.class); 
		intent_new_poi.putExtra("X", m_Object.Location.X);
		intent_new_poi.putExtra("Y", m_Object.Location.Y);
		intent_new_poi.putExtra("new",true);
        // Category names and IDs are split into two parallel lists with matching indexes, since
        // the intent carries simple lists rather than Category objects.
        ArrayList<Category> categories_for_edit =
           	BGMapsApp.sInstance.m_POI_Manager.m_CategoriesForEdit;
        ArrayList<String> category_names= new ArrayList<>();
        ArrayList<Integer> category_IDs=new ArrayList<>();
       	for (int i=0;i<categories_for_edit.size();i++)
       	{
       		category_names.add(categories_for_edit.get(i).Name);
       		category_IDs.add(categories_for_edit.get(i).Id);
       	}
		intent_new_poi.putStringArrayListExtra("categorynames",category_names);
		intent_new_poi.putIntegerArrayListExtra("categoryIDs",category_IDs);
        startActivity(intent_new_poi);       	
	}
}
