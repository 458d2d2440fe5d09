// Stand-in for osmbonuspack's RoadManager (not served by any registry): routing API and overlay.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;

public abstract class RoadManager {

    public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

    public static Polyline buildRoadOverlay(Road road) {
        Polyline polyline = new Polyline();
        // The library styles this line blue with width 5, while this stub keeps the Polyline
        // defaults.
        polyline.setPoints(road.mRouteHigh);
        return polyline;
    }
}
