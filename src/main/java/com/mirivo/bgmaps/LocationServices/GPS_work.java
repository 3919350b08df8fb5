package com.mirivo.bgmaps.LocationServices;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.mirivo.bgmaps.AppData;
import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.MapEngine.ScreenTransformations;
import com.mirivo.bgmaps.ResourceContainer.Holder;

/**
 * Keeps what we got from GPS
 */
public class GPS_work {
    /**
     * Date Time from the GPS
     */
    public final long DT;
    /**
     * Current Location draw
     */
    private final Bitmap Icon;
    /**
     * Current Accuracy of our location
     */
    private final int Radius;
    /**
     * Current Location of our position
     */
    private final K3_DPoint Location;
    /**
     * Current Direction of our position
     */
    @SuppressWarnings("unused")
    private final int Direction;
    /**
     * Current Speed of our position
     */
    @SuppressWarnings("unused")
    private final float Speed;

    /**
     * Constructor
     *
     * @param location - current position
     * @param locIcon  - draw
     * @param dt       - time DT
     * @param accuracy - accuracy
     * @param bearing  - direction
     * @param speed    - current speed
     */
    public GPS_work(final K3_DPoint location, final Bitmap locIcon, final long dt, final int accuracy, final float bearing, final float speed) {
        this.DT = dt;
        this.Icon = locIcon;
        this.Radius = accuracy;
        this.Location = location;
        // Bearing is truncated to whole degrees, so 271.9 becomes 271.
        this.Direction = (int) bearing;
        this.Speed = speed;
    }

    private void __DrawAccuracyCircle(final Canvas canvas, final K3_Scale scale, final Point screenSize, final K3_DPoint drawCenter, final Paint accuracy) {
        if (canvas == null) {
            return;
        }

        if (this.Radius == 0) {
            //accuracy is 0 - don't draw circle
            return;
        }

        // Accuracy is divided by scale.MPP_Innacurate and shrinks as ZoomPercent grows. 50 / 2 *
        // 100 / 100 gives 25 px, and at ZoomPercent 200 the int cast below turns it into 12.
        final double radius = this.Radius / scale.MPP_Innacurate * 100d / BGMapsApp.m_MapConfig.ZoomPercent;
        final Point loc = ScreenTransformations.PixelsFromScreenTL(this.Location, scale, screenSize, drawCenter);

        //is on screen?
        if (!ScreenTransformations.InsideScreen(loc, screenSize)) {
            // Only the center point is tested, so a circle whose center is off screen is skipped
            // even if part of it would show.
            return;
        }

        canvas.drawCircle(loc.x, loc.y, (int) radius, accuracy);
    }

    @SuppressWarnings("null")
    private void __DrawPosition(final Canvas canvas, final K3_Scale scale, final Point screenSize, final K3_DPoint drawCenter, final Bitmap icon, final boolean centerCentric, final Paint solidColor, final int size) {
        if (canvas == null) {
            return;
        }

        final Point loc = ScreenTransformations.PixelsFromScreenTL(this.Location, scale, screenSize, drawCenter);

        //is on screen?
        if (!ScreenTransformations.InsideScreen(loc, screenSize)) {
            return;
        }

        if (icon != null) {
            // The icon is scaled by canvas density over 240 and by 100 over ZoomPercent, in
            // integer math. A 48 px icon is 96 px at density 480 and zoom 100, and 24 px at
            // density 240 and zoom 200.
            final int width = icon.getWidth() * 100 * canvas.getDensity() / (BGMapsApp.m_MapConfig.ZoomPercent * 240);
            final int height = icon.getHeight() * 100 * canvas.getDensity() / (BGMapsApp.m_MapConfig.ZoomPercent * 240);

            final int l = loc.x - width / 2;
            final int r = l + width;
            // A centered icon straddles the point; otherwise its bottom edge sits on the point,
            // like a pin.
            final int t = (centerCentric ? loc.y - height / 2 : loc.y - height);
            final int b = (centerCentric ? t + height : loc.y);

            final Rect dest = new Rect(l, t, r, b);

            // The point passing the earlier test is not enough; the destination rectangle itself
            // must also be accepted.
            if (ScreenTransformations.InsideScreen(dest, screenSize)) {
                canvas.drawBitmap(icon, null, dest, null);
            }
        } else {
            // Without an icon a solid dot is drawn. The division is done in int before widening,
            // so size 11 at ZoomPercent 150 gives 7, not 7.33.
            final float radius = size * 100 / BGMapsApp.m_MapConfig.ZoomPercent;
            canvas.drawCircle(loc.x, loc.y, (int) radius, solidColor);
        }
    }

    /**
     * Draws GPS position and accuracy
     *
     * @param param
     * @param canvas
     * @param scale
     * @param screenSize
     * @param drawCenter
     * @param gpsTailColor
     */
    public void Draw(final int param, final Canvas canvas, final K3_Scale scale, final Point screenSize, final K3_DPoint drawCenter, final Paint gpsTailColor) {
        // The accuracy circle is drawn first so the position marker lands on top of it.
        __DrawAccuracyCircle(canvas, scale, BGMapsApp.sInstance.m_ScreenSize, drawCenter, Holder.paintLightPurple);
        __DrawPosition(canvas, scale, BGMapsApp.sInstance.m_ScreenSize, drawCenter, BGMapsApp.sInstance.m_gps_work.Icon, true, Holder.paintBlue, AppData.CIRCLE_SIZE);
    }
}
