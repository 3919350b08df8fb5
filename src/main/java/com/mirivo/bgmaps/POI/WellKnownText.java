/*
 * Turns WKT polygon and linestring text into point arrays held by PolygonGeometryContainer, and
 * logs how long each step takes. Both public parsers cut a fixed-length prefix and suffix off the
 * text and hand the coordinate text to GetPoints. On any exception they return a container with an
 * empty contour and no holes instead of throwing.
 */
package com.mirivo.bgmaps.POI;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.develop.K_DecimalDegree;
import com.mirivo.bgmaps.develop.K_log;

import java.util.ArrayList;

class WellKnownText {

	public static PolygonGeometryContainer ParsePolygon(String WKT) {

		long begin = System.currentTimeMillis();

		PolygonGeometryContainer container = new PolygonGeometryContainer();

		try {
			// POLYGON((-0.4 4.17,6.49 3.93,6.54 0.11,-0.4 4.17))
			// POLYGON((-0.4 4.17,6.49 3.93,6.54 0.11,-0.4 4.17))
			// //ПРИМЕР!!
			String[] polygons = WKT.substring(10, WKT.length() - 2).split("\\),\\(");

			// After the ten-character prefix and the two-character suffix are cut, rings are split
			// on "),(": the first ring becomes the contour and each further ring a hole.
			container.contur = GetPoints(polygons[0]);
			container.holes = new ArrayList<K3_DPoint[]>(0);

			for (int i = 1; i < polygons.length; i++) {
				container.holes.add(GetPoints(polygons[i]));
			}

		} catch (Exception e) {

			container.contur = new K3_DPoint[] {};
			container.holes = new ArrayList<K3_DPoint[]>();

			K_log.e(e.toString());
		}

		long end = System.currentTimeMillis();

		long time = end - begin;
		K_log.i(time + "ms. за ParsePolygon");

		return container;
	}

	public static PolygonGeometryContainer ParsePolyline(String WKT) {

		long begin = System.currentTimeMillis();

		PolygonGeometryContainer container = new PolygonGeometryContainer();

		// Only the first twelve characters and the last one are cut; a linestring has no holes, so
		// the list stays empty.
		try {

			// LINESTRING(0.84 3.83,3.10 2.54,5.05 4.15,6.01 2.28)
			container.contur = GetPoints(WKT.substring(12, WKT.length() - 1));
			container.holes = new ArrayList<K3_DPoint[]>();

		} catch (Exception e) {

			container.contur = new K3_DPoint[] {};
			container.holes = new ArrayList<K3_DPoint[]>();

			K_log.e(e.toString());
		}

		long end = System.currentTimeMillis();
		long time = end - begin;
		K_log.i(time + "ms. за ParsePolyline");

		return container;
	}

	/**
	 * Splits on runs of spaces and commas and pairs the tokens in order as X then Y, so "1 2,3 4"
	 * builds points from tokens 1,2 and 3,4. An odd token count pushes arr[k+1] out of range, and
	 * that or a parse failure returns an empty array.
	 */
	private static K3_DPoint[] GetPoints(String POLYGON) {

		long begin = System.currentTimeMillis();

		try {

			// двойки координати X Y, разделени с интервали или запетаи
			String[] arr = POLYGON.split("[\\s,]+");		
			
			K3_DPoint[] part = new K3_DPoint[arr.length/2];
			
			int k=0;
			int i=0;
			
			while (k<arr.length) {
				part[i] = new K3_DPoint(K_DecimalDegree.parse(arr[k]),K_DecimalDegree.parse(arr[k+1]) );
				i++;
				k+=2;
			}

			long end = System.currentTimeMillis();
			long time = end - begin;
			K_log.i(time + "ms. за GetPoints");

			return part;

		} catch (Exception e) {

			K_log.e(e.toString());

			return new K3_DPoint[] {};

		}

	}

}
