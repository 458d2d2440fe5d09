// Dispatch-server stand-in: answers to the account messages.
package standin.dispatch;

import org.json.JSONArray;
import org.json.JSONObject;

class AccountMessages {
    static void register() {
        // read by UserHasCompanyOrdersResponse
        DispatchServer.register("UserHasCompanyOrders", body -> {
            State.User user = State.user(body.optString("email"));
            return new JSONObject().put("UserHasCompanyOrders", user != null && user.company);
        });

        // read by GetOrderHistory.fromJsonArray; nothing for wrong credentials
        DispatchServer.register("GetAppUserHistory", body -> {
            JSONArray history = new JSONArray();
            if (State.login(body.optString("email"), body.optString("password")) != 0) return history;
            State.User user = State.user(body.optString("email"));
            for (State.Order o : State.orders) {
                if (o.user != user) continue;
                // Status as HistoryAdapter names it: 1 searching, 2 taxi coming, 3 in car, 4 done,
                // 5 cancelled, 7 no customer, 8 unhandled
                history.put(new JSONObject()
                        .put("Status", o.cancelType == 2 ? 7 : o.cancelType == 3 ? 8 : o.cancelType != 0 ? 5 : new int[]{1, 2, 2, 3, 4, 4}[o.step])
                        .put("Street", o.address)
                        .put("DispatchAt", "/Date(" + o.bookAt + ")/")
                        .put("UnitCode", o.unit != null ? o.unit.code : "")
                        .put("Fare", o.fare));
            }
            return history;
        });
    }
}
