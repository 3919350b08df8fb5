/*
 * Turns a search XML reply into a list of K3_SearchLocation entries. A SearchLocation start resets
 * every temporary, and the child elements fill them. The SearchLocation end decodes X and Y with
 * an Xoror made from the constructor's private key and the LinkKey text, then appends the entry.
 * Inside a Region element, tracked by m_bRegionParse, Name, Type and Alias go to the region fields
 * instead of the location's own Name and Type, so the same tag names serve both levels.
 */
package com.mirivo.bgmaps.Data_BGMaps;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_SearchLocation;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class K3_SearchLocation_Handler extends DefaultHandler {
	private boolean m_bRegionParse;
	
	private String temp_Key;
	private String temp_Description;
	private String temp_Header;
	private String temp_X;
	private String temp_Y;
	/**
	 * -1 marks a location whose Id element is missing.
	 */
	private int temp_ID;
	private String temp_SuperType;
	private String temp_Type;
	private String temp_external_link;
	
	private String temp_RegionName;
	private String temp_RegionType;
	private String temp_RegionAlias;
	
	private final byte[] m_PrivateKey;
	
	/**
	 * Grows in document order and is what retrieve returns; an entry is added only when its
	 * SearchLocation end tag is seen.
	 */
	private final ArrayList<K3_SearchLocation> m_locations;
	
	//constructor
	public K3_SearchLocation_Handler(byte[] PrivateKey) {
		super();
		m_PrivateKey = PrivateKey;
		m_locations = new ArrayList<K3_SearchLocation>();
	}
	
	public ArrayList<K3_SearchLocation> retrieve() {
		return m_locations;
	}
	
	private final StringBuffer buffer = new StringBuffer();
	
	public void startElement (String uri, String localName, String qName, Attributes attr ) throws SAXException {
		buffer.setLength(0);
		if (localName.equalsIgnoreCase("SearchLocation")) {
			m_bRegionParse = false;
			
			temp_Key = "";
			temp_Description = "";
			temp_ID = -1;
			temp_Header = "";
			
			temp_SuperType = "";
			temp_Type = "";
			
			temp_X = "";
			temp_Y = "";
			
			temp_external_link = "";
			
			// Region fields are reset for each location, so an entry without a Region gets empty
			// strings rather than the previous entry's region.
			temp_RegionName = "";
			temp_RegionType = "";
			temp_RegionAlias = "";
	    } 
		else if (localName.equalsIgnoreCase("Region")) {
	    	m_bRegionParse = true;
	    }
	}
		
	public void characters (char[] ch, int start, int length) {
		buffer.append(ch, start, length);
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {
	    // Clearing the flag before the branches below means a later Name or Type inside the same
	    // SearchLocation is again read as the location's own.
	    if (localName.equalsIgnoreCase("Region")) {
	    	m_bRegionParse = false;
	    	return;
	    }
	    
	    if (m_bRegionParse) {
	    	if (localName.equalsIgnoreCase("Name")) {
	    		temp_RegionName = buffer.toString();
	        } else if (localName.equalsIgnoreCase("Type")) {
	        	temp_RegionType = buffer.toString();
	        } else if (localName.equalsIgnoreCase("Alias")) {
	        	temp_RegionAlias = buffer.toString();
	        }
	    } else {
	    	if (localName.equalsIgnoreCase("SearchLocation")) {
	    		// coordinates are decoded with the link key
	    		Xoror xoror = new Xoror(m_PrivateKey, temp_Key);
	    		m_locations.add(new K3_SearchLocation(temp_ID, temp_Header, temp_Description, new K3_DPoint(xoror.DecodeDouble(temp_X), xoror.DecodeDouble(temp_Y)), temp_RegionName, temp_RegionType, temp_RegionAlias, temp_SuperType, temp_Type, "", temp_external_link));
	        } else if (localName.equalsIgnoreCase("Description")) {
	        	temp_Description = buffer.toString();
	        } else if (localName.equalsIgnoreCase("Id")) {
	        	// Non-integer Id text throws NumberFormatException and aborts the parse.
	        	temp_ID = Integer.parseInt(buffer.toString());
	        } else if (localName.equalsIgnoreCase("SType")) {
	        	temp_SuperType = buffer.toString();
	        } else if (localName.equalsIgnoreCase("X")) {
	        	temp_X = buffer.toString();
	        } else if (localName.equalsIgnoreCase("Y")) {
	        	temp_Y = buffer.toString();
	        } else if (localName.equalsIgnoreCase("Name")) {
	        	temp_Header = buffer.toString();
	        } else if (localName.equalsIgnoreCase("Type")) {
	        	temp_Type = buffer.toString();
	        } else if (localName.equalsIgnoreCase("Link")) {
	        	temp_external_link = buffer.toString(); //Link
	        } else if (localName.equalsIgnoreCase("LinkKey")) {
	        	temp_Key = buffer.toString();
	        }
	    }
	}
}
