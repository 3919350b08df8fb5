/*
 * Parses message points of interest from a SAX stream into Message objects. Each p element resets
 * the __ fields and its children fill them in. When p ends, a Message is built whose X and Y go
 * through a Xoror made from the handler key and the message's LinkKey. Every Message also gets the
 * region alias passed to the constructor.
 */
package com.mirivo.bgmaps.Data_BGMaps;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.MyCity.Message;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class K_MyCityMessagePOIHandler extends DefaultHandler 
{
	private StringBuffer buffer = new StringBuffer();
	
	private ArrayList<Message> m_list = new ArrayList<Message>();
	
    private final byte[] m_PrivateKey;
	
	private int __categoryID;
	private int __Id;
	private String __Key;
	private String __header;
	private String __Text;
	private String __link;
	private String __x;
	private String __y;
	private String __fromDT;
	private String __toDT;
    /**
     * Fixed for the handler's whole life and, unlike the other __ fields, never reset per p.
     */
    private String __regionAlias;	

	public K_MyCityMessagePOIHandler(String regionAlias, byte[] privatekey)
	{
        __regionAlias = regionAlias;

		m_PrivateKey = privatekey;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException 
	{
		buffer.setLength(0);

		if (localName.equalsIgnoreCase("p")) 
		{
			// Reset for each p, so a message missing a child gets 0 or an empty string instead of
			// the previous message's value.
			__categoryID = 0;
			__Id = 0;
			__Key = "";
			__header = "";
			__Text = "";
			__link = "";
			__x = "";
			__y = "";
			__fromDT = "";
			__toDT = "";
		}
		
	}
    
    @Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		if (localName.equalsIgnoreCase("p")) 
		{
			Xoror xo = new Xoror(m_PrivateKey, __Key);
			m_list.add(new Message(__categoryID, __Id, __Key, __header, __Text, __link, new K3_DPoint(xo.DecodeDouble(__x), xo.DecodeDouble(__y)), __fromDT, __toDT, __regionAlias));
		}
		else if (localName.equalsIgnoreCase("Id"))
		{
			// Id and cid must be integer text, or parseInt throws NumberFormatException and the
			// parse stops.
			__Id  = java.lang.Integer.parseInt(buffer.toString()); 
		}
		else if (localName.equalsIgnoreCase("LinkKey"))
		{
			__Key = buffer.toString(); 
		}
		else if (localName.equalsIgnoreCase("cid"))
		{
			__categoryID  = java.lang.Integer.parseInt(buffer.toString()); 
		}
		else if (localName.equalsIgnoreCase("h"))
		{
			__header = buffer.toString(); 
		}
		else if (localName.equalsIgnoreCase("t"))
		{
			__Text = buffer.toString(); 
		}
		else if (localName.equalsIgnoreCase("l"))
		{
			__link = buffer.toString(); 
		}
		else if (localName.equalsIgnoreCase("X"))
		{
			__x = buffer.toString(); 
		}
		else if (localName.equalsIgnoreCase("Y"))
		{
			__y = buffer.toString(); 
		}
		else if (localName.equalsIgnoreCase("fd"))
		{
			__fromDT = buffer.toString(); 
		}
		else if (localName.equalsIgnoreCase("td"))
		{
			__toDT = buffer.toString(); 
		}
	}
    
    @Override
	public void characters(char[] ch, int start, int length) 
	{
		buffer.append(ch, start, length);
	}
    
    /**
     * Returns the handler's own list rather than a copy, so reading it mid-parse shows only the
     * messages whose p has already ended.
     */
    public ArrayList<Message> retrieve() 
    {
		return m_list;
	}
	
	
}
