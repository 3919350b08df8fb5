/*
 * Gathers weather fields during a SAX parse: element text is buffered and stored when a url, image
 * or temp element closes, and response() bundles all three, with empty strings for any that never
 * appeared.
 */
package com.mirivo.bgmaps.weather;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class WeatherHandler extends DefaultHandler {
	private final StringBuffer buffer = new StringBuffer();
	private String m_ext_url = "";
	private String m_temp = "";
	private String m_image_url = "";

	public WeatherResponse response() {
		return new WeatherResponse(m_image_url, m_ext_url, m_temp);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Reset at each element start so earlier text never leaks into the next value.
		buffer.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text may arrive in several chunks, hence appending.
		buffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equalsIgnoreCase("url")) {
			m_ext_url = buffer.toString();
		} else if (localName.equalsIgnoreCase("image")) {
			m_image_url = buffer.toString();
		} else if (localName.equalsIgnoreCase("temp")) {
			m_temp = buffer.toString();
		}
	}

}
