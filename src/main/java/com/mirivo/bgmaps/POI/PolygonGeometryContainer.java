/*
 * Holds a polygon's outer ring of map points plus a list of hole rings.
 */
package com.mirivo.bgmaps.POI;

import com.mirivo.bgmaps.K3.K3_DPoint;

import java.util.ArrayList;

public class PolygonGeometryContainer
{
    public K3_DPoint[]              contur;
    public ArrayList<K3_DPoint[]>   holes;
}
