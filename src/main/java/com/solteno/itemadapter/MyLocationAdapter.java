/*
 * Drives one saved-place panel, Home or Work, inside a given container view rather than feeding a
 * list. The constructor looks up the panel's child views, fills them through fillData and makes
 * the container clickable. Clicks go to the IMyLocationsAdapter callback as an edit when the
 * location is saved and as an add otherwise. Locations use the "MyLocations" shared preferences
 * file, with "home" or "work" as the key passed to MyLocation.
 */
package com.solteno.itemadapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.solteno.model.MyLocation;
import com.galdavex.crveni.R;

public class MyLocationAdapter {
    public enum MyLocationEnum{
        Home,
        Work
    };

    private MyLocation myLocation;
    private final ConstraintLayout clAddAddress;
    private final ConstraintLayout clChangeAddress;
    private final TextView tvSelectedAddress;
    private final TextView tvAddressIdentifier;
    private final TextView tvAddress;
    private final ImageView ivAddress;
    private MyLocationEnum locationType;
    private SharedPreferences preferences;
    private IMyLocationsAdapter callback;

    public MyLocationAdapter(Context context, View container, MyLocationEnum locationType, IMyLocationsAdapter callback){
        this.callback = callback;
        // MODE_PRIVATE restricts the preferences file to this app.
        preferences = context.getSharedPreferences("MyLocations", Context.MODE_PRIVATE);

        clAddAddress = container.findViewById(R.id.clAddAddress);
        clChangeAddress = container.findViewById(R.id.clChangeAddress);
        tvSelectedAddress = container.findViewById(R.id.tvSelectedAddress);
        tvAddressIdentifier = container.findViewById(R.id.tvAddressIdentifier);
        tvAddress = container.findViewById(R.id.tvAddress);
        ivAddress = container.findViewById(R.id.ivAddress);

        this.locationType = locationType;
        fillData();

        // fillData has already set myLocation before this listener can fire; Saved selects edit,
        // and an unsaved location selects add.
        container.setOnClickListener(v->{
            if(myLocation != null && myLocation.Saved)
                this.callback.onEditLocation();
            else if(myLocation != null)
                this.callback.onAddLocation();
        });
    }

    /**
     * Each call builds a new MyLocation and redraws the panel from it, so it can be called again
     * after the stored location changes.
     */
    public void fillData(){
        switch(locationType){
            case Home:{
                tvAddress.setText("Add Home address");
                tvAddressIdentifier.setText("Home");
                myLocation = new MyLocation("home", preferences);
                ivAddress.setImageDrawable(ivAddress.getContext().getResources().getDrawable(R.drawable.ic_home_black_24dp));
                break;
            }
            case Work:{
                tvAddress.setText("Add Work address");
                tvAddressIdentifier.setText("Work");
                myLocation = new MyLocation("work", preferences);
                ivAddress.setImageDrawable(ivAddress.getContext().getResources().getDrawable(R.drawable.ic_work_black_24dp));
                break;
            }
        }

        // Only one of the two panels is visible: the change panel with the saved address when
        // Saved is true, the add panel otherwise.
        if(myLocation.Saved) {
            clChangeAddress.setVisibility(View.VISIBLE);
            clAddAddress.setVisibility(View.GONE);
            tvSelectedAddress.setText(myLocation.Address);
        } else {
            clChangeAddress.setVisibility(View.GONE);
            clAddAddress.setVisibility(View.VISIBLE);
        }
    }

    public interface IMyLocationsAdapter{
        void onAddLocation();
        void onEditLocation();
    }
}
