/*
 * Abstract base for map elements, holding immutable identity, text and location fields. The
 * constructor turns null strings into empty ones and turns a missing region alias into "bg".
 * Elements serialise to a Bundle and build and parse share links around one fixed prefix. They
 * draw themselves by converting their location through ScreenTransformations and then painting
 * either an icon or a circle.
 */
package com.mirivo.bgmaps.ObjectsBase;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.K3.K_String;
import com.mirivo.bgmaps.MapEngine.ScreenTransformations;
import com.mirivo.bgmaps.R;

public abstract class BaseElement implements K_GUI {

    public final ElementType BaseElementType;
    public final int Id;
    public final String Header;
    public final String Description;
    public final String Key;
    public final K3_DPoint Location;
    public final String ExternalLink;
    public final String RegionAlias;

    protected BaseElement(ElementType elementtype, int Id, String Key, K3_DPoint Location,
                          String Header, String Description, String ExtLink, String RegAlias) {
        this.BaseElementType = elementtype;
        this.Id = Id;
        this.Key = (Key == null) ? "" : Key;
        this.Location = Location;
        this.Header = (Header == null) ? "" : Header;
        this.Description = (Description == null) ? "" : Description;
        this.ExternalLink = (ExtLink == null) ? "" : ExtLink;
        this.RegionAlias = (RegAlias == null || RegAlias.length() == 0) ? "bg" : RegAlias;
    }

    /**
     * Appends the key to the fixed share prefix, the inverse of GetKeyFromURL; a null or empty key
     * gives an empty string.
     */
    public static String GetShareURL(String key) {
        if (K_String.IsNullOrEmpty(key))
            return "";
        return "http://www.tilemaps.example/link/" + key;
    }

    /**
     * Enum.valueOf needs the exact constant name and throws IllegalArgumentException for an
     * unknown one.
     */
    public static ElementType StringToElementType(String _s) {
        return ElementType.valueOf(_s);
    }

    protected String TypeToString() {
        return TypeToString(BaseElementType);
    }

    /**
     * RoutePoint, POI_Extended and Divider have no case, so like Undefined they give an empty
     * label.
     */
    private static String TypeToString(ElementType _s) {
        String res = "";

        switch (_s) {
            case POI:
                res = "Обект";
                break;
            case Address:
                res = "Адрес";
                break;
            case MyCityComplaint:
                res = "Сигнали от граждани";
                break;
            case MyCityMessage:
                res = "Съобщения от общината";
                break;
            case Link:
                res = "Линк";
                break;
            case Undefined:
                res = "";
                break;
        }
        return res;
    }

    /**
     * Returns the text after the share prefix only when the link starts with it; the prefix
     * followed by "abc" gives "abc", and any other link gives "".
     */
    public static String GetKeyFromURL(String link) {
        if (K_String.IsNullOrEmpty(link))
            return "";

        String prefix = "http://www.tilemaps.example/link/";
        if (link.indexOf(prefix) != 0)
            return "";

        if (prefix.length() <= link.length()) {
            return link.substring(prefix.length());
        } else {
            return "";
        }
    }

    /**
     * Location must be non-null. The type is stored by enum name, which StringToElementType reads
     * back.
     */
    @Override
    public Bundle ToBundle2() {
        Bundle b = new Bundle();
        b.putString("ElementType", this.BaseElementType.toString());
        b.putInt("Id", this.Id);
        b.putString("Key", this.Key);
        b.putDouble("X", this.Location.X);
        b.putDouble("Y", this.Location.Y);
        b.putString("Header", this.Header);
        b.putString("Description", this.Description);
        b.putString("ExternalLink", this.ExternalLink);
        b.putString("RegionAlias", this.RegionAlias);
        return b;
    }

    /**
     * Link and the unlisted types fall to the default, the same system icon as Undefined, while
     * both city types share one icon.
     */
    public Drawable TypeToIconId(Context c) {
        Resources rs = c.getResources();
        switch (this.BaseElementType) {
            case POI:
                return rs.getDrawable(R.drawable.ic_light_noaction_place);

            case Undefined:
                return rs.getDrawable(android.R.drawable.presence_invisible);

            case Address:
                return rs.getDrawable(R.drawable.ic_light_noaction_info);

            case MyCityComplaint:
            case MyCityMessage:
                return rs.getDrawable(R.drawable.ic_light_noaction_signal);

            default:
                return rs.getDrawable(android.R.drawable.presence_invisible);
        }
    }

    /**
     * Skips elements whose screen point lies outside the 40-pixel margin, then draws the icon if
     * one is given, otherwise a circle.
     */
    public void Draw(Canvas c, K3_Scale grid, Point screenSize,
                     K3_DPoint Currentcoord, Bitmap PlaceIcon, boolean anchorCenter, Paint p, int radius) {
        if (c == null) {
            return;
        }

        Point icoCenterPoint = ScreenTransformations.PixelsFromScreenTL(
                this.Location, grid, screenSize, Currentcoord);

        if (!ScreenTransformations.InsideScreen(icoCenterPoint, screenSize))
            return;

        if (PlaceIcon != null)
            DrawIcon(c, screenSize, icoCenterPoint, PlaceIcon, anchorCenter);
        else
            DrawGeometry(c, icoCenterPoint, p, radius);
    }

    private void DrawIcon(Canvas c, Point screenSize, Point icoCenterPoint, Bitmap PlaceIcon, boolean anchorCenter) {
        if (PlaceIcon == null) {
            return;
        }

        // Icon size shrinks as ZoomPercent grows: a 48-pixel icon at 200 percent is drawn 24
        // pixels wide.
        int w = PlaceIcon.getWidth() * 100 / BGMapsApp.m_MapConfig.ZoomPercent;
        int h = PlaceIcon.getHeight() * 100 / BGMapsApp.m_MapConfig.ZoomPercent;

        // anchorCenter centres the icon on the point. Otherwise the icon's bottom edge sits on the
        // point.
        Rect TL = new Rect(icoCenterPoint.x - (w / 2), anchorCenter ? (icoCenterPoint.y - (h / 2)) : (icoCenterPoint.y - h), icoCenterPoint.x - (w / 2) + w, anchorCenter ? (icoCenterPoint.y - (h / 2) + h) : icoCenterPoint.y);

        // The rectangle form of InsideScreen needs the whole icon vertically on screen.
        if (ScreenTransformations.InsideScreen(TL, screenSize))
            c.drawBitmap(PlaceIcon, null, TL, null);
    }

    private void DrawGeometry(Canvas c, Point center, Paint p, int radius) {

        // Scaled like icons: radius 10 at 50 percent becomes 20.
        radius = radius * 100 / BGMapsApp.m_MapConfig.ZoomPercent;

        c.drawCircle(center.x, center.y, radius, p);

    }

    /**
     * distanceBetween takes latitude first, so Y is passed as latitude and X as longitude, and its
     * result is in metres. If it throws IllegalArgumentException, the element counts as within
     * range.
     */
    @Override
    public boolean InsideDistance(K3_DPoint x, double distance) {
        boolean res;
        float[] distanceArray = {9999999};
        try {
            android.location.Location.distanceBetween(x.Y, x.X, this.Location.Y, this.Location.X, distanceArray);
            res = distanceArray[0] < distance;
        } catch (IllegalArgumentException ex) {
            res = true;
        }
        return res;
    }
}
