/*
 * Models a saved map link as a BaseElement of type Link: a point, header, description, key and
 * region alias, plus a scale alias and an anonymous flag. A link can be built directly, rebuilt
 * from a Bundle, made from a key/value map, or read from an XML response through XML_GetMyLinks.
 * ToBundle2 and the Bundle constructor form a round trip, which is how links travel between
 * screens and to handlers.
 */
package com.mirivo.bgmaps.hyperlink;

import android.os.Bundle;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.ObjectsBase.BaseElement;
import com.mirivo.bgmaps.ObjectsBase.ElementType;
import com.mirivo.bgmaps.develop.K_log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class K3_HyperLink extends BaseElement
	{
	public final String		ScaleAlias;
	public final boolean	Anonymous;


	public K3_HyperLink(K3_DPoint location, String scaleAlias, String header, String description, String key, String regionAlias, boolean Anonymous)
		{
		// A link made in code gets id -1 and an empty external link string; only the Bundle
		// constructor carries a real id and external link.
		super(ElementType.Link, -1, key, location, header, description, "", regionAlias);
		ScaleAlias				= scaleAlias;
		this.Anonymous	= Anonymous;
		}//----------------------------------------------


    /**
     * Any key missing from the Bundle gets the Bundle default: 0 for the id and coordinates, null
     * for the strings and false for Anonymous.
     */
    public K3_HyperLink(Bundle b)
		{
		super(	ElementType.Link,
				b.getInt("Id"),
				b.getString("Key"),
				new K3_DPoint(b.getDouble("X"),	b.getDouble("Y")),
				b.getString("Header"),
				b.getString("Description"),
                b.getString("ExternalLink"),
				b.getString("RegionAlias"));

		ScaleAlias				= b.getString("ScaleAlias");

		Anonymous	= b.getBoolean("Anonymous");
		}//----------------------------------------------

    @Override
    public Bundle ToBundle2()
        {
        // The base bundle is extended with the two fields this class adds, so that the Bundle
        // constructor can read them back.
        Bundle b = super.ToBundle2();
        b.putString("ScaleAlias", ScaleAlias);
        b.putBoolean("Anonymous", Anonymous);
        return b;
        }//----------------------------------------------


    /**
     * X and Y must be present and numeric: a missing value or text such as "abc" throws inside
     * parseDouble, is logged, and the method returns null, so callers must check for null. The key
     * comes from "Link_key", and Anonymous is always false.
     */
    public static Bundle BundleFromKeyValueList(final LinkedHashMap<String, String> keyValueList_Link)
		{
    	Bundle bRet = null;
    	try
			{
    		K3_DPoint location = new K3_DPoint(	Double.parseDouble(keyValueList_Link.get("X")),
										Double.parseDouble(keyValueList_Link.get("Y")));
			
    		final String ScaleAlias		= keyValueList_Link.get("ScaleAlias");
    		final String Header		  	= keyValueList_Link.get("Header");
			final String Description	= keyValueList_Link.get("Description");
    		final String RegionAlias 	= keyValueList_Link.get("RegionAlias");
    		final String Key 			= keyValueList_Link.get("Link_key");
    		final boolean Anonymous 			= false;

			K3_HyperLink link = new K3_HyperLink(
					location,
					ScaleAlias,
					Header,
					Description,
					Key,
					RegionAlias,
					Anonymous);
			
			bRet = link.ToBundle2();
			}
		catch(Exception e)
			{
			K_log.e(e.toString());
			}

		return bRet;
		}//----------------------------------------------


	/**
	 * Never returns null: a null response, or any parse failure, gives a new empty list. The
	 * reader's content handler is replaced by a fresh XML_GetMyLinks for each call.
	 */
	public static ArrayList<K3_HyperLink> parseGetMyLinksResponse(XMLReader reader, String response, byte[] privateKey)
		{
		if(response == null)
			return new ArrayList<K3_HyperLink>();

		XML_GetMyLinks mHandler;
		try
			{
			mHandler = new XML_GetMyLinks(privateKey);
			reader.setContentHandler(mHandler);
			reader.parse(new InputSource(new StringReader(response)));
			return mHandler.retrieve();
			}
		catch(Exception e)
			{
			K_log.e(e.toString());
			}

		return new ArrayList<K3_HyperLink>();
		}//----------------------------------------------

}//class end
