/*
 * Binds per-app usage entries to rows that show the app's name, a remote icon, the total time as
 * h:mm:ss, a progress bar and an alternating background. RecyclerView inflates a row in
 * onCreateViewHolder, LogAppHolder looks up its views once, and onBindViewHolder fills them for
 * each position. Tapping a row saves that entry as JSON through SharedPrefManager and then opens
 * AppUsageDetailsLog.
 */
package com.quarivex.parent;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.List;

public class LogAppAdapter extends RecyclerView.Adapter<LogAppAdapter.LogAppHolder> {

    private final Context mCtx;
    private final List<LogAppItem> appList;

    public LogAppAdapter(Context mCtx, List<LogAppItem> appList) {
        this.mCtx = mCtx;
        this.appList = appList;
    }

    @NonNull
    @Override
    public LogAppHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mCtx).inflate(R.layout.log_app_list_layout, null);
        return new LogAppAdapter.LogAppHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LogAppAdapter.LogAppHolder holder, int position) {

        LogAppItem currentItem = appList.get(position);

        holder.textViewName.setText(currentItem.getName());
        // The avatar value is appended to a fixed base address, and Picasso loads the image into
        // the row's icon asynchronously.
        Picasso.get().load("https://parental-app.example/images/kr/app_icons/" + currentItem.getAvatar()).into(holder.imageView);

        // Format the seconds as h:mm:ss
        long hours = currentItem.getTimeframe() / 3600;
        // The timeframe is treated as seconds. For 3725: hours is 1, which leaves 125 seconds, so
        // minutes is 2 and seconds is 5, shown as 1:02:05. Hours are not padded and can go past
        // 24.
        long minutes = (currentItem.getTimeframe() - 3600 * hours) / 60;
        long seconds = (currentItem.getTimeframe() - 3600 * hours) - 60 * minutes;

        String formattedTime = "" + hours + ":";
        if(minutes < 10){
            formattedTime += "0";
        }
        formattedTime += minutes + ":";
        if(seconds < 10){
            formattedTime += "0";
        }
        formattedTime += seconds;

        holder.textViewTime.setText(formattedTime);

        Gson gson = new Gson();
        // The whole item is serialized into the row's tag. The listener reads it back from the
        // view, so a recycled row sends the entry it currently shows.
        holder.cardView.setTag(gson.toJson(currentItem));
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mCtx, AppUsageDetailsLog.class);
                // The JSON is saved before the activity starts, so it is already stored when
                // AppUsageDetailsLog opens.
                SharedPrefManager.getInstance(mCtx).setAppUsageApp(v.getTag().toString());
                ContextCompat.startActivity(mCtx, intent, null);
            }
        });

        // The bar animates to the item's progress, which stays 0 unless setProgress was called on
        // the item.
        holder.progress.setProgress(currentItem.getProgress(), true);

        // Even positions get white and odd positions green, which gives striped rows. Both
        // branches set a color, so a recycled row never keeps its old one.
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

    class LogAppHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView textViewName;
        TextView textViewTime;
        LinearProgressIndicator progress;
        RelativeLayout cardView;

        LogAppHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.avatar);
            textViewName = itemView.findViewById(R.id.name);
            textViewTime = itemView.findViewById(R.id.timeframe);
            progress = itemView.findViewById(R.id.progress);
            cardView = itemView.findViewById(R.id.card);

        }
    }

}
