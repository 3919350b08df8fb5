/*
 * Holds a fixed, hard-coded set of Sofia polyline shapes and hands out copies of them. The
 * constructor builds one ShapeConfig, then appends eighteen POI_Extended entries, each with an
 * index from 1 to 18, a name string, a start point, the string "sofia", a LINESTRING geometry in
 * well-known text and a bounding rectangle. Nothing is read from files or the network, so every
 * construction yields the same set. The stored list is private and GetCopy is the only public way
 * to read it; it returns a new list of new entries.
 */
package com.mirivo.bgmaps;

import com.mirivo.bgmaps.K3.DoubleRect;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.POI.POI_Extended;
import com.mirivo.bgmaps.POI.ShapeConfig;

import java.util.ArrayList;

/**
 * Each construction rebuilds every entry and its ShapeConfig from literals, so two VeloShit
 * objects share no POI_Extended objects. All eighteen entries and their geometry strings are
 * allocated up front, so holding one instance and copying from it avoids repeating that work per
 * request. Every entry passes the same first argument 123456790, the string "sofia", the same
 * ShapeConfig object and ShapeConfig._SHAPE_TYPE_POLYLINE, so entries differ only in index, name,
 * start point and line string.
 */
public class VeloShit
{

  /**
   * Filled only by the constructor, in the order the entries are added, so position k holds the
   * entry with index k + 1; no shown method later adds, removes or replaces entries.
   */
  private final ArrayList<POI_Extended>	list = new ArrayList<POI_Extended>();

