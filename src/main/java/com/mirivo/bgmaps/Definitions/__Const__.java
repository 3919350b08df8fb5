/*
 * Shared application constants: a log tag, an encoding name, activity request codes and Handler
 * message codes.
 */
package com.mirivo.bgmaps.Definitions;

public final class __Const__ 
{
	public static final String	MarketLink			= "https://play.google.com/store/apps/details?id=com.mirivo.bgmaps";
	public static final String	AppTag				= "BGMAPS";
	public static final String	ErrorsMail			= "support@app.example";
	
	public static final int MethodGoToMyLocation = 10000;
	
	public static final String m_ENCODING = "UTF-8";
	
	/**
	 * Activity RequestCode
	 */
	public static final int _requestCode_SelectLayers = 3;
	/**
	 * Every request code here is distinct, so each returned activity result can be told apart; a
	 * new code must not reuse any of these values.
	 */
	public static final int _requestCode_EnableGPS = 4;
	public static final int _requestCode_My = 6;
	public static final int _requestCode_EditLink = 7;
	public static final int _requestCode_EditPOI = 8;
	public static final int _requestCode_RegisterBG = 10;
	public static final int _requestCode_RecoverPasswordBG = 11;
	public static final int _requestCode_Preferences = 12;
	public static final int _requestCode_FindRoute = 20000;
	public static final int _requestCode_FullBalloon = 20001;
	public static final int _requestCode_FindActivity_ = 20002;
	
	/**
	 * Handler Messages
	 */
	public static final int _MSG_EXIT_APP = 100;
	/**
	 * The message codes are also distinct from one another; keep any new code unique in the same
	 * way.
	 */
	public static final int _MSG_ZOOM_CONTROLS = 201;
	public static final int _MSG_SHARE_LINK = 202;
	public static final int _MSG_SET_MAP = 203;
	public static final int _MSG_SELECT_ROUTEPOINT = 204;
	public static final int _MSG_SHOW_SELECTED_OBJ_FROM_MENU = 205;
	public static final int _MSG_SHOW_SELECTED_OBJ_FROM_SEARCH = 206;
	public static final int _MSG_GPS_ENABLE = 207;
	public static final int _MSG_SHOW_SELECTED_OBJ_NO_CENTER = 208;
}
