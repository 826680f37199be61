/*
 * Stand-in for the osmdroid bonuspack RoadManager (the bonuspack is served by no registry): turns
 * a Road into a line overlay. Only the members that the app calls.
 */
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.util.GeoPoint;

public class RoadManager {

    public static Polyline buildRoadOverlay(Road road, int color, float width, Context context) {
        Polyline polyline = new Polyline(context, color, width);
        for (GeoPoint point : road.mRouteHigh) {
            polyline.addPoint(point);
        }
        return polyline;
    }
}
