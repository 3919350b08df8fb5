/*
 * SAX handler that turns a GetMyLinks XML response into a list of links. Text is collected into a
 * buffer that is cleared at every start tag, and each known end tag, matched ignoring case, copies
 * the buffer into a field. A Link start tag resets the fields, and the Link end tag decodes X and
 * Y with the private key and the link key, then appends a link. LinkKey, X and Y must therefore
 * close before their Link closes.
 */
package com.mirivo.bgmaps.hyperlink;

import com.mirivo.bgmaps.Data_BGMaps.Xoror;
import com.mirivo.bgmaps.K3.K3_DPoint;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class XML_GetMyLinks extends DefaultHandler
	{
	private final byte[] m_PrivateKey;
	/**
	 * Holds only the text since the last start tag, so any text of a parent element that comes
	 * before a child is lost.
	 */
	private final StringBuffer buffer = new StringBuffer();
	private final ArrayList<K3_HyperLink> m_Links = new ArrayList<K3_HyperLink>();


	private String m_Key, m_URL;

	private String m_X;
	private String m_Y;
	private String m_ScaleAlias;
	private String m_Header;
	private String m_Description;
	private String m_RegionAlias;


	public XML_GetMyLinks(byte[] PrivateKey)
		{
		m_PrivateKey = PrivateKey;
		}//----------------------------------------------


	@Override
	public void startElement(String uri, String localName, String qName,
							 Attributes attributes) throws SAXException
		{
		buffer.setLength(0);
		if (localName.equalsIgnoreCase("Link"))
			{
			m_Key 			= "";
			m_X 			= "";
			m_Y 			= "";
			// "m5k" is the scale alias used when a Link has no ScaleAlias element.
			m_ScaleAlias 	= "m5k";
			m_Header 		= "";
			m_Description 	= "";
			m_URL 			= "";
			m_RegionAlias 	= "";
			}
		}


	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
		{
		if (localName.equalsIgnoreCase("Link"))
			{
			// coordinates arrive encoded with the private key and the link key
			Xoror X = new Xoror(m_PrivateKey, m_Key);
			// An X or Y absent from the Link is decoded from an empty string.
			K3_DPoint p = new K3_DPoint(X.DecodeDouble(m_X), X.DecodeDouble(m_Y));
			m_Links.add(new K3_HyperLink(p, m_ScaleAlias, m_Header, m_Description , m_Key, m_RegionAlias, false));
			}
		else if (localName.equalsIgnoreCase("LinkKey"))
			m_Key = buffer.toString();
		else if (localName.equalsIgnoreCase("URL"))
			m_URL = buffer.toString();
		else if (localName.equalsIgnoreCase("Header"))
			m_Header = buffer.toString();
		else if (localName.equalsIgnoreCase("Description"))
			m_Description = buffer.toString();
		else if (localName.equalsIgnoreCase("ScaleAlias"))
			m_ScaleAlias = buffer.toString();
		else if (localName.equalsIgnoreCase("RegionAlias"))
			m_RegionAlias = buffer.toString();
		else if (localName.equalsIgnoreCase("X"))
			m_X = buffer.toString();
		else if (localName.equalsIgnoreCase("Y"))
			m_Y = buffer.toString();
		}


	@Override
	public void characters(char[] ch, int start, int length)
		{
		// A parser may deliver one text node in several pieces, so the pieces are appended rather
		// than replacing the buffer.
		buffer.append(ch, start, length);
		}//----------------------------------------------


	/**
	 * Returns the handler's own list, filled as each Link closes; call it after parse returns.
	 */
	public ArrayList<K3_HyperLink> retrieve()
		{
		return m_Links;
		}//----------------------------------------------

	}//class end
