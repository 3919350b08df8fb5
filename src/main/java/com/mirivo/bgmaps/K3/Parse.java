package com.mirivo.bgmaps.K3;

import android.graphics.Point;

public class Parse {
    /**
     * Needs at least 11 comma-separated fields: alias, name, min lon, min lat, max lon, max lat,
     * two tile counts, an unread field 8, then tile width and height. Fewer fields or bad numbers
     * throw.
     */
    public static K3_Scale String2K3_Scale(String ResponseS) {
        if ((ResponseS == null) || (ResponseS.length() == 0)) return null;

        String[] sl = ResponseS.split(",");

        final String Alias = sl[0];
        final String Name = sl[1];

        final double MinLon = Double.parseDouble(sl[2]);
        final double MaxLon = Double.parseDouble(sl[4]);

        final double MinLat = Double.parseDouble(sl[3]);
        final double MaxLat = Double.parseDouble(sl[5]);

        Point TilesCount = new Point(Integer.parseInt(sl[6]), Integer.parseInt(sl[7]));
        Point TilesSize = new Point(Integer.parseInt(sl[9]), Integer.parseInt(sl[10]));

        return new K3_Scale(new DoubleRect(MinLon, MaxLat, MaxLon, MinLat),
                Alias, Name, TilesCount, TilesSize, Alias, false, 1.0);
    }

    /**
     * Begin is a regex. Only the text before its first match is parsed, and anything but "true" in
     * any case gives false.
     */
    public static boolean GetBooleanFromResponseString(String RS, String Begin) {
        try {
            return Boolean.parseBoolean(RS.split(Begin)[0]);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns the text after Begin only when the split gives exactly two parts; otherwise it
     * returns the whole string.
     */
    public static String GetDataFromResponseString(String RS, String Begin) {
        try {
            if (RS == null) return "null";
            if (RS.length() == 0) return "empty";

            String[] s = RS.split(Begin);
            if (s.length != 2) return RS;
            return s[1];
        } catch (Exception ex) {
            return ex.toString();
        }
    }
}
