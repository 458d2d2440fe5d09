/*
 * Manages two saved places, home and work, each shown through its own MyLocationAdapter. Editing
 * opens the detail screen and adding opens the search screen, each with its own request code.
 * onActivityResult reads that code to decide which place to fill from a search result. After the
 * detail screen reports a deletion, it only redraws both rows. Both places are built by passing
 * "home" or "work" with the MyLocations preferences to MyLocation.
 */
package com.solteno.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.solteno.Globals;
import com.solteno.Settings;
import com.solteno.itemadapter.MyLocationAdapter;
import com.solteno.model.MyLocation;
import com.solteno.ui.CustomActionBar;
import com.galdavex.crveni.R;

public class MyLocationsActivity extends ActivityConnected {

    private View myLocationHome;
    private View myLocationWork;
    private MyLocationAdapter adapterHome;
    private MyLocationAdapter adapterWork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_locations);

        Toolbar toolbar = findViewById(R.id.toolbar);
        CustomActionBar cusActionBar = new CustomActionBar(this, toolbar);
        cusActionBar.build(true);

        myLocationHome = findViewById(R.id.myLocationHome);
        myLocationWork = findViewById(R.id.myLocationWork);

        adapterHome = new MyLocationAdapter(this, myLocationHome, MyLocationAdapter.MyLocationEnum.Home, new MyLocationAdapter.IMyLocationsAdapter() {
            @Override
            public void onEditLocation() {
                Intent intent = new Intent(MyLocationsActivity.this, MyLocationDetailActivity.class);
                intent.putExtra("myLocation", new MyLocation("home", getSharedPreferences("MyLocations", MODE_PRIVATE)));
                // Request codes: 111 for home detail, REQUEST_SEARCH for home search, 333 for work
                // detail and 666 for work search; onActivityResult relies on this mapping.
                startActivityForResult(intent, 111);

            }

            @Override
            public void onAddLocation() {
                Intent intent = new Intent(MyLocationsActivity.this, SearchActivity.class);
                // Tells the search screen whether a login is active.
                intent.putExtra("maintosearch", Settings.getInstance(getApplicationContext()).getLoginActive());
                startActivityForResult(intent, Globals.REQUEST_SEARCH);
            }
        });

        adapterWork = new MyLocationAdapter(this, myLocationWork, MyLocationAdapter.MyLocationEnum.Work, new MyLocationAdapter.IMyLocationsAdapter() {
            @Override
            public void onEditLocation() {
                Intent intent = new Intent(MyLocationsActivity.this, MyLocationDetailActivity.class);
                intent.putExtra("myLocation", new MyLocation("work", getSharedPreferences("MyLocations", MODE_PRIVATE)));
                startActivityForResult(intent, 333);
            }

            @Override
            public void onAddLocation() {
                Intent intent = new Intent(MyLocationsActivity.this, SearchActivity.class);
                intent.putExtra("maintosearch", Settings.getInstance(getApplicationContext()).getLoginActive());
                // Only the work search sets this flag to true.
                intent.putExtra("is_destination_address", true);
                startActivityForResult(intent, 666);
            }
        });

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results change nothing.
        if (resultCode == RESULT_OK){
            SharedPreferences sharedPreferences = getSharedPreferences("MyLocations", MODE_PRIVATE);
            MyLocation myLocation = null;
            // Globals.REQUEST_SEARCH must be a constant different from 111, 333 and 666, or this
            // switch would not compile.
            switch (requestCode){
                case Globals.REQUEST_SEARCH:
                    myLocation = new MyLocation("home", sharedPreferences);
                    break;

                case 111:
                case 333:
                    // The detail screen may have cleared a place, so both rows are redrawn from
                    // the preferences.
                    adapterWork.fillData();
                    adapterHome.fillData();
                    break;

                case 666:
                    myLocation = new MyLocation("work", sharedPreferences);
                    break;
            }

            if (myLocation != null){
                // Reached only for the two search codes, where data carries searchterm, searchLat
                // and searchLon.
                Bundle extras = data.getExtras();
                myLocation.Address = extras.getString("searchterm");
                // Coordinates are narrowed to float, about seven significant digits, so a latitude
                // like 45.1234567 keeps only about five decimals.
                myLocation.Latitude = (float) extras.getDouble("searchLat");
                myLocation.Longitude = (float) extras.getDouble("searchLon");
                myLocation.save(sharedPreferences);
                // Both rows are refreshed after saving, even though only one place changed.
                adapterWork.fillData();
                adapterHome.fillData();
            }
        }
    }
}
