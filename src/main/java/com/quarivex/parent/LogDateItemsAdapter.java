/*
 * Binds per-date item counts to rows that show the caption, the count from LogDateCountItem, a
 * progress bar and an alternating background. It uses the same row layout as LogDateAdapter but
 * puts a count in the field where that adapter shows a duration. Tapping a row saves the entry as
 * JSON through SharedPrefManager and then opens InternetUsageLog.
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

public class LogDateItemsAdapter extends RecyclerView.Adapter<LogDateItemsAdapter.LogDateHolder> {

    private final Context mCtx;
    private final List<LogDateCountItem> appList;
    private final int currentView;

    public LogDateItemsAdapter(Context mCtx, List<LogDateCountItem> appList, int currentView) {
        this.mCtx = mCtx;
        this.appList = appList;
        this.currentView = currentView;
    }

    @NonNull
    @Override
    public LogDateHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mCtx).inflate(R.layout.log_date_list_layout, null);
        return new LogDateItemsAdapter.LogDateHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LogDateItemsAdapter.LogDateHolder holder, int position) {

        LogDateCountItem currentItem = appList.get(position);

        holder.textViewTime.setText(currentItem.getCaption());

        // String.valueOf is needed here. Passing the Integer count directly would unbox it and
        // call the setText overload that takes a resource id.
        holder.textViewTimeframe.setText(String.valueOf(currentItem.getItemsTotal()));

        Gson gson = new Gson();
        // The click handler saves this JSON, reading it back from the view so that a recycled row
        // sends the entry it currently shows.
        holder.cardView.setTag(gson.toJson(currentItem));
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mCtx, InternetUsageLog.class);
                // The selection is stored before the activity starts, so it is in place when
                // InternetUsageLog opens.
                SharedPrefManager.getInstance(mCtx).setInternetUsageDate(v.getTag().toString());
                ContextCompat.startActivity(mCtx, intent, null);
            }
        });

        holder.progress.setProgress(currentItem.getProgress(), true);

        // Even positions are white and odd positions green. Both branches set a color, so recycled
        // rows are reset.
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
