/*
 * Shows the safe-zone log entries for one GPS-enabled device on one of the last seven local days,
 * read from the JSON report that GPSReportActivity holds. onCreateView parses the devices and safe
 * zones once, fills the device and date spinners, and restores the device last stored in
 * SharedPrefManager. Each spinner selection updates currentDevice or currentDate and calls
 * renderView. renderView filters that device's log array to the chosen day and hands the events
 * and the zone map to LogFenceAdapter. The activity's jsonObject and memberId are read when the
 * view is created, so the activity must have set them by then.
 */
package com.quarivex.parent;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSReportFencesFragment extends Fragment {

    private Spinner dropdown;
    private TextView textView;
    private List<Device> DeviceList;
    private List<ZoneItemEvent> logEvents;
    /**
     * Never assigned in this class, so it stays null and is the default that safeZones.get returns
     * for an unknown zone id.
     */
    private ZoneItem emptySafeZone;
    private Integer memberId;
    private JSONObject jsonObject;
    private List<LogDateItem> logDates;
    private LogDateItem logDateItem;
    /**
     * Zones keyed by their id, so renderView can find the zone of a log entry without scanning.
     */
    private SparseArray<ZoneItem> safeZones;
    private RecyclerView recyclerView;
    /**
     * Holds the chosen device's id, not its spinner position, and builds the log key, such as
     * dev42 for device 42.
     */
    private Integer currentDevice;
    /**
     * Position in logDates: 0 is today and 6 is six days ago.
     */
    private Integer currentDate;
    /**
     * Kept so that renderView can reach a Context for SharedPrefManager after onCreateView
     * returns.
     */
    private ViewGroup container;
    public GPSReportFencesFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gps_report_fences_fragment, container, false);
        this.container = container;
        jsonObject = ((GPSReportActivity)getActivity()).jsonObject;
        memberId = ((GPSReportActivity)getActivity()).memberId;
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

        recyclerView = view.findViewById(R.id.scView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(container.getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        textView = view.findViewById(R.id.textView1);

        DeviceList = new ArrayList<Device>();
        logDates = new ArrayList<LogDateItem>();
        safeZones = new SparseArray<>();

        // Devices and zones share one try block, so a JSONException while reading devices also
        // leaves safeZones empty. Items added before the failure are kept.
        try {
            /* Init devices */
            JSONArray myDevices = jsonObject.getJSONArray("devices");
            for (int i = 0; i < myDevices.length(); i++) {
                JSONObject ob = myDevices.getJSONObject(i);
                // Only a gps_enabled value of 1 lists the device. Any other value leaves it out of
                // both the spinner and the report.
                if(ob.getInt("gps_enabled") == 1) {
                    DeviceList.add(new Device(ob.getInt("id"), memberId, ob.getString("name"), ob.getInt("gps_enabled")));
                }
            }

            /* Init safe zones */
            JSONArray mySafeZones = jsonObject.getJSONArray("safe_zones");
            for (int i = 0; i < mySafeZones.length(); i++) {
                JSONObject ob = mySafeZones.getJSONObject(i);

                JSONObject sharedDevices;
                List<Boolean> sharedDays;

                // A zone without a devices object gets an empty one, so its serialized devices
                // text is still a JSON object.
                if(ob.has("devices")) {
                    sharedDevices = ob.getJSONObject("devices");
                } else {
                    sharedDevices = new JSONObject();
                }

                sharedDays = new ArrayList<>();
                // A day flag is true only for the value 1, so [1,0,1] becomes true, false, true.
                // The list is as long as the array.
                if(ob.has("days")) {
                    JSONArray daysList = ob.getJSONArray("days");
                    for (int i_d = 0; i_d < daysList.length(); i_d++) {
                        if(daysList.getInt(i_d) == 1) {
                            sharedDays.add(true);
                        } else {
                            sharedDays.add(false);
                        }
                    }
                } else {
                    // Without a days array the zone gets seven false flags.
                    sharedDays.add(false);
                    sharedDays.add(false);
                    sharedDays.add(false);
                    sharedDays.add(false);
                    sharedDays.add(false);
                    sharedDays.add(false);
                    sharedDays.add(false);
                }
                // A repeated id replaces the earlier zone, because put overwrites the key.
                safeZones.put(ob.getInt("id"), new ZoneItem(ob.getInt("id"), memberId, ob.getString("name"), (ob.getInt("enabled") == 1),
                        (ob.getInt("autocheckin") == 1), (ob.getInt("autocheckout") == 1), (ob.getInt("has_schedule") == 1),
                        ob.getDouble("longitude"), ob.getDouble("latitude"), ob.getInt("radius"), sharedDevices.toString(), sharedDays,
                        ob.getInt("h_start"), ob.getInt("h_end"), ob.getInt("m_start"), ob.getInt("m_end"))
                );
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String[] deviceNames = new String[DeviceList.size()];
        for (int i = 0; i < DeviceList.size(); i++) {
            deviceNames[i] = DeviceList.get(i).getName();
        }
        dropdown = (Spinner)view.findViewById(R.id.spinner1);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, deviceNames);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(arrayAdapter);
        int selected = 0;
        // With no devices the spinner stays empty and currentDevice is left unset.
        if(DeviceList.size() > 0) {
            // The stored device id is compared with each listed id. If several match, the last one
            // wins.
            currentDevice = SharedPrefManager.getInstance(container.getContext()).getAppUsageDevice();
            for (int i = 0; i < DeviceList.size(); i++) {
                if(DeviceList.get(i).getId() == currentDevice) {
                    selected = i;
                }
            }

            // selected is 0 both when nothing matched and when the match is the first entry. In
            // either case the first device's id is written back, so the stored value names a
            // listed device.
            if(selected == 0) {
                SharedPrefManager.getInstance(container.getContext()).setAppUsageDevice(DeviceList.get(selected).getId());
            }

            dropdown.setSelection(selected);
        }
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                currentDevice = DeviceList.get(i).getId();
                renderView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Truncated to local midnight, so the first span starts at 00:00:00.000 today.
        Calendar cd = Calendar.getInstance();
        cd.set(Calendar.HOUR_OF_DAY, 0);
        cd.set(Calendar.MINUTE, 0);
        cd.set(Calendar.SECOND, 0);
        cd.set(Calendar.MILLISECOND, 0);
        // Index 0 starts at today's local midnight and index 6 starts six days earlier. Each span
        // runs to the next midnight, so a day of 23 or 25 hours is covered whole.
        for (int i = 7; i > 0; i--) {
            Calendar next = (Calendar) cd.clone();
            next.add(Calendar.DATE, 1);
            logDates.add(new LogDateItem(dateFormat.format(cd.getTimeInMillis()), cd.getTimeInMillis(), next.getTimeInMillis()));
            cd.add(Calendar.DATE, -1);
        }

        String[] dateList = new String[logDates.size()];
        for (int i = 0; i < logDates.size(); i++) {
            dateList[i] = logDates.get(i).getCaption();
        }

        // The field now refers to the date spinner. The device spinner keeps its own adapter and
        // listener.
        dropdown = (Spinner)view.findViewById(R.id.spinner2);
        ArrayAdapter<String> arrayAdapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, dateList);
        arrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(arrayAdapter1);
        // Today is preselected, so the first render lists today's entries.
        currentDate = 0;
        dropdown.setSelection(currentDate);
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                currentDate = i;
                renderView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        return view;
    }

    /**
     * Rebuilds the event list for currentDevice and currentDate and swaps in a new adapter.
     */
    private void renderView() {
        // Saves the shown device on every render. GPSReportLocationFragment reads the same setting
        // when it opens.
        SharedPrefManager.getInstance(container.getContext()).setAppUsageDevice(currentDevice);
        // A fresh list on each render, so events from the previous device or day do not carry
        // over.
        logEvents = new ArrayList<ZoneItemEvent>();

        try {
            JSONObject ob = jsonObject.getJSONObject("safe_zone_log");
            logDateItem = logDates.get(currentDate);

            // If safe_zone_log or the dev key is missing, an exception is thrown before the loop
            // and the list stays empty. A malformed entry stops the loop but keeps the entries
            // already added.
            JSONArray myLog = ob.getJSONArray("dev"+currentDevice);
            for (int i = 0; i < myLog.length(); i++) {
                JSONObject logEntry = myLog.getJSONObject(i);
                // added_at is in seconds, so 1700000000 becomes 1700000000000 ms. The start bound
                // is inclusive, so an entry exactly at midnight falls in the day it starts.
                if((logEntry.getLong("added_at") * 1000L) >= logDateItem.getTimeFrom() && (logEntry.getLong("added_at") * 1000L) < logDateItem.getTimeTo()) {
                    // An entry whose zone id is not in safeZones gets the null default and is
                    // dropped, so every event passed on has its zone in safeZones.
                    ZoneItem safeZone = safeZones.get(logEntry.getInt("safe_zone_id"), emptySafeZone);
                    if(safeZone != null) {
                        logEvents.add(new ZoneItemEvent(memberId, currentDevice, logEntry.getInt("safe_zone_id"), (logEntry.getLong("added_at") * 1000L), logEntry.getInt("direction")));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogFenceAdapter fenceAdapter = new LogFenceAdapter(getActivity(), logEvents, safeZones);
        recyclerView.setAdapter(fenceAdapter);

        // The text view is shown only when the chosen device and day have no events.
        if(logEvents.size() > 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }
    }
}
