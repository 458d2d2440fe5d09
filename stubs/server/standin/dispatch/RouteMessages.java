// Dispatch-server stand-in: answers to the tariff, distance and driving-time messages.
package standin.dispatch;

import org.json.JSONObject;

class RouteMessages {
    static void register() {
        // read by HelperMethods.getDefaultTariff, inside "d"
        DispatchServer.register("GetDefaultTariff", body -> DispatchServer.d(new JSONObject()
                .put("IdTariff", 1)
                .put("TariffName", "Default")
                .put("PriceKm", State.priceKm(State.host))
                .put("StartFee", State.startFee(State.host))
                .put("WaitTimeHour", State.waitTimeHour)
                .put("IsDefault", true)));

        // read by HelperMethods.getNearestTaxiTime: seconds from the start to the closest of up to
        // five points ("" = unused), 0 when none is given
        DispatchServer.register("GetClosestPointDrivingTime", body -> {
            double startLat = body.getDouble("startLat"), startLon = body.getDouble("startLon");
            double best = -1;
            for (int i = 1; i <= 5; i++) {
                if (body.optString("lat" + i).isEmpty()) continue;
                double m = State.meters(startLat, startLon, body.getDouble("lat" + i), body.getDouble("lon" + i));
                if (best < 0 || m < best) best = m;
            }
            return DispatchServer.d(best < 0 ? 0 : State.seconds(best));
        });

        // HelperMethods reads it inside "d", GetRouteSummaryBetweenPointsResponse at the top level
        DispatchServer.register("GetRouteSummaryBetweenPoints", body -> {
            String start = body.getString("startLat") + "," + body.getString("startLon");
            String end = body.getString("endLat") + "," + body.getString("endLon");
            double m = State.meters(body.getDouble("startLat"), body.getDouble("startLon"),
                    body.getDouble("endLat"), body.getDouble("endLon"));
            JSONObject summary = new JSONObject().put("StartPoint", start).put("EndPoint", end)
                    .put("TotalTime", State.seconds(m)).put("TotalDistance", (int) Math.round(m));
            return DispatchServer.d(summary).put("TotalTime", State.seconds(m)).put("TotalDistance", (int) Math.round(m));
        });
    }
}
