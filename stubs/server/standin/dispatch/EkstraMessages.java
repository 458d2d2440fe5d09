// Dispatch-server stand-in: answers to the Ekstra-mode messages (registration, the company hosts).
package standin.dispatch;

import org.json.JSONArray;
import org.json.JSONObject;

class EkstraMessages {
    static void register() {
        // one EkstraIdAppUser per device
        DispatchServer.register("AddAnonymousAppUserLocallyForEkstra", body ->
                new JSONObject().put("EkstraIdAppUser", State.ekstraId(body.getString("imei"))));

        // the account is kept here too when new
        DispatchServer.register("AddAppUserLocallyForEkstra", body -> {
            if (State.user(body.getString("email")) == null)
                State.addUser(body.getString("email"), body.getString("password"), body.optString("name"),
                        body.optString("surname"), body.optString("phone"));
            return new JSONObject().put("Success", true);
        });
    }

    /** The ekstra ws host's nearest address also names the company hosts, the one whose free taxi is nearest to the point, and its tariff. */
    static void serving(JSONObject address, double lat, double lon) throws Exception {
        JSONArray hosts = new JSONArray();
        for (int id = 1; id < State.hosts.length; id++)
            hosts.put(new JSONObject().put("IdAlternateHost", id).put("ConnectionUrl", State.hosts[id]).put("IsEnabled", true));
        State.Unit nearest = State.nearestFreeUnit(lat, lon, 0);
        int id = nearest != null ? nearest.host : 0; // no taxi free: no company host named, the app keeps its current one
        address.put("AlternateHosts", hosts).put("IdAlternateHost", id)
                .put("CompanyTariff", new JSONObject().put("PriceKm", State.priceKm(id)).put("StartFee", State.startFee(id)));
    }
}
