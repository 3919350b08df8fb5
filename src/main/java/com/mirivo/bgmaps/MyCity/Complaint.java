/*
 * Map element for a citizen complaint, with an optional reply from the municipality. It is built
 * directly or, through BundleFromKeyValueList, from a server key/value map. ToBundle2 then extends
 * the base element's Bundle with complaint fields and ready-made HTML balloon strings. Null reply,
 * reply-date and date-time values become empty strings, so the string builders can rely on length
 * checks.
 */
package com.mirivo.bgmaps.MyCity;

import android.os.Bundle;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.ObjectsBase.BaseElement;
import com.mirivo.bgmaps.ObjectsBase.ElementType;
import com.mirivo.bgmaps.develop.K_log;

import java.util.LinkedHashMap;

public class Complaint extends BaseElement {

    public static final String Type = "Сигнали от граждани";
    public final int    GroupID;
    public final String ReplayDate;
    public final String ReplayText;
    public final boolean Short;
    public final String DateTime;


    /**
     * Null text inputs are replaced with "" so that the later length() calls cannot hit null.
     */
    public Complaint(int categID, int groupID, K3_DPoint location, String regAlias
            , int Id, String key, boolean _Short
            , String Header, String Text, String datetime
            , String ReplyText, String ReplyDate)
    {
        super(ElementType.MyCityComplaint, Id, key, location, Header, Text, "", regAlias);
        this.Short = _Short;
        this.GroupID = groupID;
        this.ReplayText = ReplyText == null ? "" : ReplyText;
        this.ReplayDate = ReplyDate == null ? "" : ReplyDate;
        this.DateTime = datetime == null ? "" : datetime;
    }

    /**
     * Reads the short keys ch, ct, cr, rt, re, GId, cid, X, Y, Id and L. A missing or unparsable
     * numeric value throws, is logged, and the method returns null. The region is fixed to "bg"
     * and Short to false.
     */
    public static Bundle BundleFromKeyValueList(LinkedHashMap<String, String> list) {
        Bundle bundle = null;
        try {
            String header = list.get("ch");
            String text = list.get("ct");
            String datetime = list.get("cr");
            String ReplyText = list.get("rt");
            String ReplyDate = list.get("re");
            int GroupID = Integer.parseInt(list.get("GId"));
            int categID = Integer.parseInt(list.get("cid"));
            double x = Double.parseDouble(list.get("X"));
            double y = Double.parseDouble(list.get("Y"));
            int id = Integer.parseInt(list.get("Id"));
            String L = list.get("L");
            Complaint complaint = new Complaint(categID, GroupID, new K3_DPoint(x, y), "bg", id, L, false, header, text, datetime, ReplyText, ReplyDate);
            bundle = complaint.ToBundle2();
        } catch (Exception e) {
            e.printStackTrace();
            K_log.e(e.toString());
            bundle = null;
        }
        return bundle;
    }

    public String GetShortBaloonString (){
        // Example: Description "Hole" and DateTime "D" give "Hole/D/". The separator and reply
        // block are appended only when both reply text and reply date are non-empty.
        String result = Description + "/" + DateTime + "/";
        if (ReplayText.length() != 0 && ReplayDate.length() != 0) {
            String Replay = "<br>-----------------<br>Отговор: " + ReplayText + "<br>" + ReplayDate;
            result += Replay;
        }
        return result;

    }

    /**
     * Adds the complaint fields to the base element's Bundle. The balloon strings are stored
     * precomputed, so readers of the Bundle need no Complaint instance.
     */
    public Bundle ToBundle2() {
        Bundle b = super.ToBundle2();
        b.putString("Type", Type);
        b.putBoolean("Short", this.Short);
        b.putInt("GroupID", this.GroupID);
        b.putString("DateTime", this.DateTime);
        b.putString("ReplayText", this.ReplayText);
        b.putString("ReplayDate", this.ReplayDate);
        b.putString("Baloon_HeaderString", GetBaloon_HeaderString());
        b.putString("Baloon_DescriptionString", GetBaloon_DescriptionString());

        return b;
    }

    public boolean HasReply(){
        if (this.ReplayText == null || this.ReplayDate == null)
            return false;
        // True only when both the reply text and the reply date are non-empty.
        return (this.ReplayText.length() > 0 && this.ReplayDate.length() > 0);
    }

    public String GetBaloon_HeaderString(){
        return TypeToString() + ":<br>" + Header;
    }

    /**
     * Example: Description "Hole", DateTime "D", no reply gives "Hole /D/". A reply adds
     * "<br>Отговор: text /date/".
     */
    public String GetBaloon_DescriptionString(){
          StringBuilder sb = new StringBuilder(Description);
            if (DateTime.length() > 0) {
                sb.append(" /" + DateTime + "/");
            }
            if (ReplayText.length() > 0 && ReplayDate.length() > 0) {
                sb.append("<br>Отговор: " + ReplayText + " /" + ReplayDate + "/");
            }
        return sb.toString();
    }
}
