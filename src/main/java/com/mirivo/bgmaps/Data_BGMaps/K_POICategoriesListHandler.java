/*
 * Builds the POI category and group lists from one XML reply. A POICategory start resets the
 * category fields, its child elements fill them, and its end appends a Category. String elements
 * are read separately as groups. retrieve wraps both lists in a ListsContainer.
 */
package com.mirivo.bgmaps.Data_BGMaps;

import com.mirivo.bgmaps.POI.Category;
import com.mirivo.bgmaps.POI.Group;
import com.mirivo.bgmaps.POI.ListsContainer;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class K_POICategoriesListHandler extends DefaultHandler {
	//for Category
	private int 	__Id = 0; //  = CategoryId
	private String	__Name;
	private int 	__Edit = 0;
	private boolean __CityList = false; //__SmallList 
	private boolean __BGList = false;  //= BGlist
	private boolean __VIP = false;     //= vip
	
    private final ArrayList<Category> m_categories = new ArrayList<Category>();
    private final ArrayList<Group> m_groups = new ArrayList<Group>();
	
	public ListsContainer retrieve() {
		return new ListsContainer(m_groups, m_categories);
	}
	
	private final StringBuffer buffer = new StringBuffer();
	
	public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
		buffer.setLength(0);
		if (localName.equalsIgnoreCase("POICategory")) {
	        __Id = 0;
	        __Name = "";
	        __Edit = 0;
	        __CityList = false;
	        __BGList = false;
	        __VIP = false;
	    }
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equalsIgnoreCase("CategoryId")) { 
            __Id = Integer.parseInt(buffer.toString());
        } else if (localName.equalsIgnoreCase("Name")) {
        	__Name = buffer.toString();
        } else if (localName.equalsIgnoreCase("Edit")) {
            __Edit = Integer.parseInt(buffer.toString());
        } else if (localName.equalsIgnoreCase("SmallList")) {
            // These three flags are true only when the text parses to exactly 1; 0, 2 or -1 all
            // give false, and non-integer text throws NumberFormatException.
            __CityList = (Integer.parseInt(buffer.toString()) == 1);
        } else if (localName.equalsIgnoreCase("BGlist")) {
            __BGList = (Integer.parseInt(buffer.toString()) == 1);
        } else if (localName.equalsIgnoreCase("vip")) {
            __VIP = (Integer.parseInt(buffer.toString()) == 1);
        } else if (localName.equalsIgnoreCase("POICategory")) {
           	m_categories.add(new Category(__Id, __Name, __Edit, __CityList, __BGList, null, true, __VIP));
        } else if (localName.equalsIgnoreCase("string")) {
        	// group: name^categoryId^categoryId...
        	String[] param_str = buffer.toString().split("\\^");
            // Text without a ^ yields a single item and is skipped, since a group is built only
            // from a name plus at least one id.
            if (param_str == null || param_str.length < 2) return;
            int __PCount = param_str.length;
            ArrayList<Integer> __CategoryIds = new ArrayList<Integer>(__PCount);
            for (int i = 1; i < __PCount; i++) {
                    __CategoryIds.add(Integer.parseInt(param_str[i]));
            }
            // The group id is the current list size, so groups are numbered 0, 1, 2 in document
            // order; for example, "Food^3^7" as the first string gives id 0, name Food and
            // category ids 3 and 7.
            m_groups.add(new Group(m_groups.size(), param_str[0], __CategoryIds));
        }
	}
	
	public void characters(char[] ch, int start, int length) {
		buffer.append(ch, start, length);
	}
}//K_POICategoriesListHandler
