/*
 * Builds one K3_Address from a nearest-address XML reply. A SearchLocation start resets the
 * per-location temporaries. A Region start sets a flag under which endElement reads only Alias, so
 * Region's own child tags do not overwrite the location's fields. At the SearchLocation end, the X
 * and Y strings are decoded by an Xoror made from the constructor's private key and the LinkKey
 * text, and the new address replaces m_result.
 */
package com.mirivo.bgmaps.Data_BGMaps;

import com.mirivo.bgmaps.K3.K3_Address;
import com.mirivo.bgmaps.K3.K3_DPoint;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class K3_NearestAddress_Handler extends DefaultHandler {
	/**
	 * True only between a Region start tag and its end tag.
	 */
	private boolean m_bRegionParse;
	
	private String temp_Key;
	private String temp_Description;
	private String temp_Header;
	private String temp_X;
	private String temp_Y;
	private int temp_Distance;
	private String temp_external_link;
	private int temp_Direction;
		
	private String temp_RegionAlias;
		
	private final byte[] m_PrivateKey;
	
	/**
	 * Null until a SearchLocation ends; when the reply has several locations, the last one wins.
	 */
	private K3_Address m_result;
	
	//constructor
	public K3_NearestAddress_Handler(byte[] PrivateKey) {
		super();
		m_PrivateKey = PrivateKey;
	}
	
	public K3_Address retrieve() {
		return m_result;
	}
	
	private final StringBuffer buffer = new StringBuffer();
		
	public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
		buffer.setLength(0);
		if (localName.equalsIgnoreCase("SearchLocation")) {
			m_bRegionParse = false;
			
			temp_Key = "";
			temp_Description = "";
			temp_Header = "";
			
			temp_X = "";
			temp_Y = "";
			
			temp_Distance = 0;
			temp_external_link = "";
			
			temp_Direction = 0;
			
			temp_RegionAlias = "";
	    } else if (localName.equalsIgnoreCase("Region")) {
	    	m_bRegionParse = true;
	    }
	}
	
	public void characters (char[] ch, int start, int length) {
		buffer.append(ch, start, length);
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {
	    // Returning here keeps the Region end tag itself from reaching the branches below.
	    if (localName.equalsIgnoreCase("Region")) {
	    	m_bRegionParse = false;
	    	return;
	    }
	    if (m_bRegionParse) {
	    	if (localName.equalsIgnoreCase("Alias")) {
	    		temp_RegionAlias = buffer.toString();
	        }
	    } else {
	    	if (localName.equalsIgnoreCase("SearchLocation")) {
	    		// coordinates are decoded with the link key
	    		Xoror xoror = new Xoror(m_PrivateKey, temp_Key);
	    		// Distance and Direction stay 0 when their elements are missing, because the
	    		// SearchLocation start reset them.
	    		m_result = new K3_Address(new K3_DPoint(xoror.DecodeDouble(temp_X), xoror.DecodeDouble(temp_Y)), temp_Header, temp_Description, temp_Distance, temp_external_link, temp_RegionAlias, "", temp_Direction);
	        } else if (localName.equalsIgnoreCase("Description")) {
	        	temp_Description = buffer.toString();
	        } else if (localName.equalsIgnoreCase("X")) {
	        	temp_X = buffer.toString();
	        } else if (localName.equalsIgnoreCase("Y")) {
	        	temp_Y = buffer.toString();
	        } else if (localName.equalsIgnoreCase("Name")) {
	        	temp_Header = buffer.toString();
	        } else if (localName.equalsIgnoreCase("Link")) {
	    		temp_external_link = buffer.toString(); //Link
	        } else if (localName.equalsIgnoreCase("LinkKey")) {
	        	temp_Key = buffer.toString();
	        } else if (localName.equalsIgnoreCase("Distance")) {
	        	// Non-integer text throws NumberFormatException and aborts the parse; Direction
	        	// below behaves the same way.
	        	temp_Distance = Integer.parseInt(buffer.toString());
	        } else if (localName.equalsIgnoreCase("Direction")) {
	        	temp_Direction = Integer.parseInt(buffer.toString());
	        }
	    }
	}
}
