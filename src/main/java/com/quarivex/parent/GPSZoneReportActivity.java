/*
 * Lists the zone events logged for one device of the current member on one of the last seven days.
 * onCreate parses the member's cached sync JSON into a device list and a SparseArray of ZoneItem
 * keyed by id, then builds two spinners, one for devices and one for days. Each spinner's
 * selection updates currentDevice or currentDate and calls renderView. renderView filters the
 * cached safe_zone_log for that device and day and passes the events, together with the zones, to
 * LogFenceAdapter. The chosen device is also stored through SharedPrefManager so that it is
 * preselected next time.
 */
package com.quarivex.parent;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSZoneReportActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    /**
     * Zones keyed by their id. They are used both to drop log events and by the adapter that
     * displays them.
     */
    private SparseArray<ZoneItem> safeZones;
    private ZoneItem emptySafeZone;
    private TextView textView;
    /**
     * Devices in cache order. Spinner position i refers to DeviceList.get(i).
     */
    private List<Device> DeviceList;
    /**
     * Parsed cache, kept so that renderView can read safe_zone_log on every selection. It stays
     * null when there is no cache or the cache fails to parse.
     */
    private JSONObject jsonObject;
    private Spinner dropdown;
    /**
     * currentDevice holds a device id. currentDate is an index into logDates, where 0 is today.
     */
    private Integer memberId, currentDate, currentDevice = 0;
    private List<LogDateItem> logDates;
    private List<ZoneItemEvent> logEvents;
    private LogDateItem logDateItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gpszone_report);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        memberId = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);

        // This may be null. In that case the device and zone lists stay empty, and so does the
        // device spinner.
        String memberCache = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(memberId);

        recyclerView = (RecyclerView) findViewById(R.id.scView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        textView = findViewById(R.id.textView1);

        DeviceList = new ArrayList<>();
        logDates = new ArrayList<>();
        safeZones = new SparseArray<>();
        if (memberCache != null) {
            // A JSONException stops parsing at the point where it occurs. Devices and zones read
            // before it are kept, and later ones are lost.
            try {
                jsonObject = new JSONObject(memberCache);

                JSONArray devices = jsonObject.getJSONArray("devices");
                for (int j = 0; j < devices.length(); j++) {
                    JSONObject device = devices.getJSONObject(j);
                    Device deviceItem = new Device(device.getInt("id"), memberId, device.getString("name"), device.getInt("gps_enabled"));
                    DeviceList.add(deviceItem);
                }


                JSONArray jSafeZones = jsonObject.getJSONArray("safe_zones");
                for (int i = 0; i < jSafeZones.length(); i++) {
                    JSONObject geofence = jSafeZones.getJSONObject(i);
                    // A zone without a devices key passes an empty JSON object, as text, to
                    // ZoneItem.
                    JSONObject geofenceDevices = new JSONObject();
                    if(geofence.has("devices")) {
                        geofenceDevices = geofence.getJSONObject("devices");
                    }

                    // days gets one entry per element of the cached array, true only where the
                    // value is 1. Without a days key it is seven false values.
                    List<Boolean> days = new ArrayList<>();
                    if(geofence.has("days")) {
                        JSONArray jsonDays = geofence.getJSONArray("days");
                        for (int y = 0; y < jsonDays.length(); y++) {
                            if(jsonDays.getInt(y) ==1) {
                                days.add(true);
                            } else {
                                days.add(false);
                            }
                        }
                    } else {
                        days.add(false);
                        days.add(false);
                        days.add(false);
                        days.add(false);
                        days.add(false);
                        days.add(false);
                        days.add(false);
                    }

                    // Each flag is true only when the int is 1. Longitude is passed before
                    // latitude here.
                    ZoneItem geofenceItem = new ZoneItem(geofence.getInt("id"), memberId, geofence.getString("name"),
                            geofence.getInt("enabled") == 1,
                            geofence.getInt("autocheckin") == 1,
                            geofence.getInt("autocheckout") == 1,
                            geofence.getInt("has_schedule") == 1,
                             geofence.getDouble("longitude"), geofence.getDouble("latitude"),
                            geofence.getInt("radius"), geofenceDevices.toString(), days,
                            geofence.getInt("h_start"), geofence.getInt("h_end"), geofence.getInt("m_start"), geofence.getInt("m_end"));

                    // A later zone with the same id replaces an earlier one.
                    safeZones.put(geofence.getInt("id"),geofenceItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Captions follow DeviceList order, so a spinner position is also a list index.
        String[] items = new String[DeviceList.size()];
        for(int i=0; i<DeviceList.size(); i++) {
            items[i] = DeviceList.get(i).getName();
        }

        dropdown = findViewById(R.id.spinner1);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(adapter);

        if(DeviceList.size()>0) {
            currentDevice=SharedPrefManager.getInstance(this).getAppUsageDevice();
            int index = 0;
            // The last device whose id matches the stored one is selected. If none matches, the
            // first device is selected and its id is stored, and the selected device is the one
            // shown.
            for(int i=0; i<DeviceList.size(); i++) {
                if(DeviceList.get(i).getId() == currentDevice) index = i;
            }
            currentDevice = DeviceList.get(index).getId();
            // The id is also stored again when the matched device is the first one in the list.
            if(index==0) SharedPrefManager.getInstance(this).setAppUsageDevice(DeviceList.get(index).getId());
            dropdown.setSelection(index);
        }
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentDevice = DeviceList.get(position).getId();
                renderView();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Prepare log date selector
        Calendar now = Calendar.getInstance();
        // The time is cleared to local midnight so that each window begins at the start of a day.
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        // Seven entries, from today (index 0) back to six days ago. Each window runs from that
        // midnight to the next, so a day of 23 or 25 hours is covered whole.
        for (int g = 7; g > 0; g--) {
            Calendar next = (Calendar) now.clone();
            next.add(Calendar.DATE, 1);
            logDates.add(new LogDateItem(formatter.format(now.getTimeInMillis()), now.getTimeInMillis(), next.getTimeInMillis()));
            now.add(Calendar.DATE, -1);
        }

        String[] dateItems = new String[logDates.size()];
        for(int r=0; r<logDates.size(); r++) {
            dateItems[r] = logDates.get(r).getCaption();
    }

        // From here on the dropdown field refers to the date spinner. The device spinner keeps the
        // listener already set on it.
        dropdown = findViewById(R.id.spinner2);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, dateItems);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(adapter2);
        // Index 0 is today, the first entry in logDates.
        currentDate=0;
        dropdown.setSelection(currentDate);
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentDate = position;
                renderView();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void renderView() {
        // Nothing is rendered while no device id is known.
        if(currentDevice==null) return;
        // The selected device is stored on every render so that it is preselected next time.
        SharedPrefManager.getInstance(this).setAppUsageDevice(currentDevice);
        // Prepare log events
        logEvents = new ArrayList<>();
        try {
            if (jsonObject != null && jsonObject.has("safe_zone_log")) {
                JSONObject eventsObj = jsonObject.getJSONObject("safe_zone_log");
                logDateItem = logDates.get(currentDate);
                // Events are stored per device under "dev" plus the id, for example "dev7" for
                // device 7. A missing key throws JSONException, which leaves logEvents empty, so
                // the empty message is shown.
                JSONArray events = eventsObj.getJSONArray("dev"+currentDevice);
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    // added_at is in seconds and is scaled to milliseconds. The start bound is
                    // inclusive, so an event exactly at midnight falls in the day it starts.
                    if(event.getLong("added_at") * 1000 >= logDateItem.getTimeFrom()
                            && event.getLong("added_at") * 1000 < logDateItem.getTimeTo()) {
                        // For example, added_at 86400 becomes 86,400,000 ms. An event whose zone
                        // id has no entry gets emptySafeZone and is kept only when that value is
                        // non-null.
                        ZoneItem safeZone = safeZones.get(event.getInt("safe_zone_id"), emptySafeZone);
                        if(safeZone!=null) logEvents.add(new ZoneItemEvent(memberId, currentDevice, event.getInt("safe_zone_id"), event.getLong("added_at") * 1000, event.getInt("direction")));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A new adapter is set on every render, holding the filtered events and all the zones.
        LogFenceAdapter adapter = new LogFenceAdapter(this, logEvents, safeZones);
        recyclerView.setAdapter(adapter);
        // textView serves as the empty-list message. It is hidden when there are events and shown
        // otherwise.
        if(logEvents.size()>0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }
    }
}
