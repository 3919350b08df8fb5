/*
 * Maps a search result type code to a display label, matching the four known codes
 * case-insensitively.
 */
package com.mirivo.bgmaps.ObjectsBase;

class SearchableTypes {

    /**
     * Codes compared against incoming type strings; each pairs with the label constant below.
     */
    private static final String ST_POI = "poi";
    private static final String ST_ADR = "adr";
    private static final String ST_CROSS = "cross";
    private static final String ST_SUBCITY = "subcity";

    private static final String ST_POI_NAME = "Обект";
    private static final String ST_ADR_NAME = "Адрес";
    private static final String ST_CROSS_NAME = "Кръстовище";
    private static final String ST_SUBCITY_NAME = "Населено място";

    /**
     * A null code gives an empty string, while any unrecognised code, including an empty one,
     * falls back to the POI label.
     */
    public static String TypeToFriendlyName(String s) {
        if (s == null) {
            return "";
        }

        if (s.equalsIgnoreCase(ST_ADR)) {
            return ST_ADR_NAME;
        } else if (s.equalsIgnoreCase(ST_CROSS)) {
            return ST_CROSS_NAME;
        } else if (s.equalsIgnoreCase(ST_POI)) {
            return ST_POI_NAME;
        } else if (s.equalsIgnoreCase(ST_SUBCITY)) {
            return ST_SUBCITY_NAME;
        }

        return ST_POI_NAME;
    }
}
