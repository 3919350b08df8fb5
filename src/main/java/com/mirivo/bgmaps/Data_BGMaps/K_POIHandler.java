/*
 * Parses a POI XML reply into POI_Extended objects. A POI start resets all temporaries, child
 * elements fill them as raw strings or integers, and the POI end assembles the object. Only POIs
 * whose Status is 2 are added; any other status drops the POI after it has been read. For kept
 * POIs, the X and Y strings are decoded with an Xoror built from the constructor's private key and
 * the LinkKey, the shape config and bounds are derived, and the result is appended to m_pois,
 * which retrieve returns.
 */
package com.mirivo.bgmaps.Data_BGMaps;

import com.mirivo.bgmaps.K3.DoubleRect;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K_String;
import com.mirivo.bgmaps.POI.POI_Extended;
import com.mirivo.bgmaps.POI.ShapeConfig;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class K_POIHandler extends DefaultHandler {
	private int m_temp_Id;
	private String m_temp_Key;
	private int m_temp_CategoryId;
	private String m_temp_Header;
	private String m_temp_Description;
	private String m_temp_Link;
	private String m_temp_X;
	private String m_temp_Y;
	private String m_temp_Region;
	
	/**
	 * Reset to 0 at each POI start, so a POI with no Status element is never added.
	 */
	private int m_temp_Status = 0;
	
	private String m_temp_geometry;
	/**
	 * Shape type 1 is used both when ShapeType is missing and when its text is empty.
	 */
	private int m_temp_shapeType;
	
	/**
	 * Bounds are held as strings here; DoubleRect.Parse turns them into a rectangle at the POI
	 * end.
	 */
	private String m_temp_minX;
	private String m_temp_minY;
	private String m_temp_maxX;
	private String m_temp_maxY;
		
	private String m_temp_shape_config;
	
	private final byte[] m_PrivateKey;
	
	private final ArrayList<POI_Extended> m_pois;
	
	//constructor
	public K_POIHandler(byte[] PrivateKey) {
		super();
		m_pois = new ArrayList<POI_Extended>();
		m_PrivateKey = PrivateKey;
	}
	
	public ArrayList<POI_Extended> retrieve()
	{
		return m_pois;
	}
	
	private final StringBuffer buffer = new StringBuffer();
	
	public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
		buffer.setLength(0);
	    if (localName.equalsIgnoreCase("POI")) {
	    	m_temp_Id = -1;
	    	m_temp_Key = "";
	    	m_temp_CategoryId = -1;
	    	m_temp_Header = "";
	    	m_temp_Description = "";
	    	m_temp_Region = "";
	    	m_temp_X = "";
	    	m_temp_Y = "";
	    	m_temp_geometry = "";
	    	m_temp_Link = "";
	    	m_temp_Status = 0;
	    	m_temp_shapeType = 1;
	    	m_temp_minX = "";
	    	m_temp_minY = "";
	    	m_temp_maxX = "";
	    	m_temp_maxY = "";
	    	m_temp_shape_config = "";
	    }
	}
		
	public void characters(char[] ch, int start, int length) {
		buffer.append(ch, start, length);
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equalsIgnoreCase("POI")) {
			// coordinates are decoded with the link key
			Xoror xoror = new Xoror(m_PrivateKey, m_temp_Key);
			
	        // ShapeType and shc may come after Geometry or the bounds, so everything is combined
	        // only here, once all child elements have been read.
	        if (m_temp_Status == 2) {
				ShapeConfig shape_config;
				// The shc text is reset to empty for each POI, so a POI without shc gets the
				// default config for its shape type, while one with shc has its text parsed for
				// that type.
				if (K_String.IsNullOrEmpty(m_temp_shape_config)) {
		        	shape_config = ShapeConfig.GetDefault(m_temp_shapeType);
		        } else {
	                shape_config = ShapeConfig.Parse(m_temp_shapeType, m_temp_shape_config);
	            }

				K3_DPoint new_coord = new K3_DPoint(xoror.DecodeDouble(m_temp_X), xoror.DecodeDouble(m_temp_Y));
				// The arguments go in the order minX, maxY, maxX, minY, with the decoded point
				// last; keep this order in step with DoubleRect.Parse.
				final DoubleRect bounds = DoubleRect.Parse(m_temp_minX, m_temp_maxY, m_temp_maxX, m_temp_minY, new_coord);
				
				POI_Extended new_poi = new POI_Extended(m_temp_CategoryId, m_temp_Id, m_temp_Key, m_temp_Header, m_temp_Description, m_temp_Link, new_coord, m_temp_Region, shape_config, m_temp_geometry, bounds, m_temp_shapeType);
	            m_pois.add(new_poi);
	        }
	    } else {
	        if (localName.equalsIgnoreCase("CategoryId")) {
	        	m_temp_CategoryId = Integer.parseInt(buffer.toString());
	        } else if (localName.equalsIgnoreCase("Id")) {
	        	m_temp_Id = Integer.parseInt(buffer.toString());
	        } else if (localName.equalsIgnoreCase("LinkKey")) {
	        	m_temp_Key = buffer.toString();
	        } else if (localName.equalsIgnoreCase("Name")) {
	        	m_temp_Header = buffer.toString();
	        } else if (localName.equalsIgnoreCase("Region")) {
	        	m_temp_Region = buffer.toString();
	        } else if (localName.equalsIgnoreCase("Description")) {
	        	m_temp_Description = buffer.toString();
	        } else if (localName.equalsIgnoreCase("Link")) {
	        	m_temp_Link = buffer.toString();
	        } else if (localName.equalsIgnoreCase("X")) {
	        	m_temp_X = buffer.toString();
	        } else if (localName.equalsIgnoreCase("Y")) {
	        	m_temp_Y = buffer.toString();
	        } else if (localName.equalsIgnoreCase("Status")) {
	            // Non-integer text here, in CategoryId or Id, or in a non-empty ShapeType, throws
	            // NumberFormatException and aborts the parse.
	            m_temp_Status = Integer.parseInt(buffer.toString());
	        } else if (localName.equalsIgnoreCase("Geometry")) {
	        	m_temp_geometry = buffer.toString();
	        } else if (localName.equalsIgnoreCase("ShapeType")) {
	        	final String shape_str = buffer.toString();
	        	m_temp_shapeType = K_String.IsNullOrEmpty(shape_str) ? 1 : Integer.parseInt(shape_str);
	        } else if (localName.equalsIgnoreCase("minX")) {
	        	m_temp_minX = buffer.toString();
	        } else if (localName.equalsIgnoreCase("minY")) {
	        	m_temp_minY = buffer.toString();
	        } else if (localName.equalsIgnoreCase("maxX")) {
	        	m_temp_maxX = buffer.toString();
	        } else if (localName.equalsIgnoreCase("maxY")) {
	        	m_temp_maxY = buffer.toString();
	        } else if (localName.equalsIgnoreCase("shc")) {
	        	m_temp_shape_config = buffer.toString();
	        }
	    }
	}
}
