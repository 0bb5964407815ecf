/*
 * Binds notification rows: a device name looked up by guid id, the time added as a date and time,
 * and a title that may be a string resource name filled with JSON arguments. Rows with a show mark
 * of 1 are bold, and row backgrounds alternate by position.
 */
package com.quarivex.parent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    private final Context mCtx;
    private final List<NotificationItem> scList;
    /**
     * Maps guid ids to device names; ids missing from the map show an empty device label.
     */
    private final HashMap<Integer, String> devicesMap;
    /**
     * Default-locale date-time format, created once and reused for every row.
     */
    private final DateFormat timeFormat;
    private final Gson gson;

    public NotificationAdapter(Context mCtx, List<NotificationItem> scList, HashMap<Integer, String> devicesMap) {
        this.mCtx = mCtx;
        this.scList = scList;
        this.devicesMap = devicesMap;
        this.timeFormat = DateFormat.getDateTimeInstance();
        this.gson = new Gson();
    }


    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        View view = inflater.inflate(R.layout.notification_list_layout, null);
        return new NotificationViewHolder(view);
    }

    @SuppressLint("ResourceType")
    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {

        NotificationItem item = scList.get(position);

        String deviceName = devicesMap.get(item.getGuidId());
        // The empty text in the else branch clears what a recycled row showed before.
        if (!(deviceName == null)) {
            holder.device.setText(deviceName);
        }
        else {
            holder.device.setText("");
        }
        // Reset to normal on every bind so a recycled row does not stay bold; the show-mark check
        // below may set bold again.
        holder.notification.setTypeface(null, Typeface.NORMAL);
        // Time added is stored in seconds.
        holder.date.setText(timeFormat.format(item.getTimeAdded() * 1000L));

        String translateTitle;
        // A title of exactly five characters is treated as a string resource name in this package;
        // titles of any other length are shown as they are.
        if (item.getMsgTitle().length() == 5) {
            String titleArgs = item.getMsgTitleArgs();
            int resid = getStringIdentifier(mCtx, item.getMsgTitle());
            if (!titleArgs.equals("")) {
                // titleArgs is a JSON array. With a raw List, Gson yields JSON strings as String
                // and numbers as Double, and these fill the resource's placeholders in order.
                List<String> args = gson.fromJson(titleArgs, List.class);
                translateTitle = String.format(mCtx.getString(resid), args.toArray());
            }
            else {
                translateTitle = mCtx.getString(resid);
            }

            holder.notification.setText(translateTitle);
        }
        else {
            holder.notification.setText(item.getMsgTitle());
        }

        if (item.getShowMark() == 1) {
            holder.notification.setTypeface(null, Typeface.BOLD);
        }

        // Even positions get colorGreen50 and odd ones colorWhite, so rows 0, 2 and 4 are green.
        if (position % 2 == 0) {
            holder.cardView.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.colorGreen50));
        }
        else {
            holder.cardView.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.colorWhite));
        }

    }

    @Override
    public int getItemCount() {
        return scList.size();
    }


    /**
     * Returns 0 when no string resource has that name.
     */
    public static int getStringIdentifier(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }


    /**
     * Holds the date, device, notification text and card layout, looked up once per row.
     */
    class NotificationViewHolder extends RecyclerView.ViewHolder {

        TextView notification, device, date;
        RelativeLayout cardView;

        NotificationViewHolder(View itemView) {
            super(itemView);

            date = (TextView) itemView.findViewById(R.id.date);

            device = (TextView) itemView.findViewById(R.id.device);
            notification = (TextView) itemView.findViewById(R.id.notification);
            cardView = (RelativeLayout) itemView.findViewById(R.id.card);
        }
    }
}
