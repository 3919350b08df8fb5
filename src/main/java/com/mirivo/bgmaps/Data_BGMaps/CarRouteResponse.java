/*
 * Collects a car route from SAX events into one CarResult. characters appends text to a shared
 * buffer, startElement clears it, and endElement reads it, so a leaf element's value is the text
 * seen since its own start tag. An AutoRP start sets a flag that switches endElement from the
 * route-level fields (V, TM, TS, Po) to the fields of one route part. The matching AutoRP end
 * appends that part and clears the flag, and retrieve packs whatever has been collected once the
 * parse ends.
 */
package com.mirivo.bgmaps.Data_BGMaps;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.develop.K_DecimalDegree;
import com.mirivo.bgmaps.routing.CarResult;
import com.mirivo.bgmaps.routing.CarRoutePart;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class CarRouteResponse extends DefaultHandler {
	private final ArrayList<K3_DPoint> Points = new ArrayList<K3_DPoint>();
	private boolean Valid = false;
	private int TMeters = 0;
	private int TSeconds = 0;
	
	private final ArrayList<CarRoutePart> Parts = new ArrayList<CarRoutePart>();
	
	private String P_Name = "";
	private double P_X = 0.0;
	private double P_Y = 0.0;
	private int P_M = 0;
	private int P_S = 0;
	private int P_Trn = 0;
	
	/**
	 * Before any parse this yields Valid false, zero totals and empty lists.
	 */
	public CarResult retrieve() {
		return new CarResult(Valid, Points, TMeters, TSeconds, Parts);
	}
	
	private final StringBuffer buffer = new StringBuffer();
	
	public void characters (char[] ch, int start, int length) {
		buffer.append(ch, start, length);
	}
		
	public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
		buffer.setLength(0);
	    // Every per-part field is reset here, so a part without, say, a U element gets 0 rather
	    // than the previous part's value.
	    if (localName.equalsIgnoreCase("AutoRP")) {
	    	P_Name = "";
			P_X = 0.0;
			P_Y = 0.0;
			P_M = 0;
			P_S = 0;
			P_Trn = 0;
	        m_bParsingPart = true;
	    }
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
	    if (m_bParsingPart) {
	        if (localName.equalsIgnoreCase("AutoRP")) {
	        	Parts.add(new CarRoutePart(P_Name, new K3_DPoint(P_X, P_Y), P_M, P_S, 1, P_Trn));
	        	m_bParsingPart = false;
	        } else if (localName.equalsIgnoreCase("N")) {
	        	P_Name = buffer.toString();
	        } else if (localName.equalsIgnoreCase("U")) {
	            // Non-numeric text makes parseInt throw NumberFormatException, which ends the
	            // parse; the same holds for S, M, TM and TS, and for X and Y with parseDouble.
	            P_Trn = Integer.parseInt(buffer.toString());
	        } else if (localName.equalsIgnoreCase("S")) {
	        	P_S = Integer.parseInt(buffer.toString());
	        } else if (localName.equalsIgnoreCase("M")) {
	        	P_M = Integer.parseInt(buffer.toString());
	        } else if (localName.equalsIgnoreCase("X")) {
	        	P_X = Double.parseDouble(buffer.toString());
	        } else if (localName.equalsIgnoreCase("Y")) {
	        	P_Y = Double.parseDouble(buffer.toString());
	        }
	    } else {
	        if (localName.equalsIgnoreCase("V")) {
	            // parseBoolean gives true only for "true" in any letter case; any other text,
	            // including empty, gives false.
	            Valid = Boolean.parseBoolean(buffer.toString());
	        } else if (localName.equalsIgnoreCase("TM")) {
	            TMeters = Integer.parseInt(buffer.toString());
	        } else if (localName.equalsIgnoreCase("TS")) {
	            TSeconds = Integer.parseInt(buffer.toString());
	        } else if (localName.equalsIgnoreCase("Po")) { //Po = Points, "^"-separated coordinate pairs
	        	String[] points_str = buffer.toString().split("\\^");
	            if (points_str == null) return;
	            // Items are read two at a time, so "a^b^c^d" yields two points, while an odd
	            // trailing item, as in "a^b^c", is dropped.
	            for (int i = 0; i + 1 < points_str.length; i+=2) {
	        		Points.add(new K3_DPoint(K_DecimalDegree.parse(points_str[i]), K_DecimalDegree.parse(points_str[i+1])));
	        	}
	        }
	    }
	}
	
	private boolean m_bParsingPart = false;
}//CarRouteResponse
