package com.solteno;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solteno.requests.TaxiMessage;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AlternateHost;
import com.solteno.util.AppSettings;
import com.solteno.util.CompanyTariff;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Sends one TaxiMessage to the dispatch server: POST of toJson() to
 * https://<currentConnection>/NetCabAppServer.asmx/<getType(false)>, or under the host or base URL
 * given to the four-argument constructor. The reply goes as it comes to the message's own parser
 * (an object to parseResponseFromJson, an array to parseResponseFromJsonArray); when the server
 * can't be reached or answers with an error, the response code is 1. onResponse runs on the UI
 * thread.
 */
public class SendMessageTask extends AsyncTask<TaxiMessage, Void, TaxiMessageResponse> {

    public interface OnTaxiServiceResponseListener {
        void onResponse(TaxiMessage request, TaxiMessageResponse response);
    }

    /**
     * Used only in ekstra mode; onPostExecute hands it the host list, the tariff and any host
     * change.
     */
    public interface OnTaxiServiceEkstraListener {
        void onAlternateHostsFilled(ArrayList<AlternateHost> alternateHosts);

        void onAlternateHostChanged();

        void onPriceListUpdated(CompanyTariff companyTariff);
    }

    // host[:port] of the server in use; starts from the host setting
    public static String currentConnection;
    // the current map centre
    public static double locationLat;
    public static double locationLon;

    private final OnTaxiServiceResponseListener mListener;
    private final OnTaxiServiceEkstraListener mEkstraListener;
    private String mBaseUrl;
    private boolean mMakeCurrent;
    private TaxiMessage mMessage;
    private ArrayList<AlternateHost> mAlternateHosts;
    private AlternateHost mServingHost;
    private CompanyTariff mCompanyTariff;

    public SendMessageTask(OnTaxiServiceResponseListener listener, Context context) {
        this(listener, null, context);
    }

    public SendMessageTask(OnTaxiServiceResponseListener listener, OnTaxiServiceEkstraListener ekstraListener, Context context) {
        mListener = listener;
        mEkstraListener = ekstraListener;
        // in ekstra mode the ekstra ws host answers the messages given with the ekstra listener
        if (ekstraListener != null && AppSettings.getEnableEkstraMode()) {
            mBaseUrl = "https://" + AppSettings.getEkstraWsHost() + "/NetCabAppServer.asmx/";
        }
        // Set only once per process; later changes come from makeCurrent or a new serving host.
        if (currentConnection == null) {
            currentConnection = AppSettings.getHost();
        }
    }

    /**
     * host is null (the current connection), "http://host", or a full base URL ending in "/"; with
     * makeCurrent the host becomes the current connection once it has answered, so
     * the later requests of an order booked there reach it.
     */
    public SendMessageTask(OnTaxiServiceResponseListener listener, Context context, String host, boolean makeCurrent) {
        this(listener, null, context);
        if (host != null) {
            mBaseUrl = host.endsWith("/") ? host : host + "/NetCabAppServer.asmx/";
        }
        mMakeCurrent = makeCurrent;
    }

    @Override
    protected TaxiMessageResponse doInBackground(TaxiMessage... messages) {
        // Only the first message is sent; any further arguments are ignored.
        mMessage = messages[0];
        return executeSynchronously(mMessage);
    }

    @Override
    protected void onPostExecute(TaxiMessageResponse response) {
        // mAlternateHosts is filled only when an ekstra listener was given, so mEkstraListener is
        // not null here.
        if (mAlternateHosts != null) {
            mEkstraListener.onAlternateHostsFilled(mAlternateHosts);
            mEkstraListener.onPriceListUpdated(mCompanyTariff);
            // mServingHost stays null when no enabled host matches the id, and the connection is
            // then left as it was.
            if (mServingHost != null && !mServingHost.ConnectionUrl.equals(currentConnection)) {
                // Static, so every later task without its own base URL goes to this host.
                currentConnection = mServingHost.ConnectionUrl;
                mEkstraListener.onAlternateHostChanged();
            }
        }
        if (mListener != null) {
            mListener.onResponse(mMessage, response);
        }
    }

    /**
     * In ekstra mode the nearest address [0] also carries AlternateHosts [{IdAlternateHost,
     * ConnectionUrl, IsEnabled}], the IdAlternateHost serving that point and its CompanyTariff
     * {PriceKm, StartFee}; onPostExecute tells the ekstra listener, and a new serving host becomes
     * the current connection.
     */
    private void readEkstraReply(JSONObject reply) throws JSONException {
        mAlternateHosts = new ArrayList<>();
        JSONArray hosts = reply.getJSONArray("AlternateHosts");
        for (int i = 0; i < hosts.length(); i++) {
            AlternateHost host = new AlternateHost();
            host.IdAlternateHost = hosts.getJSONObject(i).getInt("IdAlternateHost");
            host.ConnectionUrl = hosts.getJSONObject(i).getString("ConnectionUrl");
            host.IsEnabled = hosts.getJSONObject(i).getBoolean("IsEnabled");
            mAlternateHosts.add(host);
            // Only an enabled host can serve; if several enabled hosts share the id, the last one
            // wins.
            if (host.IsEnabled && host.IdAlternateHost == reply.getInt("IdAlternateHost")) mServingHost = host;
        }
        mCompanyTariff = new CompanyTariff();
        mCompanyTariff.PriceKm = reply.getJSONObject("CompanyTariff").getDouble("PriceKm");
        mCompanyTariff.StartFee = reply.getJSONObject("CompanyTariff").getDouble("StartFee");
    }

    /**
     * Sends the message on the calling thread and returns the parsed reply.
     */
    public TaxiMessageResponse executeSynchronously(TaxiMessage message) {
        // Read at send time, so a connection change made by an earlier task applies here.
        String baseUrl = mBaseUrl != null ? mBaseUrl : "https://" + currentConnection + "/NetCabAppServer.asmx/";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + message.getType(false)).openConnection();
            // Connect and read get 10 s each; a timeout ends in the catch as no connection.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(message.toJson().getBytes("UTF-8"));
            out.close();

            // getInputStream throws on an HTTP error status, which the catch turns into
            // RESPONSE_NO_CONNECTION.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();

            // The first token decides the reply shape; a reply that is neither an object nor an
            // array fails the cast and ends in the catch.
            Object json = new JSONTokener(sb.toString()).nextValue();
            TaxiMessageResponse response = json instanceof JSONArray
                    ? message.parseResponseFromJsonArray((JSONArray) json)
                    : message.parseResponseFromJson((JSONObject) json);
            // Only a non-empty array carries the ekstra data, and it is read from its first
            // element.
            if (mEkstraListener != null && AppSettings.getEnableEkstraMode() && json instanceof JSONArray && ((JSONArray) json).length() > 0) {
                readEkstraReply(((JSONArray) json).getJSONObject(0));
            }
            if (mMakeCurrent) {
                currentConnection = new URL(baseUrl).getAuthority();
            }
            return response;
        } catch (Exception e) {
            Log.e("SendMessageTask", message.getType(false), e);
            return new TaxiMessageResponse(TaxiMessageResponse.RESPONSE_NO_CONNECTION);
        }
    }
}
