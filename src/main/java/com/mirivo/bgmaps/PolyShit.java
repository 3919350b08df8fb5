package com.mirivo.bgmaps;

import com.mirivo.bgmaps.K3.DoubleRect;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.POI.POI_Extended;
import com.mirivo.bgmaps.POI.ShapeConfig;

import java.util.ArrayList;

/**
 * Fixed set of polygon-shaped POI_Extended entries in region "sofia": the blue and green parking
 * zones around the centre, the twin of VeloShit.
 */
public class PolyShit
{

  /**
   * Filled only by the constructor. Callers get copies through GetCopy.
   */
  private final ArrayList<POI_Extended>	list = new ArrayList<POI_Extended>();

  /**
   * Each POLYGON is WKT with x (about 23) before y (about 42) and a closed outer ring; the point of
   * an entry lies inside its zone.
   */
  public PolyShit()
  {
    final ShapeConfig blue = new ShapeConfig(ShapeConfig._PGN_BORDER_ALPHA, 0x0000FF, ShapeConfig._PGN_BORDER_WIDTH, ShapeConfig._PGN_FILL_ALPHA, 0x0000FF, ShapeConfig._PGN_BORDER_WIDTH);
    final ShapeConfig green = new ShapeConfig(ShapeConfig._PGN_BORDER_ALPHA, 0x00A000, ShapeConfig._PGN_BORDER_WIDTH, ShapeConfig._PGN_FILL_ALPHA, 0x00A000, ShapeConfig._PGN_BORDER_WIDTH);

    list.add(new POI_Extended(123456789, 1, "", "Синя зона", "", "",
                              new K3_DPoint(23.323, 42.6965), "sofia", blue,
                              "POLYGON ((23.311 42.692,23.313 42.701,23.323 42.704,23.333 42.700,23.335 42.693,23.325 42.689,23.311 42.692))",
                              new DoubleRect(23.311, 42.704, 23.335, 42.689),
                              ShapeConfig._SHAPE_TYPE_POLYGON));

    list.add(new POI_Extended(123456789, 2, "", "Зелена зона север", "", "",
                              new K3_DPoint(23.323, 42.7075), "sofia", green,
                              "POLYGON ((23.313 42.701,23.310 42.709,23.323 42.712,23.336 42.708,23.333 42.700,23.323 42.704,23.313 42.701))",
                              new DoubleRect(23.310, 42.712, 23.336, 42.700),
                              ShapeConfig._SHAPE_TYPE_POLYGON));

    list.add(new POI_Extended(123456789, 3, "", "Зелена зона юг", "", "",
                              new K3_DPoint(23.324, 42.6865), "sofia", green,
                              "POLYGON ((23.311 42.692,23.325 42.689,23.335 42.693,23.337 42.684,23.324 42.680,23.309 42.684,23.311 42.692))",
                              new DoubleRect(23.309, 42.693, 23.337, 42.680),
                              ShapeConfig._SHAPE_TYPE_POLYGON));
  }


  /**
   * Returns a new list of entries made with the POI_Extended copy constructor.
   */
  public ArrayList<POI_Extended> GetCopy()
  {
    ArrayList<POI_Extended> r = new ArrayList<POI_Extended>(list.size());
    for (final POI_Extended o : list)
      r.add(new POI_Extended(o));

    return r;
  }
}
