/*
 * Binds zone events to rows that show the zone's name, the event's date and time, a direction
 * label and an alternating background. Each event carries only a zone id. onBindViewHolder
 * resolves that id through the safeZones SparseArray the caller passes in, while
 * onCreateViewHolder and LogFenceHolder inflate and cache the row views. These rows have no click
 * handling.
 */
package com.quarivex.parent;

import android.content.Context;
import android.util.SparseArray;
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

public class LogFenceAdapter extends RecyclerView.Adapter<LogFenceAdapter.LogFenceHolder> {

    private final Context mCtx;
    private final List<ZoneItemEvent> appList;
    private final DateFormat timeFormat;
    private Integer currentDevice;

    LogDateItem logDateItem;

    /**
     * Keyed by zone id and only ever read, so changes the caller makes appear at the next bind.
     */
    private final SparseArray<ZoneItem> safeZones;

    private ZoneItem emptySafeZone;

    public LogFenceAdapter(Context mCtx, List<ZoneItemEvent> appList, SparseArray<ZoneItem> safeZones) {
        this.mCtx = mCtx;
        this.appList = appList;
        // Uses the default date-and-time style for the device locale, built once and reused for
        // every row.
        this.timeFormat = DateFormat.getDateTimeInstance();
        this.safeZones = safeZones;
    }

    @NonNull
    @Override
    public LogFenceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mCtx).inflate(R.layout.zone_log_list_layout, null);
        return new LogFenceAdapter.LogFenceHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LogFenceAdapter.LogFenceHolder holder, int position) {

        ZoneItemEvent currentItem = appList.get(position);

        // When the id has no entry, get returns emptySafeZone. The check below handles the case
        // where that value is null.
        ZoneItem currentZone = safeZones.get(currentItem.getSafeZoneId(), emptySafeZone);

        // When no zone matches, the name is left empty, not kept from a recycled row.
        if(currentZone != null) {
            holder.textViewName.setText(currentZone.getName());
        } else {
            holder.textViewName.setText("");
        }

        holder.textViewDate.setText(timeFormat.format(new Date(currentItem.getAdded_at())));

        // Only a direction of exactly 1 selects nn080. Zero and every other value show nn081.
        if(currentItem.getDirection() == 1){
            holder.textViewDirection.setText(mCtx.getString(R.string.nn080));
        } else {
            holder.textViewDirection.setText(mCtx.getString(R.string.nn081));
        }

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

    class LogFenceHolder extends RecyclerView.ViewHolder {

        TextView textViewDate;
        TextView textViewDirection;
        TextView textViewName;
        RelativeLayout cardView;

        LogFenceHolder(View itemView) {
            super(itemView);

            textViewName = itemView.findViewById(R.id.name);
            textViewDate = itemView.findViewById(R.id.date);
            textViewDirection = itemView.findViewById(R.id.direction);
            cardView = itemView.findViewById(R.id.card);

        }
    }

}
