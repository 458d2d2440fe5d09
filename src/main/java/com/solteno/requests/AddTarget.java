/*
 * Builds an order request for the taxi server. Chained setters fill pickup and destination, option
 * and vehicle flags, passenger counts, booking time and company or anonymous switches; toJson then
 * writes them into one flat JSON object, spells out the twenty option and twenty vehicle flags as
 * numbered keys, and lets HelperMethods add the Ekstra credentials using the context given at
 * construction. An object reply becomes an AddTargetResponse, an array reply a LoginResponse.
 * bookAtTime must be set before toJson is called.
 */
package com.solteno.requests;

import android.content.Context;

import com.solteno.model.HelperMethods;
import com.solteno.responses.AddTargetResponse;
import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new order. type1..type20 are the chosen options and typeVehicle1..typeVehicle20 the chosen
 * vehicle kinds; bookAtTime goes out in the ASP.NET JSON form "/Date(ms)/".
 */
public class AddTarget implements TaxiMessage {
    private String mType = "AddTarget";
    private String mEmailTag = "email";
    private String mPasswordTag = "password";
    private String mAddressTag = "address";
    private String mLatTag = "lat";
    private String mLonTag = "lon";
    private String mDestinationAddressTag = "destinationAddress";
    private String mDestinationLatTag = "destinationLat";
    private String mDestinationLonTag = "destinationLon";
    private String mTypeTag = "type";
    private String mTypeVehicleTag = "typeVehicle";
    private String mRemarkTag = "remark";
    private String mPreorderTag = "preorder";
    private String mNumberOfPeopleTag = "numberOfPeople";
    private String mNumberOfKidsTag = "numberOfKids";
    private String mBookAtTimeTag = "bookAtTime";
    private String mEnableCompanyOrdersTag = "enableCompanyOrders";
    private String mCompanyOrderTag = "companyOrder";
    private String mImeiTag = "imei";
    private String mEnableAnonymousOrdersTag = "enableAnonymousOrders";
    private String mUnitIdTag = "unitId";
    /**
     * Kept only for the credentials step at the end of toJson; the request does no other work with
     * it.
     */
    private Context context;
    private String email;
    private String password;
    private String address;
    private double lat;
    private double lon;
    private String destinationAddress;
    private double destinationLat;
    private double destinationLon;
    // index 1..20, as in the setter names
    private boolean[] type = new boolean[21];
    /**
     * Size 21 so slots 1 to 20 match setTypeVehicle1..20 directly; slot 0 is never written or
     * sent, and unset slots stay false.
     */
    private boolean[] typeVehicle = new boolean[21];
    private String remark;
    private boolean preorder;
    private int numberOfPeople;
    private int numberOfKids;
    /**
     * No default; toJson calls getTime on it, so leaving it null throws NullPointerException when
     * the request is serialised.
     */
    private Date bookAtTime;
    private boolean enableCompanyOrders;
    private boolean companyOrder;
    private String imei;
    private boolean enableAnonymousOrders;
    /**
     * Sent as text under unitId; left null, its key is dropped from the body.
     */
    private String unitId;

    /**
     * The context is held for as long as this request object lives.
     */
    public AddTarget(Context context) {
        this.context = context;
    }

    /**
     * Email and password go into the body as plain fields; a null one is left out by org.json.
     */
    public AddTarget setEmail(String email) {
        this.email = email;
        return this;
    }

    public AddTarget setPassword(String password) {
        this.password = password;
        return this;
    }

    public AddTarget setAddress(String address) {
        this.address = address;
        return this;
    }

    /**
     * Coordinates are doubles; org.json refuses NaN or infinite numbers, so such a value makes
     * toJson throw JSONException.
     */
    public AddTarget setLat(double lat) {
        this.lat = lat;
        return this;
    }

    public AddTarget setLon(double lon) {
        this.lon = lon;
        return this;
    }

