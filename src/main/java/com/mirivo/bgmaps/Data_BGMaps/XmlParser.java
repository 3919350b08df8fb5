/*
 * Turns XML text from the server into typed results by feeding it to a SAX reader with a handler
 * chosen for each response type. Parse checks the input, builds a fresh reader for every call and
 * dispatches on the type tag. Each private helper attaches its handler, parses the whole string
 * and returns what the handler retrieved. Failures are logged and mapped to a type-specific
 * fallback such as null, an empty list, -1, false or an invalid route result, so callers get a
 * value rather than an exception.
 */
package com.mirivo.bgmaps.Data_BGMaps;

import com.mirivo.bgmaps.Definitions.tag;
import com.mirivo.bgmaps.K3.K3_Address;
import com.mirivo.bgmaps.K3.K3_InitInfo;
import com.mirivo.bgmaps.K3.K3_SearchLocation;
import com.mirivo.bgmaps.POI.ListsContainer;
import com.mirivo.bgmaps.POI.POI_Extended;
import com.mirivo.bgmaps.develop.K_log;
import com.mirivo.bgmaps.hyperlink.K3_HyperLink;
import com.mirivo.bgmaps.routing.CarResult;
import com.mirivo.bgmaps.routing.PublicRouteResult;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class XmlParser
{
    /**
     * Each call creates its own reader and the helpers set their handler on it, so the handler of
     * one parse is never left on a reader that another parse uses.
     */
    private static XMLReader initializeReader() throws ParserConfigurationException, SAXException
    {
        SAXParserFactory srf = SAXParserFactory.newInstance();
        srf.setNamespaceAware(true); // the handlers match on localName
        SAXParser sr = srf.newSAXParser();
        XMLReader reader = sr.getXMLReader();
        // Do not resolve external entities from server responses
        try
        {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (SAXException e)
        {
            // Parser does not support these features
        }
        // The reader is returned whether or not the entity features could be switched off.
        return reader;
    }

    /**
     * A light shape check rather than a parse: the text must start with '<' and end with '>'. For
     * example "<a/>" passes, while "<a/>\n" fails on its trailing newline.
     */
    private static boolean InvalidXML(String xml)
    {
        try
        {

            if (xml == null)
                return true;
            if (xml.length() == 0)
                return true;
            if (xml.charAt(0) != '<')
                return true;
            return xml.charAt(xml.length() - 1) != '>';
        }
        catch (Exception e)
        {
            return true;
        }
    }

    /**
     * key is passed on only to the handlers that take one. type is matched against the tag
     * constants, and a tag not listed in the switch falls through to null.
     */
    public static Object Parse(int type,String xml,byte[] key)
    {
        // Logout yields null before the text is examined, so an empty reply is not logged for it.
        if(type==tag.tag_K3_LogoutBG) return null;

        if(xml==null || xml.length()==0)
        {
            K_log.e("xml parse: Is null or empty");
            return null;
        }
        // A failed shape check is only logged; parsing still goes ahead and the SAX reader
        // decides.
        if(InvalidXML(xml))
            K_log.e("xml parse: Not valid XML: xml=" + xml);

        // Exceptions from building the reader land in this catch. Those from parsing are mostly
        // caught inside the helpers, which return their own fallbacks.
        try
        {
            XMLReader reader = initializeReader();

            switch (type)
            {
                case tag.tag_K3_InitInfo:
                    return parseInitInfoResponse(reader,xml);

                case tag.tag_K3_FindAddress:
                    return parseFind(reader,xml,key);
                case tag.tag_POICategories:
                    return parsePOICategoriesGroupsResponse(reader,xml);
                case tag.tag_POIs:
                    return parsePOIsResponse(reader,xml,key);
                case tag.tag_K3_FindNearestAddress:
                    return parseFindNearestAddress(reader,xml,key);

                case tag.tag_K3_String:
                    return parseStringResponse(reader,xml);
                case tag.tag_K3_boolean:
                    return parseBooleanResponse(reader,xml);
                case tag.tag_K3_Int:
                    return parseIntResponse(reader,xml);
                case tag.tag_K3_ArrayListString:
                    return parseArrayListStringResponse(reader,xml);
                case tag.tag_K3_KeyValueList:
                    return parseKeyValueResponse(reader,xml);

                case tag.tag_K3_GetMyLinks:
                    return K3_HyperLink.parseGetMyLinksResponse(reader,xml,key);

                case tag.tag_K3_GetAutoRoute:
                    return parseCarRouteParts(reader,xml);
                case tag.tag_K3_GetCityTransportRoute:
                    return parseCityTransportRouteParts(reader,xml);
            }
        }
        catch (Exception e)
        {
            K_log.e(e.toString());
        }
        return null;
    }

    /**
     * Runs the same checks as Parse, for callers that only need a list of strings. It returns null
     * for null or empty input but an empty list when parsing fails.
     */
    public static ArrayList<String> ParseArrayListString(String xml)
    {
        if(xml==null || xml.length()==0)
        {
            K_log.e("xml parse: Is null or empty");
            return null;
        }
        if(InvalidXML(xml))
            K_log.e("xml parse: Not valid XML: xml=" + xml);

        try
        {
            XMLReader reader = initializeReader();
            return parseArrayListStringResponse(reader,xml);
        }
        catch (Exception e)
        {
            K_log.e(e.toString());
        }
        return null;
    }

    /**
     * Any exception during parsing, including a number that fails to parse in PublicRouteResponse,
     * discards the partly filled handler and yields PublicRouteResult.Invalid().
     */
    private static PublicRouteResult parseCityTransportRouteParts(XMLReader reader, String xml)
    {
        if (xml == null)
            return PublicRouteResult.Invalid();
        try
        {
            PublicRouteResponse response = new PublicRouteResponse();
            reader.setContentHandler(response);
            reader.parse(new InputSource(new StringReader(xml)));
            return response.retrieve();
        }
        catch (Exception e)
        {
            K_log.e(e.toString());
            return PublicRouteResult.Invalid();
        }
    }

    /**
     * Mirrors the public-transport path, with CarRouteResponse as the handler and
     * CarResult.Invalid() as the fallback.
     */
    private static CarResult parseCarRouteParts(XMLReader reader, String xml)
    {
        if (xml == null)
            return CarResult.Invalid();
        try
        {
            CarRouteResponse response = new CarRouteResponse();
            reader.setContentHandler(response);
            reader.parse(new InputSource(new StringReader(xml)));
            return response.retrieve();
        }
        catch (Exception e)
        {
            K_log.e(e.toString());
            return CarResult.Invalid();
        }
    }

    private static ArrayList<String> parseArrayListStringResponse(XMLReader reader, String xml)
    {
        if (xml == null)
            return new ArrayList<>();
        try
        {
            K_ArrayListStringResponse response = new K_ArrayListStringResponse();
            reader.setContentHandler(response);
            reader.parse(new InputSource(new StringReader(xml)));
            return response.retrieve();
        }
        catch (Exception e)
        {
            K_log.e(e.toString());
            return new ArrayList<>();
        }
    }

    /**
     * Unlike the other helpers, a failed parse returns the raw xml text itself, so callers receive
     * the unparsed reply instead of an empty string.
     */
    private static String parseStringResponse(XMLReader reader, String xml)
    {
        if (xml == null)
            return "";
        try
        {
            K_StringResponse response = new K_StringResponse();
            reader.setContentHandler(response);
            reader.parse(new InputSource(new StringReader(xml)));
            return response.retrieve();
        }
        catch (Exception e)
        {
            K_log.e(e.toString());
            return xml;
        }
    }

    /**
     * Null input and a parse failure both give false, the same value as a parsed false.
     */
    private static boolean parseBooleanResponse(XMLReader reader, String xml)
    {
        if (xml == null)
            return false;
        try
        {
            K_BooleanResponse response = new K_BooleanResponse();
            reader.setContentHandler(response);
            reader.parse(new InputSource(new StringReader(xml)));
            return response.retrieve();
        }
        catch (Exception e)
        {
            K_log.e(e.toString());
            return false;
        }
    }

    /**
     * key goes to the handler unchanged. null comes back for null input or for any parse failure.
     */
    private static K3_Address parseFindNearestAddress(XMLReader reader, String xml, byte[] key)
    {
        if (xml == null)
            return null;
        try
        {
            K3_NearestAddress_Handler response = new K3_NearestAddress_Handler(
                    key);
            reader.setContentHandler(response);
            reader.parse(new InputSource(new StringReader(xml)));
            return response.retrieve();
        }
        catch (Exception e)
        {
            K_log.e(e.toString());
            return null;
        }
    }

    /**
     * Returns an empty list, not null, on failure, so a failed search looks like a search with no
     * hits.
     */
    private static ArrayList<K3_SearchLocation> parseFind(XMLReader reader, String xml,
                                                          byte[] key)
    {
        if (xml == null)
            return new ArrayList<>();
        try
        {
            K3_SearchLocation_Handler response = new K3_SearchLocation_Handler(key);
            reader.setContentHandler(response);
            reader.parse(new InputSource(new StringReader(xml)));
            return response.retrieve();
        }
        catch (Exception e)
        {
            K_log.e(e.toString());
            return new ArrayList<>();
        }
    }

    private static K3_InitInfo parseInitInfoResponse(XMLReader reader, String xml)
    {
        if (xml == null)
            return null;
        try
        {
            K3_InitInfo_Handler response = new K3_InitInfo_Handler();
            reader.setContentHandler(response);
            reader.parse(new InputSource(new StringReader(xml)));
            return response.retrieve();
        }
        catch (Exception e)
        {
            K_log.e(e.toString());
            return null;
        }
    }

    /**
     * Failures give an empty map, and LinkedHashMap keeps entries in the order the handler adds
     * them.
     */
    private static LinkedHashMap<String, String> parseKeyValueResponse(XMLReader reader, String xml)
    {
        if (xml == null)
            return new LinkedHashMap<>();
        try
        {
            K_KeyValueListHandler response = new K_KeyValueListHandler();
            reader.setContentHandler(response);
            reader.parse(new InputSource(new StringReader(xml)));
            return response.retrieve();
        }
        catch (Exception e)
        {
            K_log.e(e.toString());
            return new LinkedHashMap<>();
        }
    }

    /**
     * -1 marks both null input and a parse failure, so a real value of -1 looks the same as an
     * error.
     */
    private static int parseIntResponse(XMLReader reader, String xml)
    {
        if (xml == null)
            return -1;
        try
        {
            K_IntHandler response = new K_IntHandler();
            reader.setContentHandler(response);
            reader.parse(new InputSource(new StringReader(xml)));
            return response.retrieve();
        }
        catch (Exception e)
        {
            K_log.e(e.toString());
            return -1;
        }
    }

    /**
     * Unlike parseFind, a failure here gives null rather than an empty list, so callers must check
     * for null.
     */
    private static ArrayList<POI_Extended> parsePOIsResponse(XMLReader reader, String xml, byte[] key)
    {
        if (xml == null)
            return null;
        try
        {
            K_POIHandler response = new K_POIHandler(key);
            reader.setContentHandler(response);
            reader.parse(new InputSource(new StringReader(xml)));
            return response.retrieve();
        }
        catch (Exception e)
        {
            K_log.e(e.toString());
            return null;
        }
    }

    /**
     * Returns null on failure, like the POI list.
     */
    private static ListsContainer parsePOICategoriesGroupsResponse(XMLReader reader, String xml)
    {
        if (xml == null)
            return null;
        try
        {
            K_POICategoriesListHandler response = new K_POICategoriesListHandler();
            reader.setContentHandler(response);
            reader.parse(new InputSource(new StringReader(xml)));
            return response.retrieve();
        }
        catch (Exception e)
        {
            K_log.e(e.toString());
            return null;
        }
    }
}
