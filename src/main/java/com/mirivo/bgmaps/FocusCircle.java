/*
 * Draws a focus marker on the map canvas: a translucent white disc inside a translucent orange
 * ring, centred on a stored map location. The location and region alias are set at construction
 * and replaced through SetPosition. Draw converts the location to screen pixels through
 * ScreenTransformations, and it draws nothing when the canvas or scale is null or the point falls
 * outside the screen.
 */
package com.mirivo.bgmaps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.MapEngine.ScreenTransformations;

class FocusCircle {

    /*
     * Пиктограма за център
     */

    private final Paint m_paintBorder;
    private final Paint m_paintInside;


    private String m_RegionAlias;

    private final int m_radius;
    private final int m_inner_radius;
    private final int m_stokewidth;

    private K3_DPoint m_Location;

    public FocusCircle(K3_DPoint loc, String RegionAlias) {
        m_radius = 23;
        m_inner_radius = 17;
        m_stokewidth = 13;

        m_paintBorder = new Paint();
        m_paintBorder.setColor(0xFF6600);

        m_paintBorder.setAntiAlias(true);
        // setAlpha has to come after setColor, because the color literal has no alpha byte and
        // setColor alone would leave the paint fully transparent.
        m_paintBorder.setAlpha(168);
        // This stroke width is replaced on each Draw call by a value that depends on zoom.
        m_paintBorder.setStrokeWidth(m_stokewidth);
        m_paintBorder.setStyle(Paint.Style.STROKE);


        m_paintInside = new Paint();
        m_paintInside.setColor(0xFFFFFF);
        m_paintInside.setAntiAlias(true);
        m_paintInside.setAlpha(128);
        m_paintInside.setStyle(Paint.Style.FILL);

        m_RegionAlias = RegionAlias;
        m_Location = loc;
    }


    public void SetPosition(K3_DPoint loc, String RegionAlias) {
        m_Location = loc;
        m_RegionAlias = RegionAlias;
    }


    public void Draw(Canvas g, K3_Scale scale, Point screen_res,
                     K3_DPoint leftup) {
        if (g == null)
            return;
        if (scale == null)
            return;

        Point p2d = ScreenTransformations.PixelsFromScreenTL(m_Location, scale, screen_res, leftup);
        if (ScreenTransformations.InsideScreen(p2d, screen_res) == false)
            return;


        // Radii and stroke scale with the canvas density and the map zoom percent
        int dens = g.getDensity();

        // The multiplication runs before the integer division so the result keeps its precision.
        // For example, a density of 240 and ZoomPercent 100 give radii 17 and 23 and a stroke of
        // 13, which match the constructor's fixed values. A density of 480 doubles them.
        int innerRadius = 1700 * dens / (BGMapsApp.m_MapConfig.ZoomPercent * 240);
        int outerRadius = 2300 * dens / (BGMapsApp.m_MapConfig.ZoomPercent * 240);

        int stroke = 1300 * dens / (BGMapsApp.m_MapConfig.ZoomPercent * 240);
        m_paintBorder.setStrokeWidth(stroke);
        // The disc is drawn first so the ring covers its edge. A stroke of 13 centred on radius 23
        // spans about 16.5 to 29.5 and overlaps the disc's rim at 17.
        g.drawCircle(p2d.x, p2d.y, innerRadius, m_paintInside);
        g.drawCircle(p2d.x, p2d.y, outerRadius, m_paintBorder);
    }
}
