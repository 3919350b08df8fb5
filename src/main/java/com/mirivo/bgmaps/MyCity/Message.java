/*
 * Map element for a municipal notice with a category id and an optional from/to period.
 * BundleFromKeyValueList parses a server key/value map into a Message and returns its Bundle, or
 * null on a parse error. ToBundle2 extends the base element's Bundle with the message fields and
 * HTML balloon strings. Null dates become empty strings, so the description builder can test them
 * by length.
 */
package com.mirivo.bgmaps.MyCity;

import android.os.Bundle;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.ObjectsBase.BaseElement;
import com.mirivo.bgmaps.ObjectsBase.ElementType;
import com.mirivo.bgmaps.develop.K_log;

import java.util.LinkedHashMap;

public class Message extends BaseElement {

    public static final String Type = "Съобщения от общината";
    public final int    CID; //category id
    public final String ToDT;
    public final String FromDT;

    /**
     * Only the dates are normalised to "". The header, text and link are passed to the base class
     * as given.
     */
    public Message(int category, int Id, String L, String Header, String Text, String externalLink, K3_DPoint location, String fromDT, String toDT, String regionAlias){
        super(ElementType.MyCityMessage, Id, L, location, Header, Text, externalLink, regionAlias);
        this.CID = category;
        this.FromDT = fromDT == null ? "" : fromDT;
        this.ToDT = toDT == null ? "" : toDT;
    }

    /**
     * Uses different keys from Complaint: h and t for text, Lk for the element key, l for the
     * external link, fd and td for the dates. A bad or missing Id, cid, X or Y throws, is logged
     * and yields null. The region is always "bg".
     */
    public static Bundle BundleFromKeyValueList(LinkedHashMap<String, String> list) {

        Bundle bundle = null;
        try {
            int id = Integer.parseInt(list.get("Id"));
            int categID = Integer.parseInt(list.get("cid"));
            double x = Double.parseDouble(list.get("X"));
            double y = Double.parseDouble(list.get("Y"));
            String header = list.get("h");
            String L = list.get("Lk");
            String text = list.get("t");
            String fdt = list.get("fd");
            String tdt = list.get("td");
            String externalLink = list.get("l");
            Message msg = new Message(categID, id, L, header, text, externalLink, new K3_DPoint(x, y), fdt, tdt, "bg");
            bundle = msg.ToBundle2();
        } catch (Exception e) {
            e.printStackTrace();
            K_log.e(e.toString());
            bundle = null;
        }
        return bundle;
    }

    /**
     * The balloon strings are stored precomputed alongside the raw fields.
     */
    public Bundle ToBundle2() {
        Bundle b = super.ToBundle2();
        b.putString("Type", Type);
        b.putInt("CID", this.CID);
        b.putString("ToDT", this.ToDT);
        b.putString("FromDT", this.FromDT);
        b.putString("Baloon_HeaderString", GetBaloon_HeaderString());
        b.putString("Baloon_DescriptionString", GetBaloon_DescriptionString());

        return b;
    }
    public String GetBaloon_HeaderString(){
        return TypeToString() + ":<br>" + Header;
    }
    /**
     * Example: Description "Closed", FromDT "A", ToDT "" gives "Closed<br>От: A". Each date line
     * is added only when that date is non-empty.
     */
    public String GetBaloon_DescriptionString(){
        StringBuilder sb = new StringBuilder(Description);
        if (FromDT.length() > 0) {
            sb.append("<br>От: " + FromDT);
        }
        if (ToDT.length() > 0) {
            sb.append("<br>До: " + ToDT);
        }
        return sb.toString();
    }

}
