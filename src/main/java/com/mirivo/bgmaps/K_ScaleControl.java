/*
 * Renders a map scale bar into a bitmap and shows it in the given ImageView. SetScale takes a
 * scale in meters per pixel and picks the longest round distance from a fixed ascending list that
 * fits the screen width. It converts that distance back to pixels, and Draw paints a bar of that
 * length with end ticks and the label to its right, then resizes the view to fit. Text size and
 * vertical metrics are chosen once in the constructor from the display density.
 */
package com.mirivo.bgmaps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

class K_ScaleControl {
    private final int dxScreenWidthPix;
    private final ImageView m_control;
    private final Paint backgroundPaint;
    private final Paint textPaint;
    private final ScaleEntry[] entries;

    private int dyBitmap;

    private int yText;

    private int yTScale;

    private static final int dxLeftSpace = 7;
    private static final int dxRightSpace = 7;
    private static final int dxMidSpace = 10;

    private int dyScale;

    public K_ScaleControl(ImageView button, int dxScreenWidthPix) {
        dyBitmap = 23;

        yText = 17;

        dyScale = 15;
        yTScale = 4;
        this.m_control = button;
        this.dxScreenWidthPix = dxScreenWidthPix;
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setAlpha(180);
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT);

        DisplayMetrics mDisplayMetrics = button.getResources().getDisplayMetrics();
        float dens = mDisplayMetrics.density;
        if (dens < 2.5)
            textPaint.setTextSize(14f);
        else
            textPaint.setTextSize(42f);

        // Densities of 2.5 or more get exactly three times each metric. For example, the text
        // baseline goes from 17 to 51 and the bitmap height from 23 to 69, matching the text size
        // going from 14 to 42.
        yText = (dens < 2.5) ? 17 : 51;
        dyBitmap = (dens < 2.5) ? 23 : 69;
        dyScale = (dens < 2.5) ? 15 : 45;
        yTScale = (dens < 2.5) ? 4 : 12;

        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setBackgroundColor(Color.TRANSPARENT); //Transporent background
        entries = new ScaleEntry[]{
                new ScaleEntry("100 м", 100),
                new ScaleEntry("200 м", 200),
                new ScaleEntry("500 м", 500),
                new ScaleEntry("1 км", 1000),
                new ScaleEntry("2 км", 2000),
                new ScaleEntry("5 км", 5000),
                new ScaleEntry("10 км", 10000),
                new ScaleEntry("20 км", 20000),
                new ScaleEntry("50 км", 50000),
                new ScaleEntry("100 км", 100000),
                new ScaleEntry("200 км", 200000)
        };
    }

    private class ScaleEntry {
        public final String Label;
        public final int Meters;

        public ScaleEntry(String label, int meters) {
            Label = label;
            Meters = meters;
        }
    }

    // Largest entry whose length in meters fits into the screen width
    private int FindEntry(double scale) {
        // The entries ascend, so the loop stops at the first one that is too long. For example,
        // 1080 px at 2 m/px gives 2160 m, and index 4 ("2 км") is chosen. If even 100 m is too
        // long, index 0 is returned.
        double maxWidth = dxScreenWidthPix * scale;
        int index = 0;
        for (int i = 0; i < entries.length && !(entries[i].Meters > maxWidth); i++) {
            index = i;
        }
        return index;
    }

    public void SetScale(double scale) {
        int index = FindEntry(scale);
        // The width is truncated to whole pixels. For example, 2000 m at 2 m/px gives 1000 px.
        int width = (int) (entries[index].Meters / scale);
        Draw(width, entries[index].Label);
    }

    private void Draw(int dxScale, String text) {

        int dx = dxScale + dxLeftSpace;
        int yCenter = yTScale + dyScale / 2;

        int xText = dx + dxMidSpace;

        Rect b = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), b);

        int dxText = b.width();
        // The bitmap width is the text width plus the text's x offset plus the right margin. For
        // example, a 1000 px bar and 40 px of text give 1000 + 7 + 10 + 40 + 7 = 1064.
        int dxScaleScreen = dxText + xText + dxRightSpace;

        Bitmap bm = Bitmap.createBitmap(dxScaleScreen, dyBitmap, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bm);
        c.drawPaint(backgroundPaint);
        c.drawText(text, xText, yText, textPaint);

        // The ticks are drawn 2 px wide and the bar 3 px wide, and both share textPaint, which
        // keeps the last stroke width set here.
        textPaint.setStrokeWidth(2.0f);
        c.drawLine(dxLeftSpace, yTScale, dxLeftSpace, yTScale + dyScale, textPaint);
        c.drawLine(dx, yTScale, dx, yTScale + dyScale, textPaint);
        textPaint.setStrokeWidth(3.0f);
        c.drawLine(dxLeftSpace, yCenter, dx, yCenter, textPaint);

        ViewGroup.LayoutParams layoutParams = m_control.getLayoutParams();
        // The view is 6 px wider than the bitmap. Because the scale type is CENTER, the bitmap
        // sits unscaled in the middle of the view.
        layoutParams.width = dxScaleScreen + 6;
        layoutParams.height = dyBitmap;
        m_control.setLayoutParams(layoutParams);
        m_control.setImageBitmap(bm);
    }
}
