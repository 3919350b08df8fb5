/*
 * SAX handler that keeps the text seen since the most recent start tag and returns it untrimmed
 * through retrieve.
 */
package com.mirivo.bgmaps.Data_BGMaps;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the text of a single-value reply such as <string>ok^detail</string>.
 */
class K_StringResponse extends DefaultHandler {
	private final StringBuffer buffer = new StringBuffer();

	public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
		// Only text after the last start tag survives, so for a wrapped reply the outer element's
		// text is dropped and the inner value is kept.
		buffer.setLength(0);
	}

	public void characters(char[] ch, int start, int length) {
		buffer.append(ch, start, length);
	}

	public String retrieve() {
		return buffer.toString();
	}
}//K_StringResponse
