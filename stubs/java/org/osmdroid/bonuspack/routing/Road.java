// Stand-in for osmbonuspack's Road (not served by any registry): a route as a list of points.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class Road {
    public static final int STATUS_OK = 0;
    public static final int STATUS_INVALID = -1;

    public int mStatus = STATUS_INVALID;
    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<>();
}
