// Dispatch-server stand-in: the address search by name over the named points of streets.csv.
package standin.dispatch;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class SearchMessages {
    static void register() {
        // read by GetNearestAddressByNameResponseArray: the points whose street contains the name
        // (any case), nearest to lat/lon first
        DispatchServer.register("GetNearestAddressByName", body -> {
            String name = body.getString("name").toLowerCase(Locale.ROOT);
            double lat = body.getDouble("lat"), lon = body.getDouble("lon");
            List<JSONObject> found = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get("stubs/server/streets.csv"), StandardCharsets.UTF_8)) {
                if (line.startsWith("#") || line.isBlank()) continue;
                String[] f = line.split(",");
                if (!f[1].toLowerCase(Locale.ROOT).contains(name)) continue;
                double pLat = Double.parseDouble(f[2]), pLon = Double.parseDouble(f[3]);
                found.add(new JSONObject().put("Id", Integer.parseInt(f[0])).put("Street", f[1]).put("Lat", pLat)
                        .put("Lon", pLon).put("Distance", (int) Math.round(State.meters(lat, lon, pLat, pLon))));
            }
            found.sort((a, b) -> a.optInt("Distance") - b.optInt("Distance"));
            return new JSONArray(found);
        });
    }
}
