/*
 * Binds DeviceMessage items to rows that show the text, a status label and a relative time. Each
 * message carries only the minutes before one sync stamp, which the caller passes in, so all times
 * are computed against that stamp. Row backgrounds alternate by position.
 */
package com.quarivex.parent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class DeviceMessagesAdapter extends RecyclerView.Adapter<DeviceMessagesAdapter.DeviceViewHolder> {

    private Context mCtx;
    private List<DeviceMessage> messageList;
    /**
     * Milliseconds stamp of the member's last sync. All row times are offsets back from it.
     */
    private long syncStamp;

    //getting the context and message list with constructor
    public DeviceMessagesAdapter(Context mCtx, List<DeviceMessage> messageList, long syncStamp) {
        this.mCtx = mCtx;
        this.messageList = messageList;
        this.syncStamp = syncStamp;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mCtx).inflate(R.layout.device_message_list, null);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        //getting the message from the current position
        DeviceMessage message = messageList.get(position);

        //binding the data with the viewholder views

        holder.content.setText(message.getContent());

        // Only statuses 0, 1 and 2 set a label. Any other value leaves the text from an earlier
        // binding of the recycled view.
        switch (message.getStatus()) {
            case 0:
                holder.status.setText(mCtx.getString(R.string.nn418));
                break;
            case 1:
                holder.status.setText(mCtx.getString(R.string.nn419));
                break;
            case 2:
                holder.status.setText(mCtx.getString(R.string.nn420));
                break;
        }

        // The cast to long comes before multiplying, so large minute counts cannot overflow int.
        // For example, 5 minutes gives syncStamp minus 300000 ms.
        long reftime = this.syncStamp - ((long) message.getUpdatedMinutes() * 60000);
        holder.updatedMinutes.setReferenceTime(reftime);

        // Even positions get the green background and odd positions white. Both are set every
        // time, so recycled rows never keep a stale color.
        if (position % 2 == 0) {
            holder.cardView.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.colorGreen50));
        } else {
            holder.cardView.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.colorWhite));
        }
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {
        PrefixRttvSimple updatedMinutes;
        TextView content, status;
        RelativeLayout cardView;

        public DeviceViewHolder(View itemView) {
            super(itemView);

            content = itemView.findViewById(R.id.content);
            status = itemView.findViewById(R.id.status);
            updatedMinutes = itemView.findViewById(R.id.updatedMinutes);

            cardView = itemView.findViewById(R.id.card);
        }
    }
}
