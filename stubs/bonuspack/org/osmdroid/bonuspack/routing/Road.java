/*
 * Stand-in for the osmdroid bonuspack Road (the bonuspack is served by no registry): the points
 * of a route. Only the members that the app calls.
 */
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class Road {

    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<GeoPoint>();
}
