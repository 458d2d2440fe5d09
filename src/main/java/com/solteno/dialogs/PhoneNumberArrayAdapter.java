/*
 * Backs a list of country phone prefixes, drawing each row with the prefix text and an image named
 * after the country key. All data comes from the map returned by CountryToPhonePrefix.getAllCodes,
 * and positions are indexes into that map's iteration order. getCount, getItem, getItemPosition
 * and getView therefore agree only while that order stays the same between calls.
 */
package com.solteno.dialogs;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solteno.util.CountryToPhonePrefix;
import com.galdavex.crveni.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class PhoneNumberArrayAdapter extends BaseAdapter {
    private static final String TAG = "PhoneNumberArrayAdapter";
    private CountryToPhonePrefix countryToPhonePrefix;
    private Context context;

    public PhoneNumberArrayAdapter(Context context){
        this.context = context;
        this.countryToPhonePrefix = new CountryToPhonePrefix();
    }

    @Override
    public int getCount() {
        return countryToPhonePrefix.getAllCodes().size();
    }

    /**
     * Returns {key, value} for position i by copying the keys and the values into new lists on
     * each call; both copies must follow the same order for the pair to match.
     */
    @Override
    public String[] getItem(int i) {
        String result[] = new String[2];
        result[0] = new ArrayList<>(countryToPhonePrefix.getAllCodes().keySet()).get(i);
        result[1] = new ArrayList<>(countryToPhonePrefix.getAllCodes().values()).get(i);
        return result;
    }

    public String getItem(String prefix){
        return countryToPhonePrefix.prefixFor(prefix);
    }

    /**
     * Compares keys case-insensitively, so "hr" and "HR" find the same entry. When nothing matches
     * it returns 0, the same result as a match on the first entry.
     */
    public int getItemPosition(String itemTxt){
        int counter = 0;
        boolean found = false;
        final Set<Map.Entry<String, String>> listEntries = countryToPhonePrefix
                .getAllCodes().entrySet();
        //find the position of a specific location
        for (Map.Entry<String, String> en : listEntries) {
            if (en.getKey().toUpperCase().compareTo(itemTxt.toUpperCase()) == 0){
                found = true;
                break;
            }
            counter++;
        }
        if(!found){
            counter = 0;
        }
        return counter;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports the id 0.
        return 0;
    }

    @Override
    public View getView(int pos, View convertview, ViewGroup parent) {

        //Inflate only when the view is not created by the adapter
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final String s[] = getItem(pos);
        if (convertview == null) {
            convertview = inflater.inflate(R.layout.list_item_phone_number_prefix, parent, false);
        }

        TextView tv = convertview.findViewById(R.id.text1);
        ImageView iv = convertview.findViewById(R.id.imageView1);

        tv.setText(s[1]);
        // The key is trimmed and lowercased into a drawable name, so the key " HR" looks up
        // drawable/hr. getIdentifier returns 0 when no such drawable exists.
        iv.setImageResource(context.getResources().getIdentifier("drawable/" + s[0].trim().toLowerCase(), null, context.getPackageName()));
        Log.d(TAG, "getView() completed");
        return convertview;
    }
}
