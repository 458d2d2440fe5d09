/*
 * Address search in which every edit of the search field runs search. search forgets the previous
 * server request, bumps a counter, and then asks either the dispatch server or the Google
 * autocomplete task. Server replies are accepted only if they are the same object as lastRequest.
 * Google replies are accepted only if they carry the current counter value. Together these keep a
 * slow answer to older text from overwriting newer results. Picking a row ends in returnAddress,
 * which finishes the screen with the result: a server suggestion gives its coordinates directly,
 * and a Google place is first turned into coordinates by the platform Geocoder.
 */
package com.solteno.activity;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solteno.SendMessageTask;
import com.solteno.asynctask.GoogleAutocomplete;
import com.solteno.model.AddressSuggestionArrayAdapter;
import com.solteno.model.GetNearestAddressByNameResponseArray;
import com.solteno.requests.GetNearestAddressByName;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.ui.CustomActionBar;
import com.solteno.util.AppSettings;
import com.galdavex.crveni.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Address search. The typed text goes to the dispatch server (GetNearestAddressByName, nearest to
 * the caller's position first); Google Places is asked instead when the settings say so exclusively,
 * or when the server finds nothing and Google search is on. A picked address goes back to the
 * caller as searchterm, searchLat, searchLon, and tells the map to show it without looking it up
 * again (showSearchedAddress, dontRefreshAfterScroll).
 */
public class SearchActivity extends ActivityConnected implements
        SendMessageTask.OnTaxiServiceResponseListener, AddressSuggestionArrayAdapter.IOnAddressSuggestion {

    private RecyclerView rvSuggestions;
    private TextView tvSearchInfo;
    /**
     * The position the server ranks suggestions from. It comes from the caller's extras, otherwise
     * from the location last held by SendMessageTask.
     */
    private double lat, lon;
    // only the reply to the latest keystroke is shown
    private TaxiMessage lastRequest;
    /**
     * The text of the latest search, kept so that a server reply with no streets can be retried on
     * Google with the same text.
     */
    private String searchText;
    /**
     * Counts the searches started. Each Google task carries the value current when it began.
     * Example: typing "ab" then "abc" starts tasks tagged 1 and 2, so a late reply tagged 1 fails
     * the check and is dropped.
     */
    private int sentGoogleRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Toolbar tb = findViewById(R.id.toolbar);
        new CustomActionBar(this, tb).build(true);
        if (getIntent().getBooleanExtra("is_destination_address", false)) {
            setTitle(R.string.search_destination);
        }

        lat = getIntent().getDoubleExtra("myLocationInsertLat", SendMessageTask.locationLat);
        lon = getIntent().getDoubleExtra("myLocationInsertLon", SendMessageTask.locationLon);

        tvSearchInfo = findViewById(R.id.tvSearchInfo);
        rvSuggestions = findViewById(R.id.rvSuggestions);
        rvSuggestions.setLayoutManager(new LinearLayoutManager(this));
        // Google rows carry their place in the tag of text1 but no click listener of their own
        rvSuggestions.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View row) {
                Object item = row.findViewById(R.id.text1).getTag();
                // Only rows whose tag is a HashMap get this listener. Server rows are left to the
                // adapter, which was given this activity as its suggestion listener.
                if (item instanceof HashMap) {
                    row.setOnClickListener(v -> onGooglePlaceClick((HashMap<?, ?>) item));
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View row) {
            }
        });

        EditText etSearch = findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text is trimmed, so "  a " counts as one character and clears the list.
                search(s.toString().trim());
            }
        });
    }

    private void search(String text) {
        // Cleared first, so a reply to an earlier server request fails the identity check in
        // onResponse even when this search sends nothing new.
        lastRequest = null;
        searchText = text;
        // Incremented before the length check, so pending Google replies are voided even when the
        // text becomes too short to search.
        sentGoogleRequest++;
        // Below two characters the suggestions are cleared without any request, and the info text
        // is left as it was.
        if (text.length() < 2) {
            rvSuggestions.setAdapter(null);
            return;
        }
        // Google alone is used only when both settings are on; the exclusive setting by itself
        // changes nothing.
        if (AppSettings.getUseGoogleSearch() && AppSettings.getExclusivelyUseGoogleSearch()) {
            searchGoogle(text);
            return;
        }
        // The request object is kept so onResponse can compare it by identity with the one it is
        // handed.
        lastRequest = new GetNearestAddressByName().setName(text).setLat(lat).setLon(lon);
        new SendMessageTask(this, getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lastRequest);
    }

    private void searchGoogle(String text) {
        new GoogleAutocomplete((requestCount, results) -> {
            // A null result list is ignored and the previous suggestions stay. The adapter gets no
            // listener, because Google rows are made clickable by the attach listener set in
            // onCreate.
            if (requestCount == sentGoogleRequest && results != null) {
                tvSearchInfo.setText(results.isEmpty() ? getString(R.string.search_no_results) : "");
                rvSuggestions.setAdapter(new AddressSuggestionArrayAdapter(this, results, null));
            }
        }, sentGoogleRequest).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text);
    }

    @Override
    public void onResponse(TaxiMessage taxiMessage, TaxiMessageResponse taxiMessageResponse) {
        // Compared by reference: any request other than the latest one, including one abandoned by
        // a short or Google-only search, is ignored.
        if (taxiMessage != lastRequest) {
            return;
        }
        if (taxiMessageResponse instanceof GetNearestAddressByNameResponseArray && taxiMessageResponse.getResponse() == TaxiMessageResponse.RESPONSE_OK) {
            GetNearestAddressByNameResponseArray found = (GetNearestAddressByNameResponseArray) taxiMessageResponse;
            // When the server finds no street and Google search is on, the saved text goes to
            // Google. The counter is not bumped here, so that Google reply is shown unless the
            // user types again first.
            if (found.getStreet().length == 0 && AppSettings.getUseGoogleSearch()) {
                searchGoogle(searchText);
                return;
            }
            // The no-results text shows only when the street list is empty. Otherwise it is
            // cleared and the server rows are shown.
            tvSearchInfo.setText(found.getStreet().length == 0 ? getString(R.string.search_no_results) : "");
            rvSuggestions.setAdapter(new AddressSuggestionArrayAdapter(this, found, this));
        } else {
            // Any reply that is not an OK address array is treated as a connectivity problem and
            // empties the list.
            tvSearchInfo.setText(R.string.dialog_connectivity_error);
            rvSuggestions.setAdapter(null);
        }
    }

    @Override
    public void onAddressSuggestionClick(int position, String street, String lat, String lon) {
        // Coordinates arrive as strings; a non-numeric value makes parseDouble throw
        // NumberFormatException.
        returnAddress(street, Double.parseDouble(lat), Double.parseDouble(lon));
    }

    private void onGooglePlaceClick(HashMap<?, ?> place) {
        String description = (String) place.get("description");
        try {
            // The description serves both as the geocoder query, limited to one match, and as the
            // street returned to the caller.
            List<Address> found = new Geocoder(this).getFromLocationName(description, 1);
            if (found != null && found.size() > 0) {
                returnAddress(description, found.get(0).getLatitude(), found.get(0).getLongitude());
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached both when the geocoder finds nothing and when it throws IOException. The screen
        // stays open with the no-results text.
        tvSearchInfo.setText(R.string.search_no_results);
    }

    private void returnAddress(String street, double lat, double lon) {
        Intent data = new Intent();
        data.putExtra("searchterm", street);
        data.putExtra("searchLat", lat);
        data.putExtra("searchLon", lon);
        data.putExtra("showSearchedAddress", true);
        data.putExtra("dontRefreshAfterScroll", true);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
