/*
 * Static helpers that call the app server over HTTPS at SendMessageTask.currentConnection and
 * decode its JSON replies, plus one that adds an Ekstra user id to an outgoing request. Each
 * network helper opens a POST connection with 5-second connect and read timeouts and reads the
 * whole reply. It takes the payload from the reply's "d" field and, on any exception, logs it and
 * returns a fallback instead of throwing. They block the calling thread, and Android rejects
 * network I/O on the main thread, so callers must run them in the background.
 */
package com.solteno.model;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.util.AppSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HelperMethods {

    /**
     * Returns a new Tariff that stays in its default state on failure, or is partly filled if
     * decoding stops midway.
     */
    public static Tariff getDefaultTariff() {
        Tariff defaultTariff = new Tariff();
        String url = "https://" + SendMessageTask.currentConnection + "/NetCabAppServer.asmx/GetDefaultTariff";
        try {
            URL myUrl = new URL(url);
            HttpURLConnection connection =(HttpURLConnection) myUrl.openConnection();
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            // The request carries no body; only the headers are sent.
            connection.setRequestMethod("POST");
            connection.setDoInput(true);

            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-type", "application/json; charset=utf-8");
            connection.connect();

            InputStream is = connection.getInputStream();
            // Reads line by line and rejoins the lines with newlines, which the JSON parser
            // ignores.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            JSONObject json = new JSONObject(sb.toString());
            // The tariff fields sit inside the "d" object of the reply.
            JSONObject jsonObj = json.getJSONObject("d");
            defaultTariff.setIdTariff(jsonObj.getInt("IdTariff"));
            defaultTariff.setTariffName(jsonObj.getString("TariffName"));
            defaultTariff.setPriceKm(jsonObj.getDouble("PriceKm"));
            defaultTariff.setStartFee(jsonObj.getDouble("StartFee"));
            defaultTariff.setWaitTimeHour(jsonObj.getDouble("WaitTimeHour"));
            defaultTariff.setDefault(jsonObj.getBoolean("IsDefault"));

        } catch (Exception e) {
            Log.d("err", "getDefaultTariff", e);
        }
        return defaultTariff;
    }

    /*******************************************************************************************************
     Driving time in minutes from the current location to the closest of up to five points;
     31 when the server reports 0, 3 when the request fails
     *******************************************************************************************************/
    public static int getNearestTaxiTime(Location[] selectedDynamicLocations) {
        // Fallback returned whenever the request or decoding fails, including when the array is
        // null.
        int totalTime = 3;
        String url = "https://" + SendMessageTask.currentConnection + "/NetCabAppServer.asmx/GetClosestPointDrivingTime";
        try {
            URL myUrl = new URL(url);
            HttpURLConnection connection =(HttpURLConnection) myUrl.openConnection();
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-type", "application/json; charset=utf-8");

            // Five fixed slots; unused ones are sent as empty strings, and points after the fifth
            // are dropped.
            String lat1 = "";
            String lon1 = "";
            String lat2 = "";
            String lon2 = "";
            String lat3 = "";
            String lon3 = "";
            String lat4 = "";
            String lon4 = "";
            String lat5 = "";
            String lon5 = "";

            if (selectedDynamicLocations.length >= 1) {
                lat1 = Double.toString(selectedDynamicLocations[0].getLatitude());
                lon1 = Double.toString(selectedDynamicLocations[0].getLongitude());
            }
            if (selectedDynamicLocations.length >= 2) {
                lat2 = Double.toString(selectedDynamicLocations[1].getLatitude());
                lon2 = Double.toString(selectedDynamicLocations[1].getLongitude());
            }
            if (selectedDynamicLocations.length >= 3) {
                lat3 = Double.toString(selectedDynamicLocations[2].getLatitude());
                lon3 = Double.toString(selectedDynamicLocations[2].getLongitude());
            }
            if (selectedDynamicLocations.length >= 4) {
                lat4 = Double.toString(selectedDynamicLocations[3].getLatitude());
                lon4 = Double.toString(selectedDynamicLocations[3].getLongitude());
            }
            if (selectedDynamicLocations.length >= 5) {
                lat5 = Double.toString(selectedDynamicLocations[4].getLatitude());
                lon5 = Double.toString(selectedDynamicLocations[4].getLongitude());
            }

            // The start point is the shared location held in SendMessageTask.
            JSONObject postData = new JSONObject()
                            .put("startLat", Double.toString(SendMessageTask.locationLat))
                            .put("startLon", Double.toString(SendMessageTask.locationLon))
                            .put("lat1", lat1)
                            .put("lon1", lon1)
                            .put("lat2", lat2)
                            .put("lon2", lon2)
                            .put("lat3", lat3)
                            .put("lon3", lon3)
                            .put("lat4", lat4)
                            .put("lon4", lon4)
                            .put("lat5", lat5)
                            .put("lon5", lon5);

            OutputStream outputStream = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(postData.toString());
            writer.flush();
            writer.close();
            outputStream.close();

            InputStream is = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            JSONObject jsonObj = new JSONObject(sb.toString());
            // Raw value from "d", converted below.
            totalTime = jsonObj.getInt("d");

            if (totalTime != 0) {
                // Integer division plus one, so 59 gives 1, 60 gives 2 and 150 gives 3; zero maps
                // to 31 instead.
                totalTime = totalTime / 60 + 1;
            }
            else {
                totalTime = 31;
            }

        } catch (Exception e) {
            Log.e("err", "getNearestTaxiTime", e);
        }
        return totalTime;
    }

    /**
     * Asks the server for the route between two points given as strings. Returns a RouteSummary
     * that is empty on failure, or partly filled if decoding stops midway.
     */
    public static RouteSummary getRouteSummaryBetweenPoints(String startLat, String startLon, String endLat, String endLon) {
        RouteSummary routeSummary = new RouteSummary();
        String url = "https://" + SendMessageTask.currentConnection + "/NetCabAppServer.asmx/GetRouteSummaryBetweenPoints";
        try {
            URL myUrl = new URL(url);
            HttpURLConnection connection =(HttpURLConnection) myUrl.openConnection();
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);

            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-type", "application/json; charset=utf-8");

            JSONObject postData = new JSONObject()
                    .put("startLat", startLat)
                    .put("startLon", startLon)
                    .put("endLat", endLat)
                    .put("endLon", endLon);

            OutputStream outputStream = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(postData.toString());
            writer.flush();
            writer.close();
            outputStream.close();

            InputStream is = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }

            JSONObject json = new JSONObject(sb.toString());
            // Each field is read from the "d" object in turn.
            routeSummary.setStartPoint(json.getJSONObject("d").getString("StartPoint"));
            routeSummary.setEndPoint(json.getJSONObject("d").getString("EndPoint"));
            routeSummary.setTotalTime(json.getJSONObject("d").getInt("TotalTime"));
            routeSummary.setTotalDistance(json.getJSONObject("d").getInt("TotalDistance"));
        } catch (Exception e) {
            Log.d("err", "getRouteSummaryBetweenPoints", e);
        }
        return routeSummary;
    }


    /**
     * When Ekstra mode is enabled and a positive Ekstra app user id is stored, adds it to the request
     * as "ekstraIdAppUser".
     *
     * @param jsonObject - request we are preparing to send
     * @param context - needed to grab ekstra id
     * @return - the same JSON request, with the ekstra id added when applicable
     */
    public static JSONObject mangleJSONWithEkstraCredentials(JSONObject jsonObject, Context context){
        // Leaves the request untouched unless Ekstra mode is on and the stored id is positive; the
        // object is changed in place and returned for chaining.
        if (AppSettings.getEnableEkstraMode()){
            int id_app_user = Settings.getInstance(context).getEkstraIdAppUser();
            if (id_app_user > 0){
                try {
                    jsonObject.put("ekstraIdAppUser", id_app_user);
                } catch (JSONException e) {
                    // A failed put is only logged, and the request goes out without the id.
                    e.printStackTrace();
                }
            }
        }
        return jsonObject;
    }
}
