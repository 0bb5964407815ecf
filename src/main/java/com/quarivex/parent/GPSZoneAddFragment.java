/*
 * Builds the form for editing one GPS zone inside GPSZoneAddActivity, filling its widgets from the
 * activity's zone object `sc` and the member's cached device list. The name field, switches, start
 * and end times and weekday toggles take their starting state from that object. The switch and
 * time listeners write changes back into it, and every change to a switch, time or weekday sets
 * the activity's `edited` flag. Device rows are parsed from cached member JSON, stored in the
 * activity's `deviceList`, and shown in the recycler. The code casts getActivity() to
 * GPSZoneAddActivity throughout, so it only works while attached to that activity.
 */
package com.quarivex.parent;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSZoneAddFragment extends Fragment {
    private View view;
    /**
     * Holds the same object reference as the activity's `sc`, taken in onCreateView, so listener
     * writes through either name reach one object.
     */
    private ZoneItem zoneItem;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            Bundle savedInstanceState
    ) {
        view = inflater.inflate(R.layout.fragment_gps_zone_add, container, false);
        // Applies to the whole activity window: it pans the content so the focused field stays
        // above the keyboard instead of resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        zoneItem = ((GPSZoneAddActivity) getActivity()).sc;

        recyclerView = view.findViewById(R.id.scView);
        // Tells the RecyclerView that adapter changes never change its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        // Uses the container's context, so this assumes the fragment is inflated into a non-null
        // parent.
        recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));

        ((EditText) view.findViewById(R.id.editTextName)).setText(zoneItem.getName());

        MaterialSwitch smSwitch_autocheckin = view.findViewById(R.id.autocheckin);
        // The initial state is set before the listener is attached, so filling the form does not
        // mark the activity as edited.
        smSwitch_autocheckin.setChecked(zoneItem.getAutocheckin());
        smSwitch_autocheckin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                zoneItem.setAutocheckin(b);
                ((GPSZoneAddActivity) getActivity()).sc.setAutocheckin(b);
                ((GPSZoneAddActivity) getActivity()).edited = true;
            }
        });

        MaterialSwitch smSwitch_autocheckout = view.findViewById(R.id.autocheckout);
        smSwitch_autocheckout.setChecked(zoneItem.getAutocheckout());
        smSwitch_autocheckout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                zoneItem.setAutocheckout(b);
                ((GPSZoneAddActivity) getActivity()).sc.setAutocheckout(b);
                ((GPSZoneAddActivity) getActivity()).edited = true;
            }
        });

        MaterialSwitch smSwitch_schedule = view.findViewById(R.id.has_schedule);
        LinearLayout ll_schedule = view.findViewById(R.id.schedule_layout);
        // The schedule panel's visibility is matched to the stored flag before the listener
        // exists, for the same reason as the switches above.
        if (zoneItem.getHas_schedule()) {
            smSwitch_schedule.setChecked(true);
            ll_schedule.setVisibility(View.VISIBLE);
        } else {
            smSwitch_schedule.setChecked(false);
            ll_schedule.setVisibility(View.GONE);
        }
        smSwitch_schedule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    ll_schedule.setVisibility(View.VISIBLE);
                } else {
                    ll_schedule.setVisibility(View.GONE);
                }
                zoneItem.setHas_schedule(b);
                ((GPSZoneAddActivity) getActivity()).sc.setHas_schedule(b);
                ((GPSZoneAddActivity) getActivity()).edited = true;
            }
        });

        TextView txtStart = view.findViewById(R.id.editTextStart);
        // Only minutes are zero-padded, so hour 8 and minute 5 show as "8:05" in 24-hour form,
        // whatever the device clock setting.
        txtStart.setText(zoneItem.gethStart() + ":" + ((zoneItem.getmStart()<10)?"0":"") + zoneItem.getmStart());
        RelativeLayout rlStart = view.findViewById(R.id.rlStart);
        rlStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the picker follows the device's 12/24-hour preference; it opens on the
                // currently stored start time.
                int clockFormat = android.text.format.DateFormat.is24HourFormat(container.getContext()) ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H;
                MaterialTimePicker picker = new MaterialTimePicker.Builder()
                        .setTimeFormat(clockFormat)
                        .setHour(zoneItem.gethStart())
                        .setMinute(zoneItem.getmStart())
                        .build();
                picker.addOnPositiveButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Values change only when the positive button is pressed, so dismissing
                        // the picker leaves the zone untouched.
                        zoneItem.sethStart(picker.getHour());
                        zoneItem.setmStart(picker.getMinute());
                        ((TextView) GPSZoneAddFragment.this.view.findViewById(R.id.editTextStart))
                                .setText(picker.getHour() + ":" + ((picker.getMinute()<10)?"0":"") + picker.getMinute());
                        ((GPSZoneAddActivity) getActivity()).edited = true;
                    }
                });
                // Shown without a tag.
                picker.show(getActivity().getSupportFragmentManager(), null);
            }
        });

        TextView txtEnd = view.findViewById(R.id.editTextEnd);
        // Same formatting as the start time, so hour 20 and minute 0 give "20:00".
        txtEnd.setText(zoneItem.gethEnd() + ":" + ((zoneItem.getmEnd()<10)?"0":"") + zoneItem.getmEnd());
        RelativeLayout rlEnd = view.findViewById(R.id.rlEnd);
        rlEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int clockFormat = android.text.format.DateFormat.is24HourFormat(container.getContext()) ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H;
                MaterialTimePicker picker = new MaterialTimePicker.Builder()
                        .setTimeFormat(clockFormat)
                        .setHour(zoneItem.gethEnd())
                        .setMinute(zoneItem.getmEnd())
                        .build();
                picker.addOnPositiveButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // `GPSZoneAddFragment.this.view` is needed below because the click
                        // parameter `view` shadows the field.
                        zoneItem.sethEnd(picker.getHour());
                        zoneItem.setmEnd(picker.getMinute());
                        ((TextView) GPSZoneAddFragment.this.view.findViewById(R.id.editTextEnd))
                                .setText(picker.getHour() + ":" + ((picker.getMinute()<10)?"0":"") + picker.getMinute());
                        ((GPSZoneAddActivity) getActivity()).edited = true;
                    }
                });
                picker.show(getActivity().getSupportFragmentManager(), null);
            }
        });

        MaterialButtonToggleGroup mbgDays = view.findViewById(R.id.toggleButton);
        Calendar cal = Calendar.getInstance();
        // Moves the calendar to the locale's first weekday within the current week, so the seven
        // buttons run in local week order.
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        Button mbDay0 = view.findViewById(R.id.toggleButton1);
        String s = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        // Short day names are cut to two characters, for example "Mon" becomes "Mo"; names of two
        // or fewer characters are kept as they are.
        mbDay0.setText((s.length() > 2) ? s.substring(0, 2) : s);
        // Calendar numbers SUNDAY as 1 through SATURDAY as 7, so minus one gives a 0–6 index where
        // 0 is Sunday. With a Monday-first locale, button 1 reads index 1 and button 7 reads index
        // 0.
        if (zoneItem.getDays().get(cal.get((Calendar.DAY_OF_WEEK)) -1))
            mbgDays.check(R.id.toggleButton1);
        else
            mbgDays.uncheck(R.id.toggleButton1);

        // Only the weekday matters, so month or year rollover from adding a day has no effect on
        // the labels.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        Button mbDay1 = view.findViewById(R.id.toggleButton2);
        s = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        mbDay1.setText((s.length() > 2) ? s.substring(0, 2) : s);
        if (zoneItem.getDays().get(cal.get((Calendar.DAY_OF_WEEK)) -1))
            mbgDays.check(R.id.toggleButton2);
        else
            mbgDays.uncheck(R.id.toggleButton2);

        cal.add(Calendar.DAY_OF_MONTH, 1);
        Button mbDay2 = view.findViewById(R.id.toggleButton3);
        s = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        mbDay2.setText((s.length() > 2) ? s.substring(0, 2) : s);
        if (zoneItem.getDays().get(cal.get((Calendar.DAY_OF_WEEK)) -1))
            mbgDays.check(R.id.toggleButton3);
        else
            mbgDays.uncheck(R.id.toggleButton3);
        cal.add(Calendar.DAY_OF_MONTH, 1);

        Button mbDay3 = view.findViewById(R.id.toggleButton4);
        s = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        mbDay3.setText((s.length() > 2) ? s.substring(0, 2) : s);
        if (zoneItem.getDays().get(cal.get((Calendar.DAY_OF_WEEK)) -1))
            mbgDays.check(R.id.toggleButton4);
        else
            mbgDays.uncheck(R.id.toggleButton4);
        cal.add(Calendar.DAY_OF_MONTH, 1);

        Button mbDay4 = view.findViewById(R.id.toggleButton5);
        s = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        mbDay4.setText((s.length() > 2) ? s.substring(0, 2) : s);
        if (zoneItem.getDays().get(cal.get((Calendar.DAY_OF_WEEK)) -1))
            mbgDays.check(R.id.toggleButton5);
        else
            mbgDays.uncheck(R.id.toggleButton5);
        cal.add(Calendar.DAY_OF_MONTH, 1);

        Button mbDay5 = view.findViewById(R.id.toggleButton6);
        s = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        mbDay5.setText((s.length() > 2) ? s.substring(0, 2) : s);
        if (zoneItem.getDays().get(cal.get((Calendar.DAY_OF_WEEK)) -1))
            mbgDays.check(R.id.toggleButton6);
        else
            mbgDays.uncheck(R.id.toggleButton6);
        cal.add(Calendar.DAY_OF_MONTH, 1);

        Button mbDay6 = view.findViewById(R.id.toggleButton7);
        s = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        mbDay6.setText((s.length() > 2) ? s.substring(0, 2) : s);
        if (zoneItem.getDays().get(cal.get((Calendar.DAY_OF_WEEK)) -1))
            mbgDays.check(R.id.toggleButton7);
        else
            mbgDays.uncheck(R.id.toggleButton7);

        // Attached after the initial check and uncheck calls so setup does not count as an edit.
        // It records only that something changed; the checked state stays in the group.
        mbgDays.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                ((GPSZoneAddActivity) getActivity()).edited = true;
            }
        });

        // Looks up cached sync JSON by the zone's member id; when nothing is cached the device
        // list is not rebuilt and the recycler gets no adapter.
        String memberSync = SharedPrefManager.getInstance(container.getContext()).getMemberSyncCache(zoneItem.getMemberId());
        if (memberSync != null) {
            try {
                JSONObject jsonObject = new JSONObject(memberSync);

                ((GPSZoneAddActivity) getActivity()).deviceList= new ArrayList<>();
                JSONArray jsonArray = jsonObject.getJSONArray("devices");
                JSONObject zoneDevices = new JSONObject();
                // The saved selection is parsed as a JSON object keyed "dev<id>"; only the
                // presence of a key matters, never its value.
                if (zoneItem.getDevices() != null)
                    zoneDevices = new JSONObject(zoneItem.getDevices());

                // With no saved device selection every device is enabled
                for (int i = 0; i < jsonArray.length(); i++) {
                    // For example, with saved keys {"dev4"} and devices 3 and 4, device 3 gets 0
                    // and device 4 gets 1.
                    JSONObject o = jsonArray.getJSONObject(i);
                    ((GPSZoneAddActivity) getActivity()).deviceList.add(new Device(o.getInt("id"),
                            zoneItem.getMemberId(),
                            o.getString("name"), (zoneDevices.length()==0)?1:(zoneDevices.has("dev" + o.getInt("id"))?1:0)));
                }
                // The adapter receives the same list the activity holds, so changes the adapter
                // makes to rows are visible to the activity.
                DeviceGPSZoneAdaper adapter = new DeviceGPSZoneAdaper(getActivity(), ((GPSZoneAddActivity) getActivity()).deviceList);
                recyclerView.setAdapter(adapter);

            } catch (JSONException e) {
                // Malformed JSON or a missing "devices", "id" or "name" ends parsing here, which
                // can leave a partly filled list and no adapter.
                e.printStackTrace();
            }
        }

        Button cardButton1 = view.findViewById(R.id.cardButton1);
        cardButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GPSZoneAddActivity) getActivity()).viewPager.setCurrentItem(1);
            }
        });

        // The same root stays in the `view` field so that the time pickers' callbacks can find
        // their text views later.
        return view;
    }

}
