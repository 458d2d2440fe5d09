// Stand-in for osmbonuspack's Road (not served by any registry): a route as a list of points.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class Road {
    public static final int STATUS_OK = 0;

    public int mStatus = -1; // STATUS_OK once there is a road
    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<>();
}
