/*
 * Holds drawing style for a shape: border alpha, colour and width, fill alpha and colour, and a
 * radius. Parse reads these six values from a caret-separated string and falls back to a default
 * for the shape type. GetDefault chooses among point, polyline, polygon and two route presets
 * built from the constants below.
 */
package com.mirivo.bgmaps.POI;

import com.mirivo.bgmaps.K3.K_String;

public class ShapeConfig {
	
	public final int contur_alpha;
	public final int contur_color;
	public final int contur_width;
	public final int fill_alpha;
	public final int fill_color;
	public final int radius;
	
	public ShapeConfig( int ca,int cc, int cw,int fa, int fc, int r) {
		contur_alpha =ca;
		contur_color=cc;
		contur_width=cw;
		fill_alpha=fa;
		fill_color=fc;
		radius =r;
	}
	
	/**
	 * Null or empty text, fewer than six fields, or any non-integer field each give
	 * GetDefault(shape_type); fields after the sixth are ignored. Example: "90^255^3^70^255^3"
	 * yields border alpha 90, border colour 255, width 3, fill alpha 70, fill colour 255 and
	 * radius 3.
	 */
	public static ShapeConfig Parse(int shape_type,String STR) {
		
		if (K_String.IsNullOrEmpty(STR))
			return GetDefault(shape_type);
		
		try {
			
			//contur_alpha^contur_color^contur_width^fill_alpha^fill_color^radius
			
			String[] split =STR.split("\\^");
			return new ShapeConfig(				
				 Integer.parseInt(split[0])
				,Integer.parseInt(split[1])
				,Integer.parseInt(split[2])
				,Integer.parseInt(split[3])
				,Integer.parseInt(split[4])
				,Integer.parseInt(split[5])
				);
			
		}
		catch (Exception e)	 {}			
		return GetDefault(shape_type);		
	}
	
	public static final int _SHAPE_TYPE_POINT = 1;
	public static final int _SHAPE_TYPE_POLYLINE = 2;
	public static final int _SHAPE_TYPE_POLYGON = 3;
	
	/**
	 * These are private, so outside code reaches route styles only by passing 4 or 5 to GetDefault
	 * or by calling GetRoutePointDefault.
	 */
	private static final int _SHAPE_TYPE_ROUTE_POINT = 4;
	private static final int _SHAPE_TYPE_ROUTE_POLYLINE = 5;
	
	

	public static final int _PT_RADIUS = 12;

	public static final int _PLINE_BORDER_WIDTH = 8;

	public static final int _PGN_BORDER_WIDTH = 3;

	private static final int _PT_ALPHA = 90;
	public static final int _PLINE_BORDER_ALPHA = 144;
	public static final int _PGN_BORDER_ALPHA = 90;
	public static final int _PGN_FILL_ALPHA = 70;

	// RRGGBB, алфа каналът се пази отделно
	private static final int _PT_COLOR = 0x1E90FF;
	private static final int _PLINE_BORDER_COLOR = 0x1E90FF;
	private static final int _PGN_BORDER_COLOR = 0x1E90FF;
	private static final int _PGN_FILL_COLOR = 0x1E90FF;
	
	/**
	 * Evaluates to 30, and the route presets use it for both width and radius.
	 */
	private static final int _ROUTE_BORDER_WIDTH = 60/2;
			
	private static final int _ROUTE_BORDER_ALPHA = 90;
	private static final int _ROUTE_FILL_ALPHA = 70;

	private static final int _ROUTE_BORDER_COLOR = 0xFF0000;
	private static final int _ROUTE_FILL_COLOR = 0x1E90FF;
		
	
	/**
	 * Points use _PT_RADIUS both as contour width and as radius, with the same alpha and colour
	 * for border and fill.
	 */
	public static ShapeConfig GetPointDefault() {
		return new ShapeConfig(_PT_ALPHA, _PT_COLOR,_PT_RADIUS, _PT_ALPHA, _PT_COLOR, _PT_RADIUS);		
	}	
	
	private static  ShapeConfig GetPolylineDefault() {
		return new ShapeConfig(_PLINE_BORDER_ALPHA,_PLINE_BORDER_COLOR	,_PLINE_BORDER_WIDTH, _PLINE_BORDER_ALPHA, _PLINE_BORDER_COLOR,_PLINE_BORDER_WIDTH);
	}
	/**
	 * The polygon preset reuses the border width as its radius and has its own fill alpha.
	 */
	private static  ShapeConfig GetPolygonDefault() {
		return new ShapeConfig(_PGN_BORDER_ALPHA,_PGN_BORDER_COLOR,_PGN_BORDER_WIDTH,  _PGN_FILL_ALPHA, _PGN_FILL_COLOR, _PGN_BORDER_WIDTH);				
	}	
	
	/**
	 * Mixes sources: point alpha for the border, route colour and width, route fill alpha, and the
	 * point colour for fill.
	 */
	public static ShapeConfig GetRoutePointDefault() {
		return new ShapeConfig(_PT_ALPHA, _ROUTE_BORDER_COLOR,_ROUTE_BORDER_WIDTH, _ROUTE_FILL_ALPHA, _PT_COLOR, _ROUTE_BORDER_WIDTH);		
	}	
	
	private static  ShapeConfig GetRoutePolylineDefault() {
		return new ShapeConfig(_ROUTE_BORDER_ALPHA,_ROUTE_BORDER_COLOR	,_ROUTE_BORDER_WIDTH, _ROUTE_FILL_ALPHA, _ROUTE_FILL_COLOR,_ROUTE_BORDER_WIDTH);
	}
	
		
	
	public static ShapeConfig GetDefault(int shape_type) {
		
		switch (shape_type) {
		
			case _SHAPE_TYPE_POINT:
				return GetPointDefault();
				
			case _SHAPE_TYPE_POLYLINE:
				return 	GetPolylineDefault();
				
			case _SHAPE_TYPE_POLYGON:
				return GetPolygonDefault();

			case _SHAPE_TYPE_ROUTE_POINT:
				return GetRoutePointDefault();
				
			case _SHAPE_TYPE_ROUTE_POLYLINE:
			return 	GetRoutePolylineDefault();
				
		}
		// Any other type, including 0 or a negative value, falls back to the point style.
		return  GetPointDefault();
	}
}
