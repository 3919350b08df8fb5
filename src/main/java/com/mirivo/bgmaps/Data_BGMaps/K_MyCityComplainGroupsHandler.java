/*
 * Collects complaint groups from a SAX parse into Category objects, one per ComplaintGroup
 * element, built from its Id and Name children and read through retrieve once parsing ends.
 */
package com.mirivo.bgmaps.Data_BGMaps;

import com.mirivo.bgmaps.MyCity.Category;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class K_MyCityComplainGroupsHandler extends DefaultHandler 
{
	/**
	 * Holds only the text of the most recently started element, because startElement clears it and
	 * characters may deliver one text node in several chunks.
	 */
	private StringBuffer buffer = new StringBuffer();
	
	private ArrayList<Category> m_categories = new ArrayList<Category>();
	
	private int cat_id;
	private String cat_name;

	
	public K_MyCityComplainGroupsHandler()
	{
	}
	
    @Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException 
	{
		buffer.setLength(0);

		if (localName.equalsIgnoreCase("ComplaintGroup")) 
		{
			// Reset for each group, so a group with no Id keeps -1 and one with no Name keeps an
			// empty string instead of the previous group's values.
			cat_id = -1;
			cat_name = "";
		}
		
	}
    
    @Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		if (localName.equalsIgnoreCase("ComplaintGroup")) 
		{
			m_categories.add(new Category(cat_id, cat_name));
		}
		else if (localName.equalsIgnoreCase("Id"))
		{
			// Byte.parseByte throws NumberFormatException for non-numeric text or values outside
			// -128..127, which stops the parse.
			cat_id = java.lang.Byte.parseByte(buffer.toString()); 
		}
		else if (localName.equalsIgnoreCase("Name"))
		{
			cat_name = buffer.toString();
		}
	}
    
    @Override
	public void characters(char[] ch, int start, int length) 
	{
		buffer.append(ch, start, length);
	}
    
    public ArrayList<Category> retrieve() 
    {
		return m_categories;
	}
	
	
}
