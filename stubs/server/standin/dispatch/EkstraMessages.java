// Dispatch-server stand-in: answers to the Ekstra-mode registration messages.
package standin.dispatch;

import org.json.JSONObject;

class EkstraMessages {
    static void register() {
        // one EkstraIdAppUser per device
        DispatchServer.register("AddAnonymousAppUserLocallyForEkstra", body ->
                new JSONObject().put("EkstraIdAppUser", State.ekstraId(body.getString("imei"))));

        // the account, kept here too when new, is linked to the device's EkstraIdAppUser
        DispatchServer.register("AddAppUserLocallyForEkstra", body -> {
            State.User user = State.user(body.getString("email"));
            if (user == null)
                user = State.addUser(body.getString("email"), body.getString("password"), body.optString("name"),
                        body.optString("surname"), body.optString("phone"));
            user.ekstraId = body.getInt("ekstraIdAppUser");
            return new JSONObject().put("Success", true);
        });
    }
}
