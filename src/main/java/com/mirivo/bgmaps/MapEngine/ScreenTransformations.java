/*
 * Converts between geographic coordinates, grid pixels and screen pixels, and draws map tiles onto
 * a screen canvas. Grid pixel y grows upward while screen y grows downward, so the conversions
 * flip y against the screen height. The static helpers work from a centre coordinate alone. An
 * instance keeps the current centre and, after SetCurrentPoint, the tile index and in-tile offset
 * of the screen's top-left and bottom-right corners. SetCurrentPoint must run before any instance
 * method that lists or places tiles, because those read the two corner records, which start out
 * null.
 */
package com.mirivo.bgmaps.MapEngine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.K3.Position_TileInfo;
import com.mirivo.bgmaps.develop.K_log;

import java.util.ArrayList;
import java.util.List;

public class ScreenTransformations {

    /**
     * Shared by all instances and built only by the first constructor call, at that grid's tile
     * size. It stands in for tiles that are outside the grid or not cached, and drawBitmap
     * stretches it to each destination rectangle.
     */
    private static Bitmap m_loading_;
    final private K3_Scale m_grid;
    final private Point m_ScreenSize;
    private K3_DPoint m_CurrentPoint;
    private Position_TileInfo m_TL_TI;
    private Position_TileInfo m_BR_TI;

    public ScreenTransformations(K3_Scale grid, Point ScreenSize,
                                 K3_DPoint CurrentPoint) {
        m_ScreenSize = ScreenSize;
        m_grid = grid;
        m_CurrentPoint = CurrentPoint;
        if (m_loading_ == null) {
            m_loading_ = Bitmap.createBitmap(grid.TilesSize.x,
                    grid.TilesSize.y, Bitmap.Config.RGB_565);
            m_loading_.eraseColor(Color.WHITE);
        }
    }

    /**
     * Centres a screen-sized rectangle on a grid pixel, with top above bottom because grid y grows
     * upward; centre (1000, 500) on a 480x800 screen gives left 760, top 900, right 1240, bottom
     * 100.
     */
    public static Rect GetScreenBoundInPixels(K3_Scale grid, Point screenSize,
                                              Point centerpoint) {
        Rect res = new Rect(centerpoint.x - (screenSize.x / 2), // left
                centerpoint.y + (screenSize.y / 2), // top
                centerpoint.x + (screenSize.x / 2), // right
                centerpoint.y - (screenSize.y / 2)); // bottom
        return res;
    }

