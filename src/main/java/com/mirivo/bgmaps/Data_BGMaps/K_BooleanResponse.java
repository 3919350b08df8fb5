/*
 * SAX handler that keeps the text seen since the last start tag and reads it as a boolean once
 * parsing ends.
 */
package com.mirivo.bgmaps.Data_BGMaps;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a <boolean> reply; any text but "true" gives false.
 */
class K_BooleanResponse extends DefaultHandler {
	private final StringBuffer buffer = new StringBuffer();

	public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
		buffer.setLength(0);
	}

	public void characters(char[] ch, int start, int length) {
		buffer.append(ch, start, length);
	}

	public boolean retrieve() {
		// parseBoolean ignores case, so "TRUE" also gives true, and trim first drops surrounding
		// whitespace and newlines.
		return Boolean.parseBoolean(buffer.toString().trim());
	}
}//K_BooleanResponse
