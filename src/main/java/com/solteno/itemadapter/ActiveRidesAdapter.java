/*
 * Binds a list of active rides to rows showing pickup address, destination, customer count and
 * price, with the row background tinted by ride status. updateItems swaps the backing list and
 * makes the list redraw. Tapping a row builds a GetTarget request carrying that ride's IdTarget
 * and runs it through SendMessageTask on the shared thread pool. When the response is a GetTarget,
 * a RideDetailsDialog is built from it.
 */
package com.solteno.itemadapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solteno.SendMessageTask;
import com.solteno.dialogs.RideDetailsDialog;
import com.solteno.model.ActiveRide;
import com.solteno.requests.GetTarget;
import com.galdavex.crveni.R;

import java.util.ArrayList;

public class ActiveRidesAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<ActiveRide> activeRides;

    public ActiveRidesAdapter(Context c, ArrayList<ActiveRide> activeRides){
        this.activeRides = activeRides;
        mContext = c;
    }

    /**
     * Replaces the list reference rather than copying its contents, then notifies so the list
     * calls getCount and getView again against the new data.
     */
    public void updateItems(ArrayList<ActiveRide> activeRides){
        this.activeRides = activeRides;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.activeRides.size();
    }

    @Override
    public Object getItem(int i) {
        return activeRides.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder = null;
        // A null view means no recycled row is available, so the layout is inflated and its child
        // views are looked up once and stored in a ViewHolder tag; recycled rows reuse that holder
        // instead of searching again.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_active_ride, null);
            holder = new ViewHolder();
            holder.tvAddress = view.findViewById(R.id.tvAddress);
            holder.tvDestination = view.findViewById(R.id.tvDestination);
            holder.tvNumberOfCustomers = view.findViewById(R.id.tvNumberOfCustomers);
            holder.tvPrice = view.findViewById(R.id.tvPrice);
            holder.llActiveRide = view.findViewById(R.id.llActiveRide);
            view.setTag(holder);
        }
        else{
            holder = (ViewHolder) view.getTag();
        }

        final ActiveRide item = (ActiveRide) getItem(i);

        if (item != null) {
            holder.tvAddress.setText(item.Address);
            holder.tvDestination.setText(item.Destination);
            holder.tvNumberOfCustomers.setText(String.valueOf(item.NumberOfCustomers));

            holder.tvPrice.setText(String.valueOf(item.Price));

            // row background colour by ride status
            switch (item.Status) {
                // Statuses 1 and 2 both give yellow, 3 gives red and 4 gives green; any other
                // status sets no colour, so the row keeps whatever background it already had.
                case 1:
                    view.setBackgroundColor(mContext.getResources().getColor(R.color.yellow));
                    break;

                case 2:
                    view.setBackgroundColor(mContext.getResources().getColor(R.color.yellow));
                    break;

                case 3:
                    view.setBackgroundColor(mContext.getResources().getColor(R.color.red));
                    break;

                case 4:
                    view.setBackgroundColor(mContext.getResources().getColor(R.color.green));
                    break;
            }

            // The handler captures this row's item, so each tap asks for details of the ride
            // currently bound to the row.
            holder.llActiveRide.setOnClickListener(v -> {
                SendMessageTask task = new SendMessageTask((message, response) -> {
                    // Responses of any other type are ignored and no dialog is built for them.
                    if(response instanceof GetTarget)
                        new RideDetailsDialog(mContext, (GetTarget)response);
                }, mContext);

                GetTarget rideInfoRequest = new GetTarget();
                rideInfoRequest.IdTarget = item.IdTarget;

                // THREAD_POOL_EXECUTOR lets this request run in parallel with other AsyncTasks
                // instead of queueing behind them on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rideInfoRequest);
            });
        }

        return view;
    }

    private static class ViewHolder {
        TextView tvAddress;
        TextView tvDestination;
        TextView tvNumberOfCustomers;
        TextView tvPrice;
        LinearLayout llActiveRide;
    }
}