    public static boolean ExistInList(ArrayList<Point> list, Point elem) {

        for (Point li : list) {
            if (elem.equals(li.x, li.y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Horizontally any overlap with 0..width is enough, but vertically the whole rectangle must
     * lie within 0..height.
     */
    public static boolean InsideScreen(Rect r, Point Screensize) {
        return ((r.right >= 0) && (r.left <= Screensize.x) && (r.top >= 0) && (r.bottom <= Screensize.y));
    }

    /**
     * Allows a 40-pixel margin on every side; with width 480, x from -40 to 520 passes.
     */
    public static boolean InsideScreen(Point pnt, Point screenSize) {
        return (
                (pnt.x >= -40)
                        && (pnt.x <= screenSize.x + 40)
                        && (pnt.y >= -40)
                        && (pnt.y <= screenSize.y + 40));
    }

    /**
     * x is the grid-pixel distance from the screen's left edge, and y is flipped against the
     * bottom edge; with left 760, bottom 100 and height 800, grid pixel (1000, 500) becomes (240,
     * 400).
     */
    public static Point PixelsFromScreenTL(K3_DPoint coord,
                                           K3_Scale grid, Point screenSize,
                                           K3_DPoint CurrentCoord) {
        Rect screenTL = GetScreenBoundInPixels(grid, screenSize, grid
                .CoordToPixels(CurrentCoord));
        Point tmp = grid.CoordToPixels(coord);
        return new Point(tmp.x - screenTL.left,
                screenSize.y - (tmp.y - screenTL.bottom));
    }

    /**
     * Fills res in place, so res must hold at least source.length entries; a null source leaves
     * res untouched.
     */
    public static void PixelsFromScreenTL(K3_DPoint[] source, K3_Scale grid,
                                          Point screenSize, K3_DPoint currentCoord, Point[] res) {

        if (source == null) {
            return;
        }

        Rect screenTL = GetScreenBoundInPixels(grid, screenSize, grid
                .CoordToPixels(currentCoord));
        Point tmp;
        int sizet = source.length;

        tmp = new Point();
        for (int i = 0; i < sizet; i++) {
            // Each result is copied into a new Point, so the entries of res never share the reused
            // tmp object.
            tmp = grid.CoordToPixels(source[i], tmp);
            res[i] = new Point(tmp.x - screenTL.left,
                    screenSize.y - (tmp.y - screenTL.bottom));
        }
    }

    public static Point[] PixelsFromScreenTL(K3_DPoint[] source, K3_Scale grid,
                                             Point screenSize, K3_DPoint currentCoord) {
        if (source == null) {
            return new Point[0];
        }
        Point[] res = new Point[source.length];
        PixelsFromScreenTL(source, grid, screenSize, currentCoord, res);
        return res;
    }

    /**
     * Same conversion for a list, with setup and loop timed separately and both logged with the
     * point count.
     */
    public static Point[] PixelsFromScreenTL(List<K3_DPoint> source,
                                             K3_Scale grid, Point screenSize, K3_DPoint currentCoord) {
        long t = 0;

        t = System.currentTimeMillis();

        if (source == null) {
            return new Point[0];
        }

        Rect screenTL = GetScreenBoundInPixels(grid, screenSize, grid
                .CoordToPixels(currentCoord));
        Point res[] = new Point[source.size()];
        Point tmp;
        int i, sizet;

        long t2 = System.currentTimeMillis();

        sizet = source.size();

        tmp = new Point();
        for (i = 0; i < sizet; i++) {
            tmp = grid.CoordToPixels(source.get(i), tmp);
            res[i] = new Point(tmp.x - screenTL.left,
                    screenSize.y - (tmp.y - screenTL.bottom));
        }

        long t3 = System.currentTimeMillis();

        K_log.i(t2 - t + "ms. за PixelsFromScreenTL 1->2");
        K_log.i(t3 - t2 + "ms. за PixelsFromScreenTL 2->3" + " sizet: "
                + sizet);

        return res;
    }

    /**
     * Converts the screen's top-left and bottom-right grid pixels into tile index plus offset,
     * which every tile-listing and tile-placing method reads.
     */
    public void SetCurrentPoint(K3_DPoint _CurrentPoint) {

        m_CurrentPoint = _CurrentPoint;
        Point currentCoord = m_grid.CoordToPixels(_CurrentPoint);
        Rect screenTL = GetScreenBoundInPixels(m_grid, m_ScreenSize,
                currentCoord);

        m_TL_TI = m_grid.PixelsToTileAndOffset(new Point(screenTL.left,
                screenTL.top));
        m_BR_TI = m_grid.PixelsToTileAndOffset(new Point(screenTL.right,
                screenTL.bottom));
    }

    public Point GetScreenOffset() {
        return m_TL_TI.Offset;
    }

    /**
     * Rows run from the bottom tile row up to the top one because tile y grows upward; corner
     * indices (3,7) and (5,5) give nine tiles.
     */
    public ArrayList<Point> GetTilesList() {
        ArrayList<Point> res = new ArrayList<Point>();
        for (int i = m_TL_TI.Index.x; i <= m_BR_TI.Index.x; i++) {
            for (int j = m_BR_TI.Index.y; j <= m_TL_TI.Index.y; j++) {
                res.add(new Point(i, j));
            }

        }
        return res;
    }

    // X < 0 - left
    // X > 0 - right
    // Y > 0 - top
    // Y < 0 - bottom
    public ArrayList<Point> GetEdgeTiles(Point direction) {
        // x picks the left or right column, and y picks the top or bottom row; a diagonal
        // direction adds both, so the shared corner tile appears twice.
        ArrayList<Point> res = new ArrayList<Point>(10);

        if (direction.x != 0) {
            int hor = (direction.x < 0) ? m_TL_TI.Index.x : m_BR_TI.Index.x;
            for (int j = m_BR_TI.Index.y; j <= m_TL_TI.Index.y; j++) {
                res.add(new Point(hor, j));
            }
        }

        if (direction.y != 0) {
            int ver = (direction.y > 0) ? m_TL_TI.Index.y : m_BR_TI.Index.y;
            for (int i = m_TL_TI.Index.x; i <= m_BR_TI.Index.x; i++) {
                res.add(new Point(i, ver));
            }
        }

        return res;
    }

    /**
     * Returns the ring of tiles one step outside the visible block, each once: the first loop adds
     * the full top and bottom rows, the second the side columns between them. Corners (3,7) and
     * (5,5) give a ring over x 2..6 and y 4..8, that is 10 + 6 = 16 tiles.
     */
    public List<Point> GetBufferTilesList() {

        int leftb = m_TL_TI.Index.x - 1;
        int rightb = m_BR_TI.Index.x + 1;
        int topb = m_TL_TI.Index.y + 1;
        int bottomb = m_BR_TI.Index.y - 1;

        List<Point> res = new ArrayList<Point>();

        for (int i = leftb; i <= rightb; i++) {
            res.add(new Point(i, topb));
            res.add(new Point(i, bottomb));
        }

        for (int i = bottomb + 1; i <= topb - 1; i++) {
            res.add(new Point(leftb, i));
            res.add(new Point(rightb, i));
        }

        return res;
    }

    /**
     * A tile outside the grid or missing from the cache gets the placeholder, and a cached tile
     * without a bitmap leaves the white background. An exception is logged and skips the remaining
     * tiles.
     */
    public void AssemleBitmapForScreen(K3_Scale grid,
                                       ArrayList<Point> tiles_list, K_CacheEngine2 cache_engine,
                                       Canvas c, boolean upscale) {
        try {
            MapTile tile;
            int i;

            c.drawColor(Color.WHITE);

            for (i = 0; i < tiles_list.size(); i++) {
                Point tile_index = tiles_list.get(i);
                // Columns count right from the top-left tile, shifted by its offset; with
                // 256-pixel tiles, left tile 3 and offset 40, tile 4 lands at x 216. Rows count up
                // from the bottom-right tile and are measured from the canvas bottom.
                int t__x = grid.TilesSize.x * (tile_index.x - m_TL_TI.Index.x)
                        - m_TL_TI.Offset.x;
                int t__y = c.getHeight()
                        - grid.TilesSize.y
                        * (tile_index.y - m_BR_TI.Index.y)
                        - m_BR_TI.Offset.y;

                Rect tile_location = new Rect(t__x, t__y, t__x
                        + grid.TilesSize.x, t__y + grid.TilesSize.y);

                if (grid.ContainsTile(tile_index.x, tile_index.y) == false) {
                    c.drawBitmap(m_loading_, null, tile_location, null);
                } else {

                    tile = cache_engine.GetTile(tile_index);

                    if (tile == null) {
                        c.drawBitmap(m_loading_, null, tile_location, null);
                    } else if (tile.m_bmp != null) {
                        c.drawBitmap(
                                ResizeIfNecessary(tile.m_bmp,
                                        m_grid.TilesSize.x, m_grid.TilesSize.y),
                                null, tile_location, null);
                    }
                }

            }
        } catch (Exception e) {
            K_log.e(e.toString());
        }
    }

    /**
     * Places one tile exactly where AssemleBitmapForScreen would, without clearing the canvas; a
     * tile with a null bitmap draws nothing.
     */
    public void DrawTileOnScreenBitmap(Canvas c, K3_Scale s, MapTile tile) {
        if (c == null) {
            return;
        }
        if (tile == null) {
            return;
        }

        try {
            int t__x = m_grid.TilesSize.x * (tile.m_Index.x - m_TL_TI.Index.x)
                    - m_TL_TI.Offset.x;
            int t__y = c.getHeight()
                    - m_grid.TilesSize.y
                    * (tile.m_Index.y - m_BR_TI.Index.y)
                    - m_BR_TI.Offset.y;

            Rect tile_location = new Rect(t__x, t__y, t__x
                    + m_grid.TilesSize.x, t__y + m_grid.TilesSize.y);

            if (s.ContainsTile(tile.m_Index.x, tile.m_Index.y) == false) {
                c.drawBitmap(m_loading_, null, tile_location, null);
            } else if (tile.m_bmp != null) {
                c.drawBitmap(
                        ResizeIfNecessary(tile.m_bmp, m_grid.TilesSize.x,
                                m_grid.TilesSize.y), null, tile_location, null);
            }
        } catch (Exception e) {
            K_log.e(e.toString());
        }
    }

    /**
     * Builds a new ARGB_8888 bitmap on every call. The scale is applied about the target centre
     * and the source is drawn centred on it. A 128x128 tile going into 256x256 is drawn at 64,
     * spanning 64..192, and doubling about 128 stretches it to 0..256.
     */
    private Bitmap ResizeIfNecessary(Bitmap bmp, int necessaryWidth,
                                     int necessaryHeight) {
        Bitmap temp;
        temp = Bitmap.createBitmap(necessaryWidth, necessaryHeight,
                Bitmap.Config.ARGB_8888);

        float ResizeX = (float) necessaryWidth / (float) bmp.getWidth();
        float ResizeY = (float) necessaryHeight / (float) bmp.getHeight();

        float px = necessaryWidth / 2.0F;
        float py = necessaryHeight / 2.0F;

        Matrix m = new Matrix();
        m.setScale(ResizeX, ResizeY, px, py);
        Canvas c = new Canvas(temp);
        c.setMatrix(m);
        px = px - bmp.getWidth() / 2;
        py = py - bmp.getHeight() / 2;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        c.drawBitmap(bmp, px, py, paint);
        return temp;
    }

}
