/*
 * Shows autocomplete suggestions as single text rows, each suggestion a string-keyed map whose
 * "description" entry is displayed. The list is both handed to ArrayAdapter and kept here, and
 * count and items are read from the kept reference.
 */
package com.solteno.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galdavex.crveni.R;

import java.util.HashMap;
import java.util.List;

public class GoogleAutocompleteAdapter extends ArrayAdapter<HashMap<String, String>> {

    private List<HashMap<String, String>> autocompleteList;
    private Context mContext;

    public GoogleAutocompleteAdapter(@NonNull Context context, int resource,
                                     @NonNull List<HashMap<String, String>> autocompleteList) {
        super(context, resource, autocompleteList);
        this.autocompleteList = autocompleteList;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return autocompleteList.size();
    }

    @Override
    public HashMap<String, String> getItem(int i) {
        return autocompleteList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With no recycled view, a row is inflated against the parent without attaching it; if the
        // inflater service is unavailable the view stays null and null is returned.
        if(view == null){
            if(inflater != null)
                view = inflater.inflate(R.layout.list_item, viewGroup, false);
        }

        if(view != null){
            HashMap<String, String> item = getItem(i);
            TextView txtPlaceName = view.findViewById(R.id.text1);
            String description = item.get("description");
            txtPlaceName.setText(description);
            // The whole suggestion map is stored as the text view's tag, so code holding the row
            // can read every key, not only the description shown.
            view.findViewById(R.id.text1).setTag(item);
            return view;
        }

        return null;
    }
}