    public AddTarget setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
        return this;
    }

    public AddTarget setDestinationLat(double destinationLat) {
        this.destinationLat = destinationLat;
        return this;
    }

    public AddTarget setDestinationLon(double destinationLon) {
        this.destinationLon = destinationLon;
        return this;
    }

    /**
     * Each setTypeN only writes slot N of type and returns this; calling one twice keeps the last
     * value.
     */
    public AddTarget setType1(boolean b) { type[1] = b; return this; }
    public AddTarget setType2(boolean b) { type[2] = b; return this; }
    public AddTarget setType3(boolean b) { type[3] = b; return this; }
    public AddTarget setType4(boolean b) { type[4] = b; return this; }
    public AddTarget setType5(boolean b) { type[5] = b; return this; }
    public AddTarget setType6(boolean b) { type[6] = b; return this; }
    public AddTarget setType7(boolean b) { type[7] = b; return this; }
    public AddTarget setType8(boolean b) { type[8] = b; return this; }
    public AddTarget setType9(boolean b) { type[9] = b; return this; }
    public AddTarget setType10(boolean b) { type[10] = b; return this; }
    public AddTarget setType11(boolean b) { type[11] = b; return this; }
    public AddTarget setType12(boolean b) { type[12] = b; return this; }
    public AddTarget setType13(boolean b) { type[13] = b; return this; }
    public AddTarget setType14(boolean b) { type[14] = b; return this; }
    public AddTarget setType15(boolean b) { type[15] = b; return this; }
    public AddTarget setType16(boolean b) { type[16] = b; return this; }
    public AddTarget setType17(boolean b) { type[17] = b; return this; }
    public AddTarget setType18(boolean b) { type[18] = b; return this; }
    public AddTarget setType19(boolean b) { type[19] = b; return this; }
    public AddTarget setType20(boolean b) { type[20] = b; return this; }

    /**
     * Same scheme for the vehicle kinds: setTypeVehicleN writes typeVehicle[N].
     */
    public AddTarget setTypeVehicle1(boolean b) { typeVehicle[1] = b; return this; }
    public AddTarget setTypeVehicle2(boolean b) { typeVehicle[2] = b; return this; }
    public AddTarget setTypeVehicle3(boolean b) { typeVehicle[3] = b; return this; }
    public AddTarget setTypeVehicle4(boolean b) { typeVehicle[4] = b; return this; }
    public AddTarget setTypeVehicle5(boolean b) { typeVehicle[5] = b; return this; }
    public AddTarget setTypeVehicle6(boolean b) { typeVehicle[6] = b; return this; }
    public AddTarget setTypeVehicle7(boolean b) { typeVehicle[7] = b; return this; }
    public AddTarget setTypeVehicle8(boolean b) { typeVehicle[8] = b; return this; }
    public AddTarget setTypeVehicle9(boolean b) { typeVehicle[9] = b; return this; }
    public AddTarget setTypeVehicle10(boolean b) { typeVehicle[10] = b; return this; }
    public AddTarget setTypeVehicle11(boolean b) { typeVehicle[11] = b; return this; }
    public AddTarget setTypeVehicle12(boolean b) { typeVehicle[12] = b; return this; }
    public AddTarget setTypeVehicle13(boolean b) { typeVehicle[13] = b; return this; }
    public AddTarget setTypeVehicle14(boolean b) { typeVehicle[14] = b; return this; }
    public AddTarget setTypeVehicle15(boolean b) { typeVehicle[15] = b; return this; }
    public AddTarget setTypeVehicle16(boolean b) { typeVehicle[16] = b; return this; }
    public AddTarget setTypeVehicle17(boolean b) { typeVehicle[17] = b; return this; }
    public AddTarget setTypeVehicle18(boolean b) { typeVehicle[18] = b; return this; }
    public AddTarget setTypeVehicle19(boolean b) { typeVehicle[19] = b; return this; }
    public AddTarget setTypeVehicle20(boolean b) { typeVehicle[20] = b; return this; }

    public AddTarget setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    /**
     * Sent as its own boolean next to bookAtTime; nothing here checks that the two agree.
     */
    public AddTarget setPreorder(boolean preorder) {
        this.preorder = preorder;
        return this;
    }

    /**
     * Counts go out exactly as given; no range is checked, so 0 or a negative number is sent
     * unchanged.
     */
    public AddTarget setNumberOfPeople(int numberOfPeople) {
        this.numberOfPeople = numberOfPeople;
        return this;
    }

    public AddTarget setNumberOfKids(int numberOfKids) {
        this.numberOfKids = numberOfKids;
        return this;
    }

    public AddTarget setBookAtTime(Date bookAtTime) {
        this.bookAtTime = bookAtTime;
        return this;
    }

    public AddTarget setEnableCompanyOrders(boolean enableCompanyOrders) {
        this.enableCompanyOrders = enableCompanyOrders;
        return this;
    }

    public AddTarget setCompanyOrder(boolean companyOrder) {
        this.companyOrder = companyOrder;
        return this;
    }

    public AddTarget setImei(String imei) {
        this.imei = imei;
        return this;
    }

    /**
     * Sent as given; this class does not relate it to enableCompanyOrders or companyOrder.
     */
    public AddTarget setEnableAnonymousOrders(boolean enableAnonymousOrders) {
        this.enableAnonymousOrders = enableAnonymousOrders;
        return this;
    }

    public AddTarget setUnitId(String unitId) {
        this.unitId = unitId;
        return this;
    }

    /**
     * The method name is the same whether or not signalr is true.
     */
    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        // Keys are added in field order, but a JSON object keeps no guaranteed order, so the
        // server must read them by name.
        JSONObject jo = new JSONObject();
        jo.put(mEmailTag, email);
        jo.put(mPasswordTag, password);
        jo.put(mAddressTag, address);
        jo.put(mLatTag, lat);
        jo.put(mLonTag, lon);
        jo.put(mDestinationAddressTag, destinationAddress);
        jo.put(mDestinationLatTag, destinationLat);
        jo.put(mDestinationLonTag, destinationLon);
        // Starts at 1 so index 0 is skipped; for i = 3 the body gets "type3" and "typeVehicle3",
        // each true or false, and all forty keys are always present.
        for (int i = 1; i <= 20; i++) {
            jo.put(mTypeTag + i, type[i]);
            jo.put(mTypeVehicleTag + i, typeVehicle[i]);
        }
        jo.put(mRemarkTag, remark);
        jo.put(mPreorderTag, preorder);
        jo.put(mNumberOfPeopleTag, numberOfPeople);
        jo.put(mNumberOfKidsTag, numberOfKids);
        // Wraps epoch milliseconds in the ASP.NET date form with no time zone offset; a date one
        // second after the epoch becomes "/Date(1000)/", and Android's org.json prints each slash
        // as \/.
        jo.put(mBookAtTimeTag, "/Date(" + bookAtTime.getTime() + ")/");
        jo.put(mEnableCompanyOrdersTag, enableCompanyOrders);
        jo.put(mCompanyOrderTag, companyOrder);
        jo.put(mImeiTag, imei);
        jo.put(mEnableAnonymousOrdersTag, enableAnonymousOrders);
        jo.put(mUnitIdTag, unitId);
        // Runs last, after every field is in place, so whatever it adds or changes in jo is
        // exactly what toString sends.
        HelperMethods.mangleJSONWithEkstraCredentials(jo, context);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        AddTargetResponse resp = new AddTargetResponse();
        resp.fromJson(json);
        return resp;
    }

    /**
     * An array is not an order result, so it is routed to LoginResponse instead of
     * AddTargetResponse; callers must check which type they got back.
     */
    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        // LoginResponse reads any array reply as a wrong password.
        LoginResponse resp = new LoginResponse();
        resp.fromJsonArray(jsonArray);
        return resp;
    }
}
