/*
 * Flattens an XML reply into an ordered map from each element's local name to its text. The root
 * anyType element's type attribute is stored under the key StructureType.
 */
package com.mirivo.bgmaps.Data_BGMaps;

import java.util.LinkedHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class K_KeyValueListHandler extends DefaultHandler {
	private final StringBuffer buffer = new StringBuffer();
	private final LinkedHashMap<String, String> m_map = new LinkedHashMap<String, String>();
	
	public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
		if (localName.equalsIgnoreCase("anyType")) {
			// the root element's "type" attribute is stored under a fixed key
			String i_type = attr.getValue("type");
			// If the type attribute is missing, StructureType is not added.
			if (i_type != null) {
				m_map.put("StructureType", i_type);
			}
		}
		buffer.setLength(0);
	}
		
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equalsIgnoreCase("anyType")) return;
		// A repeated name overwrites the earlier value, but the key keeps its first position, as
		// LinkedHashMap does on re-insertion.
		m_map.put(localName, buffer.toString());
	}
	
	public void characters(char[] ch, int start, int length) {
		buffer.append(ch, start, length);
	}
	
	public LinkedHashMap<String, String> retrieve() {
		return m_map;
	}
}//K_KeyValueListHandler
