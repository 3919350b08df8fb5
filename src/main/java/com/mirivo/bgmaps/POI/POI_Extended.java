/*
 * Represents a categorised map point of interest whose geometry is a point, polyline or polygon
 * figure, built either from typed arguments or from a string key-value record. The full
 * constructor picks the figure through CreateShape once, and drawing and hit testing later
 * delegate to that figure. BundleFromKeyValueList parses a record, constructs an element and
 * returns its bundle, which extends the base bundle with the category id.
 */
package com.mirivo.bgmaps.POI;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;

import com.mirivo.bgmaps.K3.DoubleRect;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.K3.K_String;
import com.mirivo.bgmaps.ObjectsBase.BaseElement;
import com.mirivo.bgmaps.ObjectsBase.ElementType;
import com.mirivo.bgmaps.develop.K_log;

import java.util.LinkedHashMap;

public class POI_Extended extends BaseElement
{
	public final int            	CategoryId;
	private final IShape           	m_figure;

    public POI_Extended(POI_Extended pPOI)
    {
    	super(ElementType.POI_Extended, pPOI.Id, pPOI.Key, pPOI.Location, pPOI.Header, pPOI.Description, pPOI.ExternalLink, pPOI.RegionAlias);

    	CategoryId = pPOI.CategoryId;
        // The copy shares the source's figure object, so both elements draw and hit-test through
        // the same instance.
        m_figure = pPOI.m_figure;
    }

    public POI_Extended(int pCategoryId, int pId, String pKey, String pHeader, String pDescription, String pExternalLink, K3_DPoint pLocation, String pRegionAlias, ShapeConfig pShapeConfig, String pGeometry, DoubleRect pBounding, int pShapeType)
	{
		super(ElementType.POI_Extended, pId, pKey, pLocation, pHeader, pDescription, pExternalLink, pRegionAlias);

    	CategoryId = pCategoryId;

		m_figure = CreateShape(pLocation, pBounding, pShapeType, pGeometry, pShapeConfig);
	}

	/**
	 * If CategoryId, Id, X or Y is missing or not numeric, the parse calls throw; any exception is
	 * logged and the method returns null instead of a bundle.
	 */
	public static Bundle BundleFromKeyValueList(LinkedHashMap<String,String> pProperties)
	{
		try
		{
			int categoryId = Integer.parseInt(pProperties.get("CategoryId"));
			int id = Integer.parseInt(pProperties.get("Id"));
			String key = pProperties.get("LinkKey");
			String header = pProperties.get("Name");
			String region = pProperties.get("Region");
			String desc = pProperties.get("Description");
			double x = Double.parseDouble(pProperties.get("X"));
			double y = Double.parseDouble(pProperties.get("Y"));
			String eLink = pProperties.get("Link");
			String shape = pProperties.get("Geometry");
			// ShapeType defaults to a point when it is absent or empty, and a non-numeric value
			// throws and so ends in a null result.
			int shapeType = ShapeConfig._SHAPE_TYPE_POINT;
			if(!K_String.IsNullOrEmpty(pProperties.get("ShapeType"))) shapeType = Integer.parseInt(pProperties.get("ShapeType"));
			String shc = pProperties.get("shc");
			// Bounding corners are passed in minX, maxY, maxX, minY order, together with the
			// location point.
			DoubleRect bounding = DoubleRect.Parse(pProperties.get("minX"), pProperties.get("maxY"), pProperties.get("maxX"), pProperties.get("minY"), new K3_DPoint(x, y));
			// Without an "shc" entry, the default configuration for the shape type is used.
			ShapeConfig shapeConfig = K_String.IsNullOrEmpty(shc)?ShapeConfig.GetDefault(shapeType) : ShapeConfig.Parse(shapeType, shc);
			POI_Extended oNew = new POI_Extended(categoryId, id, key, header, desc, eLink, new K3_DPoint(x, y), region, shapeConfig, shape, bounding, shapeType);
			
            return oNew.ToBundle2();
		}
		catch (Exception e)
		{
            K_log.e(e.toString());
		}

		return null;
	}

	private IShape CreateShape(K3_DPoint pMapPoint, DoubleRect pBounding, int pShapeType, String pGeometry, ShapeConfig pShapeConfig)
	{
	    // Geometry text is ignored for points, and any type outside the three known constants also
	    // falls back to a point figure.
	    switch(pShapeType)
	    {
	        case ShapeConfig._SHAPE_TYPE_POINT:
	            return new Figure_Point(pMapPoint, pBounding, pShapeConfig);
            case ShapeConfig._SHAPE_TYPE_POLYLINE:
                return new Figure_Polyline(pMapPoint, pBounding, pGeometry, pShapeConfig);
            case ShapeConfig._SHAPE_TYPE_POLYGON:
		        return new Figure_Polygon(pMapPoint, pBounding, pGeometry, pShapeConfig);
	    }

        return new Figure_Point(pMapPoint, pBounding, pShapeConfig);
	}

	@Override
	public Bundle ToBundle2()
	{
		Bundle pb = super.ToBundle2();
		pb.putInt("CategoryId", CategoryId);
		
		return pb;
	}

	@Override
	public void Draw(Canvas pCanvas, K3_Scale pScale, Point pScreenSize, K3_DPoint pMapCenter, Bitmap pBitmap, boolean pAnchorCenter, Paint pPaint, int pWidth)
	{
		// Paint and anchor flag are forwarded in the figure's parameter order, which is the
		// reverse of this method's; pWidth is not passed on.
		if(m_figure == null) return;

        m_figure.Draw(pCanvas, pScale, pScreenSize, pMapCenter, pBitmap, pPaint, pAnchorCenter);
	}
	
	@Override
	public boolean InsideDistance(K3_DPoint pPoint, double pDistance)
	{
	    // With no figure, no point counts as within the distance.
	    if(m_figure == null) return false;

        return m_figure.InsideDistance(pPoint, pDistance);
	}
}
