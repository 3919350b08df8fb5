/*
 * Holds the inputs of a route request: the begin and end points, car or public transport, a speed
 * preference and a transfer range, plus checks on whether the points can be used.
 */
package com.mirivo.bgmaps.routing;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K_String;

public class RouteParams {
    public final boolean PassClosed, Fast;
    public boolean Car;
    public RoutePoint Begin, End;
    public final int MinTransfers, MaxTransfers;

    public RouteParams(RoutePoint begin, RoutePoint end, boolean fast, boolean car, int minTransfers, int maxTransfers) {
        Begin = begin;
        End = end;
        Fast = fast;
        // PassClosed has no constructor parameter and is final, so it is false in every instance.
        PassClosed = false;
        Car = car;
        MinTransfers = minTransfers;
        MaxTransfers = maxTransfers;
    }

    public static RouteParams Invalid() {
        return new RouteParams(new RoutePoint(), new RoutePoint(), true, true, 0, 3);
    }

    /**
     * Checks only coordinates, so a point with a name but an empty location fails here; ValidBegin
     * and ValidEnd also require a non-empty name.
     */
    public static boolean InvalidParams(RouteParams p) {
        return p == null ||
                K3_DPoint.IsNullOrEmpty(p.Begin.Point) ||
                K3_DPoint.IsNullOrEmpty(p.End.Point);
    }

    public boolean ValidBegin() {
        return !K_String.IsNullOrEmpty(this.Begin.Name) && !K3_DPoint.IsNullOrEmpty(this.Begin.Point);
    }

    public boolean ValidEnd() {
        return !K_String.IsNullOrEmpty(this.End.Name) && !K3_DPoint.IsNullOrEmpty(this.End.Point);
    }
}
