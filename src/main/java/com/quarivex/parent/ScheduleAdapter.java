/*
 * Shows each schedule in a list as one row: its name, an enable switch, seven weekday labels
 * starting from the locale's first day of the week, a start–end time, and edit and remove buttons.
 * Toggling the switch or confirming a removal sends an asynchronous request and shows the host
 * activity's loader until a reply or failure arrives. On a successful reply, the returned
 * "sync_member" object is cached in preferences under the schedule's member id. A successful
 * removal also takes the matching entry out of the shared list. The context must be a
 * SchedulesActivity, because the adapter casts it to one to show and hide the loader and to start
 * the edit screen.
 */
package com.quarivex.parent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder> {

    /**
     * Used to inflate rows, read resources and show toasts, and is cast to SchedulesActivity in
     * every listener, so it must be that activity.
     */
    private final Context mCtx;

    /**
     * The caller's list is kept and changed in place: the switch updates an item's flag, and a
     * successful removal deletes an entry. Every position read in this adapter indexes this list.
     */
    private final List<ScheduleItem> scList;

    public ScheduleAdapter(Context mCtx, List<ScheduleItem> scList) {
        this.mCtx = mCtx;
        this.scList = scList;
    }

    @NonNull
    @Override
    public ScheduleViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        LayoutInflater inflater = LayoutInflater.from(mCtx);
        View view = inflater.inflate(R.layout.schedule_list_layout, null);
        // Each holder looks its views up once, so binding only reassigns their content.
        return new ScheduleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ScheduleViewHolder scheduleViewHolder, int i) {

        // The listeners set below capture this item object, so a toggle updates the same instance
        // that later binds read.
        ScheduleItem scheduleItem = scList.get(i);

        scheduleViewHolder.textViewName.setText(scheduleItem.getName());

        // Detach the recycled holder's listener so setChecked does not fire it for the previous item
        scheduleViewHolder.checkboxEnabled.setOnCheckedChangeListener(null);
        scheduleViewHolder.checkboxEnabled.setChecked(scheduleItem.getFlag());
        // Sets the local flag before sending the request, shows the loader, and relies on the
        // callback to hide it again.
        scheduleViewHolder.checkboxEnabled.setOnCheckedChangeListener(
                (buttonView, isChecked) -> {
                    // The row's item keeps the new state, so a later rebind shows it.
                    scheduleItem.setFlag(isChecked);
                    ((SchedulesActivity) mCtx).showLoader();

                    // Locale.US keeps the date digits ASCII whatever the device language, since
                    // the string is sent to the server.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    String format = sdf.format(Calendar.getInstance().getTime());

                    // Sends the stored GUID, the member and schedule ids, and 1 for enabled or 0
                    // for disabled.
                    Call<ResponseBody> call = RetrofitClient
                            .getInstance()
                            .getApi()
                            .shEnable(
                                    SharedPrefManager.getInstance(mCtx).getGUID(),
                                    scheduleItem.getMemberId(),
                                    scheduleItem.getId(),
                                    isChecked ? 1 : 0,
                                    format);
                    call.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // Only HTTP 200 replies are read. Any other status skips straight to
                            // hiding the loader and shows no message.
                            if (response.code() == 200) {
                                String s;
                                try {
                                    s = response.body().string();
                                    if (s != null) {
                                        try {
                                            JSONObject obj = new JSONObject(s);
                                            // A JSON "code" of 0 means the request was refused,
                                            // and the server's "message" is shown. Any other code
                                            // counts as success, and the "sync_member" object is
                                            // cached under this member id.
                                            if (obj.getInt("code") == 0) {
                                                Toast.makeText(mCtx, obj.getString("message"), Toast.LENGTH_LONG).show();
                                            } else {
                                                SharedPrefManager.getInstance(mCtx).setMemberSyncCache(scheduleItem.getMemberId(), obj.getJSONObject("sync_member").toString());

                                            }
                                        } catch (JSONException e) {
                                            // Malformed JSON or a missing key is only logged. No
                                            // toast is shown, and the loader is still hidden
                                            // below.
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (IOException e) {
                                    // Reading the body failed, so the generic error text is shown.
                                    Toast.makeText(mCtx, mCtx.getString(R.string.nn374), Toast.LENGTH_LONG).show();
                                }
                            }
                            ((SchedulesActivity) mCtx).hideLoader();
                        }

                        // A network or conversion failure hides the loader and shows the generic
                        // error text.
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            ((SchedulesActivity) mCtx).hideLoader();
                            Toast.makeText(mCtx, mCtx.getString(R.string.nn374), Toast.LENGTH_LONG).show();
                        }
                    });


                }
        );

        Calendar cal = Calendar.getInstance();
        // Moves the calendar to the locale's first day of the current week. For example, in a
        // locale whose week starts on Monday, the first label becomes Monday.
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

        // Short names are cut to two characters ("Mon" becomes "Mo"). Names of two characters or
        // fewer are kept as they are.
        String day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        if (day.length() > 2) {
            day = day.substring(0, 2);
        }
        scheduleViewHolder.textViewDay0.setText(day);

        // Calendar numbers the days Sunday = 1 to Saturday = 7, so the days list is Sunday-first
        // and must have at least seven entries. If the week starts on Monday (2), this first label
        // reads index 1.
        if (scList.get(i).getDays().get(cal.get(Calendar.DAY_OF_WEEK) - 1)) {
            // Both branches set the colour and the typeface, because a recycled holder would
            // otherwise keep the previous row's styling.
            scheduleViewHolder.textViewDay0.setTextColor(ContextCompat.getColor(mCtx, R.color.colorIndigo900));
            scheduleViewHolder.textViewDay0.setTypeface(null, Typeface.BOLD);
        } else {
            scheduleViewHolder.textViewDay0.setTextColor(ContextCompat.getColor(mCtx, R.color.colorGrey600));
            scheduleViewHolder.textViewDay0.setTypeface(null, Typeface.NORMAL);
        }

        // Calendar handles the wrap from Saturday to Sunday, so the six steps below label the rest
        // of the week in display order.
        cal.add(Calendar.DATE, 1);
        day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        if (day.length() > 2) {
            day = day.substring(0, 2);
        }
        scheduleViewHolder.textViewDay1.setText(day);
        if (scList.get(i).getDays().get(cal.get(Calendar.DAY_OF_WEEK) - 1)) {
            scheduleViewHolder.textViewDay1.setTextColor(ContextCompat.getColor(mCtx, R.color.colorIndigo900));
            scheduleViewHolder.textViewDay1.setTypeface(null, Typeface.BOLD);
        } else {
            scheduleViewHolder.textViewDay1.setTextColor(ContextCompat.getColor(mCtx, R.color.colorGrey600));
            scheduleViewHolder.textViewDay1.setTypeface(null, Typeface.NORMAL);
        }

        cal.add(Calendar.DATE, 1);
        day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        if (day.length() > 2) {
            day = day.substring(0, 2);
        }
        scheduleViewHolder.textViewDay2.setText(day);
        if (scList.get(i).getDays().get(cal.get(Calendar.DAY_OF_WEEK) - 1)) {
            scheduleViewHolder.textViewDay2.setTextColor(ContextCompat.getColor(mCtx, R.color.colorIndigo900));
            scheduleViewHolder.textViewDay2.setTypeface(null, Typeface.BOLD);
        } else {
            scheduleViewHolder.textViewDay2.setTextColor(ContextCompat.getColor(mCtx, R.color.colorGrey600));
            scheduleViewHolder.textViewDay2.setTypeface(null, Typeface.NORMAL);
        }

        cal.add(Calendar.DATE, 1);
        day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        if (day.length() > 2) {
            day = day.substring(0, 2);
        }
        scheduleViewHolder.textViewDay3.setText(day);
        if (scList.get(i).getDays().get(cal.get(Calendar.DAY_OF_WEEK) - 1)) {
            scheduleViewHolder.textViewDay3.setTextColor(ContextCompat.getColor(mCtx, R.color.colorIndigo900));
            scheduleViewHolder.textViewDay3.setTypeface(null, Typeface.BOLD);
        } else {
            scheduleViewHolder.textViewDay3.setTextColor(ContextCompat.getColor(mCtx, R.color.colorGrey600));
            scheduleViewHolder.textViewDay3.setTypeface(null, Typeface.NORMAL);
        }

        cal.add(Calendar.DATE, 1);
        day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        if (day.length() > 2) {
            day = day.substring(0, 2);
        }
        scheduleViewHolder.textViewDay4.setText(day);
        if (scList.get(i).getDays().get(cal.get(Calendar.DAY_OF_WEEK) - 1)) {
            scheduleViewHolder.textViewDay4.setTextColor(ContextCompat.getColor(mCtx, R.color.colorIndigo900));
            scheduleViewHolder.textViewDay4.setTypeface(null, Typeface.BOLD);
        } else {
            scheduleViewHolder.textViewDay4.setTextColor(ContextCompat.getColor(mCtx, R.color.colorGrey600));
            scheduleViewHolder.textViewDay4.setTypeface(null, Typeface.NORMAL);
        }

        cal.add(Calendar.DATE, 1);
        day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        if (day.length() > 2) {
            day = day.substring(0, 2);
        }
        scheduleViewHolder.textViewDay5.setText(day);
        if (scList.get(i).getDays().get(cal.get(Calendar.DAY_OF_WEEK) - 1)) {
            scheduleViewHolder.textViewDay5.setTextColor(ContextCompat.getColor(mCtx, R.color.colorIndigo900));
            scheduleViewHolder.textViewDay5.setTypeface(null, Typeface.BOLD);
        } else {
            scheduleViewHolder.textViewDay5.setTextColor(ContextCompat.getColor(mCtx, R.color.colorGrey600));
            scheduleViewHolder.textViewDay5.setTypeface(null, Typeface.NORMAL);
        }

        // After this sixth step, the calendar stands at the first day plus six, the last day of
        // the displayed week.
        cal.add(Calendar.DATE, 1);
        day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        if (day.length() > 2) {
            day = day.substring(0, 2);
        }
        scheduleViewHolder.textViewDay6.setText(day);
        if (scList.get(i).getDays().get(cal.get(Calendar.DAY_OF_WEEK) - 1)) {
            scheduleViewHolder.textViewDay6.setTextColor(ContextCompat.getColor(mCtx, R.color.colorIndigo900));
            scheduleViewHolder.textViewDay6.setTypeface(null, Typeface.BOLD);
        } else {
            scheduleViewHolder.textViewDay6.setTextColor(ContextCompat.getColor(mCtx, R.color.colorGrey600));
            scheduleViewHolder.textViewDay6.setTypeface(null, Typeface.NORMAL);
        }

        // Pads values below 10 with a leading zero. For example, hStart 7, mStart 5, hEnd 18 and
        // mEnd 30 give "07:05 - 18:30".
        String timeBetween = (scList.get(i).gethStart() > 9 ? scList.get(i).gethStart() : "0"+scList.get(i).gethStart()) + ":" + (scList.get(i).getmStart() > 9 ? scList.get(i).getmStart() : "0"+scList.get(i).getmStart())
                + " - " + (scList.get(i).gethEnd() > 9 ? scList.get(i).gethEnd() : "0"+scList.get(i).gethEnd()) + ":" + (scList.get(i).getmEnd() > 9 ? scList.get(i).getmEnd() : "0"+scList.get(i).getmEnd());

        scheduleViewHolder.textViewTime.setText(timeBetween);

        // Stores a JSON snapshot of the item as it was at bind time. The edit and remove handlers
        // read this tag, not scList, so they see that snapshot.
        Gson gson = new Gson();
        String myJson = gson.toJson(scList.get(i));
        scheduleViewHolder.buttonEdit.setTag(myJson);
        scheduleViewHolder.buttonRemove.setTag(myJson);

        scheduleViewHolder.buttonEdit.setOnClickListener(v -> {
            Intent intent = new Intent(mCtx, ScheduleAdd.class);
            intent.putExtra("member", v.getTag().toString());
            // Starts the edit screen with the snapshot as the "member" extra and request code 100.
            // The result is delivered to the SchedulesActivity.
            ActivityCompat.startActivityForResult((SchedulesActivity) mCtx, intent, 100, null);
        });

        scheduleViewHolder.buttonRemove.setOnClickListener(v -> {
            // Nothing is sent until the user confirms. The "no" button has no listener and just
            // closes the dialog.
            new AlertDialog.Builder(mCtx)
                    .setTitle(mCtx.getString(R.string.nn134))
                    .setMessage(mCtx.getString(R.string.nn135))
                    .setIcon(R.drawable.baseline_warning_24)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        ((SchedulesActivity) mCtx).showLoader();

                        // Parses the tag back into an item to recover the member and schedule ids
                        // for the request.
                        ScheduleItem schedule = new Gson().fromJson(v.getTag().toString(), ScheduleItem.class);

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        String format = sdf.format(Calendar.getInstance().getTime());

                        Call<ResponseBody> call = RetrofitClient
                                .getInstance()
                                .getApi()
                                .shRemove(
                                        SharedPrefManager.getInstance(mCtx).getGUID(),
                                        schedule.getMemberId(),
                                        schedule.getId(),
                                        format);
                        call.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (response.code() == 200) {
                                    String s;
                                    try {
                                        s = response.body().string();
                                        if (s != null) {
                                            try {
                                                JSONObject obj = new JSONObject(s);
                                                // The reply codes mean the same as in the toggle: 0
                                                // shows the server's message, and anything else is
                                                // success.
                                                if (obj.getInt("code") == 0) {
                                                    Toast.makeText(mCtx, obj.getString("message"), Toast.LENGTH_LONG).show();
                                                } else {
                                                    // Parses the tag again inside the callback to get
                                                    // the member id for the sync cache.
                                                    ScheduleItem schedule = new Gson().fromJson(v.getTag().toString(), ScheduleItem.class);
                                                    SharedPrefManager.getInstance(mCtx).setMemberSyncCache(schedule.getMemberId(), obj.getJSONObject("sync_member").toString());
                                                    // Removes the first entry whose id equals the
                                                    // reply's "rcode". The break stops the loop once
                                                    // indices have shifted, and the list is left
                                                    // unchanged if nothing matches. The full refresh
                                                    // rebinds every row, so striping and tags follow the
                                                    // new positions.
                                                    for (int j = 0; j < scList.size(); j++) {
                                                        if (scList.get(j).getId() == obj.getInt("rcode")) {
                                                            scList.remove(j);
                                                            notifyDataSetChanged();
                                                            break;
                                                        }
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (IOException e) {
                                        Toast.makeText(mCtx, mCtx.getString(R.string.nn374), Toast.LENGTH_LONG).show();
                                    }
                                }
                                ((SchedulesActivity) mCtx).hideLoader();
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                ((SchedulesActivity) mCtx).hideLoader();
                                Toast.makeText(mCtx, mCtx.getString(R.string.nn374), Toast.LENGTH_LONG).show();
                            }
                        });
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        });

        // Stripes rows by their bound position: even positions are green and odd positions white.
        if (i % 2 == 0) {
            scheduleViewHolder.cardView.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.colorGreen50));
        } else {
            scheduleViewHolder.cardView.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.colorWhite));
        }
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the shared list, so removals made in the callback are
        // reflected here.
        return scList.size();
    }

    /**
     * Holds one row's views so binding does no lookups.
     */
    class ScheduleViewHolder extends RecyclerView.ViewHolder {
        TextView textViewName;
        TextView textViewDay0;
        TextView textViewDay1;
        TextView textViewDay2;
        TextView textViewDay3;
        TextView textViewDay4;
        TextView textViewDay5;
        TextView textViewDay6;
        TextView textViewTime;
        MaterialSwitch checkboxEnabled;
        Button buttonEdit;
        Button buttonRemove;
        RelativeLayout cardView;

        ScheduleViewHolder(View itemView) {
            super(itemView);
            textViewName = itemView.findViewById(R.id.name);
            // The seven label slots are display positions in week order from the locale's first
            // day, not fixed weekdays.
            textViewDay0 = itemView.findViewById(R.id.toggleButton1);
            textViewDay1 = itemView.findViewById(R.id.toggleButton2);
            textViewDay2 = itemView.findViewById(R.id.toggleButton3);
            textViewDay3 = itemView.findViewById(R.id.toggleButton4);
            textViewDay4 = itemView.findViewById(R.id.toggleButton5);
            textViewDay5 = itemView.findViewById(R.id.toggleButton6);
            textViewDay6 = itemView.findViewById(R.id.toggleButton7);
            textViewTime = itemView.findViewById(R.id.timeBetween);
            // The switch that shows and changes the schedule's flag.
            checkboxEnabled = itemView.findViewById(R.id.status);
            buttonEdit = itemView.findViewById(R.id.imageButton);
            buttonRemove = itemView.findViewById(R.id.imageButton2);
            cardView = itemView.findViewById(R.id.card);
        }
    }
}
