/*
 * Shows one week of location history for a device of the member returned by getLastMemberID, drawn
 * on a map from a cached JSON sync string. onCreate parses the device list from that cache and
 * builds two spinners, one for the device and one for the day. It then asks for the map
 * asynchronously. The spinner listeners and onMapReady all call renderView, which does nothing
 * until the map exists. renderView keeps the cached "gps_log" entries that fall in the chosen
 * device's chosen day, draws them as markers joined by lines, starts a background address lookup
 * for the last point and overlays the viewer's own last known location when location permission is
 * granted. onResume sends the user to a PIN screen once five minutes have passed since the last
 * stamp, and the other lifecycle callbacks are forwarded to the MapView.
 */
package com.quarivex.parent;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.utils.Utils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSReportActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Starts null so the lifecycle forwards below can test it. It is set near the end of onCreate.
     */
    private MapView gMapView = null;
    /**
     * Null until onMapReady runs. renderView and renderUserMapLocation draw nothing while it is
     * null.
     */
    private GoogleMap mMap;
    /**
     * Scratch position shared by the renderView loop and renderUserMapLocation. Each of them
     * overwrites it before use.
     */
    private LatLng mCoordinates;
    private Marker mMarker;
    private DateFormat timeFormat;
    private TextView addressView, textView;
    /**
     * Written from the geocoding thread started in renderView, not from the main thread.
     */
    private List<Address> addresses;
    /**
     * First holds the device spinner and is then reassigned to the date spinner, so after onCreate
     * it refers to the date spinner.
     */
    private Spinner dropdown;
    private SeekBar seekBar;


    private Geocoder geocoder;
    HashMap<Integer, String> spinnerMap;
    /**
     * Holds a device id, not a spinner position. It stays null when the device list is empty, and
     * renderView then returns before reading the log.
     */
    private Integer currentDevice;
    /**
     * Index into logDates, where 0 is today and 6 is six days ago.
     */
    private Integer currentDate;
    private List<Device> DeviceList;
    private List<LogDateItem> logDates;
    private LogDateItem logDateItem;
    private List<GPSLogItem> logEvents;
    Integer memberId;
    RelativeLayout contextHelp;
    MenuItem actionHelp;
    /**
     * Null when no cache string exists or it fails to parse. In both cases DeviceList is empty and
     * currentDevice stays null, so renderView stops before dereferencing it.
     */
    JSONObject jsonObject;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the request
     * made in renderView.
     */
    private final int LOCATION_PERM_REQUEST = 1;
    /**
     * The user's marker and circle are kept so renderUserMapLocation can remove the old ones
     * before drawing new ones.
     */
    private Marker userMarker;
    Circle userCircle;
    /**
     * Survives mMap.clear(), so renderView can redraw the user's position on every re-render
     * without asking for a new fix.
     */
    private Location userLocation;
    private final int currentRadius = 50;
    Circle mCircle;
    ZoneItem sc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gpsreport);

        //toolbar
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        contextHelp = findViewById(R.id.contextHelpLayout);
        // Selects which member's sync cache is read below.
        memberId = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();
        // Short, locale-dependent date format used only for the captions in the day spinner.
        final DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
        timeFormat = SimpleDateFormat.getDateTimeInstance();
        String jsonString = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(memberId);
        geocoder = new Geocoder(this, Locale.getDefault());
        addressView = findViewById(R.id.address);
        DeviceList = new ArrayList<>();
        logDates = new ArrayList<>();
        // With no cache, both lists stay empty and the screen shows empty spinners.
        if (jsonString != null) {
            try {

                jsonObject = new JSONObject(jsonString);

                // A missing "devices" key or a malformed entry throws JSONException, which ends
                // the loop. Devices added before the bad entry stay in the list.
                JSONArray devices = jsonObject.getJSONArray("devices");
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject device = devices.getJSONObject(i);
                    DeviceList.add(new Device(
                            device.getInt("id"),
                            memberId,
                            device.getString("name"),
                            device.getInt("gps_enabled")
                    ));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Captions follow DeviceList's order, so a spinner position is also an index into
        // DeviceList.
        String[] items = new String[DeviceList.size()];
        for (int i = 0; i < DeviceList.size(); i++) {
            items[i] = DeviceList.get(i).getName();
        }

        dropdown = findViewById(R.id.spinner1);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(adapter);
        if (DeviceList.size() > 0) {
            Integer deviceIndex = 0;
            // Restores the device last viewed, which renderView saves on every render.
            currentDevice = SharedPrefManager.getInstance(getApplicationContext()).getAppUsageDevice();
            for (int i = 0; i < DeviceList.size(); i++) {
                if (DeviceList.get(i).getId() == currentDevice) deviceIndex = i;
            }
            // deviceIndex stays 0 both when the stored device is the first one and when no device
            // matched. Either way the first device's id is written back as the stored device, and
            // the selected device is the one shown.
            currentDevice = DeviceList.get(deviceIndex).getId();
            if (deviceIndex == 0) SharedPrefManager.getInstance(getApplicationContext()).setAppUsageDevice(DeviceList.get(deviceIndex).getId());
            dropdown.setSelection(deviceIndex);
        }
        // An early selection event is harmless, because renderView returns at once while the map
        // is not ready.
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The position maps straight to DeviceList because the adapter captions were built
                // from it in the same order.
                currentDevice = DeviceList.get(position).getId();
                renderView();

            }

            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Truncating to the local midnight of today gives the start of window 0.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Seven windows are built, starting with today and stepping back one day each time, so
        // index 0 is today and index 6 is six days ago. Each window runs from local midnight to the
        // next, so a day of 23 or 25 hours is covered whole.
        for (int i = 7; i > 0; i--) {
            // Cloning keeps the next-day addition from moving cal itself, which must still step
            // back one day afterwards.
            Calendar next = (Calendar) cal.clone();
            next.add(Calendar.DAY_OF_MONTH, 1);
            logDates.add(
                    new LogDateItem(
                            dateFormat.format(cal.getTimeInMillis()),
                            cal.getTimeInMillis(),
                            next.getTimeInMillis()
                    )
            );
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }

        String[] dateItems = new String[logDates.size()];
        for (int i = 0; i < logDates.size(); i++) {
            dateItems[i] = logDates.get(i).getCaption();
        }

        // The device spinner keeps its own adapter and listener after the variable is reused here.
        dropdown = findViewById(R.id.spinner2);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, dateItems);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(adapter2);
        // Today is preselected.
        currentDate = 0;
        dropdown.setSelection(currentDate);
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                currentDate = position;
                renderView();

            }

            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        gMapView = findViewById(R.id.map);
        // onMapReady fires once the map is available and performs the first render that can
        // actually draw.
        gMapView.getMapAsync(this);
        gMapView.onCreate(savedInstanceState);


    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Zoom buttons are enabled once. Everything else on the map is redrawn by renderView.
        mMap = map;
        mMap.getUiSettings().setZoomControlsEnabled(true);
        renderView();

    }

    @Override
    public void onResume() {
        super.onResume();
        // With PIN protection on, a resume within 300,000 ms (five minutes) of the last stamp, or
        // with an empty PIN, refreshes the stamp and stays here. For example, with a stamp at t, a
        // resume at t + 299,999 passes, while t + 300,001 opens PINCheckActivity.
        if (SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag()) {
            if ((SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals("")) || (new Date().getTime() <= (SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp() + 300000))) {
                SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp(new Date().getTime());
            } else {
                Intent intent = new Intent(this, PINCheckActivity.class);
                // Passes the caller's simple class name to the PIN screen.
                intent.putExtra("callerActivity", this.getClass().getSimpleName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        } else {
            // The stamp is refreshed even with PIN protection off, so turning it on later starts a
            // fresh five-minute window.
            SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp(new Date().getTime());
        }

        // The help panel is closed on every resume. The icon is reset only if the menu has already
        // been created.
        contextHelp.setVisibility(View.GONE);
        if (actionHelp != null) actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        if (gMapView != null) gMapView.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        // MapView needs each lifecycle event forwarded to it. The null checks cover callbacks that
        // arrive before onCreate assigns it.
        if (gMapView != null) gMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (gMapView != null) gMapView.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (gMapView != null) gMapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (gMapView != null) gMapView.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gMapView != null) gMapView.onSaveInstanceState(outState);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void renderView(){
        // The null check must come before clear(), which needs a map.
        if (mMap == null) return;
        // Removes every previous marker, line and circle, including the user's marker and circle.
        // Those are redrawn further down when a location is known.
        mMap.clear();
        if (currentDevice == null) return;
        // Rebuilt on each render, so points from the previous device or day never carry over.
        logEvents = new ArrayList<>();
        // Saves the selection that onCreate restores next time.
        SharedPrefManager.getInstance(getApplicationContext()).setAppUsageDevice(currentDevice);
        try {
            JSONObject logList = jsonObject.getJSONObject("gps_log");
            logDateItem = logDates.get(currentDate);
            // Logs are keyed by "dev" plus the device id, so device 12 is read from "dev12". A
            // missing key throws JSONException, logEvents stays empty and the no-data toast is
            // shown.
            JSONArray logItems = logList.getJSONArray("dev" + currentDevice);
            for (int i = 0; i < logItems.length(); i++) {
                JSONObject logItem = logItems.getJSONObject(i);
                // added_at is multiplied by 1000 before the comparison because the window bounds
                // are in milliseconds. For example, 1,700,000,000 becomes 1,700,000,000,000. The
                // start bound is inclusive, so a point stamped exactly at midnight falls in the day
                // it starts.
                if ((logItem.getLong("added_at") * 1000 >= logDateItem.getTimeFrom() && logItem.getLong("added_at") * 1000 < logDateItem.getTimeTo()) ) {
                    // Only entries inside the chosen day's window are kept, in the same order as
                    // the cached array.
                    logEvents.add(
                            new GPSLogItem(
                                    currentDevice,
                                    memberId,
                                    logItem.getDouble("longitude"),
                                    logItem.getDouble("latitude"),
                                    logItem.getInt("accuracy"),
                                    logItem.getLong("added_at") * 1000
                            )
                    );
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LatLng prevPoint = null;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < logEvents.size(); i++) {
            GPSLogItem logItem = logEvents.get(i);
            mCoordinates = new LatLng(logItem.getStrLatitude(), logItem.getStrLongitude());
            MarkerOptions options = new MarkerOptions();
            options.position(mCoordinates);
            // The second format value is the radius in yards, truncated. For example, 50 gives
            // 54.
            options.title(
                    timeFormat.format(new Date(logItem.getAdded_at())) +
                    String.format(getString(R.string.nn347), logItem.getRadius() , (int)(logItem.getRadius() * 1.0936133))
            );
            // Only the last point gets the default blue pin. Earlier points use a small dot
            // bitmap.
            if (i == (logEvents.size() - 1)) {
                options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
            } else {
                options.icon(getBitmapDescriptor(R.drawable.baseline_fiber_manual_record_24));
                // A centred anchor puts the dot's middle on the coordinate, while the default
                // anchor sits at the bottom centre.
                options.anchor(0.5F, 0.5F);
            }
            mMarker = mMap.addMarker(options);
            // Each drawn point widens the bounds later used to fit the camera.
            builder.include(mMarker.getPosition());
            // Only the last point gets an accuracy circle. Its radius is in metres.
            if (i == (logEvents.size() - 1)) {
                mMap.addCircle(new CircleOptions()
                        .center(mCoordinates)
                        .radius(logItem.getRadius())
                        .strokeColor(Color.BLUE)
                        .fillColor(0x110000ff)
                        .strokeWidth(2)
                );
            }
            // Joins consecutive points, so n points give n - 1 segments.
            if (prevPoint != null) {
                mMap.addPolyline(new PolylineOptions()
                                .add(prevPoint, mCoordinates)
                                .width(5)
                                .color(Color.BLUE)
                );
            }
            prevPoint = mCoordinates;
        }
        // Cleared first so a previous device's or day's address never stays on screen while the
        // new lookup runs.
        addressView.setText("");
        // The lookup blocks, so it runs on a thread of its own. Its text is shown only while the
        // view still waits for that point.
        final LatLng lookedUp = prevPoint;
        // Each render stores a new LatLng object, or null when no point exists. The check inside
        // the post compares by reference, so a slower lookup from an earlier render cannot
        // overwrite newer text.
        addressView.setTag(lookedUp);
        if (logEvents.size() > 0){
            // String resources are read on the main thread before the worker starts.
            final String near = getString(R.string.nn457), approximate = getString(R.string.nn459);
            new Thread(() -> {
            try {
                // After the loop, lookedUp holds the last point, and it is non-null here because
                // logEvents is not empty. Geocoder throws IOException when the lookup fails and
                // IllegalArgumentException for out-of-range coordinates. Both leave the address
                // text empty.
                addresses = geocoder.getFromLocation(lookedUp.latitude, lookedUp.longitude, 1);
                String addressStr;
                // An empty result posts nothing, so the address text stays empty.
                if (addresses.size() > 0){
                    // Parts are joined in the order country, admin area, sub-admin area, locality,
                    // sub-locality, thoroughfare, sub-thoroughfare, and each null part is skipped.
                    // For example, France, Île-de-France and Paris give the near text followed by
                    // "France, Île-de-France, Paris".
                    addressStr = near + " " + addresses.get(0).getCountryName();
                    String addressLine = addresses.get(0).getAdminArea();
                    if (addressLine != null) addressStr += ", " + addressLine;
                    addressLine = addresses.get(0).getSubAdminArea();
                    if (addressLine != null) addressStr += ", " + addressLine;
                    addressLine = addresses.get(0).getLocality();
                    if (addressLine != null) addressStr += ", " + addressLine;
                    addressLine = addresses.get(0).getSubLocality();
                    if (addressLine != null) addressStr += ", " + addressLine;
                    addressLine = addresses.get(0).getThoroughfare();
                    if (addressLine != null) addressStr += ", " + addressLine;
                    addressLine = addresses.get(0).getSubThoroughfare();
                    if (addressLine != null) addressStr += ", " + addressLine;
                    // Full address lines are appended after the separate parts, so some text can
                    // appear twice. The loop runs zero times when getMaxAddressLineIndex returns
                    // -1.
                    for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                        addressLine = addresses.get(0).getAddressLine(i);
                        if (addressLine != null) addressStr += ", " + addressLine;

                    }
                    final String shown = addressStr + " " + approximate;
                    // The view must be updated on the main thread, so the result is posted there.
                    addressView.post(() -> {
                        if (addressView.getTag() == lookedUp) addressView.setText(shown);
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            }).start();
            // Kept in a field so onRequestPermissionsResult can use this client once permission is
            // granted.
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            // Without permission, the request is made only when no rationale is due. Otherwise
            // nothing happens and no user marker is drawn.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERM_REQUEST);
                }
            } else {
                // The fix arrives asynchronously. When it is non-null, setUserMapLocation stores
                // and draws it.
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                if (location != null) {
                                    setUserMapLocation(location);
                                }
                            }
                        });
            }
            // A location from an earlier render is drawn again right away, because clear() removed
            // its marker.
            if (userLocation != null) renderUserMapLocation();
            //Resize the map to get all points in one window
            LatLngBounds bounds = builder.build();
            // Padding is 12% of screen width, so a 1080 px wide screen gives 129 px on each side.
            int padding = (int) (getResources().getDisplayMetrics().widthPixels * 0.12);
            // The explicit width and height let the bounds update be built without relying on the
            // map's layout size. The full screen size is used, not the map view's size.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, padding);
            mMap.animateCamera(cu);


        } else {
            // Shown when the chosen day has no points, including when the device has no log key.
            // In this case the user's position is not redrawn.
            Toast.makeText(this, getString(R.string.nn045), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Besides inflating the menu, this fills the help panel with its title and content text.
        getMenuInflater().inflate(R.menu.menu_location, menu);
        TextView title = findViewById(R.id.contextHelpTitle);
        title.setText(R.string.ht13);
        TextView content = findViewById(R.id.contextHelpContent);
        content.setText(R.string.ht14);
        Button button = findViewById(R.id.btn_help_close);
        // The close button reuses the help item's toggle, which hides the panel and restores the
        // help icon.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MenuItem menuItem = menu.findItem(R.id.action_help);
                onOptionsItemSelected(menuItem);
            }
        });
        // Kept so onResume and onBackPressed can reset the help icon.
        actionHelp = menu.findItem(R.id.action_help);
        final MenuItem menuItem1 = menu.findItem(R.id.action_support);
        // These items use action views, so each view's click is forwarded to onOptionsItemSelected
        // to act like a plain item tap.
        View actionView = menuItem1.getActionView();
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem1);
            }
        });
        final MenuItem menuItem2 = menu.findItem(R.id.action_help);
        View actionView2 = menuItem2.getActionView();
        actionView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem2);
            }
        });
        final MenuItem menuItem3 = menu.findItem(R.id.action_settings);
        View actionView3 = menuItem3.getActionView();
        actionView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem3);
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_help:
                // Toggles the help panel and swaps the icon between help and close.
                if (contextHelp.getVisibility() == View.VISIBLE) {
                    //Make it invisible
                    contextHelp.setVisibility(View.GONE);
                    //Change icon
                    item.setIcon(R.drawable.baseline_help_outline_24);
                } else {
                    //Make it visible
                    contextHelp.setVisibility(View.VISIBLE);
                    //Change icon
                    item.setIcon(R.drawable.baseline_close_24);
                }
                return true;
            case R.id.action_settings:
                Intent intent = new Intent(this, GPS_Activity.class);
                startActivity(intent);
                return true;
            case R.id.action_support:
                Intent intent3 = new Intent(this, SupportActivity.class);
                startActivity(intent3);
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // While the help panel is open, back closes it instead of leaving the screen.
        if (contextHelp.getVisibility() == View.VISIBLE) {
            //Make it invisible
            contextHelp.setVisibility(View.GONE);
            //Change icon
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERM_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    try {
                        // mFusedLocationClient is always assigned in renderView before the
                        // permission request is made, so it is set here.
                        mFusedLocationClient.getLastLocation()
                                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        if (location != null) {
                                            setUserMapLocation(location);
                                        }
                                    }
                                });
                    } catch (SecurityException ignored) {
                    }
                }
                break;
            }
        }
    }

    public void setUserMapLocation(Location location) {
        // The location is stored first so that later calls to renderView can redraw it after
        // clearing the map.
        userLocation = location;
        renderUserMapLocation();
    }

    public void renderUserMapLocation() {
        // Without a map nothing is drawn, but userLocation remains set for the next render.
        if (mMap != null) {
            // Removing the old marker and circle keeps only one user marker on the map.
            if (userMarker != null) userMarker.remove();
            if (userCircle != null) userCircle.remove();
            mCoordinates = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
            MarkerOptions options = new MarkerOptions();
            options.position(mCoordinates);
            // getAccuracy is in metres and is truncated to int. The second value is the same
            // accuracy in yards, truncated as well.
            options.title(String.format(getString(R.string.nn592), (int)userLocation.getAccuracy(), (int)(userLocation.getAccuracy() * 1.0936133)));
            // Violet tells the viewer's own position apart from the device's blue points.
            options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
            userMarker = mMap.addMarker(options);
            // The circle's radius in metres is the fix's reported accuracy.
            userCircle = mMap.addCircle(new CircleOptions()
                    .center(mCoordinates)
                    .radius(userLocation.getAccuracy())
                    .strokeColor(Color.BLUE)
                    .fillColor(0x110000ff)
                    .strokeWidth(2)
            );
        }
    }
    private BitmapDescriptor getBitmapDescriptor(int id) {
        // Rasterises the drawable into a 24 dp square bitmap, because markers take bitmap
        // descriptors. On a density of 3.0, 24 dp becomes 72 px.
        Drawable vectorDrawable = getDrawable(id);
        int h = (int) Utils.convertDpToPixel(24);
        int w = (int) Utils.convertDpToPixel(24);
        // Without bounds the drawable would draw nothing onto the canvas.
        vectorDrawable.setBounds(0, 0, w, h) ;
        // ARGB_8888 keeps the transparent area around the dot.
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        vectorDrawable.draw(canvas) ;
        return BitmapDescriptorFactory.fromBitmap(bm);
    }
}
