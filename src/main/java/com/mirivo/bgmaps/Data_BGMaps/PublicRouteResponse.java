/*
 * Reads a public-transport route from a SAX stream into one PublicRouteResult. Element text
 * gathers in a shared buffer that startElement empties and endElement reads, so each value comes
 * from the element just closed. A CityRP element switches the handler into part mode: there M, T,
 * W, P, V and A fill per-part fields that become one PublicRoutePart when CityRP closes. Outside a
 * part, V, TM, TS, TT, TW, Po and Fr set the route totals and geometry, and retrieve should be
 * called once parsing has finished.
 */
package com.mirivo.bgmaps.Data_BGMaps;

import android.graphics.Point;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.routing.PublicRoutePart;
import com.mirivo.bgmaps.routing.PublicRouteResult;
import com.mirivo.bgmaps.routing.Stop;
import com.mirivo.bgmaps.routing.Vehicle;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class PublicRouteResponse extends DefaultHandler
{
    private ArrayList<K3_DPoint> Points = new ArrayList<>();
    /**
     * Set from a V element that closes outside CityRP; inside CityRP the same tag name carries the
     * part's vehicle instead.
     */
    private boolean Valid = false;
    private int TMeters = 0;
    private int TSeconds = 0;
    private int Transfers = 0;
    private int MetersWalk = 0;

    private final ArrayList<PublicRoutePart> Parts=new ArrayList<>();
    private ArrayList<Point> Fragments = new ArrayList<>();

    //... Parsing parts
    private int P_M = 0;
    private int P_W = 0;
    private int P_T = 0;
    /**
     * True from a CityRP start until its end, and it decides how tag names such as V are read.
     */
    private boolean m_bParsingPart = false;
    private ArrayList<Stop> Stops = new ArrayList<>();
    private Vehicle Vehicle = new Vehicle("", "");
    private ArrayList<Vehicle> AltVehicles = new ArrayList<>();

    private final StringBuffer buffer = new StringBuffer();

    public PublicRouteResult retrieve()
    {
        return new PublicRouteResult(Valid,Points,TMeters,MetersWalk,TSeconds,Transfers,
                        Parts,Fragments);
    }

    @Override public void characters(char[] ch, int start, int length)
    {
        buffer.append(ch, start, length);
    }

    @Override public void startElement(String uri, String localName, String name,
                                       Attributes attributes) throws SAXException
    {
        // Emptying the buffer here means that for <M>120</M> it holds just "120" when M closes,
        // with no text left from earlier elements.
        buffer.setLength(0);

        // The per-part fields are reset so that a part lacking M, P, V or A gets zeros, an empty
        // list or an empty vehicle instead of the previous part's values.
        if (localName.equalsIgnoreCase("CityRP"))
        {
            P_M=0;
            P_W=0;
            P_T=0;
            Stops=new ArrayList<>();
            Vehicle=new Vehicle("","");
            AltVehicles=new ArrayList<>();

            m_bParsingPart = true;
        }
    }

    /**
     * The second parameter receives the SAX local name, which is filled because XmlParser makes
     * the reader namespace aware. A non-numeric value in an integer tag throws
     * NumberFormatException, which ends the parse, and XmlParser then returns
     * PublicRouteResult.Invalid().
     */
    @Override public void endElement(String uri, String name,
                                     String qName) throws SAXException
    {
        if(m_bParsingPart)
        {
            if (name.equalsIgnoreCase("CityRP"))
            {
                Parts.add(new PublicRoutePart(P_M,P_T,P_W,Stops,Vehicle,AltVehicles));
                m_bParsingPart = false;
            }
            else if (name.equalsIgnoreCase("M"))
               P_M=Integer.parseInt(this.buffer.toString());
            else if (name.equalsIgnoreCase("T"))
                P_T=Integer.parseInt(this.buffer.toString());
            else if (name.equalsIgnoreCase("W"))
                P_W=Integer.parseInt(this.buffer.toString());
            else if (name.equalsIgnoreCase("P"))
            {
                // Stops is reset before the checks, so a malformed list leaves the part with no
                // stops rather than an earlier list.
                Stops=new ArrayList<>();

                String[] colB = this.buffer.toString().split("\\^");
                if(colB==null) return;
                // Entries are name^number^number triples, so "Central^1.5^2.5" yields one Stop
                // named Central at K3_DPoint(1.5, 2.5). Empty text splits to one empty element and
                // is skipped here.
                if(colB.length%3!=0) return;

                for (int i=0;i<colB.length;i+=3)
                {
                    Stops.add(new Stop(colB[i],
                            new K3_DPoint(Double.parseDouble(colB[i+1]),Double.parseDouble(colB[i+2]))));
                }
            }
            else if (name.equalsIgnoreCase("V"))
            {
                String[] colSt = this.buffer.toString().split("\\^");
                if(colSt==null) return;
                if(colSt.length!=2) return;
                Vehicle=new Vehicle(colSt[0],colSt[1]);
            }
            else if (name.equalsIgnoreCase("A"))
            {
                AltVehicles=new ArrayList<>();

                String[] colSt = this.buffer.toString().split("\\^");
                if(colSt==null) return;
                // Alternatives come as pairs, and an odd count leaves the list empty.
                if(colSt.length%2!=0) return;
                for (int i=0;i<colSt.length;i+=2){
                    AltVehicles.add(new Vehicle(colSt[i],colSt[i+1]));
                }
            }
        }
        else
        {
            // At top level V is the route's validity flag, and Boolean.parseBoolean gives false
            // for any text other than a case-insensitive "true".
            if (name.equalsIgnoreCase("V"))
                Valid = Boolean.parseBoolean(this.buffer.toString());
            else if (name.equalsIgnoreCase("TM"))
                TMeters = Integer.parseInt(this.buffer.toString());
            else if (name.equalsIgnoreCase("TS"))
                TSeconds = Integer.parseInt(this.buffer.toString());
            else if (name.equalsIgnoreCase("TT"))
                Transfers = Integer.parseInt(this.buffer.toString());
            else if (name.equalsIgnoreCase("TW"))
                MetersWalk = Integer.parseInt(this.buffer.toString());
            else if (name.equalsIgnoreCase("Po"))
            {
                Points = new ArrayList<>();
                String[] colSt = this.buffer.toString().split("\\^");
                if(colSt==null) return;
                // Po holds number pairs, so "1.5^2.5^3^4" yields two points, while an odd count
                // leaves Points empty.
                if(colSt.length%2!=0) return;
                for (int i=0;i<colSt.length;i+=2){
                    Points.add(new K3_DPoint(
                            Double.parseDouble(colSt[i]),Double.parseDouble(colSt[i+1])));
                }
            }
            else if (name.equalsIgnoreCase("Fr"))
            {
                Fragments = new ArrayList<>();
                String[] colSt = this.buffer.toString().split("\\^");
                if(colSt==null) return;
                if(colSt.length%2!=0) return;
                for (int i=0;i<colSt.length;i+=2){
                    Fragments.add(new Point(Integer.parseInt(colSt[i]),Integer.parseInt(colSt[i+1])));
                }
            }
        }
    }
}
