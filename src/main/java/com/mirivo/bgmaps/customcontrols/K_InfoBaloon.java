/*
 * A map info balloon view that shows a header, a description and an optional external link, with
 * buttons to close, make or share a link, expand, and set the route start or end. The constructors
 * inflate the balloon layout into this view and then wire every button to onClick. Button actions
 * go to a BalloonListener, which must be set with setBalloonListener. The displayed item must
 * first be set with setObject or ClearObject, which rebuild the K_BalloonObject and refresh the
 * text through UpdateUI. The route buttons also read the app's current route to choose their
 * icons.
 */
package com.mirivo.bgmaps.customcontrols;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.ObjectsBase.ElementType;
import com.mirivo.bgmaps.R;
import com.mirivo.bgmaps.develop.K_log;

public class K_InfoBaloon extends RelativeLayout implements View.OnClickListener{

	/**
	 * Callbacks for the balloon's actions. Each receives the fields of the current object that it
	 * needs.
	 */
	public interface BalloonListener{
		public void onCreateAndShareLink(ElementType type, String addr, String header, String descr, K3_DPoint loc);
		
		public void onCreateLink(String header, String descr, K3_DPoint loc);
		public void onExecuteURL(String url,String tag);
		public void onExpandBalloon(Bundle myBundle);
		public void onRouteFrom(String Header);
		public void onRouteTo(String Header);
	}
	
	
	private TextView m_tv_header;
	private TextView m_tv_description;
	private TextView m_tv_ExternalLink;
	private Button m_btn_expand;
	private Button m_btn_from;
	private Button m_btn_to;
	private ImageButton m_btn_close;
	private ImageButton m_btn_createlink;
	private ImageButton m_btn_createandsharelink;			
	private K_BalloonObject m_Object;
	private BalloonListener m_listener;
	
	public K_InfoBaloon(Context context) {
		super(context);
		// Inflating must come before loadViews, because loadViews looks up child views that only
		// exist after the layout is attached.
		LayoutInflater.from(context).inflate(R.layout.k_balloon, this);
		loadViews();
	}
	public K_InfoBaloon(Context context, AttributeSet attrSet){
		super(context,attrSet);
		
		LayoutInflater inflater = LayoutInflater.from(context);

		inflater.inflate(R.layout.k_balloon, this);
	
		loadViews();
	}
	public K_InfoBaloon(Context context, AttributeSet attrSet, int defStyle) {
		super(context,attrSet,defStyle);		
		LayoutInflater.from(context).inflate(R.layout.k_balloon, this);
		loadViews();		
	}
	
	public void setBalloonListener(BalloonListener listener){
		this.m_listener=listener;
	}

	/**
	 * Caches the child views, registers this view as their click handler, and sets the initial
	 * route icons. It also makes the button backgrounds translucent (alpha 75 of 255).
	 */
	private void loadViews(){
		this.m_tv_header=(TextView)this.findViewById(R.id.tv_header);
		this.m_tv_description=(TextView)this.findViewById(R.id.tv_description);
		this.m_tv_ExternalLink=(TextView)this.findViewById(R.id.tv_external_site);
		this.m_btn_close=(ImageButton)this.findViewById(R.id.btn_close);
		this.m_btn_createlink=(ImageButton)this.findViewById(R.id.btn_createlink);
		this.m_btn_createandsharelink=(ImageButton)this.findViewById(R.id.btn_share);
		this.m_btn_expand=(Button)this.findViewById(R.id.btn_more);	
		this.m_btn_from=(Button)this.findViewById(R.id.btn_route_begin);
		this.m_btn_to=(Button)this.findViewById(R.id.btn_route_end);
		
		this.m_btn_close.setOnClickListener(this);
		this.m_tv_ExternalLink.setOnClickListener(this);
		this.m_btn_createlink.setOnClickListener(this);
		this.m_btn_createandsharelink.setOnClickListener(this);
		this.m_btn_expand.setOnClickListener(this);	
		this.m_btn_from.setOnClickListener(this);
		this.m_btn_to.setOnClickListener(this);
		
		_setFrom();
        _setTo();
        
        m_btn_expand.getBackground().setAlpha(75);
        m_btn_from.getBackground().setAlpha(75);
        m_btn_to.getBackground().setAlpha(75);
        m_btn_createlink.getBackground().setAlpha(75);
        m_btn_createandsharelink.getBackground().setAlpha(75);        
    }

