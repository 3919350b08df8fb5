/*
 * SAX handler that collects the text of each element whose local name is "string", in any case,
 * into a list that is read through retrieve once parsing ends.
 */
package com.mirivo.bgmaps.Data_BGMaps;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an ArrayOfString reply: one entry per string element.
 */
class K_ArrayListStringResponse extends DefaultHandler {
	private final StringBuffer buffer = new StringBuffer();
	private final ArrayList<String> m_list = new ArrayList<String>();

	public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
		// Clearing at each start tag keeps one element's text out of the next element's entry.
		buffer.setLength(0);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equalsIgnoreCase("string")) {
			m_list.add(buffer.toString());
		}
	}

	public void characters(char[] ch, int start, int length) {
		buffer.append(ch, start, length);
	}

	public ArrayList<String> retrieve() {
		// Returns the live list, not a copy, so reusing one handler for a second parse appends to
		// the same list.
		return m_list;
	}
}//K_ArrayListStringResponse