  /**
   * Each entry's K3_DPoint is the first vertex of its LINESTRING: entry 1 uses (23.319094,
   * 42.688915) and its text starts "23.319094 42.688915". Vertices are written as x and y
   * separated by a space, the same order as the K3_DPoint arguments, with commas between vertices;
   * lines range from two vertices (entry 15) to nineteen (entry 12). Every entry gets the
   * DoubleRect (23.31889, 42.694843, 23.320787, 42.688915), which is entry 1's extent: smallest x,
   * largest y, largest x, smallest y.
   */
  public VeloShit()
  {
    // <ShapeConfig>
    // <Color value="144" />
    // <Thickness value="8" />
    // </ShapeConfig>
    
    final ShapeConfig shapeConfig = new ShapeConfig(ShapeConfig._PLINE_BORDER_ALPHA, 0xFF00CC, ShapeConfig._PLINE_BORDER_WIDTH, ShapeConfig._PLINE_BORDER_ALPHA, 0xFF00CC, 0xC);
    
    // -------------  POI 1
    list.add(new POI_Extended(123456790,
                              1, 
                              "" ,
                              "бул. Витоша",
                              "", 
                              "", 
                              new K3_DPoint(23.319094, 42.688915), 
                              "sofia", 
                              shapeConfig,
                              "LINESTRING (23.319094 42.688915,23.318996 42.689102,23.320787 42.694832,23.320639 42.694843,23.318890 42.689064)",
                              new DoubleRect(23.31889, 42.694843, 23.320787, 42.688915), 
                              ShapeConfig._SHAPE_TYPE_POLYLINE));
    
 // -------------  POI 2
    list.add(new POI_Extended(123456790,
                              2, 
                              "" ,
                              "НДК 1",
                              "", 
                              "", 
                              new K3_DPoint(23.321604, 42.688637), 
                              "sofia", 
                              shapeConfig,
                              "LINESTRING (23.321604 42.688637,23.321142 42.686691,23.320997 42.686016,23.320053 42.685593,23.319822 42.683689,23.320417 42.681915,23.320595 42.681927,23.320541 42.682224,23.320328 42.682407,23.318192 42.681686)",
                              new DoubleRect(23.31889, 42.694843, 23.320787, 42.688915), 
                              ShapeConfig._SHAPE_TYPE_POLYLINE));
    
 // -------------  POI 3
    
    list.add(new POI_Extended(123456790,
                              3, 
                              "" ,
                              "НДК 2",
                              "", 
                              "", 
                              new K3_DPoint(23.319872, 42.684341), 
                              "sofia", 
                              shapeConfig,
                              "LINESTRING (23.319872 42.684341,23.319485 42.684185,23.319399 42.683208,23.318851 42.683151,23.318197 42.683285,23.317881 42.683594,23.317827 42.683876,23.317656 42.683918,23.317890 42.685474,23.318218 42.685623,23.318014 42.685970,23.319077 42.688919,23.321562 42.688698)",
                              new DoubleRect(23.31889, 42.694843, 23.320787, 42.688915), 
                              ShapeConfig._SHAPE_TYPE_POLYLINE));
    
  // -------------  POI 4
    
    list.add(new POI_Extended(123456790,
                              4, 
                              "" ,
                              "Южен Парк 1",
                              "", 
                              "", 
                              new K3_DPoint(23.318110, 42.681709), 
                              "sofia", 
                              shapeConfig,
                              "LINESTRING (23.318110 42.681709,23.316999 42.681381,23.316210 42.680809,23.316210 42.680470,23.316650 42.680290,23.316809 42.679863,23.316641 42.678589,23.317900 42.679161,23.319460 42.680740,23.320620 42.681080,23.320431 42.681881)",
                              new DoubleRect(23.31889, 42.694843, 23.320787, 42.688915), 
                              ShapeConfig._SHAPE_TYPE_POLYLINE));
    
  // -------------  POI 5
    
    list.add(new POI_Extended(123456790,
                              5, 
                              "" ,
                              "Южен Парк 2",
                              "", 
                              "", 
                              new K3_DPoint(23.316660, 42.678589), 
                              "sofia", 
                              shapeConfig,
                              "LINESTRING (23.316660 42.678589,23.316179 42.677620,23.315750 42.677250,23.313629 42.676498,23.313379 42.676201,23.312910 42.675919)",
                              new DoubleRect(23.31889, 42.694843, 23.320787, 42.688915), 
                              ShapeConfig._SHAPE_TYPE_POLYLINE));
    
  // -------------  POI 6
    
    list.add(new POI_Extended(123456790,
                              6, 
                              "" ,
                              "бул. Евлоги Георгиев 1",
                              "", 
                              "", 
                              new K3_DPoint(23.321583, 42.683193), 
                              "sofia", 
                              shapeConfig,
                              "LINESTRING (23.321583 42.683193,23.331152 42.686340,23.330797 42.686646,23.330622 42.686504,23.321426 42.683445,23.321587 42.683197)",
                              new DoubleRect(23.31889, 42.694843, 23.320787, 42.688915), 
                              ShapeConfig._SHAPE_TYPE_POLYLINE));
    
    
  // -------------  POI 7
    
    list.add(new POI_Extended(123456790,
                              7, 
                              "" ,
                              "бул. Евлоги Георгиев 2",
                              "", 
                              "", 
                              new K3_DPoint(23.330864, 42.686577), 
                              "sofia", 
                              shapeConfig,
                              "LINESTRING (23.330864 42.686577,23.333679 42.688465,23.334227 42.688847,23.334354 42.688770,23.336876 42.690395,23.336779 42.690460,23.337009 42.690571,23.337320 42.690342)",
                              new DoubleRect(23.31889, 42.694843, 23.320787, 42.688915), 
                              ShapeConfig._SHAPE_TYPE_POLYLINE));
    
     // -------------  POI 8
    
    list.add(new POI_Extended(123456790,
                              8, 
                              "" ,
                              "бул. Евлоги Георгиев 3",
                              "", 
                              "", 
                              new K3_DPoint(23.337601, 42.690784), 
                              "sofia", 
                              shapeConfig,
                              "LINESTRING (23.337601 42.690784,23.337843 42.690643,23.338095 42.690742,23.339832 42.691143,23.339746 42.691322,23.343742 42.692219,23.346081 42.693787,23.346666 42.696056)",
                              new DoubleRect(23.31889, 42.694843, 23.320787, 42.688915), 
                              ShapeConfig._SHAPE_TYPE_POLYLINE));
     
    // -------------  POI 9
    
    list.add(new POI_Extended(123456790,
                              9, 
                              "" ,
                              "бул. Цар Борис III",
                              "", 
                              "", 
                              new K3_DPoint(23.309549, 42.692001), 
                              "sofia", 
                              shapeConfig,
                              "LINESTRING (23.309549 42.692001,23.284719 42.678871,23.272787 42.672173,23.263174 42.666573,23.260792 42.665611)",
                              new DoubleRect(23.31889, 42.694843, 23.320787, 42.688915), 
                              ShapeConfig._SHAPE_TYPE_POLYLINE));
    
     // -------------  POI 10
    
    list.add(new POI_Extended(123456790,
                              10, 
                              "" ,
                              "Ловен парк",
                              "", 
                              "", 
                              new K3_DPoint(23.33732, 42.666092), 
                              "sofia", 
                              shapeConfig,
                              "LINESTRING (23.337320 42.666092,23.331915 42.664608,23.329426 42.664482,23.324297 42.662952)",
                              new DoubleRect(23.31889, 42.694843, 23.320787, 42.688915), 
                              ShapeConfig._SHAPE_TYPE_POLYLINE));
    
    // -------------  POI 11
    
    list.add(new POI_Extended(123456790,
                              11, 
                              "" ,
                              "бул. Гоце Делчев",
                              "", 
                              "", 
                              new K3_DPoint(23.285114, 42.678635), 
                              "sofia", 
                              shapeConfig,
                              "LINESTRING (23.285114 42.678635,23.294289 42.672222,23.300928 42.666729,23.302591 42.665524)",
                              new DoubleRect(23.31889, 42.694843, 23.320787, 42.688915), 
                              ShapeConfig._SHAPE_TYPE_POLYLINE));
    
        // -------------  POI 12
   
    list.add(new POI_Extended(123456790,
                              12, 
                              "" ,
                              "жк. Младост 1",
                              "", 
                              "", 
                              new K3_DPoint(23.376234, 42.650253), 
                              "sofia", 
                              shapeConfig,
                              "LINESTRING (23.376234 42.650253,23.376009 42.650257,23.375408 42.650547,23.374357 42.650257,23.374262 42.649502,23.375237 42.648724,23.374969 42.648449,23.375002 42.647903,23.375387 42.647068,23.375521 42.647015,23.375494 42.646942,23.376406 42.646671,23.377367 42.646172,23.380028 42.642887,23.381208 42.641445,23.381496 42.640896,23.377089 42.640354,23.377119 42.640179,23.375071 42.639946)",
                              new DoubleRect(23.31889, 42.694843, 23.320787, 42.688915), 
                              ShapeConfig._SHAPE_TYPE_POLYLINE));
    
        // -------------  POI 13
    
    list.add(new POI_Extended(123456790,
                              13, 
                              "" ,
                              "жк. Младост 2",
                              "", 
                              "", 
                              new K3_DPoint(23.375109, 42.630154), 
                              "sofia", 
                              shapeConfig,
                              "LINESTRING (23.375109 42.630154,23.378531 42.630650,23.380173 42.630737,23.380493 42.630863,23.380247 42.636478,23.381428 42.638718,23.381718 ,42.639816,23.381493 42.640896)",
                              new DoubleRect(23.31889, 42.694843, 23.320787, 42.688915), 
                              ShapeConfig._SHAPE_TYPE_POLYLINE));
    
     // -------------  POI 14
   
    list.add(new POI_Extended(123456790,
                              14, 
                              "" ,
                              "жк. Младост 3",
                              "", 
                              "", 
                              new K3_DPoint(23.374937, 42.639942), 
                              "sofia", 
                              shapeConfig,
                              "LINESTRING (23.374937 42.639942,23.375044 42.630138,23.375023 42.630138,23.375023 42.630123)",
                              new DoubleRect(23.31889, 42.694843, 23.320787, 42.688915), 
                              ShapeConfig._SHAPE_TYPE_POLYLINE));
    
    
        // -------------  POI 15
    
    list.add(new POI_Extended(123456790,
                              15, 
                              "" ,
                              "бул. Ломско шосе",
                              "", 
                              "", 
                              new K3_DPoint(23.292810, 42.735329), 
                              "sofia", 
                              shapeConfig,
                              "LINESTRING (23.292810 42.735329,23.305389 42.723679)",
                              new DoubleRect(23.31889, 42.694843, 23.320787, 42.688915), 
                              ShapeConfig._SHAPE_TYPE_POLYLINE));
    
   // -------------  POI 16
    
    list.add(new POI_Extended(123456790,
                              16, 
                              "" ,
                              "бул. Акад. Иван Гешов",
                              "", 
                              "", 
                              new K3_DPoint(23.301369, 42.684620), 
                              "sofia", 
                              shapeConfig,
                              "LINESTRING (23.301369 42.684620,23.301132 42.685764,23.300865 42.686378,23.300306 42.686962,23.300306 42.686954,23.300306 42.686962)",
                              new DoubleRect(23.31889, 42.694843, 23.320787, 42.688915), 
                              ShapeConfig._SHAPE_TYPE_POLYLINE));
    
  // -------------  POI 17
    
    list.add(new POI_Extended(123456790,
                              17, 
                              "" ,
                              "бул. Мария Луиза 1",
                              "", 
                              "", 
                              new K3_DPoint(23.310167, 42.715439), 
                              "sofia", 
                              shapeConfig,
                              "LINESTRING (23.310167 42.715439,23.322510 42.710388,23.323990 42.705212)",
                              new DoubleRect(23.31889, 42.694843, 23.320787, 42.688915), 
                              ShapeConfig._SHAPE_TYPE_POLYLINE));
    

    
     // -------------  POI 18
    
    list.add(new POI_Extended(123456790,
                              18, 
                              "" ,
                              "бул. Мария Луиза 2",
                              "", 
                              "", 
                              new K3_DPoint(23.305389, 42.723671), 
                              "sofia", 
                              shapeConfig,
                              "LINESTRING (23.305389 42.723671,23.306980 42.722328,23.308840 42.721329,23.309540 42.721039,23.309870 42.720718,23.310089 42.720360,23.309589 42.715801,23.310167 42.715439)",
                              new DoubleRect(23.31889, 42.694843, 23.320787, 42.688915), 
                              ShapeConfig._SHAPE_TYPE_POLYLINE));
    
  
  }
  
  
  /**
   * Returns a list holding a new POI_Extended built from each stored entry, in the same order.
   * Callers can add, remove, reorder or replace elements of the returned list without touching the
   * stored list, and each call yields a separate list.
   */
  public ArrayList<POI_Extended> GetCopy()
  {
    // Preallocating to list.size() avoids regrowing the backing array while the eighteen entries
    // are appended.
    ArrayList<POI_Extended> r = new ArrayList<POI_Extended>(list.size());
    // Each element is a new object, so assigning a field on a returned entry does not change that
    // field on the stored one.
    for (final POI_Extended o : list)
      r.add(new POI_Extended(o));

    // The constructor always adds eighteen entries, so the result always has eighteen.
    return r;

  }

  
}
