/*
 * Reads an init-info XML reply into one K3_InitInfo. startElement clears the shared text buffer,
 * and endElement assigns the buffered text to the field named by the closing tag, matched
 * case-insensitively. Unknown tags are ignored, and a repeated tag overwrites the earlier value.
 * Fields keep their defaults when their element is absent, and retrieve packs the current values,
 * so it should be called after parsing ends.
 */
package com.mirivo.bgmaps.Data_BGMaps;

import com.mirivo.bgmaps.K3.K3_InitInfo;
import com.mirivo.bgmaps.K3.K_String;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class K3_InitInfo_Handler extends DefaultHandler {
	private int _AppVersionID = 0;
	/**
	 * Left null when the reply has no AppVersion element; _PublishDate behaves the same way.
	 */
	private String _AppVersion;
	private String _PublishDate;
	private long _LastUpdateGrids = 0;
	private long _LastUpdateMaps = 0;
	private long _LastUpdateRegions = 0;
	private String loginPrivateID = "";
	/**
	 * Key and IV stay empty arrays unless their elements appear.
	 */
	private byte[] __Key = new byte[0];
	private byte[] __IV = new byte[0];
	/**
	 * The GA and ad flags start true, so a missing element leaves its flag on, while a present
	 * element turns it off unless its text is "true" in any letter case.
	 */
	private boolean _GA = true;
	private boolean _ad1 = true;
	private boolean _ad2 = true;
	private boolean _ad3 = true;
	private boolean _ad4 = true;
	private boolean _ad5 = true;
	
	public K3_InitInfo retrieve()
	{
		return new K3_InitInfo(_AppVersionID, _AppVersion, _PublishDate, _LastUpdateGrids, _LastUpdateMaps, _LastUpdateRegions, loginPrivateID, __Key, __IV, _GA, _ad1, _ad2, _ad3, _ad4, _ad5);
	}
	
	private final StringBuffer buffer = new StringBuffer();
	
	public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
		buffer.setLength(0);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Numeric tags throw NumberFormatException on text that is not a plain integer, which
		// aborts the parse; fields already assigned keep their values.
		if (localName.equalsIgnoreCase("AppVersionID"))
        {
			_AppVersionID = Integer.parseInt(buffer.toString());
        }
        else if (localName.equalsIgnoreCase("AppVersion"))
        {
        	_AppVersion = buffer.toString();
        }
        else if (localName.equalsIgnoreCase("PublishDate"))
        {
        	_PublishDate = buffer.toString();
        }
        else if (localName.equalsIgnoreCase("LastUpdateGrids"))
        {
        	_LastUpdateGrids = Long.parseLong(buffer.toString());
        }
        else if (localName.equalsIgnoreCase("LastUpdateMaps"))
        {
        	_LastUpdateMaps = Long.parseLong(buffer.toString());
        }
        else if (localName.equalsIgnoreCase("LastUpdateRegions"))
        {
        	_LastUpdateRegions = Long.parseLong(buffer.toString());
        }
        else if (localName.equalsIgnoreCase("PrivateID"))
        {
        	loginPrivateID = buffer.toString();
        }
        else if (localName.equalsIgnoreCase("Key"))
        {
        	// The key text is converted by K_String.OneChar2OneByte, and IV below goes through the
        	// same conversion.
        	__Key = K_String.OneChar2OneByte(buffer.toString());
        }
        else if (localName.equalsIgnoreCase("IV"))
        {
        	__IV = K_String.OneChar2OneByte(buffer.toString());
        }
        else if (localName.equalsIgnoreCase("GA"))
        {
        	_GA = Boolean.parseBoolean(buffer.toString());
        }
        else if (localName.equalsIgnoreCase("ad1"))
        {
        	_ad1 = Boolean.parseBoolean(buffer.toString());
        }
        else if (localName.equalsIgnoreCase("ad2"))
        {
        	_ad2 = Boolean.parseBoolean(buffer.toString());
        }
        else if (localName.equalsIgnoreCase("ad3"))
        {
        	_ad3 = Boolean.parseBoolean(buffer.toString());
        }
        else if (localName.equalsIgnoreCase("ad4"))
        {
        	_ad4 = Boolean.parseBoolean(buffer.toString());
        }
        else if (localName.equalsIgnoreCase("ad5"))
        {
        	_ad5 = Boolean.parseBoolean(buffer.toString());
        }
	}
	
	public void characters(char[] ch, int start, int length) {
		buffer.append(ch, start, length);
	}
}//K3_InitInfo_Handler
