/*
 * Shows one SOS alert passed as JSON in the "msg" extra: a line with the sender and sent time, a
 * map marker with an accuracy circle, and a reverse-geocoded address. onCreate clears the unread
 * SOS flag, parses the alert and starts the asynchronous map load. onMapReady then draws and
 * geocodes the point. Each lifecycle override forwards to the MapView only when it was created,
 * which happens only when the extra was present.
 */
package com.quarivex.parent;

import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MemberSOSMap extends AppCompatActivity implements OnMapReadyCallback {
    private MapView gMapView = null;
    private Marker mMarker;
    private Circle mCircle;

    private SOS mSOS;
    private Geocoder geocoder;
    private List<Address> addresses;
    private TextView addressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_sosmap);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        // Opening this screen marks SOS as read, even when no alert extra is present.
        SharedPrefManager.getInstance(getApplicationContext()).setUnreadSOS(false);
        geocoder = new Geocoder(this, Locale.getDefault());
        addressView = findViewById(R.id.address);

        Intent intent = getIntent();
        String jsonStr = intent.getStringExtra("msg");
        // Without the extra nothing else is set up. gMapView stays null, so the lifecycle forwards
        // skip it and onMapReady is never called.
        if(jsonStr != null) {
            mSOS = new Gson().fromJson(jsonStr, SOS.class);
            // time_sent is in seconds.
            Date date = new Date(mSOS.getTime_sent() * 1000);
            // Formatted in the device's default locale and time zone.
            DateFormat format = DateFormat.getDateTimeInstance();
            ((TextView) findViewById(R.id.sos_msg)).setText(mSOS.getName() + " " + getString(R.string.nn099) + " " + format.format(date));
            gMapView = (MapView) findViewById(R.id.map);
            gMapView.getMapAsync(this);
            gMapView.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        LatLng mPlace = new LatLng(mSOS.getLatitude(), mSOS.getLongitude());
        // The zoom level is raised to at least 18 but never lowered. A current zoom of 12 becomes
        // 18; a zoom of 19 stays 19.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mPlace, googleMap.getCameraPosition().zoom<18?18:googleMap.getCameraPosition().zoom));
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(mPlace);
        markerOptions.title(getString(R.string.nn100));

        // Any earlier marker and circle are removed first, so a repeated onMapReady does not stack
        // duplicates.
        if(mMarker!= null)mMarker.remove();
        if(mCircle!= null) mCircle.remove();
        mMarker = googleMap.addMarker(markerOptions);
        mCircle = googleMap.addCircle(new CircleOptions()
                .center(mPlace)
                .radius(mSOS.getAccuracy())
                .strokeColor(Color.BLUE)
                .fillColor(0x220000FF)
                .strokeWidth(5));
        // The address is cleared first, so a failed or empty lookup leaves it blank rather than
        // showing stale text.
        addressView.setText("");
        try {
            // At most one result is requested. Geocoder throws IOException when the lookup service
            // fails and IllegalArgumentException for out-of-range coordinates.
            addresses = geocoder.getFromLocation(mPlace.latitude, mPlace.longitude, 1);
            if(addresses.size()>0) {
                // The text is the prefix string plus country, then each non-null part from admin
                // area down to street number, then every address line, all comma-separated, and
                // finally the suffix string.
                String address = getString(R.string.nn457) + " " + addresses.get(0).getCountryName();
                String addressLine;
                addressLine = addresses.get(0).getAdminArea();
                if(addressLine != null) address += ", " + addressLine;
                addressLine = addresses.get(0).getSubAdminArea();
                if(addressLine != null) address += ", " + addressLine;
                addressLine = addresses.get(0).getLocality();
                if(addressLine != null) address += ", " + addressLine;
                addressLine = addresses.get(0).getSubLocality();
                if(addressLine != null) address += ", " + addressLine;
                addressLine = addresses.get(0).getThoroughfare();
                if(addressLine != null) address += ", " + addressLine;
                addressLine = addresses.get(0).getSubThoroughfare();
                if(addressLine != null) address += ", " + addressLine;
                // getMaxAddressLineIndex is -1 when there are no lines, so the loop is then
                // skipped.
                for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                    addressLine = addresses.get(0).getAddressLine(i);
                    if(addressLine != null) address += ", " + addressLine;
                }
                address += " " + getString(R.string.nn459);
                addressView.setText(address);
            }
        } catch (IOException e) {
            // Both exceptions are only logged, and the address view stays empty.
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void onResume() {
        super.onResume();
        // Same PIN gate as the other screens: more than 300000 ms since the stamp opens
        // PINCheckActivity; otherwise the stamp is refreshed.
        if (SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag() &&
                !SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals("") &&
                (new Date().getTime() > SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp()+300000)) {

            Intent intent = new Intent(this, PINCheckActivity.class);
            // Pass intent extra to know where to return to
            intent.putExtra("callerActivity", this.getClass().getSimpleName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp((new Date().getTime()));
        // The MapView needs each lifecycle call forwarded by hand. The null check covers a launch
        // without the alert extra.
        if(gMapView != null)
            gMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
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
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView save its own state into the same bundle.
        if (gMapView != null) gMapView.onSaveInstanceState(outState);
    }
}
