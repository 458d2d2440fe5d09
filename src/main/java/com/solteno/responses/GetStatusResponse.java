/*
 * Parses the current order's status reply on top of LoginResponse, so the base class's login
 * checks run first and can already mark the response invalid. A reply counts only when six core
 * fields are present and readable. The other fields (car model, arrival time, driver-at-location
 * flag, message list, target id and driver phone) are each read on their own, so a bad one does
 * not invalidate the reply. A non-zero target id is also written to the static
 * MainActivity.idTarget, which is state shared outside this object.
 */
package com.solteno.responses;

import android.location.Location;
import android.util.SparseArray;

import com.solteno.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetStatusResponse extends LoginResponse {
	private static final String mStatusTag = "Status";
	private static final String mUnitIdTag = "UnitId";
	private static final String mUnitLatTag = "UnitLat";
	private static final String mUnitLonTag = "UnitLon";
	private static final String mDriverNameTag = "DriverName";
	private static final String mCarPlateTag = "CarPlate";
	private static final String mCarModelTag = "CarModel";
	private static final String mArrivalTime = "Eta";
	private static final String mDriverAtLocation = "DriverAtLocation";
	private static final String mMessageList = "MessageList";
    private static final String mIdTarget = "IdTarget";
    private static final String mDriverGsm = "GSM";

    /**
     * Status codes as delivered in the "Status" field; parsing stores the raw number without
     * checking it against these.
     */
    public static final int STATUS_NO_ORDER = 0;
	public static final int STATUS_SEARCHING_FOR_TAXI = 1;
	public static final int STATUS_DRIVING = 2;
	public static final int STATUS_CUSTOMER_IN_CAR = 3;
	public static final int STATUS_BOOK_COMPLETE = 4;

	private int status;
	private String unitId;
	private double unitLat;
	private double unitLon;
	private String driverName;
	private String carPlate;
	private String carModel;
	private String arrivalTime = "";
	private Boolean driverAtLocation = false;
    private int idTarget = 0;
	/**
	 * Keyed by IdSms. It is created once per instance and never cleared, so parsing twice into one
	 * object merges both message lists, and a repeated IdSms keeps the later text.
	 */
	private SparseArray<String> messageList = new SparseArray<String>();
    private String driverGsm = null;

	public int getStatus() {
		return status;
	}

	public String getUnitId() {
		return unitId;
	}

	public double getUnitLat() {
		return unitLat;
	}

	public double getUnitLon() {
		return unitLon;
	}

	public String getDriverName() {
		return driverName;
	}

	public String getCarPlate() {
		return carPlate;
	}
	
	public String getCarModel() {
		return carModel;
	}

	/**
	 * Builds a Location with an empty provider name that holds only the driver's coordinates.
	 */
	public Location getLatLon () {
		Location loc = new Location("");
		loc.setLatitude(unitLat);
		loc.setLongitude(unitLon);
		return loc;
	}
	
	public String getArrivalTime() {
		return arrivalTime;
	}
	
	public Boolean getDriverAtLocation() {
		return driverAtLocation;
	}
	
	public SparseArray<String> getMessageList() {
		return messageList;
	}

    public String getDriverGsm() {
        return driverGsm;
    }

    /**
	 * Из JSON в структуру
	 *
	 * @param json
	 */
	@Override
	public void fromJson(JSONObject json) {
        super.fromJson(json);
		// LoginResponse.fromJson marks the response invalid when LoginStatus is missing, so a
		// status reply also needs that field to reach this branch.
		if (response == RESPONSE_OK
				&& json.has(mStatusTag)
				&& json.has(mUnitIdTag)
				&& json.has(mUnitLatTag)
				&& json.has(mUnitLonTag)
				&& json.has(mDriverNameTag)
				&& json.has(mCarPlateTag)) {
			try {
				// A JSONException from any required read marks the reply invalid, but fields
				// assigned before it keep their new values.
				status = json.getInt(mStatusTag);
				unitId = json.getString(mUnitIdTag);
				unitLat = json.getDouble(mUnitLatTag);
				unitLon = json.getDouble(mUnitLonTag);
				driverName = json.getString(mDriverNameTag);
				carPlate = json.getString(mCarPlateTag);
				carModel = json.optString(mCarModelTag);
				if (json.has(mArrivalTime)) try {
					arrivalTime = json.getString(mArrivalTime);
				} catch (Exception e) {
	                e.printStackTrace();
				}
				if (json.has(mDriverAtLocation)) try {
					driverAtLocation = json.getBoolean(mDriverAtLocation);
				} catch (Exception e) {
	                e.printStackTrace();
				}
				// Any failure in the message array is ignored silently, keeping the entries added
				// before it.
				if (json.has(mMessageList)) try {
					JSONArray mess = json.getJSONArray(mMessageList);
					for(int i = 0; i< mess.length() ; i++){
						messageList.put(mess.getJSONObject(i).getInt("IdSms"),mess.getJSONObject(i).getString("SmsMessage"));
					}
				} catch (Exception e) {}

	            if (json.has(mIdTarget)) try {
	                idTarget = json.getInt(mIdTarget);

	                // Zero is treated as no target, so it never overwrites a target id already
	                // held in MainActivity.
	                if (idTarget != 0)
	                    MainActivity.idTarget = idTarget;
	            } catch (Exception e) {
	                e.printStackTrace();
	            }

	            if (json.has(mDriverGsm)) {
	                driverGsm = json.optString(mDriverGsm, null);
	            }
			}
			catch (JSONException e) {
				response = RESPONSE_INVALID;
			}
		} else {
			response = RESPONSE_INVALID;
		}
	}
}
