/*
 * Binds a list of zone items in a RecyclerView inside GPSZoneActivity. Each row shows a name, an
 * enable switch, seven weekday labels starting at the locale's first day of the week, a time range
 * and edit and remove buttons. Toggling the switch or confirming a removal sends a Retrofit call
 * with the stored GUID, the member ID, the zone ID and today's date. A successful reply's
 * "sync_member" object replaces that member's sync cache in SharedPrefManager. The context is cast
 * to GPSZoneActivity to show and hide its loader and to start the edit screen, so it must be that
 * activity.
 */
package com.quarivex.parent;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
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

public class SafeZoneAdapter extends RecyclerView.Adapter<SafeZoneAdapter.SafeZoneViewHolder> {

    /**
     * Must be a GPSZoneActivity; every network callback and the edit button cast it to that type.
     */
    private final Context mCtx;
    /**
     * The caller's list itself, not a copy; a successful remove takes the item out of this same
     * list.
     */
    private final List<ZoneItem> scList;

    public SafeZoneAdapter(Context mCtx, List<ZoneItem> zoneList) {
        this.mCtx = mCtx;
        this.scList = zoneList;
    }

    @NonNull
    @Override
    public SafeZoneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        View view = inflater.inflate(R.layout.schedule_list_layout, null);
        return new SafeZoneViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SafeZoneViewHolder holder, int position) {
        // Everything below is set on every bind, because recycled views keep the state of earlier
        // rows.
        ZoneItem zoneItem = scList.get(position);

        holder.textViewName.setText(zoneItem.getName());
        // The listener is cleared first, so setting the bound state does not send anything.
        holder.checkboxEnabled.setOnCheckedChangeListener(null);
        holder.checkboxEnabled.setChecked(zoneItem.getFlag());
        holder.checkboxEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                ((GPSZoneActivity)mCtx).showLoader();

                // A US locale keeps the date in yyyy-MM-dd form with Western digits, whatever the
                // device locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Calendar cal = Calendar.getInstance();
                String strDate = sdf.format(cal.getTime());

                // Sends 1 to enable or 0 to disable, taken from the new switch state.
                Call<ResponseBody> call = RetrofitClient.getInstance()
                        .getApi()
                        .szEnable(
                                SharedPrefManager.getInstance(mCtx).getGUID(),
                                zoneItem.getMemberId(),
                                zoneItem.getId(),
                                isChecked?1:0,
                                strDate);

                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        // A status other than 200 only hides the loader; the item's flag stays
                        // unchanged.
                        if (response.code() == 200) {
                            try {
                                String s = response.body().string();

                                if (s != null) {
                                    try {
                                        JSONObject obj = new JSONObject(s);

                                        int remoteCommandResult = obj.getInt("code");
                                        // A code of 0 means the change was refused. The server
                                        // message is shown and the row is rebound, and because the
                                        // flag was never updated the switch goes back to its old
                                        // position. Any other code stores the new flag and the
                                        // member's new sync cache.
                                        if (remoteCommandResult==0){
                                            Toast.makeText(mCtx, obj.getString("message"), Toast.LENGTH_LONG).show();
                                            // indexOf finds the row by ZoneItem equality;
                                            // rebinding clears the listener before it sets the
                                            // state, so no second request is sent.
                                            notifyItemChanged(scList.indexOf(zoneItem));
                                        }else{
                                            zoneItem.setFlag(isChecked);
                                            JSONObject jsonMember = obj.getJSONObject("sync_member");
                                            SharedPrefManager.getInstance(mCtx).setMemberSyncCache(zoneItem.getMemberId(), jsonMember.toString());
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (IOException e) {
                                // Reading the response body failed; the loader is still hidden
                                // below.
                                Toast.makeText(mCtx, mCtx.getString(R.string.nn374), Toast.LENGTH_LONG).show();
                            }
                        }
                        ((GPSZoneActivity)mCtx).hideLoader();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        ((GPSZoneActivity)mCtx).hideLoader();
                        Toast.makeText(mCtx, mCtx.getString(R.string.nn374), Toast.LENGTH_LONG).show();
                        // The switch goes back to the state last saved.
                        notifyItemChanged(scList.indexOf(zoneItem));
                    }
                });
            }
        });

        // Setting DAY_OF_WEEK to the locale's first day moves within the current week; each
        // following block then adds one day. getDays is indexed by DAY_OF_WEEK minus 1, so index 0
        // is Sunday and index 6 is Saturday. With Monday as the first day, label 0 reads Monday
        // and checks index 1, and label 6 reads Sunday and checks index 0.
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        String s = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        // The short name is cut to two characters; for example, "Mon" becomes "Mo".
        if (s.length()>2) s = s.substring(0,2);
        holder.textViewDay0.setText(s);
        // Active days are bold indigo and inactive ones normal grey. Both branches set the color
        // and the typeface so nothing carries over from a recycled row.
        if (zoneItem.getDays().get(calendar.get(Calendar.DAY_OF_WEEK) - 1) ){
            holder.textViewDay0.setTextColor(ContextCompat.getColor(mCtx, R.color.colorIndigo900));
            holder.textViewDay0.setTypeface(null, Typeface.BOLD);
        }else{
            holder.textViewDay0.setTextColor(ContextCompat.getColor(mCtx, R.color.colorGrey200));
            holder.textViewDay0.setTypeface(null, Typeface.NORMAL);
        }

        // Adding to DAY_OF_MONTH carries over into the next month, so the sequence of weekdays
        // stays correct at the end of a month.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        s = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        if (s.length()>2) s = s.substring(0,2);
        holder.textViewDay1.setText(s);
        if (zoneItem.getDays().get(calendar.get(Calendar.DAY_OF_WEEK) - 1) ){
            holder.textViewDay1.setTextColor(ContextCompat.getColor(mCtx, R.color.colorIndigo900));
            holder.textViewDay1.setTypeface(null, Typeface.BOLD);
        }else{
            holder.textViewDay1.setTextColor(ContextCompat.getColor(mCtx, R.color.colorGrey200));
            holder.textViewDay1.setTypeface(null, Typeface.NORMAL);
        }

        // The third label, two days after the first day of the week.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        s = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        if (s.length()>2) s = s.substring(0,2);
        holder.textViewDay2.setText(s);
        if (zoneItem.getDays().get(calendar.get(Calendar.DAY_OF_WEEK) - 1) ){
            holder.textViewDay2.setTextColor(ContextCompat.getColor(mCtx, R.color.colorIndigo900));
            holder.textViewDay2.setTypeface(null, Typeface.BOLD);
        }else{
            holder.textViewDay2.setTextColor(ContextCompat.getColor(mCtx, R.color.colorGrey200));
            holder.textViewDay2.setTypeface(null, Typeface.NORMAL);
        }

        // The fourth label, three days after the first day of the week.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        s = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        if (s.length()>2) s = s.substring(0,2);
        holder.textViewDay3.setText(s);
        if (zoneItem.getDays().get(calendar.get(Calendar.DAY_OF_WEEK) - 1) ){
            holder.textViewDay3.setTextColor(ContextCompat.getColor(mCtx, R.color.colorIndigo900));
            holder.textViewDay3.setTypeface(null, Typeface.BOLD);
        }else{
            holder.textViewDay3.setTextColor(ContextCompat.getColor(mCtx, R.color.colorGrey200));
            holder.textViewDay3.setTypeface(null, Typeface.NORMAL);
        }

        // The fifth label, four days after the first day of the week.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        s = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        if (s.length()>2) s = s.substring(0,2);
        holder.textViewDay4.setText(s);
        if (zoneItem.getDays().get(calendar.get(Calendar.DAY_OF_WEEK) - 1) ){
            holder.textViewDay4.setTextColor(ContextCompat.getColor(mCtx, R.color.colorIndigo900));
            holder.textViewDay4.setTypeface(null, Typeface.BOLD);
        }else{
            holder.textViewDay4.setTextColor(ContextCompat.getColor(mCtx, R.color.colorGrey200));
            holder.textViewDay4.setTypeface(null, Typeface.NORMAL);
        }

        // The sixth label, five days after the first day of the week.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        s = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        if (s.length()>2) s = s.substring(0,2);
        holder.textViewDay5.setText(s);
        if (zoneItem.getDays().get(calendar.get(Calendar.DAY_OF_WEEK) - 1) ){
            holder.textViewDay5.setTextColor(ContextCompat.getColor(mCtx, R.color.colorIndigo900));
            holder.textViewDay5.setTypeface(null, Typeface.BOLD);
        }else{
            holder.textViewDay5.setTextColor(ContextCompat.getColor(mCtx, R.color.colorGrey200));
            holder.textViewDay5.setTypeface(null, Typeface.NORMAL);
        }

        // The seventh and last label, six days after the first day of the week.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        s = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        if (s.length()>2) s = s.substring(0,2);
        holder.textViewDay6.setText(s);
        if (zoneItem.getDays().get(calendar.get(Calendar.DAY_OF_WEEK) - 1) ){
            holder.textViewDay6.setTextColor(ContextCompat.getColor(mCtx, R.color.colorIndigo900));
            holder.textViewDay6.setTypeface(null, Typeface.BOLD);
        }else{
            holder.textViewDay6.setTextColor(ContextCompat.getColor(mCtx, R.color.colorGrey200));
            holder.textViewDay6.setTypeface(null, Typeface.NORMAL);
        }

        // Each single-digit value gets a leading zero; for example, hours 7 and 18 with minutes 5
        // and 30 give "07:05 - 18:30".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(zoneItem.gethStart()>9?zoneItem.gethStart():"0"+zoneItem.gethStart())
                .append(":")
                .append(zoneItem.getmStart()>9?zoneItem.getmStart():"0"+zoneItem.getmStart())
                .append(" - ")
                .append(zoneItem.gethEnd()>9?zoneItem.gethEnd():"0"+zoneItem.gethEnd())
                .append(":")
                .append(zoneItem.getmEnd()>9?zoneItem.getmEnd():"0"+zoneItem.getmEnd());
        holder.textViewTime.setText(stringBuilder.toString());

        // Without a schedule all seven day labels are hidden and the time text built above is
        // replaced by a fixed string.
        if (zoneItem.getHas_schedule()) {
            holder.textViewDay0.setVisibility(View.VISIBLE);
            holder.textViewDay1.setVisibility(View.VISIBLE);
            holder.textViewDay2.setVisibility(View.VISIBLE);
            holder.textViewDay3.setVisibility(View.VISIBLE);
            holder.textViewDay4.setVisibility(View.VISIBLE);
            holder.textViewDay5.setVisibility(View.VISIBLE);
            holder.textViewDay6.setVisibility(View.VISIBLE);
        } else {
            holder.textViewDay0.setVisibility(View.GONE);
            holder.textViewDay1.setVisibility(View.GONE);
            holder.textViewDay2.setVisibility(View.GONE);
            holder.textViewDay3.setVisibility(View.GONE);
            holder.textViewDay4.setVisibility(View.GONE);
            holder.textViewDay5.setVisibility(View.GONE);
            holder.textViewDay6.setVisibility(View.GONE);
            holder.textViewTime.setText(mCtx.getString(R.string.nn279));
        }

        Gson gson = new Gson();

        // Each button holds a JSON snapshot of the item as it was at bind time. Edit passes it on
        // as the "member" extra, and remove decodes it back into a separate ZoneItem.
        holder.buttonEdit.setTag(gson.toJson(zoneItem));
        holder.buttonRemove.setTag(gson.toJson(zoneItem));

        holder.buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mCtx, GPSZoneAddActivity.class);
                intent.putExtra("member", view.getTag().toString());
                // Started with request code 100 so the result comes back to GPSZoneActivity.
                ActivityCompat.startActivityForResult(((GPSZoneActivity)mCtx), intent, 100, null);
            }
        });

        holder.buttonRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete request goes out only if the user confirms; "no" just closes the
                // dialog.
                new AlertDialog.Builder(mCtx)
                        .setTitle(mCtx.getString(R.string.nn136))
                        .setMessage(mCtx.getString(R.string.nn137))
                        .setIcon(R.drawable.baseline_warning_24)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                ((GPSZoneActivity)mCtx).showLoader();

                                Gson gson = new Gson();
                                // Built from the tag, so the IDs are those of the row as it was at
                                // its last bind.
                                final ZoneItem zoneItem = gson.fromJson(view.getTag().toString(), ZoneItem.class);

                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                Calendar cal = Calendar.getInstance();
                                String strDate = sdf.format(cal.getTime());

                                // Sends the GUID, the member ID, the zone ID and today's date,
                                // with no on/off value.
                                Call<ResponseBody> call = RetrofitClient.getInstance()
                                        .getApi()
                                        .szRemove(
                                                SharedPrefManager.getInstance(mCtx).getGUID(),
                                                zoneItem.getMemberId(),
                                                zoneItem.getId(),
                                                strDate);

                                call.enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        if (response.code() == 200) {
                                            try {
                                                String s = response.body().string();

                                                if (s != null) {
                                                    try {
                                                        JSONObject obj = new JSONObject(s);

                                                        int remoteCommandResult = obj.getInt("code");
                                                        // Here a nonzero code means the removal worked. The
                                                        // member's cache is replaced, and the first list
                                                        // item whose ID equals the reply's "rcode" is
                                                        // removed. If no ID matches, the list stays
                                                        // unchanged.
                                                        if (remoteCommandResult!=0){
                                                            Gson gson = new Gson();
                                                            ZoneItem zoneItem = gson.fromJson(view.getTag().toString(), ZoneItem.class);
                                                            JSONObject jsonMember = obj.getJSONObject("sync_member");
                                                            SharedPrefManager.getInstance(mCtx).setMemberSyncCache(zoneItem.getMemberId(), jsonMember.toString());

                                                            for (int i=0; i<scList.size();i++){
                                                                if (scList.get(i).getId()==obj.getInt("rcode")){
                                                                    scList.remove(i);
                                                                    // A full refresh rebinds every row, so the positions
                                                                    // used for the alternating colors are worked out
                                                                    // again after the removal.
                                                                    notifyDataSetChanged();
                                                                    break;
                                                                }
                                                            }
                                                        }else{
                                                            // A code of 0 shows the server's message and keeps
                                                            // the row.
                                                            Toast.makeText(mCtx, obj.getString("message"), Toast.LENGTH_LONG).show();
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            } catch (IOException e) {
                                                Toast.makeText(mCtx, mCtx.getString(R.string.nn374), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        ((GPSZoneActivity)mCtx).hideLoader();
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        ((GPSZoneActivity)mCtx).hideLoader();
                                        // A network failure only hides the loader and shows an
                                        // error; the row stays.
                                        Toast.makeText(mCtx, mCtx.getString(R.string.nn374), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

        // Rows alternate colors by position: even rows are green and odd rows white.
        if (position%2==0){
            holder.cardView.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.colorGreen50));
        }else{
            holder.cardView.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.colorWhite));
        }
    }

    @Override
    public int getItemCount() {
        // Follows the shared list, so the count drops as soon as a removed item leaves it.
        return scList.size();
    }

    /**
     * Looks up each row's views once, so binding does not search the layout again.
     */
    class SafeZoneViewHolder extends RecyclerView.ViewHolder {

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

        SafeZoneViewHolder(View itemView) {
            super(itemView);

            textViewName = itemView.findViewById(R.id.name);
            // The seven toggleButton views, numbered 1 to 7, map in order to day labels 0 to 6.
            textViewDay0  = itemView.findViewById(R.id.toggleButton1);
            textViewDay1 = itemView.findViewById(R.id.toggleButton2);
            textViewDay2 = itemView.findViewById(R.id.toggleButton3);
            textViewDay3 = itemView.findViewById(R.id.toggleButton4);
            textViewDay4 = itemView.findViewById(R.id.toggleButton5);
            textViewDay5 = itemView.findViewById(R.id.toggleButton6);
            textViewDay6 = itemView.findViewById(R.id.toggleButton7);
            textViewTime = itemView.findViewById(R.id.timeBetween);
            checkboxEnabled = itemView.findViewById(R.id.status);

            buttonEdit = itemView.findViewById(R.id.imageButton);
            buttonRemove = itemView.findViewById(R.id.imageButton2);
            cardView = itemView.findViewById(R.id.card);
        }
    }
}
