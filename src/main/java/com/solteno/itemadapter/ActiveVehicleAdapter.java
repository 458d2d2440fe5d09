/*
 * Binds a list of active vehicles to rows showing vehicle number, driver, zone, current address,
 * current destination and the count of targets in process. The vehicle number is coloured by
 * status. updateItems replaces the backing list and triggers a redraw. Tapping a row reports that
 * vehicle's id, number, driver name and driver id to the ActiveVehicleInterface given at
 * construction, which decides what happens next.
 */
package com.solteno.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solteno.model.ActiveVehicle;
import com.galdavex.crveni.R;

import java.util.ArrayList;

public class ActiveVehicleAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Called on every row tap with no null check, so the constructor must receive a non-null
     * listener.
     */
    private ActiveVehicleInterface _callback;
    private ArrayList<ActiveVehicle> activeVehicles;

    public ActiveVehicleAdapter(Context c,
                                ArrayList<ActiveVehicle> activeVehicles,
                                ActiveVehicleInterface avi){
        this.activeVehicles = activeVehicles;
        mContext = c;
        _callback = avi;
    }

    public void updateItems(ArrayList<ActiveVehicle> activeVehicles){
        this.activeVehicles = activeVehicles;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.activeVehicles.size();
    }

    @Override
    public Object getItem(int i) {
        return activeVehicles.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder = null;
        // No recycled view means the row is inflated and its child views are cached in a
        // ViewHolder tag; recycled rows take the holder back from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_active_vehicle, null);
            holder = new ViewHolder();
            holder.tvVehicleNumber = view.findViewById(R.id.tvVehicleNumber);
            holder.tvDriverName = view.findViewById(R.id.tvDriverName);
            holder.tvZoneName = view.findViewById(R.id.tvZoneName);
            holder.tvCurrentAddress = view.findViewById(R.id.tvCurrentAddress);
            holder.tvCurrentDestination = view.findViewById(R.id.tvCurrentDestination);
            holder.tvTargetsInProcessCount = view.findViewById(R.id.tvTargetsInProcessCount);
            view.setTag(holder);
        }
        else{
            holder = (ViewHolder) view.getTag();
        }

        final ActiveVehicle item = (ActiveVehicle) getItem(i);

        if (item != null) {
            // VehicleNumber is an int, so it goes through String.valueOf; an int passed straight
            // to setText would be treated as a string resource id.
            holder.tvVehicleNumber.setText(String.valueOf(item.VehicleNumber));
            holder.tvDriverName.setText(item.DriverName);
            holder.tvZoneName.setText(item.ZoneName);
            holder.tvCurrentAddress.setText(item.CurrentAddress);
            holder.tvCurrentDestination.setText(item.CurrentDestination);
            holder.tvTargetsInProcessCount.setText(String.valueOf(item.TargetsInProcessCount));

            // vehicle number colour by vehicle status
            switch (item.Status) {
                // Status 0 gives green, 1 and 2 yellow, 3 red and -1 dark gray; any other value
                // leaves the text colour set by an earlier binding of this view.
                case 0:
                    holder.tvVehicleNumber.setTextColor(mContext.getResources().getColor(R.color.green));
                    break;

                case 1:
                    holder.tvVehicleNumber.setTextColor(mContext.getResources().getColor(R.color.yellow));
                    break;

                case 2:
                    holder.tvVehicleNumber.setTextColor(mContext.getResources().getColor(R.color.yellow));
                    break;

                case 3:
                    holder.tvVehicleNumber.setTextColor(mContext.getResources().getColor(R.color.red));
                    break;

                case -1:
                    holder.tvVehicleNumber.setTextColor(mContext.getResources().getColor(R.color.darkgray));
                    break;
            }

            // The fields are copied into effectively final locals so the lambda holds this row's
            // values; a recycled view gets a fresh listener every time it is bound.
            int vehicleId = item.IdVehicle;
            int vehicleNumber = item.VehicleNumber;
            int driverId = item.IdDriver;
            String driverName = item.DriverName;

            view.setOnClickListener(v -> _callback.onActiveVehicleSelected(vehicleId, vehicleNumber, driverName, driverId));
        }

        return view;
    }

    private static class ViewHolder {
        TextView tvVehicleNumber;
        TextView tvDriverName;
        TextView tvZoneName;
        TextView tvCurrentAddress;
        TextView tvCurrentDestination;
        TextView tvTargetsInProcessCount;
        TextView tvTimeReceivedAt;
    }

    /**
     * Implemented by whoever owns the list; all four arguments come from the tapped ActiveVehicle.
     */
    public interface ActiveVehicleInterface {
        void onActiveVehicleSelected(int idVehicle, int vehicleNumber, String driverName, int idDriver);
    }
}
