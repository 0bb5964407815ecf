/*
 * Fills a RecyclerView with app usage entries, one row per item of the list given to the
 * constructor. Each row shows the app's name, an icon that Picasso fetches from a URL ending in
 * the item's avatar value, the start and end times with a whole-minute duration, and a progress
 * bar sized against longestFrame. The adapter stores the list it is given, and getItemCount reads
 * that list's size on every call.
 */
package com.quarivex.parent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Binds AppLogItem rows. A row shows its date only when that date differs from the previous row's
 * in the list.
 */
public class AppLogAdapter extends RecyclerView.Adapter<AppLogAdapter.AppViewHolder> {

    private final Context mCtx;
    private final List<AppLogItem> appList;
    private final DateFormat timeFormat;
    private final DateFormat dateFormat;
    /**
     * Reference length for scaling the progress bars; when it is zero or negative, every bar stays
     * hidden.
     */
    private final Long longestFrame;

    public AppLogAdapter(Context mCtx, List<AppLogItem> itemList, Long longestFrame) {
        this.mCtx = mCtx;
        this.appList = itemList;
        // Both formats use the SHORT style of the device's default locale, so row text follows the
        // user's locale settings.
        this.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        this.dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        this.longestFrame = longestFrame;   
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        v = LayoutInflater.from(mCtx).inflate(R.layout.app_log_list_layout, null);
        return new AppViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, final int position) {
        AppLogItem app = appList.get(position);
        holder.textViewName.setText(app.getName());
        // Picasso loads the image asynchronously and sets it into the ImageView once it arrives.
        Picasso.get().load("https://familyapp.example/images/kr/app_icons/"+app.getAvatar()).into(holder.imageView);
        // Whole minutes, truncated. For example, 90,000 ms gives 1, and anything under 60,000 ms
        // gives 0, which is displayed as "<1".
        long durMin = (app.getTimeTo()-app.getTimeFrom())/(1000*60);
        // The date prefix is added only when this row's start date differs from the previous
        // row's date.
        if(position == 0 || !dateFormat.format(new Date(appList.get(position - 1).getTimeFrom())).equals(dateFormat.format(new Date(app.getTimeFrom())))) {
            holder.textViewTime.setText(String.format(mCtx.getString(R.string.format_date2times_dur), dateFormat.format(new Date(app.getTimeFrom())), timeFormat.format(new Date(app.getTimeFrom())), timeFormat.format(new Date(app.getTimeTo())), durMin != 0 ? String.valueOf(durMin) : "<1"));
        } else {
            holder.textViewTime.setText(String.format(mCtx.getString(R.string.format_2times_dur), timeFormat.format(new Date(app.getTimeFrom())), timeFormat.format(new Date(app.getTimeTo())), durMin != 0 ? String.valueOf(durMin) : "<1"));
        }
        // Stays 0 when longestFrame is not positive, which hides the bar below.
        int percentage = 0;
        if(longestFrame > 0) {
            // The division is on longs, so the quotient is already whole before Math.ceil; for
            // example, durMin 20 and longestFrame 60000 give 120000 / 60000 = 2.
            percentage = (int)Math.ceil(durMin*6000/longestFrame);
        }
        if (percentage == 0) {
            holder.progressBar.setVisibility(View.GONE);
        } else {
            // a recycled holder may have hidden the bar earlier
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(percentage, true);
        }
        // Both branches set a colour, so a recycled row never keeps the background of its previous
        // position; even positions are white and odd ones light green.
        if(position % 2 == 0) {
            holder.cardView.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.colorWhite));
        } else {
            holder.cardView.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.colorGreen50));
        }
    }

    @Override
    public int getItemCount() {
        return appList.size();
    }

    /**
     * Looks up each child view once per inflated row, so binding does not repeat the findViewById
     * calls.
     */
    class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textViewName, textViewTime;
        LinearProgressIndicator progressBar;
        RelativeLayout cardView;

        AppViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.avatar);
            textViewName = itemView.findViewById(R.id.name);
            textViewTime = itemView.findViewById(R.id.time);
            progressBar = itemView.findViewById(R.id.progress);
            cardView = itemView.findViewById(R.id.card);
        }
    }
}
