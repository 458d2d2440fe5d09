/*
 * Shows the waiting targets as a list whose rows expand on tap to reveal call, handled and
 * unhandled actions, and reports the chosen action to the server. Each row's listeners keep the
 * position they were bound with. The handled and unhandled actions store that position in
 * clickedIndex, show a loading dialog, and send a HandleWaitingTarget request through
 * SendMessageTask with this adapter as its listener. On a successful reply, onResponse hides the
 * dialog and removes the row at clickedIndex. loadingDialog and clickedIndex hold one request at a
 * time, so a second action started before the first reply arrives overwrites both.
 */
package com.solteno.itemadapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.activity.WaitingTargetsActivity;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.model.WaitingTargetItem;
import com.solteno.requests.HandleWaitingTarget;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.TaxiMessageResponse;
import com.galdavex.crveni.R;

import java.util.ArrayList;

public class WaitingTargetsAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SendMessageTask.OnTaxiServiceResponseListener {
    private static final String TAG = "WaitingTargetsAdapter";
    /**
     * The caller's list is kept by reference, so the removal in onResponse also shrinks the
     * caller's list.
     */
    private ArrayList<WaitingTargetItem> mWaitingTargets;
    private Context context;
    /**
     * Set by handleWaitingTarget from Settings.getInstance, only to read the stored credentials.
     */
    private Settings settings;
    /**
     * Scrolled to a row after that row is expanded or collapsed.
     */
    RecyclerView parentRecyclerView;
    /**
     * Created for each action and hidden in onResponse only when the server reports success.
     */
    LoadingDialog loadingDialog;
    /**
     * Position of the last handled or unhandled action; onResponse uses it to choose the row to
     * remove.
     */
    private int clickedIndex;

    public WaitingTargetsAdapter(Context context, ArrayList<WaitingTargetItem> waitingTargetItems, RecyclerView parentRecyclerView) {
        this.context = context;
        this.mWaitingTargets = waitingTargetItems;
        this.parentRecyclerView = parentRecyclerView;
    }

