/*
 * Lists address suggestions from one of two sources, chosen by the constructor: rows decoded from
 * the server's nearest-address reply, or place maps from a Google search. In server mode each row
 * shows the street and, when tapped, passes its position, street and coordinates to the callback.
 * In Google mode each bound row starts hidden while a distance-matrix request runs from the
 * current location to the place; the reply then fills in main text, secondary text and distance.
 * The text1 view's tag holds the bound item, so a late reply can tell whether the row still shows
 * that place.
 */
package com.solteno.model;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solteno.SendMessageTask;
import com.solteno.util.GoogleDistanceMatrix;
import com.galdavex.crveni.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressSuggestionArrayAdapter  extends RecyclerView.Adapter {
    /**
     * lat and lon arrive as strings; in server mode they are the toString of the decoded doubles.
     */
    public interface IOnAddressSuggestion{
        void onAddressSuggestionClick(int position, String street, String lat, String lon);
    }
    private Context context;

    private IOnAddressSuggestion callback;

    /**
     * Only one of these two lists is filled, depending on isGoogleSearch; the other stays empty.
     */
    private List<Object[]> suggestions = new ArrayList<>();
    private List<HashMap<String, String>> suggestionsGoogle = new ArrayList<>();
    private boolean isGoogleSearch;

    /**
     * Null data gives an empty list.
     */
    public AddressSuggestionArrayAdapter(Context context, GetNearestAddressByNameResponseArray data, IOnAddressSuggestion callback) {
        this.context = context;
        this.isGoogleSearch = false;
        if (data != null) {
            this.suggestions = data.getResultList();
        }
        else
            this.suggestions = new ArrayList<>();

        this.callback = callback;
    }

    public AddressSuggestionArrayAdapter(Context context, List<HashMap<String, String>> data, IOnAddressSuggestion callback) {
        this.context = context;
        this.isGoogleSearch = true;
        if (data != null) {
            this.suggestionsGoogle = data;
        }
        else
            this.suggestionsGoogle = new ArrayList<>();

        this.callback = callback;
    }

    /**
     * Server-mode row in the index layout built by getResultList.
     */
    public Object[] getItem(int position) {
        return suggestions.get(position);
    }

    /**
     * The boolean only separates this overload from the public one; it is never read.
     */
    private HashMap<String, String> getItem(int position, boolean checkIfItsGoogle) {
        return suggestionsGoogle.get(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Server results use list_item; Google results use list_item_search, which has the
        // sub-address and distance views.
        int itemLayoutRes;
        if (!isGoogleSearch)
            itemLayoutRes = R.layout.list_item;
        else
            itemLayoutRes = R.layout.list_item_search;
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);
        // A bare ViewHolder; views are found through itemView on every bind.
        return new RecyclerView.ViewHolder(view) {
            @Override
            public String toString() {
                return super.toString();
            }
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (!isGoogleSearch) {
            final Object[] item = getItem(position);
            // street
            TextView v = holder.itemView.findViewById(R.id.text1);
            v.setText(item[3].toString());
            holder.itemView.<TextView>findViewById(R.id.text1).setTag(item);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback!=null){
                        callback.onAddressSuggestionClick(position, (String) item[3],item[1].toString(), item[2].toString());
                    }
                }
            });
        }
        else {
            final HashMap item = getItem(position, true);

            // Locale.UK forces a dot as the decimal separator whatever the device locale, so
            // 45.8150107 and 15.9819189 become 45.815011,15.981919.
            String coordinates = String.format(Locale.UK, "%.6f,%.6f", SendMessageTask.locationLat, SendMessageTask.locationLon);
            String destinations = "place_id:" + (String)item.get("place_id");

            // Hidden until this row's distance reply fills it in.
            holder.itemView.setVisibility(View.GONE);

            //  distance
            GoogleDistanceMatrix googleDistanceMatrix= new GoogleDistanceMatrix(coordinates, destinations, new GoogleDistanceMatrix.OnGoogleDistanceMatrixResponseListener() {
                @Override
                public void onResponse(String response) {
                    TextView v = holder.itemView.<TextView>findViewById(R.id.text1);
                    // The row was bound to another place since this request went out.
                    if (v.getTag() != item) return;
                    v.setText((String)item.get("main_text"));
                    v = holder.itemView.<TextView>findViewById(R.id.tvSubAddress);
                    v.setText((String)item.get("secondary_text"));

                    holder.itemView.findViewById(R.id.llDestination).setVisibility(View.VISIBLE);

                    String distanceText = "";

                    // Reads rows[0].elements[0].distance.text. If any part is missing, only the
                    // distance block is hidden and the row is still shown.
                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        JSONArray rows_array = jsonRootObject.getJSONArray("rows");
                        JSONObject rows_obj = rows_array.getJSONObject(0);
                        JSONArray elements_array = rows_obj.getJSONArray("elements");
                        JSONObject elements_obj = elements_array.getJSONObject(0);
                        JSONObject distance_obj = elements_obj.getJSONObject("distance");

                        distanceText = distance_obj.getString("text");

                        v = holder.itemView.<TextView>findViewById(R.id.tvDistance);
                        v.setText(distanceText);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        holder.itemView.findViewById(R.id.llDestination).setVisibility(View.GONE);
                    }

                    holder.itemView.setVisibility(View.VISIBLE);
                }
            });
            // Each bind starts a new request, including a rebind of the same position.
            googleDistanceMatrix.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // The reply handler compares this tag with its own item.
            holder.itemView.<TextView>findViewById(R.id.text1).setTag(item);
        }
    }

    @Override
    public int getItemCount() {
        return (!isGoogleSearch ? suggestions.size() : suggestionsGoogle.size());
    }

    /**
     * Every row reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }
}
