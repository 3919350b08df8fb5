/*
 * Produces zoomed, stretched, shifted and cropped views of the shared screen bitmap m_ForScreenBMP
 * held by the app singleton, with all sizes taken from m_ScreenSize. GetZoomedCopy and
 * GetThumbnailFromMapCenter return new bitmaps. StretchScreen draws a rescaled center region onto
 * a caller's canvas, and OffsetDraw paints tiles into m_ScreenCanvas after the view center moves
 * by a pixel offset. Exceptions are logged, and the bitmap-returning methods then fall back to the
 * unscaled copy or a 1x1 bitmap.
 */
package com.mirivo.bgmaps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.MapEngine.ScreenTransformations;
import com.mirivo.bgmaps.develop.K_log;

import java.util.ArrayList;

class BitmapOperations {

    static public Bitmap GetZoomedCopy(float fZoomFactor, Paint paint) {
        Bitmap source = BGMapsApp.sInstance.m_Data.m_ForScreenBMP.copy(Bitmap.Config.RGB_565,
                false);

        // A factor of 0 would divide by zero below, and a factor of 1 needs no scaling, so the
        // plain copy is returned in both cases.
        if (fZoomFactor == 0 || fZoomFactor == 1) {
            return source;
        }

        try {
            Bitmap copy;

            copy = Bitmap.createBitmap(BGMapsApp.sInstance.m_ScreenSize.x,
                    BGMapsApp.sInstance.m_ScreenSize.y, Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(copy);
            canvas.drawColor(Color.WHITE);
            Rect srcRect, destRect;

            // The source rectangle is the screen size divided by the zoom factor, centered on the
            // screen; e.g. a 1080x1920 screen at factor 2 samples 540x960 from 270..810 by
            // 480..1440, which drawBitmap stretches to fill the screen.
            int dX = (int) (BGMapsApp.sInstance.m_ScreenSize.x / fZoomFactor);
            int dY = (int) (BGMapsApp.sInstance.m_ScreenSize.y / fZoomFactor);
            Point p = new Point(BGMapsApp.sInstance.m_ScreenSize.x / 2,
                    BGMapsApp.sInstance.m_ScreenSize.y / 2);
            srcRect = new Rect(p.x - dX / 2, p.y - dY / 2, p.x + dX / 2, p.y + dY / 2);
            destRect = new Rect(0, 0, BGMapsApp.sInstance.m_ScreenSize.x,
                    BGMapsApp.sInstance.m_ScreenSize.y);

            canvas.drawBitmap(source, srcRect, destRect, paint);
            return copy;
        } catch (Exception e) {
            K_log.e(e.toString());
        }

        // Reached only when building the zoomed bitmap throws.
        return source;
    }

    public static void StretchScreen(Canvas cnv, double scale) {
        try {
            // newScale is the grid's meters-per-pixel value divided by the requested scale; at or
            // below 1 the center region is enlarged, and above 1 the whole screen is shrunk.
            double newScale = BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid().MPP_Innacurate
                    / scale;
            if (newScale <= 1)
            {
                // e.g. newScale 0.5 on a 1080x1920 screen takes the centered 540x960 region
                // starting at (270,480) and draws it across the full screen.
                int w =
                        (int) (BGMapsApp.sInstance.m_ScreenSize.x * newScale), h =
                        (int) (BGMapsApp.sInstance.m_ScreenSize.y * newScale);

                int x = (BGMapsApp.sInstance.m_ScreenSize.x - w) / 2;
                int y = (BGMapsApp.sInstance.m_ScreenSize.y - h) / 2;
                Rect srcRect = new Rect(x, y, x + w, y + h);

                Rect destRect =
                        new Rect(0, 0, BGMapsApp.sInstance.m_ScreenSize.x,
                                BGMapsApp.sInstance.m_ScreenSize.y);

                // The region is first copied into an intermediate w x h buffer and then stretched
                // onto cnv; the buffer is recycled right after use.
                Bitmap buffer = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(buffer);
                Rect r = new Rect(0, 0, w, h);
                canvas.drawBitmap(BGMapsApp.sInstance.m_Data.m_ForScreenBMP, srcRect, r, null);
                cnv.drawBitmap(buffer, r, destRect, null);
                buffer.recycle();
            } else
            {
                // Image should be downsized
                int w =
                        (int) (BGMapsApp.sInstance.m_ScreenSize.x / newScale), h =
                        (int) (BGMapsApp.sInstance.m_ScreenSize.y / newScale);

                // e.g. newScale 2 on a 1080x1920 screen gives a 540x960 image placed at (270,480),
                // and the border of cnv outside it is not drawn.
                int x = (BGMapsApp.sInstance.m_ScreenSize.x - w) / 2;
                int y = (BGMapsApp.sInstance.m_ScreenSize.y - h) / 2;
                Rect srcRect =
                        new Rect(0, 0, BGMapsApp.sInstance.m_ScreenSize.x,
                                BGMapsApp.sInstance.m_ScreenSize.y);

                Rect destRect = new Rect(x, y, x + w, y + h);

                Bitmap buffer = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(buffer);
                Rect r = new Rect(0, 0, w, h);
                canvas.drawBitmap(BGMapsApp.sInstance.m_Data.m_ForScreenBMP, srcRect, r, null);

                cnv.drawBitmap(buffer, r, destRect, null);
                buffer.recycle();
            }
        } catch (Exception e) {
            K_log.e("\t********************************* StretchScreen exception:" + e.toString());
        }
    }

    public static void OffsetDraw(Point ptOffset) {
        long lStart = System.currentTimeMillis();
        // Both transformations share the current grid and screen size and differ only in center,
        // the old point and the point shifted by ptOffset pixels, so their tile lists can be
        // compared.
        K3_Scale curScale = BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid();
        K3_DPoint ptOldCenter = BGMapsApp.sInstance.m_currentPoint.getPT();
        ScreenTransformations old =
                new ScreenTransformations(curScale, BGMapsApp.sInstance.m_ScreenSize, ptOldCenter);
        old.SetCurrentPoint(ptOldCenter);
        K3_DPoint ptNewCenter = curScale.GetCoordsOffsettingPix(ptOldCenter, ptOffset);
        ScreenTransformations newTr =
                new ScreenTransformations(curScale, BGMapsApp.sInstance.m_ScreenSize, ptNewCenter);
        newTr.SetCurrentPoint(ptNewCenter);

        // Draw tiles that become visible after the offset
        ArrayList<Point> list = old.GetTilesList();
        ArrayList<Point> newList = newTr.GetTilesList();
        // Tiles present in both lists are skipped; only tiles new to the shifted view are drawn.
        for (Point t : newList) {
            if (!ScreenTransformations.ExistInList(list, t)) {
                newTr.DrawTileOnScreenBitmap(BGMapsApp.sInstance.m_Data.m_ScreenCanvas,
                        BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid(),
                        BGMapsApp.sInstance.m_Cached.GetTile(t));
            }
        }

        // Redraw the edge tiles of the old view
        list = old.GetEdgeTiles(ptOffset);
        // These tiles are positioned by newTr, so they land at their shifted screen positions.
        for (Point t : list) {
            newTr.DrawTileOnScreenBitmap(BGMapsApp.sInstance.m_Data.m_ScreenCanvas,
                    BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid(),
                    BGMapsApp.sInstance.m_Cached.GetTile(t));
        }
        // The elapsed time is included only when performance logs are enabled; otherwise an empty
        // string is logged.
        K_log.i(BuildEnviroment.m_bPerformanceLogs ? String.valueOf(System.currentTimeMillis()
                - lStart) + "ms. за OffsetDraw" : "");
    }

    static public Bitmap GetThumbnailFromMapCenter() {
        try {
            // The thumbnail is a full-width, 160-pixel-high strip centered vertically, e.g. rows
            // 880..1040 on a 1920-high screen.
            Point thumbSize = new Point(BGMapsApp.sInstance.m_ScreenSize.x, 160);
            Point thumbCenter = new Point(BGMapsApp.sInstance.m_ScreenSize.x / 2,
                    BGMapsApp.sInstance.m_ScreenSize.y / 2);
            return Bitmap.createBitmap(BGMapsApp.sInstance.m_Data.m_ForScreenBMP, thumbCenter.x
                    - thumbSize.x / 2, thumbCenter.y - thumbSize.y / 2, thumbSize.x, thumbSize.y);
        } catch (Exception e) {
            K_log.e(e.toString());
            // On failure, e.g. a screen under 160 pixels high making the strip start above the
            // bitmap, a 1x1 bitmap is returned instead of null.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        }
    }
}
