// Stand-in for osmbonuspack's OSRMRoadManager: the OSRM server can't be had, so the road joins the waypoints straight.
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class OSRMRoadManager extends RoadManager {

    public OSRMRoadManager(Context context) {
    }

    /** A road needs at least two waypoints; otherwise its status is not STATUS_OK. */
    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        Road road = new Road();
        if (waypoints.size() >= 2) {
            road.mRouteHigh = new ArrayList<>(waypoints);
            road.mStatus = Road.STATUS_OK;
        }
        return road;
    }
}
