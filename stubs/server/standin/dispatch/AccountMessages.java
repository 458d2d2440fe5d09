// Dispatch-server stand-in: answers to the account messages.
package standin.dispatch;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

class AccountMessages {
    static void register() {
        // read by LoginResponse; the user's details only when logged in
        DispatchServer.register("Login", body -> {
            int status = State.login(body.optString("email"), body.optString("password"));
            JSONObject reply = new JSONObject().put("LoginStatus", status);
            if (status != 0) return reply;
            State.User user = State.user(body.optString("email"));
            return reply.put("AppUserName", user.name).put("AppUserSurname", user.surname)
                    .put("AppUserPhoneNumber", user.phone).put("IdAppUser", user.id);
        });

        // RegisterStatus 0 created (not verified until the mailed link is opened: tests set verified),
        // 1 malformed e-mail or password under 6 characters, 2 the e-mail is taken
        DispatchServer.register("Register", body -> {
            String email = body.optString("email"), password = body.optString("password");
            int status = !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.length() < 6 ? 1
                    : State.user(email) != null ? 2 : 0;
            if (status == 0) State.addUser(email, password, body.optString("name"), body.optString("surname"), body.optString("phone"));
            return new JSONObject().put("RegisterStatus", status);
        });

        // ResetStatus 0 a new password is set (and would be mailed), 2 no such account
        DispatchServer.register("ResetPassword", body -> {
            State.User user = State.user(body.optString("email"));
            if (user != null) user.password = UUID.randomUUID().toString().substring(0, 8);
            return new JSONObject().put("ResetStatus", user != null ? 0 : 2);
        });

        // ValidationStatus 0 the confirmation mail is sent again, 1 already confirmed, 2 no such account
        DispatchServer.register("ResendValidation", body -> {
            State.User user = State.user(body.optString("email"));
            return new JSONObject().put("ValidationStatus", user == null ? 2 : user.verified ? 1 : 0);
        });

        // UserStatus 0 saved, 1 wrong old e-mail or password, 2 the new e-mail belongs to another account
        DispatchServer.register("UpdateUserStatus", body -> {
            String newEmail = body.optString("newEmail"), newPassword = body.optString("newPassword");
            if (State.login(body.optString("oldEmail"), body.optString("oldPassword")) != 0)
                return new JSONObject().put("UserStatus", 1);
            State.User user = State.user(body.optString("oldEmail")), other = State.user(newEmail);
            if (other != null && other != user) return new JSONObject().put("UserStatus", 2);
            user.name = body.optString("name");
            user.surname = body.optString("surname");
            user.phone = body.optString("phone");
            if (!newEmail.isEmpty()) user.email = newEmail;
            if (!newPassword.isEmpty()) user.password = newPassword;
            return new JSONObject().put("UserStatus", 0);
        });

        // the logged-off device gets no more notifications
        DispatchServer.register("LogOff", body -> {
            State.User user = DispatchServer.account(body);
            if (user != null) user.firebaseToken = null;
            return new JSONObject();
        });

        // read by UpdateFirebaseInstanceIdResponse: stored for a logged-in user
        DispatchServer.register("UpdateFirebaseInstanceId", body -> {
            State.User user = DispatchServer.account(body);
            if (user != null) user.firebaseToken = body.optString("token");
            return new JSONObject().put("Success", user != null);
        });

        // read by UserHasCompanyOrdersResponse
        DispatchServer.register("UserHasCompanyOrders", body -> {
            State.User user = State.user(body.optString("email"));
            return new JSONObject().put("UserHasCompanyOrders", user != null && user.company);
        });

        // read by GetOrderHistory.fromJsonArray; nothing for wrong credentials
        DispatchServer.register("GetAppUserHistory", body -> {
            JSONArray history = new JSONArray();
            State.User user = DispatchServer.account(body);
            if (user == null) return history;
            for (State.Order o : State.ordersOf(user, null)) {
                // Status as HistoryAdapter names it: 1 searching, 2 taxi coming, 3 in car, 4 done,
                // 5 cancelled, 7 no customer, 8 unhandled
                history.put(new JSONObject()
                        .put("Status", o.cancelType == 2 ? 7 : o.cancelType == 3 ? 8 : o.cancelType != 0 ? 5 : State.status(o))
                        .put("Street", o.address)
                        .put("DispatchAt", "/Date(" + o.bookAt + ")/")
                        .put("UnitCode", o.unit != null ? o.unit.code : "")
                        .put("Fare", o.fare));
            }
            return history;
        });
    }
}
