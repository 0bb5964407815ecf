package com.quarivex.parent;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * One row per SOS call: when it was sent and from which device. A tap opens the call on a map
 * (MemberSOSMap), which gets the call as Gson text in the "msg" extra.
 */
public class SOSCallsAdapter extends RecyclerView.Adapter<SOSCallsAdapter.SOSViewHolder> {

    private final Context mCtx;
    private final List<SOS> sosList;
    private final DateFormat timeFormat;

    public SOSCallsAdapter(Context mCtx, List<SOS> sosList) {
        this.mCtx = mCtx;
        this.sosList = sosList;
        this.timeFormat = DateFormat.getDateTimeInstance();
    }

    @NonNull
    @Override
    public SOSViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mCtx).inflate(R.layout.sos_list_layout, null);
        return new SOSViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SOSViewHolder holder, int position) {
        final SOS sos = sosList.get(position);

        // time_sent is in seconds.
        holder.textViewTime.setText(timeFormat.format(new Date(sos.getTime_sent() * 1000L)));
        holder.textViewName.setText(sos.getName());

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mCtx, MemberSOSMap.class);
                intent.putExtra("msg", new Gson().toJson(sos));
                mCtx.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return sosList.size();
    }

    class SOSViewHolder extends RecyclerView.ViewHolder {
        TextView textViewTime;
        TextView textViewName;
        LinearLayout cardView;

        SOSViewHolder(View itemView) {
            super(itemView);

            textViewTime = (TextView) itemView.findViewById(R.id.time);
            textViewName = (TextView) itemView.findViewById(R.id.name);
            cardView = (LinearLayout) itemView.findViewById(R.id.card);
        }
    }
}
