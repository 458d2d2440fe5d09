/*
 * Reacts to typing in the address and destination fields. Each text change sends an autocomplete
 * request on the thread pool, tagged with a counter kept on the activity, and only the newest
 * reply fills the suggestion list. The list is shown only when there are results and neither field
 * has focus. After each change, the focused field's right-hand drawable is hidden when the field
 * is empty and shown otherwise.
 */
package com.solteno;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.solteno.asynctask.GoogleAutocomplete;
import com.solteno.itemadapter.GoogleAutocompleteAdapter;
import com.galdavex.crveni.R;

class SearchTextWatcher implements TextWatcher {

    final MainActivity activity;
    final ListView listView;
    final AutoCompleteTextView acAddress;
    final AutoCompleteTextView acDestination;

    SearchTextWatcher(final MainActivity activity, final ListView listView,
                      final AutoCompleteTextView acAddress, final AutoCompleteTextView acDestination) {

        this.activity = activity;
        this.listView = listView;
        this.acAddress = acAddress;
        this.acDestination = acDestination;
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The counter lives on the activity, so it keeps increasing across calls and tags each
        // request with a unique number.
        activity.sentSearchRequest++;
        int i = activity.sentSearchRequest;

        GoogleAutocomplete googleAutocomplete = new GoogleAutocomplete((reqId, res) -> {

            // Only the latest request updates the suggestion list
            if(reqId == activity.sentSearchRequest) {

                if(res != null){

                    // Suggestions are applied only while at least one of the two fields still has
                    // no selected place.
                    if(!activity.addressSelected || !activity.destinationSelected) {

                        // The reply may arrive on a worker thread, so the adapter and visibility
                        // changes are made on the UI thread.
                        activity.runOnUiThread(() -> {

                            GoogleAutocompleteAdapter googleAutocompleteAdapter = new GoogleAutocompleteAdapter(activity, R.layout.list_item_search, res);

                            listView.setAdapter(googleAutocompleteAdapter);
                            if (res.size() > 0 && !activity.addressFocused && !activity.destinationFocused)
                                listView.setVisibility(View.VISIBLE);
                            else
                                listView.setVisibility(View.GONE);

                        });
                    }
                }
            }

        }, i);


        // Requests run in parallel on the thread pool, so replies can arrive out of order; the
        // request-number check discards stale ones.
        googleAutocomplete.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s.toString());
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void afterTextChanged(Editable s) {
        // Index 2 of getCompoundDrawables is the right-hand drawable. Alpha 0 hides it when the
        // text is empty, and 255 shows it.
        if(acAddress.isFocused()){
            acAddress.getCompoundDrawables()[2].setAlpha(s.length()==0?0:255);
        }
        else
        if(acDestination.isFocused()){
            acDestination.getCompoundDrawables()[2].setAlpha(s.length()==0?0:255);
        }
    }
}
