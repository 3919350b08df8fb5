/*
 * Builds lightweight Complaint entries from a SAX stream of C records that carry only Id, LinkKey,
 * GId and the coordinates X and Y. Text and date arguments are passed as empty strings.
 * Coordinates are decoded when each record ends, through a Xoror made from the handler key and the
 * record's LinkKey.
 */
package com.mirivo.bgmaps.Data_BGMaps;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.MyCity.Complaint;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class K_MyCityGetShortComplaintHandler extends DefaultHandler 
{
	private StringBuffer buffer = new StringBuffer();
	
	private ArrayList<Complaint> m_list = new ArrayList<Complaint>();
	
    private final byte[] m_PrivateKey;
    
	private int _temp_ID;
	private String _temp_Key;
	private int _temp_GID;
	private String _temp_X;
	private String _temp_Y;
	
	
	public K_MyCityGetShortComplaintHandler(byte[] privatekey)
	{
		m_PrivateKey = privatekey;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException 
	{
		buffer.setLength(0);

		if (localName.equalsIgnoreCase("C")) 
		{
			// Reset for each record, so a missing child leaves 0 or an empty string rather than
			// the previous record's value.
			_temp_ID = 0;
			_temp_Key = "";
			_temp_GID = 0;
			_temp_X = "";
			_temp_Y = "";
		}
		
	}
    
    @Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		if (localName.equalsIgnoreCase("C")) 
		{
			Xoror xo = new Xoror(m_PrivateKey, _temp_Key);
			// Passes a fixed 1 and true where the detailed handler passes the record's cid and
			// false, so entries from the two handlers differ in exactly these two arguments.
			m_list.add(new Complaint(1, _temp_GID, new K3_DPoint(xo.DecodeDouble(_temp_X), xo.DecodeDouble(_temp_Y)), "", _temp_ID, _temp_Key, true,
					"", "", "", "", ""));
		}
		else if (localName.equalsIgnoreCase("Id"))
		{
			// Id and GId must be integer text, or parseInt throws and the parse stops.
			_temp_ID = java.lang.Integer.parseInt(buffer.toString()); 
		}
		else if (localName.equalsIgnoreCase("LinkKey"))
		{
			_temp_Key = buffer.toString(); 
		}
		else if (localName.equalsIgnoreCase("X"))
		{
			_temp_X = buffer.toString(); 
		}
		else if (localName.equalsIgnoreCase("Y"))
		{
			_temp_Y = buffer.toString(); 
		}
		else if (localName.equalsIgnoreCase("GId"))
		{
			_temp_GID = java.lang.Integer.parseInt(buffer.toString()); 
		}
	}
    
    @Override
	public void characters(char[] ch, int start, int length) 
	{
		buffer.append(ch, start, length);
	}
    
    public ArrayList<Complaint> retrieve() 
    {
		return m_list;
	}
	
	
}
