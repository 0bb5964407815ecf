/*
 * Binds usage intervals to rows that show each interval's start and end clock times and its length
 * as h:mm:ss, on alternating backgrounds. onCreateViewHolder inflates a row, LogAppDateHolder
 * caches its views, and onBindViewHolder fills them from the LogAppDateItem at that position.
 * These rows have no click handling.
 */
package com.quarivex.parent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class LogAppDateAdapter extends RecyclerView.Adapter<LogAppDateAdapter.LogAppDateHolder> {

    private final Context mCtx;
    private final List<LogAppDateItem> appList;
    private final DateFormat timeFormat;
    private Integer currentDevice;

    LogDateItem logDateItem;

    public LogAppDateAdapter(Context mCtx, List<LogAppDateItem> appList) {
        this.mCtx = mCtx;
        this.appList = appList;
        // This is a short time style for the device locale, usually hours and minutes. It is built
        // once and reused for every row.
        this.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    @NonNull
    @Override
    public LogAppDateHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mCtx).inflate(R.layout.log_app_date_list_layout, null);
        return new LogAppDateAdapter.LogAppDateHolder(view);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(@NonNull LogAppDateAdapter.LogAppDateHolder holder, int position) {

        LogAppDateItem currentItem = appList.get(position);

        // Format the seconds as h:mm:ss
        long hours = currentItem.getDuration() / 3600;
        // getDuration is already in whole seconds, so no conversion comes first. For 61 seconds:
        // hours 0, minutes 1, seconds 1, shown as 0:01:01.
        long minutes = (currentItem.getDuration() - 3600 * hours) / 60;
        long seconds = (currentItem.getDuration() - 3600 * hours) - 60 * minutes;

        String formattedTime = "" + hours + ":";
        if(minutes < 10){
            formattedTime += "0";
        }
        formattedTime += minutes + ":";
        if(seconds < 10){
            formattedTime += "0";
        }
        formattedTime += seconds;

        holder.textViewDuration.setText(formattedTime);

        // Both bounds are treated as epoch milliseconds and formatted as times. They are passed to
        // format_2times as its first and second arguments, start before end.
        holder.textViewTimeframe.setText(
                String.format(mCtx.getString(R.string.format_2times),
                timeFormat.format(new Date(currentItem.getTimeFrom())),
                timeFormat.format(new Date(currentItem.getTimeTo())))
        );

        // Even rows are white and odd rows green. Both branches set a color, so recycled rows are
        // reset.
        if(position % 2 == 0){
            holder.cardView.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.colorWhite));
        } else {
            holder.cardView.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.colorGreen50));
        }
    }

    @Override
    public int getItemCount() {
        return appList.size();
    }

    class LogAppDateHolder extends RecyclerView.ViewHolder {

        TextView textViewTimeframe;
        TextView textViewDuration;
        RelativeLayout cardView;

        LogAppDateHolder(View itemView) {
            super(itemView);

            textViewTimeframe = itemView.findViewById(R.id.timeframe);
            textViewDuration = itemView.findViewById(R.id.duration);
            cardView = itemView.findViewById(R.id.card);

        }
    }

}
