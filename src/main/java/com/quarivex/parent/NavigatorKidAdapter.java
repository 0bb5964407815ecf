/*
 * Shows members as cards with a name and an avatar. Tapping a card stores that member's id as the
 * last member id, the value ModeSwitch_activity reads in onCreate, and opens MemberView.
 */
package com.quarivex.parent;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class NavigatorKidAdapter extends RecyclerView.Adapter<NavigatorKidAdapter.NavigationKidViewHolder> {


    private final Context mCtx;
    private final List<Member> kidList;

    public NavigatorKidAdapter(Context mCtx, List<Member> kidList) {
        this.mCtx = mCtx;
        this.kidList = kidList;
    }


    @Override
    public NavigationKidViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        // With a null parent, the root's XML layout params are not resolved against the
        // RecyclerView.
        View view = inflater.inflate(R.layout.navigation_kid_list_layout, null);
        return new NavigationKidViewHolder(view);
    }


    @Override
    public void onBindViewHolder(NavigationKidViewHolder holder, int position) {

        Member kid = kidList.get(position);

        holder.kidName.setText(kid.getName());

        // Picasso fetches the avatar from a fixed path plus the member's avatar value and ".jpg",
        // showing the placeholder while it loads.
        Picasso.get()
                .load("https://app-host.example/images/kr/avatars/" + kid.getAvatar() + ".jpg")
                .placeholder(R.drawable.baseline_face_24)
                .into(holder.kidAvatar);

        // The id is carried on the card's tag and read back on click, so the listener always uses
        // the member the row was last bound to.
        holder.cardView.setTag(kid.getId());
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int memberId = (int)(view.getTag());
                SharedPrefManager.getInstance(mCtx).setLastMemberID(memberId);
                Intent intent = new Intent(mCtx, MemberView.class);
                mCtx.startActivity(intent);
            }
        });

    }


    @Override
    public int getItemCount() {
        return kidList.size();
    }


    /**
     * Holds the avatar, name and card views, looked up once for each inflated row.
     */
    class NavigationKidViewHolder extends RecyclerView.ViewHolder {

        ImageView kidAvatar;
        TextView kidName;
        LinearLayout cardView;

        NavigationKidViewHolder(View itemView) {
            super(itemView);
            kidAvatar = (ImageView) itemView.findViewById(R.id.kid_avatar);
            kidName = (TextView) itemView.findViewById(R.id.kid_name);
            cardView = (LinearLayout) itemView.findViewById(R.id.kid_card);
        }
    }
}
