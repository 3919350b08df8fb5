/*
 * Turns a SAX stream of complaint records into Complaint objects that carry the full text, date
 * and reply fields. Child elements only store their text in the _temp_ fields. The end of each C
 * element builds one Complaint from those fields, and its X and Y pass through a Xoror made from
 * the handler key and that record's LinkKey. Element names are matched on localName, ignoring
 * case, so the parser must report local names or nothing matches.
 */
package com.mirivo.bgmaps.Data_BGMaps;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.MyCity.Complaint;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class K_MyCityGetDetailedComplaintHandler extends DefaultHandler 
{
	private StringBuffer buffer = new StringBuffer();
	
	private ArrayList<Complaint> m_list = new ArrayList<Complaint>();
	
    /**
     * Kept by reference and handed to every Xoror this handler builds.
     */
    private final byte[] m_PrivateKey;
    
	private int _temp_ID;
	private String _temp_Key;
	private int _temp_CID;
	private int _temp_GID;
	private String _temp_X;
	private String _temp_Y;
	private String _temp_DTCreate;
	private String _temp_Header;
	private String _temp_Text;
	private String _temp_DTReply;
	private String _temp_ReplyText;
	
	
	public K_MyCityGetDetailedComplaintHandler(byte[] privatekey)
	{
		m_PrivateKey = privatekey;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException 
	{
		buffer.setLength(0);

		if (localName.equalsIgnoreCase("C")) 
		{
			// Cleared at the start of each C, so any child a record lacks falls back to 0 or an
			// empty string instead of carrying over from the previous record.
			_temp_ID = 0;
			_temp_Key = "";
			_temp_CID = 0;
			_temp_GID = 0;
			_temp_X = "";
			_temp_Y = "";
			_temp_DTCreate = "";
			_temp_Header = "";
			_temp_Text = "";
			_temp_DTReply = "";
			_temp_ReplyText = "";
		}
		
	}
    
    @Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		if (localName.equalsIgnoreCase("C")) 
		{
			// A new Xoror is built for each record because each record has its own LinkKey.
			// Decoding waits until the record ends, so the order of LinkKey, X and Y inside C does
			// not matter.
			Xoror xo = new Xoror(m_PrivateKey, _temp_Key);
			m_list.add(new Complaint(_temp_CID, _temp_GID, new K3_DPoint(xo.DecodeDouble(_temp_X), xo.DecodeDouble(_temp_Y)), "", _temp_ID, _temp_Key, false,
					_temp_Header, _temp_Text, _temp_DTCreate, _temp_ReplyText, _temp_DTReply));
		}
		else if (localName.equalsIgnoreCase("Id"))
		{
			// Integer.parseInt throws NumberFormatException on empty or non-numeric text, which
			// aborts the parse, so Id, GId and cid must hold integers when present.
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
		else if (localName.equalsIgnoreCase("cr"))
		{
			_temp_DTCreate = buffer.toString(); 
		}
		else if (localName.equalsIgnoreCase("ch"))
		{
			_temp_Header = buffer.toString(); 
		}
		else if (localName.equalsIgnoreCase("ct"))
		{
			_temp_Text = buffer.toString(); 
		}
		else if (localName.equalsIgnoreCase("re"))
		{
			_temp_DTReply = buffer.toString(); 
		}
		else if (localName.equalsIgnoreCase("rt"))
		{
			_temp_ReplyText = buffer.toString(); 
		}
		else if (localName.equalsIgnoreCase("cid"))
		{
			_temp_CID = java.lang.Integer.parseInt(buffer.toString()); 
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
