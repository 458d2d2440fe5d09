/*
 * Turns a coordinate into an address. getLocationByCoordinate sends a GetNearestAddress request
 * through a SendMessageTask on the thread pool, and onResponse reports the first returned street
 * and its coordinates to the callback, or reports no location. Two private helpers do local
 * reverse geocoding, one with Android's Geocoder and one with an HTTP call to the Google geocoding
 * service. They share the cityName field with onResponse, and it is overwritten on each use.
 */
package com.solteno;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.solteno.requests.GetNearestAddress;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.GetNearestAddressResponseArray;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;
import com.galdavex.crveni.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetLocationByCoordinates implements SendMessageTask.OnTaxiServiceResponseListener {

	private static String TAG = "GetLocationByCoords";

	private final Context context;
	private SendMessageTask.OnTaxiServiceEkstraListener mEkstraListener;
	private IGetLocationByCoordinates callback;

	public GetLocationByCoordinates(Context context, SendMessageTask.OnTaxiServiceEkstraListener ekstraListener,
                                    IGetLocationByCoordinates callback){
        this.context = context;
        this.mEkstraListener = ekstraListener;
        this.callback = callback;

    }

	// String answer

	private String cityName;

	// coordinates for location data
	private double latitude;
	private double longitude;
	private List<Address> addresses;

	/**
	 * Returns null when the Android search setting is off. Otherwise it throws when the Geocoder
	 * gives no address, or a feature name or street that is missing, empty or the same as the
	 * other.
	 */
	private String androidAddress(Location location) throws Exception
	{
		if(!AppSettings.getUseAndroidSearch())
			return null;

		cityName = null;

		Geocoder gcd = new Geocoder(context, Locale.getDefault());

		addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

		// Example: feature "12", street "Main St", zip "10115", city "Springfield" gives "Main St
		// 12, 10115 Springfield". A street that parses as an integer, such as "5" with feature
		// "Hall", gives "Hall, 10115 Springfield".
		if(addresses.size() > 0)
		{
			String feature =  addresses.get(0).getFeatureName();
			String street =  addresses.get(0).getThoroughfare();

			String zip =  addresses.get(0).getPostalCode();
			String city =  addresses.get(0).getLocality();

			if(feature == null || street == null || feature.isEmpty() || street.isEmpty() || feature.equalsIgnoreCase(street))
				throw new Exception("Geocoder not specific enough");
			else
			{
				Log.d(TAG, "GetLocationByCoordinates: Geocoder");

				if(feature.equalsIgnoreCase(street) || tryParse(street))
				{
					cityName = feature + ", "+ zip+" " + city;
				}
				else
					cityName = street + " " + feature + ", "+ zip+" " + city;

				return cityName;
			}
		}
		else
			throw new Exception("Geocoder returned no addresses");
	}

	private String reverseGeocodeUsingGoogleMap(Location location) {

		String request = "";


		try {

			Log.d(TAG, "GetLocationByCoordinates: GoogleMaps");
			// Sends a GET with 5-second connect and read timeouts, then reads the whole body line
			// by line before parsing it as JSON.
			request = "http://maps.googleapis.com/maps/api/geocode/json?latlng="+location.getLatitude()+ ","+location.getLongitude() +"&sensor=false";

			URL url = new URL(request);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();

			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"),8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				sb.append(line + "\n");
			}

			JSONObject jsonObj = new JSONObject(sb.toString());

			String status = jsonObj.getString("status");

			if("OK".equalsIgnoreCase(status)){
				JSONArray results = (JSONArray) jsonObj.get("results");
				// Only the first result is examined, and it is used only when its types include
				// street_address or route.
				JSONObject r = results.getJSONObject(0);

				if(r.has("formatted_address") && r.has("types")) {

					if(r.getString("types").contains("street_address") || r.getString("types").contains("route")) {
						cityName = r.getString("formatted_address");
						int index;
						// Cuts off the text after the last comma, so "Main St 12, 10115
						// Springfield, Country" becomes "Main St 12, 10115 Springfield". With no
						// comma, lastIndexOf gives -1, substring throws, and the catch returns
						// null.
						index = cityName.lastIndexOf(",");
						cityName = cityName.substring(0, index);
					}
				}

				if(cityName != null && !cityName.isEmpty())
					return cityName;
			}
			
			// When nothing usable came back, the Android search setting chooses between the
			// localized no-address text and the androidAddress path.
			if(AppSettings.getUseAndroidSearch()) {
				cityName = context.getResources().getString(R.string.no_address_found);
				return cityName;
			}
			return androidAddress(location);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * True only when the whole string parses as an int: "42" gives true, while "42a" or "" gives
	 * false.
	 */
	private boolean tryParse(String street) {
		boolean ret=true;
        try
        {
        	Integer.parseInt(street);
        }
        catch(NumberFormatException nfe)
        {
          ret=false;
        }
        return ret;
	}

	@Override
	public void onResponse(TaxiMessage request, TaxiMessageResponse response){

        Log.d(TAG, "getLocationByCoordinate onPostExecute()");
        try {
            // The response is cast to GetNearestAddressResponseArray. Another type, or empty
            // street, lat or lon arrays, throws into the catch, which reports no location.
            if (response != null && ((GetNearestAddressResponseArray) response).getStreet() != null) {

                // Only index 0 of each parallel array is used, so the street and its coordinates
                // come from the same entry.
                cityName = ((GetNearestAddressResponseArray) response).getStreet()[ 0];
                latitude = ((GetNearestAddressResponseArray) response).getLat()[0];
                longitude = ((GetNearestAddressResponseArray) response).getLon()[0];

                if (cityName != null && !cityName.isEmpty()) {

                    callback.onLocationFound(cityName, latitude, longitude);

                } else {
                    callback.onNoLocation();
                }
            } else {
                callback.onNoLocation();
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onNoLocation();
        }

	}

	public void getLocationByCoordinate(Location location){

		// A new task is made for each lookup, with this object as the response listener, so its
		// answer comes back through onResponse.
		SendMessageTask getNearestAddressTask = new SendMessageTask(this, mEkstraListener, context);
		GetNearestAddress getNearestAddress = new GetNearestAddress();
		getNearestAddress.setLat(location.getLatitude());
		getNearestAddress.setLon(location.getLongitude());
		getNearestAddressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getNearestAddress);
	}

}
