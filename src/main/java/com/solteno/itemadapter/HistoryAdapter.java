/*
 * Renders order history items as rows with street, localized status, dispatch date and time, unit
 * code and formatted fare. getLocalizedStatusById turns the numeric status into a string resource.
 * The fare format depends on two AppSettings values read on every bind: whether prices drop
 * decimals, and the default currency. Rows cache their child views in a ViewHolder tag, so lookups
 * happen only when a row is first inflated.
 */
package com.solteno.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solteno.AppUserOrderHistoryItem;
import com.solteno.util.AppSettings;
import com.galdavex.crveni.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class HistoryAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<AppUserOrderHistoryItem> mDataSource;

    private LayoutInflater mInflater;

    /**
     * A two-decimal and a whole-number fare format; getView picks one per row, and "#0" keeps a
     * leading zero, so 0.5 prints as "0.50".
     */
    NumberFormat formatter = new DecimalFormat("#0.00");
    NumberFormat formatterInteger = new DecimalFormat("#0");

    public HistoryAdapter(Context c, ArrayList<AppUserOrderHistoryItem> items){
        mContext = c;
        mDataSource = items;

        // Fetched once here and reused for every row that needs inflating.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int i) {
        return mDataSource.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_history, null);
            holder = new ViewHolder();
            holder.tvTitle = view.findViewById(R.id.lbl_history_title);
            holder.tvStatus = view.findViewById(R.id.lbl_history_status);
            holder.tvDateTime = view.findViewById(R.id.lbl_history_datetime);
            holder.tvUnitCode = view.findViewById(R.id.tvUnitCode);
            holder.tvPrice = view.findViewById(R.id.tvPrice);
            view.setTag(holder);
        }
        else{
            holder = (ViewHolder) view.getTag();
        }

        AppUserOrderHistoryItem item = (AppUserOrderHistoryItem) getItem(i);

        holder.tvTitle.setText(item.getStreet());
        String status = getLocalizedStatusById(item.getStatus());
        holder.tvStatus.setText(status);
        // Prints day.month.year, two spaces, then 24-hour hours:minutes, with a fixed locale so
        // the output does not follow the device locale.
        String pattern = "dd.MM.yyyy  HH:mm";
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.UK);
        String date = dateFormat.format(item.getDispatchAt());
        holder.tvDateTime.setText(date);

        //UNIT CODE
        holder.tvUnitCode.setText(item.UnitCode);

        //PRICE
        String priceString = "{0} {1}";
        // Example: a Fare of 12.75 becomes "13" when decimals are dropped and "12.75" otherwise,
        // followed by a space and the currency text; DecimalFormat rounds half-even, so 12.5
        // becomes "12".
        if(AppSettings.getTariffPriceNoDecimals())
            priceString = priceString.replace("{0}", formatterInteger.format(item.Fare))
                        .replace("{1}", AppSettings.getDefaultCurrency());
        else
            priceString = priceString.replace("{0}", formatter.format(item.Fare))
                        .replace("{1}", AppSettings.getDefaultCurrency());

        holder.tvPrice.setText(priceString);

        return view;
    }

    /**
     * Maps status codes 0 to 8 onto their string resources; any other code returns an empty string
     * and the status label shows blank.
     */
    private String getLocalizedStatusById(int id){
        switch(id){
            case 0: return mContext.getResources().getString(R.string.status_0_str);
            case 1: return mContext.getResources().getString(R.string.status_1_str);
            case 2: return mContext.getResources().getString(R.string.status_2_str);
            case 3: return mContext.getResources().getString(R.string.status_3_str);
            case 4: return mContext.getResources().getString(R.string.status_4_str);
            case 5: return mContext.getResources().getString(R.string.status_5_str);
            case 6: return mContext.getResources().getString(R.string.status_6_str);
            case 7: return mContext.getResources().getString(R.string.status_7_str);
            case 8: return mContext.getResources().getString(R.string.status_8_str);
        }

        return "";
    }

    private static class ViewHolder {
        TextView tvTitle;
        TextView tvStatus;
        TextView tvDateTime;
        TextView tvUnitCode;
        TextView tvPrice;
    }
}
