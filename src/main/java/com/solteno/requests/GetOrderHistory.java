/*
 * Serves as both the order-history request and its parsed reply. toJson sends the user's email and
 * password, encrypting each with RijndaelHelper when AppSettings enables it.
 * parseResponseFromJsonArray fills OrderHistoryArray on this same instance with one
 * AppUserOrderHistoryItem per array element, then returns the instance. An object reply only goes
 * to the base class, so the list is filled by array replies alone.
 */
package com.solteno.requests;

import com.solteno.AppUserOrderHistoryItem;
import com.solteno.model.RijndaelHelper;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOrderHistory extends TaxiMessageResponse implements TaxiMessage {
    private static final String mType = "GetAppUserHistory";
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";
    private String email;
    private String password;
    /**
     * Null until an array reply is parsed; each array parse replaces it with a new list, dropping
     * earlier items.
     */
    public ArrayList<AppUserOrderHistoryItem> OrderHistoryArray;

    public String getEmail() {
        return email;
    }

    public GetOrderHistory setEmail(String email) {
        this.email = email;

        return this;
    }

    public String getPassword() {
        return password;
    }

    public GetOrderHistory setPassword(String password) {
        this.password = password;

        return this;
    }

    /**
     * Разбираем данные по ОДНОМУ заказу
     * @param json
     */
    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);

    }

    /**
     * Разбираем историю по заказам
     * @param jsonArray
     */
    @Override
    public void fromJsonArray(JSONArray jsonArray) {
        super.fromJsonArray(jsonArray);

        OrderHistoryArray = new ArrayList<AppUserOrderHistoryItem>();

        try {
            for (int i = 0; i < jsonArray.length(); i++){
                JSONObject order = jsonArray.getJSONObject(i);
                AppUserOrderHistoryItem appUserOrderHistoryItem = new AppUserOrderHistoryItem();

                // Status, Street and DispatchAt are required: a missing or mistyped one throws,
                // the catch below ends the loop, and only the earlier items stay in the list.
                int status = order.getInt("Status");
                String street = order.getString("Street");
                String dispatchAtText = order.getString("DispatchAt");
                // DispatchAt arrives as /Date(ms)/, and stripping both ends leaves epoch
                // milliseconds: "/Date(1500000000000)/" becomes "1500000000000" for parseLong. Any
                // other text inside the parentheses makes parseLong throw, ending the loop the
                // same way.
                dispatchAtText = dispatchAtText.replace("/Date(", "");
                dispatchAtText = dispatchAtText.replace(")/", "");
                Date dispatchAt = new Date(Long.parseLong(dispatchAtText));

                appUserOrderHistoryItem.Status = status;
                appUserOrderHistoryItem.Street = street;
                appUserOrderHistoryItem.DispatchAt = dispatchAt;

                // An absent UnitCode becomes an empty string and an absent Fare becomes 0.
                appUserOrderHistoryItem.UnitCode = order.optString("UnitCode", "");
                appUserOrderHistoryItem.Fare = order.optDouble("Fare", 0);

                OrderHistoryArray.add(appUserOrderHistoryItem);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Формируем JSON для запроса истории заказов
     *
     * @return
     * @throws org.json.JSONException
     */
    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();

        // One flag governs both fields, so email and password are sent either both encrypted or
        // both plain.
        if (AppSettings.getEnableRijndaelEncryption()){
            jo.put(mEmailTag, RijndaelHelper.Encrypt(email));
            jo.put(mPasswordTag, RijndaelHelper.Encrypt(password));
        }
        else{
            jo.put(mEmailTag, email);
            jo.put(mPasswordTag, password);
        }

        return jo.toString();
    }

    ///////////// РЕАЛИЗАЦИЯ ИНТЕРФЕЙСА TAXIMESSAGE //////////////

    @Override
    public String getType(boolean signalR) {
        return mType;
    }

    /**
     * Returns this instance, so the caller reads the result from the same object it sent.
     */
    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        fromJson(json);
        return this;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        fromJsonArray(jsonArray);
        return this;
    }
}
