package com.mirivo.bgmaps.K3;

import android.graphics.Point;

public class K3_TilesContainer {
    public final int Expired;
    public final Point[] Cached;        // поредицата от тайлове, заредени от кеша
    public final Point[] Missing;        // поредицата от тайлове, които не са заредени от кеша

    /**
     * The arrays are kept by reference, not copied, so later changes by the caller show through.
     */
    public K3_TilesContainer(int expired, Point[] cached, Point[] missing) {
        Expired = expired;
        Cached = cached;
        Missing = missing;
    }
}
