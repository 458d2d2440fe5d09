// Dispatch-server stand-in: answers to the map's messages (taxis, unit details, addresses, categories, routes).
package standin.dispatch;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

class MapMessages {
    static final double ADDRESS_RADIUS = 3000; // metres: no named point farther than this is an address

    static void register() {
        // read by GetData.fromJsonArray: every unit, Title = unit id, Status as the map colours it (0 free, 2 busy),
        // IdAlternateHost = its company's host (ekstra mode: GetAllAvailableUnits from the intermediate host)
        DispatchServer.Handler units = body -> {
            JSONArray array = new JSONArray();
            for (State.Unit u : State.units)
                array.put(new JSONObject().put("Title", String.valueOf(u.id)).put("Lat", u.lat).put("Lon", u.lon)
                        .put("Imsi", u.phone).put("Status", u.status).put("Bearing", u.heading).put("IdAlternateHost", u.host));
            return array;
        };
        DispatchServer.register("GetData", units);
        DispatchServer.register("GetAllAvailableUnits", units);
        DispatchServer.register("GetAdminData", units);

        DispatchServer.register("GetAvailableTaxiNumber", body -> {
            int free = 0;
            for (State.Unit u : State.units) if (State.free(u)) free++;
            return new JSONObject().put("Free", free);
        });

        // AverageRating: the mean of the ratings the unit's rides got, 0 when none
        DispatchServer.register("GetInformationAboutUnit", body -> {
            State.Unit u = State.unit(body.getInt("unitId"));
            double sum = 0;
            int n = 0;
            for (State.Order o : State.orders) if (o.unit == u && o.rating > 0) { sum += o.rating; n++; }
            return new JSONObject().put("UnitCode", u.code).put("DriverName", u.driver).put("CarPlate", u.plate)
                    .put("Base64EncodedImage", picture(u)).put("AverageRating", n == 0 ? 0 : sum / n);
        });

        DispatchServer.register("GetDriverImage", body ->
                new JSONObject().put("Base64Image", picture(State.unit(body.getInt("unitId")))));

        // the named points within ADDRESS_RADIUS, nearest first
        DispatchServer.register("GetNearestAddress", body -> {
            double lat = body.getDouble("lat"), lon = body.getDouble("lon");
            List<JSONObject> near = addresses(lat, lon, s -> State.meters(lat, lon, s.lat, s.lon) <= ADDRESS_RADIUS);
            if (State.host == 0 && !near.isEmpty()) EkstraMessages.serving(near.get(0), lat, lon); // as the ekstra ws host
            return new JSONArray(near);
        });

        DispatchServer.register("RequestCategories", body -> new JSONObject()
                .put("DriverCategories", new JSONArray().put("Non-smoker").put("Speaks English"))
                .put("VehicleCategories", new JSONArray().put("Sedan").put("Estate").put("Van").put("Pets allowed")));

        // a straight road: a point about every 100 m from the start to the end
        DispatchServer.register("GetRouteBetweenPoints", body -> {
            double lat1 = body.getDouble("startLat"), lon1 = body.getDouble("startLon");
            double lat2 = body.getDouble("endLat"), lon2 = body.getDouble("endLon");
            int steps = Math.max(1, (int) (State.meters(lat1, lon1, lat2, lon2) / 100));
            JSONArray points = new JSONArray();
            for (int i = 0; i <= steps; i++)
                points.put(new JSONObject().put("Lat", lat1 + (lat2 - lat1) * i / steps).put("Lon", lon1 + (lon2 - lon1) * i / steps));
            return points;
        });
    }

    /** The named points of streets.csv that pass the test, as addresses, nearest to lat/lon first. */
    static List<JSONObject> addresses(double lat, double lon, Predicate<State.Street> test) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (State.Street s : State.streets)
            if (test.test(s)) found.add(new JSONObject().put("Id", s.id).put("Street", s.name).put("Lat", s.lat).put("Lon", s.lon)
                    .put("Distance", (int) Math.round(State.meters(lat, lon, s.lat, s.lon))));
        found.sort((a, b) -> a.optInt("Distance") - b.optInt("Distance"));
        return found;
    }

    /** The driver's picture: a small PNG in a colour of its own for each unit. */
    static String picture(State.Unit u) throws Exception {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) image.setRGB(x, y, u.id * 0x2F5A7B & 0xFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
