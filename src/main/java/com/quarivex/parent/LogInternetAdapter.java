/*
 * Binds browsing records to rows that show a caption, the event's clock time, an icon and an
 * alternating background. Each row's behavior depends on the currentView mode, which is fixed at
 * construction. In mode 0, onBindViewHolder loads the app's icon with Picasso and opens the
 * caption itself as an address. In modes 1 and 2, it uses built-in drawables and opens a web
 * search for the caption. Each tap builds an ACTION_VIEW intent and hands it to the system.
 */
package com.quarivex.parent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class LogInternetAdapter extends RecyclerView.Adapter<LogInternetAdapter.LogAppHolder> {

    private final Context mCtx;
    private final List<LogInternetItem> appList;
    private final DateFormat timeFormat;
    private final int currentView;

    public LogInternetAdapter(Context mCtx, List<LogInternetItem> appList, int currentView) {
        this.mCtx = mCtx;
        this.appList = appList;
        this.currentView = currentView;
        // A short time style for the device locale, so rows show only the clock time and not the
        // date.
        this.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    @NonNull
    @Override
    public LogAppHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mCtx).inflate(R.layout.log_internet_list_layout, null);
        return new LogInternetAdapter.LogAppHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LogInternetAdapter.LogAppHolder holder, int position) {

        LogInternetItem currentItem = appList.get(position);

        holder.textViewName.setText(currentItem.getCaption());
        holder.textViewTime.setText(timeFormat.format(new Date(currentItem.getEvent_time())));

        // 0: visited pages, 1: search queries, 2: video searches
        switch (currentView){
            case 0:
                Picasso.get().load("https://parental-app.example/images/kr/app_icons/" + currentItem.getApp_avatar()).into(holder.imageView);
                // The caption is stored in the tag, and the listener reads it back from the view.
                // A recycled row therefore opens its current caption, not one captured at an
                // earlier bind.
                holder.cardView.setTag(currentItem.getCaption());
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // If no installed app handles this URI, such as an address without a
                        // scheme, the tap does nothing.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(v.getTag().toString()));
                        try {
                            mCtx.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }

                    }
                });
                break;
            case 1:
                holder.imageView.setImageResource(R.drawable.baseline_find_in_page_24);
                holder.cardView.setTag(currentItem.getCaption());
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Uri.encode escapes the caption before it is appended as a query
                        // parameter. For example, red cars becomes red%20cars, and a character
                        // such as & cannot split the parameter.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=" + Uri.encode(v.getTag().toString())));
                        mCtx.startActivity(intent);

                    }
                });
                break;
            case 2:
                holder.imageView.setImageResource(R.drawable.baseline_subscriptions_24);
                holder.cardView.setTag(currentItem.getCaption());
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Uses the same encoding as the search case, with the caption appended to
                        // a video search address.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(v.getTag().toString())));
                        mCtx.startActivity(intent);

                    }
                });
                break;
        }

        // Even positions are white and odd positions green. Both branches set a color, so recycled
        // rows do not keep the previous one.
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
        RelativeLayout cardView;

        LogAppHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.avatar);
            textViewName = itemView.findViewById(R.id.name);
            textViewTime = itemView.findViewById(R.id.timeframe);
            cardView = itemView.findViewById(R.id.card);

        }
    }

}