    /**
     * Inflates one waiting_targets_list_item row without attaching it to the parent; every
     * viewType gets this same layout.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.waiting_targets_list_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Looks up the row's text views and root layout, but onBindViewHolder finds its views again
     * through itemView rather than through these fields.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView address;
        TextView phoneNumber;
        TextView remark;
        LinearLayout waitingTargetItemParentLayout;
        ViewHolder(@NonNull View itemView) {
            super(itemView);

            address = itemView.findViewById(R.id.waiting_target_address);
            phoneNumber = itemView.findViewById(R.id.waiting_target_phone);
            remark = itemView.findViewById(R.id.waiting_target_remark);
            waitingTargetItemParentLayout = itemView.findViewById(R.id.waiting_target_item_parent_layout);

        }
    }

    /**
     * Fills the row from the item at position and wires its listeners. Each listener keeps the
     * position passed here, which is why onResponse re-notifies every row after the removed one.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ((TextView) holder.itemView.findViewById(R.id.waiting_target_address)).setText(mWaitingTargets.get(position).getStreet());
        ((TextView) holder.itemView.findViewById(R.id.waiting_target_remark)).setText(mWaitingTargets.get(position).getRemark());
        ((TextView) holder.itemView.findViewById(R.id.waiting_target_phone)).setText(mWaitingTargets.get(position).getPhone());

        // The action bar shows only for expanded items; the flag lives on the model, so it is
        // reapplied whenever a recycled view is bound.
        holder.itemView.findViewById(R.id.waiting_target_actions).setVisibility((mWaitingTargets.get(position).isExpanded() ? View.VISIBLE : View.GONE));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the model flag and rebinds the row so the action bar visibility is applied
                // again, then scrolls so the opened actions come into view.
                boolean isExpanded = mWaitingTargets.get(position).isExpanded();
                mWaitingTargets.get(position).setExpanded(!isExpanded);
                notifyItemChanged(position);
                parentRecyclerView.smoothScrollToPosition(position);
            }
        });

        //  call layout
        holder.itemView.findViewById(R.id.waiting_target_call_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty phone string shows a toast instead; ACTION_DIAL only fills in the
                // dialer and does not place the call.
                if (mWaitingTargets.get(position).getPhone().length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + mWaitingTargets.get(position).getPhone()));
                    context.startActivity(intent);
                }
                else {
                    Toast.makeText(context, R.string.customer_has_no_phone_number, Toast.LENGTH_SHORT).show();
                }
            }
        });

        //  handled
        holder.itemView.findViewById(R.id.waiting_target_handled).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recorded before the dialog opens, because the reply is matched to its row only
                // through this field.
                clickedIndex = position;
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent because the dialog hosts the view.
                View dialogView = inflater.inflate(R.layout.waiting_target_handle_dialog, null);
                final AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialog).create();
                dialog.setTitle(R.string.waiting_target_handle_dialog_title);

                final EditText etUnit = dialogView.findViewById(R.id.waiting_target_unit);
                final EditText etArrivingMinutes = dialogView.findViewById(R.id.waiting_target_arriving_minutes);

                dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog1, int which) {
                        // The minutes field must hold a whole number; empty or non-numeric text
                        // sends nothing.
                        int minutes;
                        try {
                            minutes = Integer.parseInt(etArrivingMinutes.getText().toString());
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // The cast requires the adapter's context to be a WaitingTargetsActivity.
                        loadingDialog = new LoadingDialog((WaitingTargetsActivity) context);
                        loadingDialog.showLoading("", holder.itemView);

                        // Sends the unit text as typed, which may be empty, and the parsed
                        // minutes, with handled set to true.
                        handleWaitingTarget(mWaitingTargets.get(position).getIdTarget(), etUnit.getText().toString(), minutes, true);
                    }
                });

                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog1, int which) {
                        dialog.dismiss();
                    }
                });

                dialog.setView(dialogView);
                dialog.show();
            }
        });

        //  unhandled
        holder.itemView.findViewById(R.id.waiting_target_unhandled).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unhandled needs no input; it sends an empty unit, zero minutes and handled false
                // straight away.
                loadingDialog = new LoadingDialog((WaitingTargetsActivity) context);
                loadingDialog.showLoading("", holder.itemView);

                clickedIndex = position;

                handleWaitingTarget(mWaitingTargets.get(position).getIdTarget(), "", 0,false);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mWaitingTargets.size();
    }

    /**
     * Acts only on HandleWaitingTarget replies that report success; otherwise the loading dialog
     * stays shown and the list is unchanged.
     */
    @Override
    public void onResponse(TaxiMessage taxiMessage, TaxiMessageResponse taxiMessageResponse) {
        if (taxiMessageResponse instanceof HandleWaitingTarget) {
            if (((HandleWaitingTarget) taxiMessageResponse).isHandledSuccessfully()) {
                loadingDialog.hideLoading();

                // Size before removal; for example 5 rows and clickedIndex 2 remove the 3 rows
                // from 2 and reinsert the 2 left from 2, refreshing the positions captured by the
                // listeners.
                int startItemIndex = getItemCount();
                // Removes the row from the shared list before the notifications below.
                mWaitingTargets.remove(clickedIndex);
                notifyItemRangeRemoved(clickedIndex, startItemIndex - clickedIndex);
                notifyItemRangeInserted(clickedIndex, getItemCount() - clickedIndex);
            }
        }
    }

    /**
     * Builds the request from the stored email and password plus the target fields. It runs
     * SendMessageTask on the thread pool, so several requests can be in flight at once, with this
     * adapter passed as the listener for onResponse.
     */
    private void handleWaitingTarget(int idTarget, String unit, int arrivalMinutes, boolean isHandled) {
        settings = Settings.getInstance(context);
        SendMessageTask smt = new SendMessageTask(this, context);
        HandleWaitingTarget handleWaitingTarget = new HandleWaitingTarget();
        handleWaitingTarget.setEmail(settings.getEmail());
        handleWaitingTarget.setPassword(settings.getPassword());
        handleWaitingTarget.setIdTarget(idTarget);
        handleWaitingTarget.setUnitId(unit);
        handleWaitingTarget.setArrivalMinutes(arrivalMinutes);
        handleWaitingTarget.setHandled(isHandled);
        smt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, handleWaitingTarget);
    }
}
