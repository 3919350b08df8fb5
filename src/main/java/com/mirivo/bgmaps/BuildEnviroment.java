/*
 * Build-time constants: service and share base URLs, a social page link, flags for performance
 * logging and tile border drawing, a connection timeout and a background alpha value.
 */
package com.mirivo.bgmaps;

public class BuildEnviroment {
    public static final String m_AndroidServiceBaseURL = "http://imode.tilemaps.example/Android/";
    public static final String BASESHAREURL = "http://www.tilemaps.example/link/";
    public static final String GPLUS_PAGE_URL =
            "https://plus.google.com/000000000000000000000/posts";
    /**
     * Read by OffsetDraw to decide whether its timing message is empty.
     */
    public static final boolean m_bPerformanceLogs = true;
    public static final boolean m_bDrawTileBorders = false;
    public static final int CONNECTIONTIMEOUT = 20000;
	public static final int _BACKGROUND_ALPHA = 75;
}
