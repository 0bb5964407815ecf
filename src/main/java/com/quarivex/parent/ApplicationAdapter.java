/*
 * Binds ApplicationItems to rows that show an icon, a name and a switch. Toggling the switch
 * writes flag and changed back into the caller's list items, so the caller can read the edits
 * afterwards. The constructor measures the screen width in dp once, and the switch label only
 * appears when that width is over 350. With filterBlocked set, apps whose id is in blockedApps
 * show a blocked label instead of the switch. Row backgrounds highlight new apps and otherwise
 * alternate.
 */
package com.quarivex.parent;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ApplicationAdapter extends RecyclerView.Adapter<ApplicationAdapter.ApplicationViewHolder> {

    // TODO: непонятно, надо ли здесь использовать DiffUtil

    private final float cardWidth;
    private final List<ApplicationItem> appList;
    private final Context mCtx;
    /**
     * Picks which of two label strings a checked switch shows.
     */
    private final boolean isLimited;
    private final boolean filterBlocked;
    /**
     * Only read when filterBlocked is set.
     */
    private final List<Integer> blockedApps;

    public ApplicationAdapter(Context mCtx, List<ApplicationItem> appList, boolean isLimited, boolean filterBlocked, List<Integer> blockedApps) {
        this.mCtx = mCtx;
        this.appList = appList;
        this.isLimited = isLimited;
        this.filterBlocked = filterBlocked;
        this.blockedApps = blockedApps;
        final DisplayMetrics metrics = mCtx.getResources().getDisplayMetrics();
        final WindowManager wm = (WindowManager) mCtx.getSystemService(Context.WINDOW_SERVICE);
        final Display defaultDisplay = wm.getDefaultDisplay();
        final Point point = new Point();
        defaultDisplay.getSize(point);
        // screen width in dp
        cardWidth = point.x / metrics.density;
    }

    @Override
    public ApplicationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mCtx).inflate(R.layout.application_list_layout,  null);
        return new ApplicationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ApplicationViewHolder holder, final int position) {
        final ApplicationItem application = appList.get(position);
        holder.textViewName.setText(application.getName());


        // The icon is loaded by Picasso from a fixed remote path plus the item's avatar name.
        Picasso.get().load("https://icons.example/images/kr/app_icons/" + application.getAvatar())
                .into(holder.imageView);

        // The listener is cleared before setChecked, so binding a recycled row does not fire the
        // previous row's listener and mark this item as changed.
        holder.checkboxLimited.setOnCheckedChangeListener(null);
        // On a narrow screen a checked switch gets no label.
        if (application.getFlag()) {
            if(cardWidth > 350) {
                holder.checkboxLimited.setText(mCtx.getString(isLimited ? R.string.nn299 : R.string.nn322));
            }else{
                holder.checkboxLimited.setText("");
            }
            holder.checkboxLimited.setChecked(true);
        } else {
            holder.checkboxLimited.setText("");
            holder.checkboxLimited.setChecked(false);
        }
        // Any user toggle marks the item changed, even one that restores the original state.
        holder.checkboxLimited.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // After a toggle, the label appears only on screens wider than 350 dp.
                    if(cardWidth > 350) {
                        buttonView.setText(mCtx.getString(isLimited ? R.string.nn299 : R.string.nn322));
                    }else{
                        buttonView.setText("");
                    }
                    application.setFlag(true);
                    application.setChanged(true);
                }else{
                    buttonView.setText("");
                    application.setFlag(false);
                    application.setChanged(true);
                }

            }
        });


        // The blocked label replaces the switch, so blocked apps cannot be toggled here.
        if(filterBlocked){
            if(blockedApps.contains(application.getId())){
                holder.checkboxLimited.setVisibility(View.GONE);
                holder.textViewBlocked.setVisibility(View.VISIBLE);
            }else{
                holder.checkboxLimited.setVisibility(View.VISIBLE);
                holder.textViewBlocked.setVisibility(View.GONE);
            }

        }else{
            holder.textViewBlocked.setVisibility(View.GONE);
            holder.checkboxLimited.setVisibility(View.VISIBLE);
        }

        // New apps take precedence over the even/odd striping.
        if(application.getInNew()){
            holder.cardView.setBackgroundColor(ContextCompat.getColor(mCtx,R.color.colorGreen200));
        }else if(position % 2 == 0){
            holder.cardView.setBackgroundColor(ContextCompat.getColor(mCtx,R.color.colorGreen50));
        }else{
            holder.cardView.setBackgroundColor(ContextCompat.getColor(mCtx,R.color.colorWhite));
        }

    }

    @Override
    public int getItemCount() {
        return appList.size();
    }


    /**
     * Caches the row's view lookups. cardView is the whole row.
     */
    class ApplicationViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView textViewName;
        MaterialSwitch checkboxLimited;
        TextView textViewBlocked;
        View cardView;

        ApplicationViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.avatar);
            textViewName = itemView.findViewById(R.id.name);
            checkboxLimited = itemView.findViewById(R.id.status);
            textViewBlocked = itemView.findViewById(R.id.blocked);
            cardView = itemView;
        }
    }
}
