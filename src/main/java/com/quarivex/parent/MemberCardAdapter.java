/*
 * Turns one member's JSON snapshot into a grid of feature cards for a RecyclerView. The integer
 * list passed in gives each card's kind: getItemViewType returns those codes, onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder reads the snapshot to set on/off
 * icons, summary text and click targets. When appMode is 3, most cards instead show a premium
 * prompt and call back into the hosting MemberView. The mode card keeps a running CountDownTimer
 * in its status view's tag and shares the memberMode field with that timer's callbacks.
 */
package com.quarivex.parent;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card codes 0, 99 and 100 get a view-less GridViewHolder0 and are never filled in. Every other
 * recognised code has its own holder type, and onBindViewHolder casts to that type.
 */
class MemberCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for layout strings, SharedPrefManager lookups and starting activities. Trial-mode
     * clicks and the time-adjust buttons cast it to MemberView, so those clicks throw
     * ClassCastException if the adapter is hosted by any other Context.
     */
    private final Context mCtx;
    /**
     * One entry per card, in display order. Each value is both the card's view type and its switch
     * key in onCreateViewHolder and onBindViewHolder.
     */
    private final List<Integer> dataSet;
    /**
     * Stored as the tag on each bound card's view and passed to SharedPrefManager to read this
     * member's last sync time.
     */
    private final Integer memberId;
    /**
     * Member snapshot whose keys (app_blocker, screen_limit, dl_*, schedules, devices, mode,
     * *_log, apps, safe_zones, reminders) drive what each card shows.
     */
    private final JSONObject jsonObject;
    /**
     * Compared only with 3; that value switches cards 1, 2, 3, 4, 7, 11 and 12 to the premium
     * prompt.
     */
    private final Integer appMode;
    /**
     * Written by the mode card while binding and again in its timer's onFinish. Because the
     * timer's onTick reads this field at each tick, the label reflects whatever value it holds at
     * that moment.
     */
    private int memberMode;

    /**
     * The list and JSON object are kept by reference, so changes made to them afterwards only
     * appear once the RecyclerView is told to rebind.
     */
    public MemberCardAdapter(final Integer memberId, Context context, List<Integer> data, JSONObject jsonobj, Integer mode) {
        mCtx = context;
        dataSet = data;
        this.memberId = memberId;
        jsonObject = jsonobj;
        appMode = mode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case 0:
                LinearLayout v0 = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.mv_card0_h, parent, false);
                viewHolder = new MemberCardAdapter.GridViewHolder0(v0);
                break;
            case 1:
                LinearLayout v1 = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.mv_card1_h, parent, false);
                viewHolder = new MemberCardAdapter.GridViewHolder1(v1);
                break;

            case 2:
                LinearLayout v2 = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.mv_card2_h, parent, false);
                viewHolder = new MemberCardAdapter.GridViewHolder2(v2);
                break;
            case 3:
                LinearLayout v3 = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.mv_card3_h, parent, false);
                viewHolder = new MemberCardAdapter.GridViewHolder3(v3);
                break;
            case 4:
                LinearLayout v4 = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.mv_card4_h, parent, false);
                viewHolder = new MemberCardAdapter.GridViewHolder4(v4);
                break;
            case 5:
                LinearLayout v5 = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.mv_card5_h, parent, false);
                viewHolder = new MemberCardAdapter.GridViewHolder5(v5);
                break;
            case 7:
                LinearLayout v7 = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.mv_card7_h, parent, false);
                viewHolder = new MemberCardAdapter.GridViewHolder7(v7);
                break;
            case 8:
                LinearLayout v8 = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.mv_card8_h, parent, false);
                viewHolder = new MemberCardAdapter.GridViewHolder8(v8);
                break;
            case 11:
                LinearLayout v11 = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.mv_card11_h, parent, false);
                viewHolder = new MemberCardAdapter.GridViewHolder11(v11);
                break;
            case 12:
                LinearLayout v12 = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.mv_card12_h, parent, false);
                viewHolder = new MemberCardAdapter.GridViewHolder12(v12);
                break;
            // Codes 99 and 100 each get their own layout but reuse the empty GridViewHolder0.
            // onBindViewHolder has no case for them, so they show exactly what the layout holds.
            case 99:
                LinearLayout v99 = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.mv_card99_h, parent, false);
                viewHolder = new MemberCardAdapter.GridViewHolder0(v99);
                break;
            case 100:
                LinearLayout v100 = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.mv_card100_h, parent, false);
                viewHolder = new MemberCardAdapter.GridViewHolder0(v100);
                break;
            case 10:
            // Any unlisted code, 6 for example, gets the SOS layout and holder. Binding still
            // switches on the original code, so such a card is inflated but never filled in.
            default:
                LinearLayout v10 = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.mv_card10_h, parent, false);
                viewHolder = new MemberCardAdapter.GridViewHolder10(v10);
        }
        return viewHolder;
    }

    /* Fill data into cards
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        //set on click listener and fill appropriate data based on viewholder type
        switch (viewHolder.getItemViewType()) {
            // The status text is hidden and the icon shown first, because a recycled holder may
            // still be in the trial-mode state.
            case 1:  //Apps and games
                MemberCardAdapter.GridViewHolder1 holder1 = (MemberCardAdapter.GridViewHolder1) viewHolder;
                holder1.mStatus.setVisibility(View.GONE);
                holder1.mIconOn.setVisibility(View.VISIBLE);

                if (appMode == 3) {
                    // in trial mode
                    holder1.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MemberView) mCtx).getPremium();
                        }
                    });
                    holder1.mStatus.setText(mCtx.getString(R.string.nn351));
                    holder1.mStatus.setVisibility(View.VISIBLE);
                    holder1.mIconOn.setVisibility(View.GONE);
                } else {
                    holder1.mView.setTag(memberId); //set tag for further use in on click

                    try {
                        // The icon is "on" when app_blocker has an apps key, or when block_level
                        // is above zero. If app_blocker or block_level is missing, the
                        // JSONException is only logged and the icon keeps its previous image.
                        JSONObject obj = jsonObject.getJSONObject("app_blocker");
                        if (obj.has("apps") || obj.getInt("block_level") > 0) {
                            holder1.mIconOn.setImageResource(R.drawable.on_button);
                        } else {
                            holder1.mIconOn.setImageResource(R.drawable.off_button);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    holder1.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Like every card's activity intent here, this one carries no extras.
                            Intent intent = new Intent(mCtx, AppBlockActivity.class);
                            mCtx.startActivity(intent);
                        }
                    });
                }
                break;
            case 2: //Screen time limit
                MemberCardAdapter.GridViewHolder2 holder2 = (MemberCardAdapter.GridViewHolder2) viewHolder;
                // In trial mode the whole time panel and icon are hidden and only the status text
                // is shown. The adjust buttons get no listeners in this branch.
                if (appMode == 3) {
                    // in trial mode
                    holder2.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MemberView) mCtx).getPremium();
                        }
                    });
                    holder2.mStatus.setText(R.string.nn351);
                    holder2.mStatus.setVisibility(View.VISIBLE);
                    holder2.st_enabled.setVisibility(View.GONE);
                    holder2.mIcon.setVisibility(View.GONE);
                } else {
                    // The normal branch resets visibility first, since a recycled holder may come
                    // from the trial branch with the status shown and the icon hidden.
                    holder2.mView.setTag(memberId);  //set tag for further use in on click

                    holder2.mStatus.setVisibility(View.GONE);
                    holder2.mIcon.setVisibility(View.VISIBLE);


                    try {
                        if (jsonObject != null) {

                            JSONObject obj = jsonObject.getJSONObject("screen_limit");
                            // Only enabled == 1 counts as on. The three time texts and the
                            // progress bar are refreshed only when dl_spent is present; otherwise
                            // they keep their earlier values.
                            if (obj.getInt("enabled") == 1) {
                                holder2.st_enabled.setVisibility(View.VISIBLE);
                                holder2.mIcon.setImageResource(R.drawable.on_button);

                                if (jsonObject.has("dl_spent")) {
                                    String texto;

                                    // Total limit including bonus
                                    int limitTime = jsonObject.getInt("dl_total") + jsonObject.getInt("dl_bonus");
                                    int limitHours;
                                    int limitMinutes;

                                    // Values are treated as minutes and shown as H:MM. For
                                    // example, dl_total 120 plus dl_bonus 15 gives 135, so 135/60
                                    // = 2 hours with 15 minutes left over, shown as "2:15". A
                                    // total of zero or less is shown as "00:00".
                                    if (limitTime > 0) {
                                        limitHours = limitTime / 60;
                                        limitMinutes = limitTime - limitHours * 60;

                                        texto = limitHours + ":" + ((limitMinutes < 10) ? "0" : "") + limitMinutes;
                                    } else {
                                        texto = "00:00";
                                    }

                                    holder2.tvRef1.setText(texto);

                                    // Time Spent, capped at the limit
                                    int spent = jsonObject.getInt("dl_spent");

                                    // A spent value above the limit is shown as the limit itself.
                                    // With limit 135 and spent 150, this shows "2:15"; with spent
                                    // 40, it shows "0:40".
                                    if (spent > 0) {
                                        if (spent <= limitTime) {
                                            limitTime = spent;
                                        }
                                        limitHours = limitTime / 60;
                                        limitMinutes = limitTime - limitHours * 60;

                                        texto = limitHours + ":" + ((limitMinutes < 10) ? "0" : "") + limitMinutes;
                                    } else {
                                        texto = "00:00";
                                    }
                                    holder2.tvRef2.setText(texto);

                                    // Time left
                                    limitTime = jsonObject.getInt("dl_total") + jsonObject.getInt("dl_bonus") - jsonObject.getInt("dl_spent");

                                    if (limitTime > 0) {
                                        limitHours = limitTime / 60;
                                        limitMinutes = limitTime - limitHours * 60;

                                        texto = limitHours + ":" + ((limitMinutes < 10) ? "0" : "") + limitMinutes;
                                    } else {
                                        texto = "00:00";
                                    }

                                    holder2.tvRef3.setText(texto);

                                    limitTime = jsonObject.getInt("dl_total") + jsonObject.getInt("dl_bonus");
                                    if (limitTime > 0) {
                                        // Spent as a whole-number percentage of the limit: 40 of
                                        // 135 gives 4000/135 = 29. Spent above the limit gives
                                        // more than 100 (150 gives 111), which ProgressBar clamps
                                        // to its maximum.
                                        holder2.mProgress.setProgress(jsonObject.getInt("dl_spent") * 100 / limitTime);

                                    } else {
                                        holder2.mProgress.setProgress(0);
                                    }
                                    holder2.mStatus.setVisibility(View.GONE);
                                    holder2.st_enabled.setVisibility(View.VISIBLE);
                                }
                            } else {
                                holder2.st_enabled.setVisibility(View.GONE);
                                holder2.mIcon.setImageResource(R.drawable.off_button);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    holder2.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mCtx, STLimitActivity.class);
                            mCtx.startActivity(intent);
                        }
                    });

                    // The four buttons ask MemberView to change the limit by -15, -5, +5 and +15.
                    // Each listener is set again on every bind, replacing the previous one.
                    holder2.btnAdj1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MemberView) mCtx).adjustScreenTimeLimit(-15);
                        }
                    });

                    holder2.btnAdj2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MemberView) mCtx).adjustScreenTimeLimit(-5);
                        }
                    });

                    holder2.btnAdj3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MemberView) mCtx).adjustScreenTimeLimit(5);
                        }
                    });

                    holder2.btnAdj4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MemberView) mCtx).adjustScreenTimeLimit(15);
                        }
                    });
                }
                break;
            case 3: //Schedules
                MemberCardAdapter.GridViewHolder3 holder3 = (MemberCardAdapter.GridViewHolder3) viewHolder;
                holder3.mIcon.setVisibility(View.VISIBLE);
                holder3.mStatus.setVisibility(View.GONE);

                // Trial mode swaps the icon for the status text. Otherwise the icon starts as off,
                // since a recycled holder may still show on, and turns on at the first schedule
                // with enabled == 1; the break ends the scan there.
                if (appMode == 3) {
                    holder3.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MemberView) mCtx).getPremium();
                        }
                    });
                    holder3.mIcon.setVisibility(View.GONE);
                    holder3.mStatus.setVisibility(View.VISIBLE);
                    holder3.mStatus.setText(mCtx.getString(R.string.nn351));
                } else {
                    holder3.mView.setTag(memberId);
                    holder3.mIcon.setImageResource(R.drawable.off_button);
                    try {
                        if (jsonObject != null) {
                            if (jsonObject.has("schedules")) {
                                JSONArray schedules = jsonObject.getJSONArray("schedules");
                                for (int i = 0; i < schedules.length(); i++) {
                                    if (schedules.getJSONObject(i).getInt("enabled") == 1) {
                                        holder3.mIcon.setImageResource(R.drawable.on_button);
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    holder3.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mCtx, SchedulesActivity.class);
                            mCtx.startActivity(intent);
                        }
                    });
                }
                break;
            case 4: //GPS Tracking
                MemberCardAdapter.GridViewHolder4 holder4 = (MemberCardAdapter.GridViewHolder4) viewHolder;

                // In trial mode only the icon is hidden, and the status text gets the prompt
                // string without any visibility change.
                if (appMode == 3) {
                    holder4.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MemberView) mCtx).getPremium();
                        }
                    });
                    holder4.mIcon.setVisibility(View.GONE);
                    holder4.mStatus.setText(mCtx.getString(R.string.nn351));
                } else {

                    holder4.mView.setTag(memberId);

                    holder4.mStatus.setVisibility(View.GONE);

                    // Defaults to off, so a missing devices array leaves the icon off after the
                    // logged exception. Any one device with gps_enabled == 1 is enough to turn it
                    // on.
                    boolean gps_enabled = false;

                    try {

                        //if any devices of the child have gps enabled, it will be displayed on
                        JSONArray arr = jsonObject.getJSONArray("devices");

                        for (int i = 0; i < arr.length(); i++) {
                            if (arr.getJSONObject(i).getInt("gps_enabled") == 1) {
                                gps_enabled = true;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    if (gps_enabled) {
                        holder4.mIcon.setImageResource(R.drawable.on_button);
                    } else holder4.mIcon.setImageResource(R.drawable.off_button);

                    holder4.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mCtx, GPSReportActivity.class);
                            mCtx.startActivity(intent);
                        }
                    });
                }
                break;
            case 5: //ModeSwitch

                // Unlike the other feature cards, this one has no trial-mode branch and is always
                // filled and clickable.
                MemberCardAdapter.GridViewHolder5 holder5 = (MemberCardAdapter.GridViewHolder5) viewHolder;
                holder5.mView.setTag(memberId);
                // A countdown left from an earlier bind of this holder is stopped first.
                if (holder5.mStatus.getTag() instanceof CountDownTimer) ((CountDownTimer) holder5.mStatus.getTag()).cancel();


                try {

                    JSONObject modeObject = jsonObject.getJSONObject("mode");
                    memberMode = modeObject.getInt("mode");
                    if (memberMode != 1) {
                        // The snapshot's minute counts are as of the last sync, so the time
                        // elapsed since that stored stamp is subtracted to bring them up to the
                        // present.
                        long member_tstamp = SharedPrefManager.getInstance(mCtx).getMemberSyncStamp(memberId); //get last sync date

                        // time_left and minutes_till_start are added together, then converted from
                        // minutes to milliseconds. For example, 30 + 10 = 40 minutes, which is
                        // 2,400,000 ms; with 15 minutes since sync, msLeft becomes 1,500,000.
                        long msLeft = modeObject.getInt("time_left") + modeObject.getInt("minutes_till_start");
                        msLeft *= 60000; //convert to miliseconds
                        long now = new Date().getTime();

                        long msDelta = now - member_tstamp;
                        msLeft -= msDelta;  //time left updated to the present client / server time
                        // Once the whole period has run out, the member is treated as mode 1 and
                        // no timer is started. The status text is not changed on this path.
                        if (msLeft < 0) {
                            memberMode = 1;
                        } else {
                            // This reuses msDelta as the time until the start: 10 minutes minus
                            // the 15 elapsed gives -5 minutes, so the start has passed and the
                            // countdown runs. If the start is still ahead, no timer is created and
                            // the status text is left as it was.
                            msDelta = modeObject.getInt("minutes_till_start") * 60000L - msDelta;
                            if (msDelta < 0) { // start time has already passed

                                //countdown timer
                                holder5.mStatus.setTag(new CountDownTimer(msLeft + 60000, 60000) {

                                    public void onTick(long millisUntilFinished) {

                                        // Milliseconds left become H:MM. A tick with 1,560,000 ms
                                        // left gives 26 minutes, that is 0 hours and 26 minutes,
                                        // shown as "0:26".
                                        long mins = millisUntilFinished / 60000;
                                        long hours = mins / 60;
                                        mins = mins - hours * 60;
                                        String timeText = hours + ":";
                                        timeText = (mins < 10 ? timeText + "0" : timeText) + mins;

                                        // The label string depends on memberMode: 0 selects one
                                        // resource and any other value selects another.
                                        String s = timeText + " - " + mCtx.getString(memberMode == 0 ? R.string.nn197 : R.string.nn199);
                                        holder5.mStatus.setText(s);
                                    }

                                    // Sets the shared memberMode field to 1, which matches the
                                    // state the binding code would reach if the card were bound
                                    // after the period ended.
                                    public void onFinish() {
                                        memberMode = 1;
                                        holder5.mStatus.setText(mCtx.getString(R.string.nn198));
                                    }
                                }.start());
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                holder5.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mCtx, ModeSwitch_activity.class);
                        mCtx.startActivity(intent);
                    }
                });
                break;


            case 7: //Internet actvity

                MemberCardAdapter.GridViewHolder7 holder7 = (MemberCardAdapter.GridViewHolder7) viewHolder;

                // Trial mode only replaces the status text. The normal branch overwrites it with
                // the day's counts.
                if (appMode == 3) {
                    holder7.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MemberView) mCtx).getPremium();
                        }
                    });
                    holder7.mStatus.setText(R.string.nn351);

                } else {
                    holder7.mView.setTag(memberId);


                    try {
                        int siteCount;
                        int searchCount;
                        int videoCount;

                        // "Today" is the current date formatted with the default locale's SHORT
                        // date style. Log entries are compared with it as formatted strings, so
                        // all three counts follow the device's time zone.
                        Calendar cur_cal = Calendar.getInstance();
                        DateFormat df1 = DateFormat.getDateInstance(DateFormat.SHORT);
                        Date date1 = (new Date(cur_cal.getTimeInMillis()));
                        String today = df1.format(date1);

                        siteCount = 0;
                        if (jsonObject.has("site_log")) {
                            JSONObject siteLog = jsonObject.getJSONObject("site_log");
                            Iterator<?> keys = siteLog.keys();
                            while (keys.hasNext()) {
                                Object key = keys.next();
                                JSONArray entries = (JSONArray) siteLog.get((String) key);
                                for (int i = 0; i < entries.length(); i++) {
                                    JSONObject entry = entries.getJSONObject(i);
                                    // time_start holds seconds and is multiplied by 1000 for Date.
                                    // Every entry under every key of the log whose day matches
                                    // today adds one.
                                    String entryDay = df1.format(new Date(entry.getLong("time_start") * 1000));
                                    if (today.equals(entryDay)) {
                                        siteCount++;
                                    }
                                }
                            }
                        }

                        searchCount = 0;
                        if (jsonObject.has("search_log")) {
                            JSONObject searchLog = jsonObject.getJSONObject("search_log");
                            Iterator<?> keys = searchLog.keys();
                            while (keys.hasNext()) {
                                Object key = keys.next();
                                JSONArray entries = (JSONArray) searchLog.get((String) key);
                                for (int i = 0; i < entries.length(); i++) {
                                    JSONObject entry = entries.getJSONObject(i);
                                    String entryDay = df1.format(new Date(entry.getLong("time_start") * 1000));
                                    if (today.equals(entryDay)) {
                                        searchCount++;
                                    }
                                }
                            }
                        }

                        videoCount = 0;
                        if (jsonObject.has("yt_log")) {
                            JSONObject ytLog = jsonObject.getJSONObject("yt_log");
                            Iterator<?> keys = ytLog.keys();
                            while (keys.hasNext()) {
                                Object key = keys.next();
                                JSONArray entries = (JSONArray) ytLog.get((String) key);
                                for (int i = 0; i < entries.length(); i++) {
                                    JSONObject entry = entries.getJSONObject(i);
                                    String entryDay = df1.format(new Date(entry.getLong("time_start") * 1000));
                                    if (today.equals(entryDay)) {
                                        videoCount++;
                                    }
                                }
                            }
                        }


                        // Each nonzero count adds a symbol, the number and a trailing space. For
                        // example, 3 sites, 0 searches and 2 videos give two symbol groups, "3"
                        // and "2", and all zeros give an empty status.
                        String s = "";
                        if (siteCount > 0) {
                            s += "\uD83C\uDF10 " + String.valueOf(siteCount) + " ";
                        }
                        if (searchCount > 0) {
                            s += "\uD83D\uDD0D " + String.valueOf(searchCount) + " ";
                        }
                        if (videoCount > 0) {
                            s += "\uD83C\uDFAC " + String.valueOf(videoCount) + " ";
                        }

                        holder7.mStatus.setText(s);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    holder7.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mCtx, InternetUsageActivity.class);
                            mCtx.startActivity(intent);
                        }
                    });
                }
                break;


            // The usage card has no trial-mode branch, and it reads the apps array
            // unconditionally; if apps is missing, the JSONException leaves the status text
            // unchanged.
            case 8: //Apps usage
                MemberCardAdapter.GridViewHolder8 holder8 = (MemberCardAdapter.GridViewHolder8) viewHolder;


                holder8.mView.setTag(memberId);


                try {


                    JSONObject obj;
                    // An absent app_log becomes an empty object, so usage adds up to zero and the
                    // text shows "00:00".
                    if (jsonObject.has("app_log"))
                        obj = jsonObject.getJSONObject("app_log");
                    else obj = new JSONObject();

                    Calendar cur_cal = Calendar.getInstance();
                    DateFormat df1 = DateFormat.getDateInstance(DateFormat.SHORT);
                    Date date1 = (new Date(cur_cal.getTimeInMillis()));
                    String today = df1.format(date1);


                    // Apps are indexed by id so each log event can be matched to a known app in
                    // constant time.
                    SparseArray<ApplicationItem> app_array = new SparseArray<>();
                    //prepare list of all apps
                    JSONArray apps = jsonObject.getJSONArray("apps");
                    for (int i = 0; i < apps.length(); i++) {

                        ApplicationItem appItem;

                        JSONObject app_obj = apps.getJSONObject(i);

                        int id = app_obj.getInt("id");

                        appItem = new ApplicationItem(app_obj.getInt("id"), app_obj.getString("name"), false, app_obj.getString("avatar"), app_obj.getInt("is_new") == 1);
                        app_array.put(id, appItem);
                    }


                    long period = 0;
                    Iterator<?> keys = obj.keys();

                    // Placeholder with id 0 returned for unmatched app_ids. This means events for
                    // an app whose own id is 0 are skipped as well.
                    ApplicationItem unknownApp = new ApplicationItem(0,"",false,"",false);

                    while (keys.hasNext()) {
                        Object key = keys.next();
                        JSONArray arr = (JSONArray) obj.get((String) key);
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject event = arr.getJSONObject(i);

                            //event not from a known app
                            if (app_array.get(event.getInt("app_id"),unknownApp).getId() == 0) continue;

                            //check current day times only
                            if (!today.equals(df1.format(new Date(event.getLong("time_start") * 1000))))
                                continue;

                            // Only events that start today add to the total; the duration is end
                            // minus start, in the same seconds unit as time_start.
                            period += event.getLong("time_end") - event.getLong("time_start");
                        }
                    }

                    String usageText;
                    // Seconds become whole minutes, then H:MM. For example, 5400 s is 90 minutes,
                    // shown as "1:30", while 59 s rounds down to 0 and is shown as "00:00".
                    period = period / 60;
                    if (period > 0) {
                        int hours = (int) (period / 60);
                        int mins = (int) (period - hours * 60);
                        usageText = hours + ":" + ((mins < 10) ? "0" : "") + mins;
                    } else {
                        usageText = "00:00";
                    }

                    // The label resource and the time are joined with one space.
                    String s = String.format("%s %s", mCtx.getString(R.string.nn458), usageText);
                    holder8.mStatus.setText(s);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                holder8.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mCtx, AppUsageActivity.class);
                        mCtx.startActivity(intent);
                    }
                });

                break;
            case 10: //SOS
                MemberCardAdapter.GridViewHolder10 holder10 = (MemberCardAdapter.GridViewHolder10) viewHolder;

                holder10.mView.setTag(memberId);

                // An unread SOS flag from SharedPrefManager shows the icon. Otherwise the status
                // text is shown, and this card has no trial-mode branch.
                if ( SharedPrefManager.getInstance(mCtx).getUnreadSOS()) {
                    holder10.mIcon.setVisibility(View.VISIBLE);
                    holder10.mStatus.setVisibility(View.GONE);
                } else {
                    holder10.mIcon.setVisibility(View.GONE);
                    holder10.mStatus.setVisibility(View.VISIBLE);
                    holder10.mStatus.setText(mCtx.getString(R.string.nn079));
                }

                holder10.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mCtx, SOS_Activity.class);
                        mCtx.startActivity(intent);
                    }
                });
                break;

            case 11: //safe zones map

                MemberCardAdapter.GridViewHolder11 holder11 = (MemberCardAdapter.GridViewHolder11) viewHolder;

                if (appMode == 3) {
                    holder11.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MemberView) mCtx).getPremium();
                        }
                    });
                    holder11.mIcon.setVisibility(View.GONE);
                    holder11.mStatus.setText(mCtx.getString(R.string.nn351));
                } else {

                    holder11.mView.setTag(memberId);

                    holder11.mStatus.setVisibility(View.GONE);

                    // Only the presence of the safe_zones key is checked. Its contents are not
                    // read, so an empty value still shows the card as on.
                    if (jsonObject.has("safe_zones")) {
                        holder11.mIcon.setImageResource(R.drawable.on_button);
                    } else
                        holder11.mIcon.setImageResource(R.drawable.off_button);

                    holder11.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mCtx, GPSZoneActivity.class);
                            mCtx.startActivity(intent);
                        }
                    });
                }
                break;


            case 12: //reminders
                MemberCardAdapter.GridViewHolder12 holder12 = (MemberCardAdapter.GridViewHolder12) viewHolder;

                // In trial mode only the status text and click change. The normal branch counts
                // reminders starting later today and picks the text from that count.
                if (appMode == 3) {

                    holder12.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MemberView) mCtx).getPremium();
                        }
                    });
                    holder12.mStatus.setText(mCtx.getString(R.string.nn351));
                } else {

                    holder12.mView.setTag(memberId);

                    int count1 = 0;


                    if (jsonObject.has("reminders")) {
                        // Days are compared as yyyy-MM-dd strings in the default time zone. ndate
                        // is read before the loop because cur_cal is moved to each reminder's
                        // start inside it.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        Calendar cur_cal = Calendar.getInstance();
                        String today = formatter.format(cur_cal.getTimeInMillis());
                        Long ndate = cur_cal.getTimeInMillis();
                        try {
                            JSONObject obj;
                            JSONArray alerts = jsonObject.getJSONArray("reminders");
                            for (int i = 0; i < alerts.length(); i++) {
                                obj = alerts.getJSONObject(i);
                                cur_cal.setTimeInMillis(obj.getLong("start_date") * 1000);

                                String reminderDay = formatter.format(cur_cal.getTimeInMillis());
                                // count reminders still ahead today
                                if (reminderDay.equals(today)) {
                                    // A reminder counts only if it is on today's date and later
                                    // than now. At 14:00, reminders at 09:00 and 18:00 today and
                                    // 10:00 tomorrow give a count of 1.
                                    if ((obj.getLong("start_date") * 1000) > ndate) {
                                        count1++;
                                    }
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // A missing reminders key, a parse failure before any match, or no match all
                    // leave the count at 0 and select the "none" string. Otherwise the count fills
                    // the format resource's placeholder.
                    if (count1 == 0) {
                        holder12.mStatus.setText(mCtx.getString(R.string.nn517));
                    } else {
                        holder12.mStatus.setText(String.format(mCtx.getString(R.string.nn500),count1));
                    }

                    holder12.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mCtx, RemindersActivity.class);
                            mCtx.startActivity(intent);
                        }
                    });
                }
                break;


            default:
        }
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The stored code is returned as is; onCreateViewHolder maps it to a layout and holder.
        return dataSet.get(position);
    }

    /**
     * Holds only the root and status text; the usage total is written into status.
     */
    class GridViewHolder8 extends RecyclerView.ViewHolder {

        View mView;
        TextView mStatus;

        GridViewHolder8(View view) {
            super(view);
            mView = view;
            mStatus = (TextView) view.findViewById(R.id.status);
        }
    }

    /**
     * mInfo is looked up from the info id but is not used by onBindViewHolder.
     */
    class GridViewHolder7 extends RecyclerView.ViewHolder {

        View mView;
        TextView mStatus;
        LinearLayout mInfo;

        GridViewHolder7(View view) {
            super(view);
            mView = view;
            mStatus = (TextView) view.findViewById(R.id.status);
            mInfo = (LinearLayout) view.findViewById(R.id.info);
        }
    }

    class GridViewHolder5 extends RecyclerView.ViewHolder {

        View mView;
        TextView mStatus;

        GridViewHolder5(View view) {
            super(view);
            mView = view;
            mStatus = (TextView) view.findViewById(R.id.status);
        }
    }


    class GridViewHolder4 extends RecyclerView.ViewHolder {

        View mView;
        TextView mStatus;
        ImageView mIcon;

        GridViewHolder4(View view) {
            super(view);
            mView = view;
            mStatus = (TextView) view.findViewById(R.id.status);
            mIcon = (ImageView) view.findViewById(R.id.i_2);
        }
    }

    class GridViewHolder3 extends RecyclerView.ViewHolder {

        View mView;
        TextView mStatus;
        ImageView mIcon;

        GridViewHolder3(View view) {
            super(view);
            mView = view;
            mStatus = (TextView) view.findViewById(R.id.status);
            mIcon = (ImageView) view.findViewById(R.id.i_2);
        }
    }

    class GridViewHolder2 extends RecyclerView.ViewHolder {

        /**
         * Unlike the other holders, mView is the inner r_1 layout rather than the root. Tag, card
         * click and trial prompt therefore apply only to that view, which is separate from the
         * adjust buttons.
         */
        RelativeLayout mView;
        TextView mStatus, tvRef1, tvRef2, tvRef3;
        Button btnAdj1, btnAdj2, btnAdj3, btnAdj4;
        ImageView mIcon;
        ProgressBar mProgress;
        /**
         * Wraps the limit, spent and left texts and the progress bar, so one visibility change
         * shows or hides them all.
         */
        RelativeLayout st_enabled;   //special to show or hide Time remaining usage

        GridViewHolder2(View view) {
            super(view);
            mView = (RelativeLayout) view.findViewById(R.id.r_1);
            mIcon = (ImageView) view.findViewById(R.id.i_2);
            mStatus = (TextView) view.findViewById(R.id.status);
            tvRef1 = (TextView) view.findViewById(R.id.tv_ref1);
            tvRef2 = (TextView) view.findViewById(R.id.tv_ref2);
            tvRef3 = (TextView) view.findViewById(R.id.tv_ref3);
            btnAdj1 = (Button) view.findViewById(R.id.btnAdj1);
            btnAdj2 = (Button) view.findViewById(R.id.btnAdj2);
            btnAdj3 = (Button) view.findViewById(R.id.btnAdj3);
            btnAdj4 = (Button) view.findViewById(R.id.btnAdj4);
            mProgress = (ProgressBar) view.findViewById(R.id.progress);
            st_enabled = (RelativeLayout) view.findViewById(R.id.st_enabled);
        }
    }

    class GridViewHolder1 extends RecyclerView.ViewHolder {

        View mView;
        TextView mStatus;
        ImageView mIconOn;

        GridViewHolder1(View view) {
            super(view);
            mView = view;
            mStatus = (TextView) view.findViewById(R.id.status);
            mIconOn = (ImageView) view.findViewById(R.id.i_2);
        }
    }


    class GridViewHolder12 extends RecyclerView.ViewHolder {

        View mView;
        TextView mStatus;

        GridViewHolder12(View view) {
            super(view);
            mView = view;
            mStatus = (TextView) view.findViewById(R.id.status);
        }
    }

    class GridViewHolder11 extends RecyclerView.ViewHolder {
        View mView;
        TextView mStatus;
        ImageView mIcon;

        GridViewHolder11(View view) {
            super(view);
            mView = view;
            mStatus = (TextView) view.findViewById(R.id.status);
            mIcon = (ImageView) view.findViewById(R.id.i_2);
        }
    }

    class GridViewHolder10 extends RecyclerView.ViewHolder {
        View mView;
        TextView mStatus;
        ImageView mIcon;

        GridViewHolder10(View view) {
            super(view);
            mView = view;
            mStatus = (TextView) view.findViewById(R.id.status);
            mIcon = (ImageView) view.findViewById(R.id.i_2);
        }
    }

    /**
     * Keeps no view references; used for codes 0, 99 and 100, which binding leaves as inflated.
     */
    class GridViewHolder0 extends RecyclerView.ViewHolder {

        GridViewHolder0(View view) {
            super(view);

        }
    }

}
