// Dispatch-server stand-in: answers to the dispatcher's (admin build's) messages.
package standin.dispatch;

import org.json.JSONArray;
import org.json.JSONObject;

class AdminMessages {
    static void register() {
        // read by GetActiveVehicles: every unit, with the order it is working on
        DispatchServer.register("GetActiveVehicles", body -> {
            JSONArray vehicles = new JSONArray();
            if (DispatchServer.account(body) == null) return vehicles;
            for (State.Unit u : State.units) {
                int rides = 0;
                for (State.Order o : State.orders) if (o.unit == u && o.step != State.NO_ORDER) rides++;
                vehicles.put(new JSONObject()
                        .put("IdVehicle", u.id)
                        .put("VehicleNumber", Integer.parseInt(u.code))
                        .put("DriverName", u.driver)
                        .put("CurrentAddress", u.order != null ? u.order.address : "")
                        .put("CurrentDestination", u.order != null ? u.order.destinationAddress : "")
                        .put("TargetsInProcessCount", rides)
                        .put("Status", u.status));
            }
            return vehicles;
        });

        // read by GetActiveTargetsByVehicleResponse; Status as GetStatus tells it (1 searching .. 4 done)
        DispatchServer.register("GetActiveTargetsByVehicle", body -> {
            JSONArray rides = new JSONArray();
            if (DispatchServer.account(body) == null) return rides;
            for (State.Order o : State.orders) {
                if (o.unit != State.unit(body.optInt("idVehicle")) || o.step == State.NO_ORDER) continue;
                rides.put(new JSONObject()
                        .put("IdTarget", o.id)
                        .put("Address", o.address)
                        .put("Destination", o.destinationAddress)
                        .put("NumberOfCustomers", o.people)
                        .put("Status", State.status(o))
                        .put("Fare", o.fare));
            }
            return rides;
        });

        // read by GetWaitingTargets: the orders no unit has taken yet, preorders among them
        DispatchServer.register("GetWaitingTargets", body -> {
            JSONArray waiting = new JSONArray();
            if (DispatchServer.account(body) == null) return waiting;
            for (State.Order o : State.orders) {
                if (o.step != State.SEARCHING || o.unit != null) continue;
                waiting.put(new JSONObject()
                        .put("IdTarget", o.id)
                        .put("Street", o.address)
                        .put("Remark", o.remark)
                        .put("Phone", o.user != null ? o.user.phone : ""));
            }
            return waiting;
        });

        // read by GetApplicationVersion
        DispatchServer.register("GetApplicationVersion", body ->
                new JSONObject().put("Version", State.appVersion).put("Url", State.appUrl));
    }
}
