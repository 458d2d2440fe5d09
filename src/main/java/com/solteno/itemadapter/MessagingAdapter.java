/*
 * Lists chat messages, choosing a right-aligned or left-aligned row layout for each message and
 * filling in its text.
 */
package com.solteno.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solteno.model.MessagingListItem;
import com.galdavex.crveni.R;

import java.util.ArrayList;

public class MessagingAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<MessagingListItem> mDataSource;
    private LayoutInflater mInflater;

    public MessagingAdapter(Context context, ArrayList<MessagingListItem> items){
        mContext = context;
        mDataSource = items;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Because the layout depends on each message's type, a new row is inflated on every call
        // and the recycled view passed in is never reused; type 3 picks the right layout, every
        // other type the left.
        MessagingListItem item = (MessagingListItem) getItem(position);

        // message type 3 is shown on the right side
        if(item.getMessageType() == 3)
            view = mInflater.inflate(R.layout.list_item_messaging_right, viewGroup, false);
        else
            view = mInflater.inflate(R.layout.list_item_messaging_left, viewGroup, false);

        // Both layouts must contain lbl_msg_text, since it is looked up the same way whichever one
        // was inflated.
        TextView lbl_msg_text = view.findViewById(R.id.lbl_msg_text);

        lbl_msg_text.setText(item.getMessageText());

        return view;
    }
}
