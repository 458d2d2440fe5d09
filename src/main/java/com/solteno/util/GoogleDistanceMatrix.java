/*
 * Runs one Distance Matrix HTTP GET on a background thread and passes the raw text to the listener
 * in onPostExecute. Each instance holds one query and one listener, and as an AsyncTask it can be
 * executed only once.
 */
package com.solteno.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the Google Distance Matrix API for the distance between origins and destinations (each in
 * the API's own form, e.g. "lat,lon" or "place_id:..."); the reply body, or "" when the request
 * fails, goes to the listener on the UI thread.
 */
public class GoogleDistanceMatrix extends AsyncTask<Void, Void, String> {
    private static final String TAG = "GoogleDistanceMatrix";

    public interface OnGoogleDistanceMatrixResponseListener {
        void onResponse(String json);
    }

    private final String origins;
    private final String destinations;
    private final OnGoogleDistanceMatrixResponseListener listener;

    public GoogleDistanceMatrix(String origins, String destinations, OnGoogleDistanceMatrixResponseListener listener) {
        this.origins = origins;
        this.destinations = destinations;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        StringBuilder body = new StringBuilder();
        try {
            // Origins and destinations are URL-encoded as UTF-8, so separators such as ',' and '|'
            // become %2C and %7C; the key is appended as AppSettings returns it.
            URL url = new URL("https://maps.googleapis.com/maps/api/distancematrix/json?origins="
                    + URLEncoder.encode(origins, "utf-8") + "&destinations=" + URLEncoder.encode(destinations, "utf-8")
                    + "&key=" + AppSettings.getGoogleMapsApiKey());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // getInputStream throws for HTTP error statuses, which lands in the catch and yields
            // ""; try-with-resources closes the reader before finally disconnects.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"))) {
                String line;
                // readLine strips line breaks, so the lines are joined with nothing between them,
                // which leaves JSON text valid.
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "distance request failed", e);
            return "";
        }
        return body.toString();
    }

    @Override
    protected void onPostExecute(String json) {
        listener.onResponse(json);
    }
}
