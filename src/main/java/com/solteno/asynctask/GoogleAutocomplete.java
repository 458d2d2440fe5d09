/*
 * Fetches place autocomplete suggestions for a search string on a background thread and hands them
 * to a callback on the main thread. doInBackground builds a query from the input plus the
 * location, radius and language taken from AppSettings. It downloads the JSON through downloadUrl
 * and turns it into a list of string maps with PlaceJSONParser. onPostExecute then passes that
 * list on together with the requestCount given at construction. Every failure is caught and
 * printed, so the callback receives null instead of an exception.
 */
package com.solteno.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.solteno.PlaceJSONParser;
import com.solteno.util.AppSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class GoogleAutocomplete extends AsyncTask<String, Void,  List<HashMap<String, String>>> {
    private static final String TAG = "GoogleAutocomplete";

    public interface GoogleAutocompleteResult{
        void onResult(int requestCount, List<HashMap<String, String>> results);
    }

    private GoogleAutocompleteResult callback;
    /**
     * Returned unchanged with each result, so a caller that starts several searches can tell which
     * search a result belongs to.
     */
    private int requestCount;

    public GoogleAutocomplete(GoogleAutocompleteResult callback, int requestCount) {
        this.callback = callback;
        this.requestCount = requestCount;
    }

    @Override
    protected List<HashMap<String, String>> doInBackground(String... params) {
        // Stays empty if the request fails, which makes the JSON parse below throw and leaves the
        // result null.
        String data = "";

        try {
            Log.d(TAG, "SearchActivity: GoogleMaps");

            String key = AppSettings.getGoogleMapsApiKey();

            String input = "";
            try {
                // Only params[0] is read; for "main st" this gives "input=main+st", since
                // URLEncoder turns spaces into plus signs. If encoding fails, input stays empty
                // and the query goes out without it.
                input = "input=" + URLEncoder.encode(params[0], "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String location = "location=" + AppSettings.getDefaultLat() + "," + AppSettings.getDefaultLon();
            String radius = "radius=" + AppSettings.getGoogleSearchRadius();

            String parameters = input + "&&rankby=distance&" + location + "&" + radius;
            String language = "&language=" + Locale.getDefault().getLanguage();
            String strictbounds = "&strictbounds";

            parameters += language + strictbounds;

            // The host comes from AppSettings; the path and query are built here.
            String url = "https://" + AppSettings.getGoogleAutocompleteHost() + "/maps/api/place/autocomplete/json?" + parameters;
            // the API key is appended after logging so it never reaches the log
            Log.d(TAG, url);
            url += "&key=" + key;
            try {
                data = downloadUrl(url);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null is what the callback receives when the download returns nothing or the body is not
        // a JSON object the parser accepts.
        List<HashMap<String, String>> results = null;

        PlaceJSONParser parser = new PlaceJSONParser();

        try {
            Log.d(TAG, data);
            JSONObject jobject = new JSONObject(data);
            results = parser.parse(jobject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    @Override
    protected void onPostExecute(List<HashMap<String, String>> result) {
        super.onPostExecute(result);
        callback.onResult(requestCount, result);
    }

    /**
     * Returns the whole response body with its line breaks dropped, or an empty string when
     * opening or reading fails. Only closing the stream can still throw.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.connect();

            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuilder sb = new StringBuilder();

            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not reading succeeded, releasing both the stream and the connection.
            if (iStream != null)
                iStream.close();
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return data;
    }
}
