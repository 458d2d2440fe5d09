// Dispatch-server stand-in: the address search by name over the named points of streets.csv.
package standin.dispatch;

import java.util.Locale;

import org.json.JSONArray;

class SearchMessages {
    static void register() {
        // read by GetNearestAddressByNameResponseArray: the points whose street contains the name
        // (any case), nearest to lat/lon first
        DispatchServer.register("GetNearestAddressByName", body -> {
            String name = body.getString("name").toLowerCase(Locale.ROOT);
            return new JSONArray(MapMessages.addresses(body.getDouble("lat"), body.getDouble("lon"),
                    s -> s.name.toLowerCase(Locale.ROOT).contains(name)));
        });
    }
}
