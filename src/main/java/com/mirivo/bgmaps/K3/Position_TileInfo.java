/*
 * Bundles a position, a tile index and an offset as three Point values behind final fields; the
 * Point objects themselves stay mutable.
 */
package com.mirivo.bgmaps.K3;

import android.graphics.Point;

public class Position_TileInfo {
    public final Point Position; // Позиция
    public final Point Index; // Индекс
    public final Point Offset; // Отместване

    public Position_TileInfo(Point position, Point index, Point offset) {
        this.Position = position;
        this.Index = index;
        this.Offset = offset;
    }
}
