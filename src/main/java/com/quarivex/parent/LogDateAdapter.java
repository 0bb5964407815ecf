/*
 * Binds per-day totals to rows that show the day caption, the summed time as h:mm:ss, a progress
 * bar and an alternating background. onCreateViewHolder inflates a row, LogDateHolder caches its
 * views, and onBindViewHolder fills them from the LogDateItem at that position. Tapping a row
 * saves that day as JSON through SharedPrefManager and then opens AppUsageAppLog.
 */
package com.quarivex.parent;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.gson.Gson;

import java.util.List;

public class LogDateAdapter extends RecyclerView.Adapter<LogDateAdapter.LogDateHolder> {

    private final Context mCtx;
    private final List<LogDateItem> appList;

    public LogDateAdapter(Context mCtx, List<LogDateItem> appList) {
        this.mCtx = mCtx;
        this.appList = appList;
    }

    @NonNull
    @Override
    public LogDateHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mCtx).inflate(R.layout.log_date_list_layout, null);
        return new LogDateAdapter.LogDateHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LogDateAdapter.LogDateHolder holder, int position) {

        LogDateItem currentItem = appList.get(position);

        holder.textViewTime.setText(currentItem.getCaption());

        // The total is in milliseconds. Dividing by 1000 gives whole seconds and drops any
        // remainder.
        Long totalSeconds = currentItem.getTimeTotal() / 1000;

        // Format the seconds as h:mm:ss
        long hours = totalSeconds / 3600;
        // For a total of 5,400,999 ms: that is 5400 whole seconds, so hours 1, minutes 30 and
        // seconds 0, shown as 1:30:00.
        long minutes = (totalSeconds - 3600 * hours) / 60;
        long seconds = (totalSeconds - 3600 * hours) - 60 * minutes;

        String formattedTime = "" + hours + ":";
        if(minutes < 10){
            formattedTime += "0";
        }
        formattedTime += minutes + ":";
        if(seconds < 10){
            formattedTime += "0";
        }
        formattedTime += seconds;

        holder.textViewTimeframe.setText(formattedTime);

        Gson gson = new Gson();
        // The tag holds the JSON of the item bound most recently. Because the listener reads it
        // from the view, a recycled row sends the day it currently shows.
        holder.cardView.setTag(gson.toJson(currentItem));
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mCtx, AppUsageAppLog.class);
                // The selection is saved before AppUsageAppLog starts, so it is already stored
                // when that activity opens.
                SharedPrefManager.getInstance(mCtx).setAppUsageDate(v.getTag().toString());
                ContextCompat.startActivity(mCtx, intent, null);
            }
        });

        // The bar animates to the item's progress. A LogDateItem stays at 0 until setProgress is
        // called.
        holder.progress.setProgress(currentItem.getProgress(), true);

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

    class LogDateHolder extends RecyclerView.ViewHolder {

        TextView textViewTime;
        TextView textViewTimeframe;
        LinearProgressIndicator progress;
        RelativeLayout cardView;

        LogDateHolder(View itemView) {
            super(itemView);

            textViewTime = itemView.findViewById(R.id.time);
            textViewTimeframe = itemView.findViewById(R.id.timeframe);
            progress = itemView.findViewById(R.id.progress);
            cardView = itemView.findViewById(R.id.card);

        }
    }

}
