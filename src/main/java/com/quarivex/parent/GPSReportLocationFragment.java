/*
 * Draws on a Google Map the GPS track of one GPS-enabled device for one of the last seven local
 * days, using the gps_log section of the JSON report held by GPSReportActivity. onCreateView
 * parses the devices, fills the device and date spinners, restores the stored device and starts
 * loading the map asynchronously. onMapReady keeps the map and does the first render. Spinner
 * selections update currentDevice or currentDate and call renderView, which redraws everything
 * from scratch and does nothing until the map exists. The lifecycle overrides pass start, resume,
 * stop, destroy and state saving on to the MapView, which it needs in order to show and release
 * its map.
 */
package com.quarivex.parent;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSReportLocationFragment extends Fragment implements OnMapReadyCallback {
    private final int LOCATION_PERM_REQUEST = 1;
    /**
     * Null until onMapReady. renderView checks it, so selections made before the map loads draw
     * nothing.
     */
    private GoogleMap mMap;
    /**
     * Null until onCreateView finds it, so each lifecycle override checks it before forwarding.
     */
    private MapView gMapView = null;
    private LatLng mCoordinates;
    private Marker mMarker;
    private FusedLocationProviderClient mFusedLocationClient;
    private JSONObject jsonObject;
    private List<GPSLogItem> logEvents;
    private List<LogDateItem> logDates;
    private LogDateItem logDateItem;
    private Integer memberId;
    private Spinner dropdown;
    private SeekBar seekBar;
    private TextView textView;
    private List<Device> DeviceList;
    /**
     * currentDevice is a device id, and currentDate is an index into logDates where 0 is today.
     */
    private Integer currentDevice, currentDate;
    private final int currentRadius = 50;
    Circle mCircle;
    private ViewGroup container;
    private DateFormat timeFormat;
    ZoneItem safeZone;

    public GPSReportLocationFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Full date and time, used as the title of each marker.
        timeFormat = DateFormat.getDateTimeInstance();
        View view = inflater.inflate(R.layout.gps_report_location_fragment, container, false);
        this.container = container;
        jsonObject = ((GPSReportActivity) getActivity()).jsonObject;
        memberId = ((GPSReportActivity) getActivity()).memberId;
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

        DeviceList = new ArrayList<Device>();
        logDates = new ArrayList<LogDateItem>();

        // A JSONException stops device parsing. Devices added before it stay listed.
        try {
            /* Init devices */
            JSONArray myDevices = jsonObject.getJSONArray("devices");
            for (int i = 0; i < myDevices.length(); i++) {
                JSONObject ob = myDevices.getJSONObject(i);
                // Only a gps_enabled value of 1 puts the device in the spinner.
                if(ob.getInt("gps_enabled") == 1) {
                    DeviceList.add(new Device(ob.getInt("id"), memberId, ob.getString("name"), ob.getInt("gps_enabled")));
                }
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
        if(DeviceList.size() > 0) {
            // Reads the device id that GPSReportFencesFragment writes on each of its renders.
            currentDevice = SharedPrefManager.getInstance(getActivity()).getAppUsageDevice();
            for (int i = 0; i < DeviceList.size(); i++) {
                if(DeviceList.get(i).getId() == currentDevice) {
                    selected = i;
                }
            }

            // selected is 0 both for no match and for a match at the first entry. In both cases
            // the first device's id is stored.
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

        // Today's local midnight. The loop below steps back one day at a time from here.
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

        // The field is reused for the date spinner. The device spinner keeps its adapter and
        // listener.
        dropdown = (Spinner)view.findViewById(R.id.spinner2);
        ArrayAdapter<String> arrayAdapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, dateList);
        arrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(arrayAdapter1);
        // Starts on today.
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

        gMapView = view.findViewById(R.id.map);
        // The map loads asynchronously. onMapReady runs later and draws the first view for the
        // current selections.
        gMapView.getMapAsync(this);
        // Passes in the saved bundle that onSaveInstanceState filled with the map's state.
        gMapView.onCreate(savedInstanceState);

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(true);

        // Selections made before this point found mMap null and drew nothing, so the current
        // device and day are drawn here.
        renderView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (gMapView != null) {
            gMapView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (gMapView != null) {
            gMapView.onDestroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (gMapView != null) {
            gMapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (gMapView != null) {
            gMapView.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Map state goes into the same bundle that onCreateView later hands to the MapView.
        super.onSaveInstanceState(outState);
        if (gMapView != null) {
            gMapView.onSaveInstanceState(outState);
        }
    }
    /**
     * Rebuilds the map for currentDevice and currentDate. Both must be set, because logDates.get
     * and the dev key use them.
     */
    private void renderView() {
        if(mMap == null) {
            return;
        }
        // Removes the markers, circles and lines of the previous device or day before drawing
        // again.
        mMap.clear();
        logEvents = new ArrayList<GPSLogItem>();
        // Saves the shown device so GPSReportFencesFragment opens on it too.
        SharedPrefManager.getInstance(container.getContext()).setAppUsageDevice(currentDevice);

        try {
            JSONObject ob = jsonObject.getJSONObject("gps_log");
            logDateItem = logDates.get(currentDate);

            // Keyed by dev plus the id, such as dev42. A missing gps_log or key throws before the
            // loop, so no points are drawn and the toast is shown. A malformed entry ends the loop
            // but keeps the earlier points.
            JSONArray myLog = ob.getJSONArray("dev"+currentDevice);
            for (int i = 0; i < myLog.length(); i++) {
                JSONObject logEntry = myLog.getJSONObject(i);

                // added_at is in seconds, so 1700000000 becomes 1700000000000 ms. The start bound
                // is inclusive, so a point exactly at midnight falls in the day it starts.
                if((logEntry.getLong("added_at") * 1000L) >= logDateItem.getTimeFrom() && (logEntry.getLong("added_at") * 1000L) < logDateItem.getTimeTo()) {
                    logEvents.add(new GPSLogItem(currentDevice, memberId, logEntry.getDouble("longitude"), logEntry.getDouble("latitude"), logEntry.getInt("accuracy"), (logEntry.getLong("added_at") * 1000L)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Gathers every marker position so the camera can fit the whole track.
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        LatLng prevPoint = null;
        // Points are drawn in array order. Each one gets a marker, a circle and, after the first,
        // a line from the previous point.
        for (int i = 0; i < logEvents.size(); i++) {
            GPSLogItem item = logEvents.get(i);

            mCoordinates = new LatLng(item.getStrLatitude(), item.getStrLongitude());

            final MarkerOptions options = new MarkerOptions();
            options.position(mCoordinates);
            options.title(timeFormat.format(new Date(item.getAdded_at())));
            // The last point is blue and the first is orange. With a single point both tests pass
            // and the later orange icon wins. Middle points keep the default marker.
            if(i == (logEvents.size() - 1)) {
                options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
            }

            if(i == 0) {
                options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
            }

            mMarker = mMap.addMarker(options);
            b.include(mMarker.getPosition());

            mMap.addCircle(
                new CircleOptions()
                    .center(mCoordinates)
                    .radius(item.getRadius())
                    .strokeColor(Color.BLUE)
                    .fillColor(0x220000FF)
                    .strokeWidth(5.0f)
            );

            // The first point has nothing to join. With points A, B and C the lines are A to B and
            // B to C.
            if(prevPoint != null)
            {
                mMap.addPolyline(new PolylineOptions()
                        .add(prevPoint, mCoordinates)
                        .width(5)
                        .color(Color.BLUE));
            }
            prevPoint = mCoordinates;
        }
        // LatLngBounds.Builder.build throws when nothing was included, so the bounds are built
        // only when there is at least one point. Otherwise a toast is shown instead.
        if(logEvents.size() > 0) {
            // Keeps 50 pixels between the track and the edge of the map.
            int padding = 50;
            LatLngBounds bounds = b.build();
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            mMap.animateCamera(cu);
        } else {
            Toast.makeText(getActivity(), getString(R.string.nn045), Toast.LENGTH_LONG).show();
        }
    }
}
