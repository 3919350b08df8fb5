/*
 * SAX handler that keeps the text seen since the last start tag and parses it as an int once
 * parsing ends.
 */
package com.mirivo.bgmaps.Data_BGMaps;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an <int> reply; non-numeric text throws.
 */
class K_IntHandler extends DefaultHandler {
	private final StringBuffer buffer = new StringBuffer();

	public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
		buffer.setLength(0);
	}

	public void characters(char[] ch, int start, int length) {
		buffer.append(ch, start, length);
	}

	public int retrieve() {
		// Trimming lets " 42\n" parse as 42, while empty text or a value beyond the int range
		// throws NumberFormatException.
		return Integer.parseInt(buffer.toString().trim());
	}
}//K_IntHandler
