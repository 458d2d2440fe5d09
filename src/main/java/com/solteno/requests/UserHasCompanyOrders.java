/*
 * Builds a request carrying only the user's email, sent unencrypted as an "email" key. An object
 * reply is turned into a separate UserHasCompanyOrdersResponse instead of filling this instance.
 */
package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;
import com.solteno.responses.UserHasCompanyOrdersResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserHasCompanyOrders implements TaxiMessage {
    private String mType = "UserHasCompanyOrders";
    private String mEmailTag = "email";
    private String email;

    /**
     * Returns nothing, unlike the chaining setters of GetOrderHistory; it must be called before
     * toJson.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Тип сообщения
     *
     * @param signalr
     * @return
     */
    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    /**
     * Формируем JSON, который надо отослать серверу
     *
     * @return
     */
    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();

        jo.put(mEmailTag, email);

        return jo.toString();
    }

    /**
     * Парсим ответ
     *
     * @param json
     * @return
     */
    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // Each call creates a fresh response object, so earlier results are not touched.
        UserHasCompanyOrdersResponse resp = new UserHasCompanyOrdersResponse();
        resp.fromJson(json);
        return resp;
    }

    /**
     * Ответ в виде массива не разбирается
     *
     * @param jsonArray
     * @return
     */
    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        // An array reply yields null, so callers must expect no response object in that case.
        return null;
    }
}
