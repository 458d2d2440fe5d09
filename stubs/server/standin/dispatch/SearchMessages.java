// Dispatch-server stand-in: the address search by name over the named points of streets.csv, and Google's Places
// autocomplete (GoogleAutocomplete, at R.string.google_autocomplete_host) over the same points.
package standin.dispatch;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class SearchMessages {
    static void register() {
        // read by GetNearestAddressByNameResponseArray: the points whose street contains the name
        // (any case), nearest to lat/lon first
        DispatchServer.register("GetNearestAddressByName", body -> {
            String name = body.getString("name").toLowerCase(Locale.ROOT);
            return new JSONArray(MapMessages.addresses(body.getDouble("lat"), body.getDouble("lon"),
                    s -> s.name.toLowerCase(Locale.ROOT).contains(name)));
        });

        // read by PlaceJSONParser: the points whose street contains the input (any case), nearest to
        // location ("lat,lon") first; none for an unknown name
        DispatchServer.register(DispatchServer.PLACES, body -> {
            String input = body.getString("input").toLowerCase(Locale.ROOT);
            String[] at = body.getString("location").split(",");
            JSONArray predictions = new JSONArray();
            for (JSONObject a : MapMessages.addresses(Double.parseDouble(at[0]), Double.parseDouble(at[1]),
                    s -> s.name.toLowerCase(Locale.ROOT).contains(input)))
                predictions.put(new JSONObject().put("description", a.get("Street")).put("place_id", a.get("Id"))
                        .put("structured_formatting", new JSONObject().put("main_text", a.get("Street"))));
            // Unlike Google's Places autocomplete, this reply has no "status" field and checks no
            // API key.
            return new JSONObject().put("predictions", predictions);
        });
    }
}
