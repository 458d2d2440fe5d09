// Dispatch-server stand-in: answers to the ride's messages (book, follow, cancel, chat, rate, dispatcher).
package standin.dispatch;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class RideMessages {
    // the service area: pickups within 20 km of the default centre (R.string.default_lat/default_lon)
    static double centreLat, centreLon; // set by DispatchServer.start
    static final double SERVICE_RADIUS = 20000;
    static final int DRIVER_SMS = 1, CUSTOMER_SMS = 3; // SmsType

    /** An anonymous order of a device: enableAnonymousOrders with an imei, no login. */
    static boolean anonymous(JSONObject body) {
        return body.optBoolean("enableAnonymousOrders") && !body.optString("imei").isEmpty();
    }

    static int login(JSONObject body) {
        return anonymous(body) ? 0 : State.login(body.optString("email"), body.optString("password"));
    }

    /** The request's account; null for an anonymous order. */
    static State.User user(JSONObject body) {
        return anonymous(body) ? null : State.user(body.optString("email"));
    }

    static State.Order current(JSONObject body) {
        return State.currentOrder(user(body), body.optString("imei"));
    }

    static void register() {
        // wrong password: an array, which AddTarget's parser reads as LoginStatus 1. TargetStatus: 0 added,
        // 1 not added (not verified), 2 pickup outside the service area. A preorder waits for bookAtTime
        // ("/Date(ms)/"); unitId (the unit's code, as its panel shows it) orders that unit when it is free
        DispatchServer.register("AddTarget", body -> {
            int login = login(body);
            if (login == 1) return new JSONArray();
            JSONObject reply = new JSONObject().put("LoginStatus", login);
            double lat = body.getDouble("lat"), lon = body.getDouble("lon");
            if (login == 2) return reply.put("TargetStatus", 1);
            if (State.meters(lat, lon, centreLat, centreLon) > SERVICE_RADIUS) return reply.put("TargetStatus", 2);
            State.Order o = State.addOrder(user(body), body.optString("imei"), lat, lon, body.optString("address"));
            o.host = State.host;
            o.destinationAddress = body.optString("destinationAddress");
            o.destinationLat = body.optDouble("destinationLat", 0);
            o.destinationLon = body.optDouble("destinationLon", 0);
            o.remark = body.optString("remark");
            o.people = Math.max(1, body.optInt("numberOfPeople"));
            o.preorder = body.optBoolean("preorder");
            String at = body.optString("bookAtTime");
            if (o.preorder && at.startsWith("/Date(")) o.bookAt = Long.parseLong(at.substring(6, at.indexOf(')')));
            State.Unit wanted = null;
            for (State.Unit u : State.units) if (u.code.equals(body.optString("unitId"))) wanted = u;
            if (wanted != null && State.free(wanted)) State.assign(o, wanted);
            return reply.put("TargetStatus", 0).put("IdTarget", o.id);
        });

        // the current order as it stands, then the ride moves one step on. Status: searching 1, taxi coming
        // and at the pickup 2 (DriverAtLocation), customer in car 3, complete 4, no order 0. UnitLat/UnitLon
        // in micro-degrees, Eta "MM:SS" to the pickup (in car: to the destination)
        DispatchServer.register("GetStatus", body -> {
            int login = login(body);
            JSONObject reply = new JSONObject().put("LoginStatus", login);
            if (login != 0) return reply;
            State.Order o = current(body);
            State.Unit u = o == null || o.step == State.SEARCHING ? null : o.unit;
            reply.put("Status", o == null ? 0 : State.status(o)).put("IdTarget", o == null ? 0 : o.id)
                    .put("UnitId", u == null ? "" : String.valueOf(u.id))
                    .put("UnitLat", u == null ? 0 : Math.round(u.lat * 1e6)).put("UnitLon", u == null ? 0 : Math.round(u.lon * 1e6))
                    .put("DriverName", u == null ? "" : u.driver).put("CarPlate", u == null ? "" : u.plate);
            if (u != null) {
                boolean toDestination = o.step >= State.IN_CAR && (o.destinationLat != 0 || o.destinationLon != 0);
                int eta = State.seconds(State.meters(u.lat, u.lon, toDestination ? o.destinationLat : o.lat, toDestination ? o.destinationLon : o.lon));
                if (o.step == State.TAXI_COMING && o.arriveBy != 0) eta = (int) Math.max(0, (o.arriveBy - System.currentTimeMillis()) / 1000);
                JSONArray messages = new JSONArray();
                for (State.Message m : o.messages)
                    if (m.type != CUSTOMER_SMS) messages.put(new JSONObject().put("IdSms", m.id).put("SmsMessage", m.text));
                reply.put("CarModel", u.model).put("GSM", u.phone).put("Eta", String.format("%02d:%02d", eta / 60, eta % 60))
                        .put("DriverAtLocation", o.step == State.AT_PICKUP).put("MessageList", messages);
            }
            if (o != null) State.step(o);
            return reply;
        });

        // CancelOrderStatus: 0 cancelled while searching, 2 cancelled with a taxi on its way (its driver is
        // told), 1 no order to cancel, 3 the last order was cancelled already
        DispatchServer.register("CancelOrder", body -> {
            int login = login(body);
            JSONObject reply = new JSONObject().put("LoginStatus", login);
            if (login != 0) return reply.put("CancelOrderStatus", 1);
            State.Order o = current(body);
            if (o != null) {
                reply.put("CancelOrderStatus", o.unit == null ? 0 : 2);
                State.cancel(o, 4);
                return reply;
            }
            List<State.Order> mine = State.ordersOf(user(body), body.optString("imei"));
            State.Order last = mine.isEmpty() ? null : mine.get(mine.size() - 1);
            return reply.put("CancelOrderStatus", last != null && last.cancelType != 0 ? 3 : 1);
        });

        // inside "d": HasNoTarget for an order no taxi ever took (true unless the customer cancelled it),
        // else TargetCancelType (0 active or finished, 3 unhandled, 4 cancelled)
        DispatchServer.register("GetCanceledTargetStatus", body -> {
            State.Order o = State.order(body.getInt("idTarget"));
            if (o == null || o.unit == null) return DispatchServer.d(new JSONObject().put("HasNoTarget", o == null || o.cancelType != 4));
            return DispatchServer.d(new JSONObject().put("TargetCancelType", o.cancelType));
        });

        DispatchServer.register("GetMessagesForCurrentRide", body -> {
            State.Order o = State.order(body.getInt("idTarget"));
            JSONArray messages = new JSONArray();
            if (o != null)
                for (State.Message m : o.messages) messages.put(new JSONObject().put("SmsMessage", m.text).put("SmsType", m.type));
            return messages;
        });

        // reaches a driver only on a ride that has one; the driver acknowledges it
        DispatchServer.register("SendMessageToCurrentDriver", body -> {
            State.Order o = State.order(body.getInt("idTarget"));
            boolean success = o != null && o.unit != null && o.step != State.NO_ORDER;
            if (success) {
                State.addMessage(o, body.getString("message"), CUSTOMER_SMS);
                State.addMessage(o, "OK - " + o.unit.driver, DRIVER_SMS);
            }
            return new JSONObject().put("Success", success);
        });

        DispatchServer.register("RateDriverRideCustomerApp", body -> {
            State.Order o = State.order(body.getInt("idTarget"));
            if (o != null) {
                o.rating = (float) body.getDouble("rating");
                o.ratingNote = body.optString("note");
            }
            return new JSONObject().put("Success", o != null);
        });

        // the ride's details as the dialog shows them
        DispatchServer.register("GetTarget", body -> {
            State.Order o = State.order(body.getInt("idTarget"));
            if (o == null) return new JSONObject();
            SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy HH:mm"), time = new SimpleDateFormat("HH:mm");
            return new JSONObject().put("Address", o.address).put("Destination", o.destinationAddress)
                    .put("NumberOfCustomers", o.people).put("DispatchAt", day.format(new Date(o.bookAt)))
                    .put("PickedUpAt", o.pickedUpAt == 0 ? "" : time.format(new Date(o.pickedUpAt)))
                    .put("DropOffAt", o.droppedOffAt == 0 ? "" : time.format(new Date(o.droppedOffAt)))
                    .put("RideTime", o.droppedOffAt == 0 ? "" : (o.droppedOffAt - o.pickedUpAt) / 60000 + " min")
                    .put("DriverFare", Math.round(o.fare)).put("Remark", o.remark);
        });

        // a dispatcher gives a waiting order (searching, no taxi yet) to a free unit arriving in arrivalMinutes,
        // or gives it up as unhandled
        DispatchServer.register("HandleWaitingTarget", body -> {
            State.Order o = State.order(body.getInt("idTarget"));
            State.Unit u = State.unit(body.optInt("unitId"));
            boolean handled = body.optBoolean("handled");
            boolean ok = DispatchServer.account(body) != null && o != null && o.step == State.SEARCHING && o.unit == null
                    && (!handled || u != null && State.free(u));
            if (ok && handled) {
                State.assign(o, u);
                o.step = State.TAXI_COMING;
                o.arriveBy = System.currentTimeMillis() + body.optInt("arrivalMinutes") * 60000L;
            } else if (ok) {
                State.cancel(o, 3);
            }
            return new JSONObject().put("HandledSuccessfully", ok);
        });
    }
}
