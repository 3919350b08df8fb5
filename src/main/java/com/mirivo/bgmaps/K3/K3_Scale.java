/*
 * Describes one tile scale: a geographic bound split into a grid of fixed-size tiles, with
 * conversions between coordinates, pixels and tile positions. Both constructors derive degrees per
 * pixel and pixels per degree on each axis from the bound and the grid. They also derive an
 * approximate meters-per-pixel figure that classifies the scale as city level. The ByteBuffer
 * constructor reads the record that AsBytes writes, and FakeK3_Scale builds a resized copy that
 * names its source alias.
 */
package com.mirivo.bgmaps.K3;

import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;

import com.mirivo.bgmaps.Definitions.K_ByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class K3_Scale {
	public final String Alias;
	private final DoubleRect GeoBound; // запис
	public final String OriginalAlias; // запис
	public final boolean Fake; // запис
	public final double ResizingKoef; // запис
	public final Point TilesCount; // запис
	public final Point TilesSize; // запис
	public final double MPP_Innacurate;
	private final String Name;
	private final Rect m_TilesBound;
	private final double CoordPerPixelX;
	private final double CoordPerPixelY;
	private final double PPDX;
	private final double PPDY;
	private static final double MPP_border = 10;

	/**
	 * Reads fields in AsBytes order: the four bound doubles, tile size, tile count, then Alias,
	 * Name and OriginalAlias, each as a length plus bytes, then Fake as an int and the resizing
	 * factor.
	 */
	public K3_Scale(ByteBuffer bb) {
		bb.getInt(); // обща дължина на записа
		GeoBound = new DoubleRect(bb.getDouble(), bb.getDouble(), bb.getDouble(), bb.getDouble());
		TilesSize = new Point(bb.getInt(), bb.getInt());
		TilesCount = new Point(bb.getInt(), bb.getInt());

		int length = bb.getInt();
		byte[] b = new byte[length];
		bb.get(b);
		Alias = K_ByteBuffer.BytesToString(b);

		length = bb.getInt();
		b = new byte[length];
		bb.get(b);
		Name = K_ByteBuffer.BytesToString(b);

		length = bb.getInt();
		b = new byte[length];
		bb.get(b);
		OriginalAlias = K_ByteBuffer.BytesToString(b);

		Fake = bb.getInt() == 1;
		ResizingKoef = bb.getDouble();

		// Example: a bound 2 degrees wide with 4 tiles of 256 pixels gives 1024 pixels, so 1/512
		// degree per pixel and PPDX of 512.
		CoordPerPixelX = (GeoBound.Right - GeoBound.Left) / (TilesCount.x * TilesSize.x);
		CoordPerPixelY = (GeoBound.Top - GeoBound.Bottom) / (TilesCount.y * TilesSize.y);
		PPDX = (TilesCount.x * TilesSize.x) / (GeoBound.Right - GeoBound.Left);
		PPDY = (TilesCount.y * TilesSize.y) / (GeoBound.Top - GeoBound.Bottom);
		// Tiles are numbered from 1; Rect.contains includes left and top but excludes right and
		// bottom, so valid x runs 1 to TilesCount.x.
		m_TilesBound = new Rect(1, 1, TilesCount.x + 1, TilesCount.y + 1);
		MPP_Innacurate = ApproximateMetersPerPixelX();
	}

	public K3_Scale(DoubleRect GeoBound_, String Alias_, String Name_, Point TileCounts, Point TileSize_, String OriginalAlias_, boolean Fake_, double ResizingKoef_) {
		GeoBound = GeoBound_;
		Alias = Alias_;
		Name = Name_;
		TilesSize = TileSize_;
		TilesCount = TileCounts;
		CoordPerPixelX = (GeoBound.Right - GeoBound.Left) / (TileCounts.x * TileSize_.x);
		CoordPerPixelY = (GeoBound.Top - GeoBound.Bottom) / (TileCounts.y * TileSize_.y);
		PPDX = (TileCounts.x * TileSize_.x) / (GeoBound.Right - GeoBound.Left);
		PPDY = (TileCounts.y * TileSize_.y) / (GeoBound.Top - GeoBound.Bottom);
		m_TilesBound = new Rect(1, 1, TileCounts.x + 1, TileCounts.y + 1);
		OriginalAlias = OriginalAlias_;
		Fake = Fake_;
		ResizingKoef = ResizingKoef_;
		MPP_Innacurate = ApproximateMetersPerPixelX();
	}

	public static K3_Scale FakeK3_Scale(K3_Scale OriginalScale, double ResizingKoef_) {
		// The bound and tile count stay the same, so only the pixel density changes; for example
		// 256 × 0.7 = 179.2 truncates to 179.
		double new_TileSizeX = OriginalScale.TilesSize.x * ResizingKoef_;
		double new_TileSizeY = OriginalScale.TilesSize.y * ResizingKoef_;
		Point TileSize_ = new Point((int) (new_TileSizeX), (int) (new_TileSizeY));
		return new K3_Scale(OriginalScale.GeoBound, OriginalScale.Alias + "_fake", OriginalScale.Name + "_resized", OriginalScale.TilesCount, TileSize_, OriginalScale.Alias, true,
				ResizingKoef_);
	}

	public boolean ContainsTile(int x, int y) {
		return m_TilesBound.contains(x, y);
	}

	public byte[] AsBytes() {
		byte[] ts1 = K_ByteBuffer.StringToBytes(Alias);
		byte[] ts2 = K_ByteBuffer.StringToBytes(OriginalAlias);
		byte[] ts3 = K_ByteBuffer.StringToBytes(Name);
		// Fixed fields take 4 + 4×8 + 4×4 + 3×4 + 4 + 8 = 76 bytes, plus the three string lengths;
		// Name is written before OriginalAlias to match the reading order.
		int AllLenght = 4 + 8 + 8 + 8 + 8 + 4 + 4 + 4 + 4 + 4 + ts1.length + 4 + ts3.length + 4 + ts2.length + 4 + 8;
		ByteBuffer bb = ByteBuffer.allocate(AllLenght);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.putInt(AllLenght);
		bb.putDouble(GeoBound.Left);
		bb.putDouble(GeoBound.Top);
		bb.putDouble(GeoBound.Right);
		bb.putDouble(GeoBound.Bottom);
		bb.putInt(TilesSize.x);
		bb.putInt(TilesSize.y);
		bb.putInt(TilesCount.x);
		bb.putInt(TilesCount.y);
		bb.putInt(ts1.length);
		bb.put(ts1);
		bb.putInt(ts3.length);
		bb.put(ts3);
		bb.putInt(ts2.length);
		bb.put(ts2);
		bb.putInt(Fake ? 1 : 0);
		bb.putDouble(ResizingKoef);

		return bb.array();
	}
	
	public Point CoordToPixels(K3_DPoint Coord) {
		// Pixels count from the Left and Bottom edges; the int cast truncates toward zero, so
		// points just left of or below the bound also map to pixel 0.
		int X = (int) ((Coord.X - GeoBound.Left) / CoordPerPixelX);
		int Y = (int) ((Coord.Y - GeoBound.Bottom) / CoordPerPixelY);
		return new Point(X, Y);
	}

	/**
	 * Writes into the caller's Point instead of allocating one.
	 */
	public Point CoordToPixels(K3_DPoint Coord, Point OutPoint) {
		int X = (int) ((Coord.X - GeoBound.Left) / CoordPerPixelX);
		int Y = (int) ((Coord.Y - GeoBound.Bottom) / CoordPerPixelY);
		OutPoint.x = X;
		OutPoint.y = Y;
		return OutPoint;
	}

	public K3_DPoint PixelsToCoord(Point Pixels) {
		return new K3_DPoint(GeoBound.Left + Pixels.x * CoordPerPixelX, GeoBound.Bottom + Pixels.y * CoordPerPixelY);
	}

	public Position_TileInfo PixelsToTileAndOffset(Point Pixels) {
		int OffsetXFromTile;
		int TileX;
		// Example with 256-pixel tiles: x = 300 gives tile 2, offset 44; x = -10 gives floorDiv
		// -1, so tile 0 and offset 246.
		if (Pixels.x >= 0) {
			OffsetXFromTile = (Pixels.x % TilesSize.x);
			TileX = (Pixels.x / TilesSize.x) + 1;
		} else {
			OffsetXFromTile = Math.floorMod(Pixels.x, TilesSize.x);
			TileX = Math.floorDiv(Pixels.x, TilesSize.x) + 1;
		}
		int OffsetYFromTile;
		int TileY;
		// Y offsets count back from the tile's far edge: y = 300 gives tile 2, offset 256 - 44 =
		// 212; y = 0 gives tile 1, offset 256; y = -10 gives tile 0, offset 10.
		if (Pixels.y >= 0) {
			OffsetYFromTile = TilesSize.y - (Pixels.y % TilesSize.y);
			TileY = (Pixels.y / TilesSize.y) + 1;
		} else {
			OffsetYFromTile = Math.abs((Pixels.y % TilesSize.y));
			TileY = (Pixels.y / TilesSize.y);
		}
		return new Position_TileInfo(Pixels, new Point(TileX, TileY), new Point(OffsetXFromTile, OffsetYFromTile));
	}

	private double ApproximateMetersPerPixelX() {
		float[] results = new float[] { 0 };
		Location.distanceBetween(42, 22, 42, 23, results); // разстояние за един градус дължина при ширина 42
		// Meters per one degree of longitude divided by pixels per degree; the fixed latitude
		// makes the figure approximate, and the Y axis is not considered.
		return (results[0] / PPDX);
	}

	public K3_DPoint GetCoordsOffsettingPix(K3_DPoint Coord, Point OffsetInPixels) {
		// The pixel offset is converted to degrees with each axis's own scale before adding.
		double XPLusOffset = Coord.X + OffsetInPixels.x * CoordPerPixelX;
		double YPLusOffset = Coord.Y + OffsetInPixels.y * CoordPerPixelY;
		return new K3_DPoint(XPLusOffset, YPLusOffset);
	}

	public boolean IsCityScale() {
		// City level means under 10 approximate meters per pixel.
		return MPP_Innacurate < MPP_border;
	}
}