	public void setHeader(String text)
    {
		this.m_tv_header.setText(text);    
    }
    public void setDescription(String text)
    {
    	this.m_tv_description.setText(text);
    }
    /**
     * Shows the "from" icon when the current route's start has a non-empty name, and an empty icon
     * otherwise. Any exception, such as no route being available yet, is logged, and the icon is
     * left as it was.
     */
    public void _setFrom()
    {
    	try {
    		Drawable dd = this.getResources().getDrawable(
    		BGMapsApp.sInstance.m_CurrentRoute.m_Params.Begin.Name.length() > 0 ? R.drawable.light_button_from : R.drawable.empty_menuitem);
    		this.m_btn_from.setCompoundDrawablesWithIntrinsicBounds(dd,null,null,null);    		
		} catch (Exception e) {
			K_log.e(e.toString());
		}
	}
    /**
     * Does the same for the route end and the "to" button.
     */
    public void _setTo()
    {
    	try{
    		Drawable dd = this.getResources().getDrawable(
    		BGMapsApp.sInstance.m_CurrentRoute.m_Params.End.Name.length() > 0 ? R.drawable.light_button_to : R.drawable.empty_menuitem);
    		this.m_btn_to.setCompoundDrawablesWithIntrinsicBounds(dd,null,null,null);
    	}catch (Exception e){
    		K_log.e(e.toString());
    	}
    }
	@Override
	public void onClick(View v) {
		// Closing uses INVISIBLE, so the balloon keeps its layout space. The branches after this
		// one need m_listener and m_Object to be non-null.
		if(v.getId()==this.m_btn_close.getId())
			this.setVisibility(View.INVISIBLE);
		
		else if(v.getId()==this.m_tv_ExternalLink.getId())
			this.m_listener.onExecuteURL(this.m_Object.ExternalLink, "Balloon");
		
		else if(v.getId()==this.m_btn_createlink.getId())
			this.m_listener.onCreateLink(
					m_Object.Header, m_Object.Description, m_Object.Location);
		
		else if(v.getId()==this.m_btn_createandsharelink.getId())
			this.m_listener.onCreateAndShareLink(m_Object.Type,
					m_Object.BGmapsLink, m_Object.Header, this.m_Object.Description, m_Object.Location);
		
		else if(v.getId()==this.m_btn_expand.getId())
			this.m_listener.onExpandBalloon(this.m_Object.ToBundle());
		else if(v.getId()==this.m_btn_from.getId()){
			this.m_listener.onRouteFrom(m_Object.Header);
			// Refreshes the icon after the listener has run, so it shows the route start as it
			// stands after the click.
			this._setFrom();
		}
		else if(v.getId()==this.m_btn_to.getId()){
			this.m_listener.onRouteTo(m_Object.Header);
			this._setTo();
		}
		
		

	}
	
	

	public void SetAllowSend(boolean allow){

		this.m_btn_createlink.setEnabled(allow);
		this.m_btn_createandsharelink.setEnabled(allow);
	}		
	
	/**
	 * Needs m_Object to have non-null strings, which setObject and ClearObject ensure. The link
	 * text and view are shown only when ExternalLink is non-empty. Create-link is disabled when
	 * the item is already a Link.
	 */
	private void UpdateUI(){
		this.setHeader(this.m_Object.Header);
		this.setDescription(this.m_Object.Description);
		this.m_tv_ExternalLink.setText(this.m_Object.ExternalLink.length()>0?"Повече информация - в сайта":"");
		m_tv_ExternalLink.setVisibility(this.m_Object.ExternalLink.length()>0?VISIBLE:GONE);	
		this.m_btn_createlink.setEnabled(!(this.m_Object.Type==ElementType.Link));
	}

	/**
	 * Null strings become "" so UpdateUI can call length() on them. Loc must be non-null and is
	 * copied into a new point. Type is stored as given.
	 */
	public void setObject(String Header,String Descr, ElementType Type,String BGmapsLink, String ExternalLink,K3_DPoint Loc){
		
		if(Header==null) Header="";
		if(Descr		 ==null) Descr ="";
		if(BGmapsLink==null) BGmapsLink="";
		if(ExternalLink==null) ExternalLink="";
		
		this.m_Object=new K_BalloonObject(Header, Descr,Type,BGmapsLink,ExternalLink,new K3_DPoint(Loc.X,Loc.Y));
		
		this.UpdateUI();
	}
	public void setVisibilityCreateLink(boolean visible){
		
		// INVISIBLE hides the button but keeps its space in the layout.
		this.m_btn_createlink.setVisibility(visible?VISIBLE:INVISIBLE);
	}
	public void ClearObject(){
		
		// Uses an empty placeholder of type Undefined at (0,0), so the click handlers and UpdateUI
		// still have an object to work with.
		this.m_Object=new K_BalloonObject("", "",ElementType.Undefined,"","",new K3_DPoint(0,0));
		
		this.UpdateUI();
	}

}
