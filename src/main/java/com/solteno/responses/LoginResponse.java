/*
 * Reads the login reply. An object reply must carry an integer LoginStatus, while the user's name,
 * surname, phone and id are optional and each read on its own. An array reply carries no data and
 * is taken as a wrong-password result. The inherited response code is checked after the base parse
 * and set to invalid whenever the reply cannot be used.
 */
package com.solteno.responses;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse  extends TaxiMessageResponse {
	// выборка полей
	private static final String mLoginStatusTag = "LoginStatus";
	private static final String mNameTag = "AppUserName";
	private static final String mLastnameTag = "AppUserSurname";
	private static final String mPhoneTag = "AppUserPhoneNumber";
	private static final String mIdAppUserTag = "IdAppUser";
	
	// коды возврата для входа в приложение
	public static final int LOGIN_STATUS_LOGGED_IN = 0;
	public static final int LOGIN_STATUS_WRONG_PASSWORD = 1;
	public static final int LOGIN_STATUS_NOT_VERIFIED = 2;
	public static final int LOGINSTATUS_INVALID = 3;
	
	private int loginStatus;
	private String u_name;
	private String u_lastname;
	private String u_phone;
	private int idAppUser;
	
	// getters
	public int getLoginStatus() {
		return this.loginStatus;
	}
	
	/**
	 * The name, surname and phone getters return an empty string instead of null when the reply
	 * lacked that field.
	 */
	public String getName() {
		if (this.u_name == null) {
			return "";
		} else {
			return this.u_name;
		}
	}
	
	public String getLastname() {
		if (this.u_lastname == null) {
			return "";
		} else {
			return this.u_lastname;
		}
	}

	public String getPhone() {
		if (this.u_phone == null) {
			return "";
		} else {
			return this.u_phone;
		}
	}
	
	public int getIdAppUser() {
		return idAppUser;
	}
	
	/**
	 * Из JSON в структуру
	 *
	 * @param json
	 */
	@Override
	public void fromJson(JSONObject json) {
        super.fromJson(json);
		if (response == RESPONSE_OK) {
			if (json.has(mLoginStatusTag)) {
				try {
					// A LoginStatus that is not an integer marks the reply invalid, yet the
					// optional fields below are still read.
					loginStatus = json.getInt(mLoginStatusTag);
				}
				catch (JSONException e) {
					response = RESPONSE_INVALID;
				}
				try {
					// Failures on optional fields are ignored and leave the previous values, which
					// are null strings and an id of 0 on a fresh instance.
					u_name = json.getString(mNameTag);
				}
				catch (JSONException e) {
				}
				try {
					u_lastname = json.getString(mLastnameTag);
				}
				catch (JSONException e) {
				}
				try {
					u_phone = json.getString(mPhoneTag);
				}
				catch (JSONException e) {
				}
				try {
					idAppUser = json.getInt(mIdAppUserTag);
				}
				catch (JSONException e) {
				}
			} else {
				response = RESPONSE_INVALID;
			}
		} else {
			response = RESPONSE_INVALID;
		}
	}

	@Override
	public void fromJsonArray(JSONArray jsonArray) {
		super.fromJsonArray(jsonArray);
		if (response == RESPONSE_OK) {
			try {
				// An array reply that the base class accepts becomes LOGIN_STATUS_WRONG_PASSWORD;
				// any other array reply is marked invalid.
				loginStatus = LOGIN_STATUS_WRONG_PASSWORD;
			}
			catch (Exception e) {
				response = RESPONSE_INVALID;
			}
		} else {
			response = RESPONSE_INVALID;
		}
	}
}
