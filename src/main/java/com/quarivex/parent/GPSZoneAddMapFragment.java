/*
 * Lets the user place a zone on a Google map and pick its radius. The point and radius are written
 * into the ZoneItem that GPSZoneAddActivity holds as sc. onCreateView inflates the map, takes that
 * zone and fills a spinner of fixed radii. onMapReady then centres the map on the zone's stored
 * point, on the device's last known location, or on the fallback from generateDefaultLocation.
 * Every placement goes through setDefaultMapLocation, which moves the camera, replaces the marker
 * and calls setDefaultMapCircle, which redraws the circle and starts a background address lookup
 * whose text is posted back to the address view.
 */
package com.quarivex.parent;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class GPSZoneAddMapFragment extends Fragment implements OnMapReadyCallback {
    private MapView gMapView = null;
    private List<Address> addresses;
    private Geocoder geocoder;
    /**
     * At most one circle and one marker are on the map at a time, because each is removed before
     * its replacement is added.
     */
    private Circle mCircle;
    /**
     * Centre of the zone as last placed. Each placement creates a new LatLng, and the address
     * lookup's identity test depends on that.
     */
    private LatLng mCoordinates;
    private Marker mMarker;
    private GoogleMap mMap;
    private TextView addressView;
    private Spinner dropdown;
    private ZoneItem safeZone;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int LOCATION_PERM_REQUEST = 1;
    /**
     * Radius in meters used for the drawn circle. onCreateView replaces it with the zone's radius,
     * and the spinner replaces it later.
     */
    private int currentRadius = 50;
    HashMap<Integer, String> spinnerMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gps_zone_add_map, container, false);
        gMapView = (MapView) rootView.findViewById(R.id.map);
        gMapView.getMapAsync(this);
        gMapView.onCreate(savedInstanceState);
        // safeZone holds a reference to the activity's sc object rather than a copy, so changes
        // made through either name act on the same zone.
        safeZone = ((GPSZoneAddActivity) getActivity()).sc;
        currentRadius = safeZone.getRadius();
        geocoder = new Geocoder(getContext(), Locale.getDefault());

        addressView = (TextView) rootView.findViewById(R.id.address);
        dropdown = (Spinner) rootView.findViewById(R.id.spinner1);

        // Fixed radius choices in meters. The spinner position is used as the index into this
        // array, so the captions below must stay in the same order.
        final Integer[] valuesRadiusArray = {50, 100, 150, 200, 250, 500, 750, 1000};
        // Each caption formats the meter value together with that value times 1.0936133, truncated
        // to int. For example, 50 gives 54 and 1000 gives 1093.
        String[] items = new String[]{
                String.format(getString(R.string.nn594), valuesRadiusArray[0], (int) (valuesRadiusArray[0] * 1.0936133)),
                String.format(getString(R.string.nn594), valuesRadiusArray[1], (int) (valuesRadiusArray[1] * 1.0936133)),
                String.format(getString(R.string.nn594), valuesRadiusArray[2], (int) (valuesRadiusArray[2] * 1.0936133)),
                String.format(getString(R.string.nn594), valuesRadiusArray[3], (int) (valuesRadiusArray[3] * 1.0936133)),
                String.format(getString(R.string.nn594), valuesRadiusArray[4], (int) (valuesRadiusArray[4] * 1.0936133)),
                String.format(getString(R.string.nn594), valuesRadiusArray[5], (int) (valuesRadiusArray[5] * 1.0936133)),
                String.format(getString(R.string.nn594), valuesRadiusArray[6], (int) (valuesRadiusArray[6] * 1.0936133)),
                String.format(getString(R.string.nn594), valuesRadiusArray[7], (int) (valuesRadiusArray[7] * 1.0936133))
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(adapter);
        // Picks the choice nearest to the zone's radius. A radius of 120 gives differences 70, 20,
        // 30 and so on, so index 1 (100) is chosen. On a tie such as 125, the strict comparison
        // keeps the earlier, smaller value.
        int selection = 0;
        Integer lowestVal = Math.abs(valuesRadiusArray[0] - currentRadius);
        for (int i = 1; i < valuesRadiusArray.length; i++) {
            if (lowestVal > Math.abs(valuesRadiusArray[i] - currentRadius)) {
                selection = i;
                lowestVal = Math.abs(valuesRadiusArray[i] - currentRadius);
            }
        }

        dropdown.setSelection(selection);
        // Writes the chosen radius to the zone. With no marker yet, the map first gets a point
        // from generateDefaultLocation, which draws nothing until the map is ready. Otherwise only
        // the circle is redrawn around the current point.
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentRadius = valuesRadiusArray[position];
                safeZone.setRadius(currentRadius);
                ((GPSZoneAddActivity) getActivity()).sc.setRadius(currentRadius);
                if (mMarker == null) {
                    setDefaultMapLocation(generateDefaultLocation());
                } else {
                    setDefaultMapCircle();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.getUiSettings().setZoomControlsEnabled(true);

        // A tap moves the zone to the tapped point and sets markerSet on the activity.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                ((GPSZoneAddActivity) getActivity()).markerSet = true;
                Location location = new Location("");
                location.setLatitude(point.latitude);
                location.setLongitude(point.longitude);
                setDefaultMapLocation(location);
            }
        });

        // An id of 0 starts from the device's position. Any other id starts from the zone's stored
        // coordinates.
        if (safeZone.getId() == 0) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            // Only coarse location is checked and requested. When a rationale should be shown, no
            // request is made and the fallback point is used instead.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    setDefaultMapLocation(generateDefaultLocation());
                } else {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            LOCATION_PERM_REQUEST);
                }
            } else {
                // getLastLocation can deliver null when no location is available, and in that case
                // the fallback point is used.
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                if (location != null) {
                                    setDefaultMapLocation(location);
                                } else {
                                    setDefaultMapLocation(generateDefaultLocation());
                                }
                            }
                        });
            }
        } else {
            Location location = new Location("");
            location.setLatitude(safeZone.getStrLatitude());
            location.setLongitude(safeZone.getStrLongitude());
            setDefaultMapLocation(location);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only this fragment's request code. A grant fetches the last location the same
        // way onMapReady does. A denial, an empty result or a SecurityException falls back to
        // generateDefaultLocation.
        if (requestCode == LOCATION_PERM_REQUEST) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                try {
                    mFusedLocationClient.getLastLocation()
                            .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    if (location != null) {
                                        setDefaultMapLocation(location);
                                    } else {
                                        setDefaultMapLocation(generateDefaultLocation());
                                    }
                                }
                            });
                } catch (SecurityException e) {
                    setDefaultMapLocation(generateDefaultLocation());
                }
            } else {
                setDefaultMapLocation(generateDefaultLocation());
            }
        }
    }

    private void setDefaultMapLocation(Location location) {
        // Until the map is ready, nothing is drawn and the zone's coordinates are left as they
        // were.
        if (mMap == null) {
            return;
        }
        if (mMarker != null) {
            mMarker.remove();
        }
        // The point is written both through safeZone and through the activity's sc.
        mCoordinates = new LatLng(location.getLatitude(), location.getLongitude());
        safeZone.setStrLatitude(location.getLatitude());
        safeZone.setStrLongitude(location.getLongitude());

        ((GPSZoneAddActivity) getActivity()).sc.setStrLatitude(location.getLatitude());
        ((GPSZoneAddActivity) getActivity()).sc.setStrLongitude(location.getLongitude());
        // The zoom is raised to at least 18 but never lowered. A current zoom of 12 becomes 18,
        // while 19 stays 19.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mCoordinates, mMap.getCameraPosition().zoom < 18 ? 18 : mMap.getCameraPosition().zoom));
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(mCoordinates);
        markerOptions.title(getString(R.string.nn067));
        mMarker = mMap.addMarker(markerOptions);

        // The circle is redrawn after the marker so that it follows the new centre.
        setDefaultMapCircle();
    }

    private void setDefaultMapCircle() {
        if (mMap == null) {
            return;
        }

        if (mCircle != null) {
            mCircle.remove();
        }
        // The fill 0x220000FF is an ARGB colour: blue with alpha 0x22, so the area under it stays
        // visible.
        CircleOptions circleOpt = new CircleOptions()
                .center(mCoordinates)
                .radius(currentRadius) // In meters
                .strokeColor(Color.BLUE)
                .fillColor(0x220000FF)
                .strokeWidth(5);

        mCircle = mMap.addCircle(circleOpt);

        // The previous address is cleared at once, so old text does not stay up while the new
        // lookup runs.
        addressView.setText("");
        // The lookup blocks, so it runs on a thread of its own. Its text is shown only while the
        // point is still the one looked up.
        final LatLng lookedUp = mCoordinates;
        // Both captions are read on the calling thread before the worker starts, so the worker
        // needs no fragment resources.
        final String near = getString(R.string.nn457), approximate = getString(R.string.nn459);
        new Thread(() -> {
        try {
            // Geocoder does a blocking lookup here, on this thread. It throws IOException
            // when the service is unreachable, and IllegalArgumentException for out-of-range
            // coordinates.
            addresses = geocoder.getFromLocation(lookedUp.latitude, lookedUp.longitude, 1);
            // Only the first result is used. After the near caption and the country, any non-null
            // admin area, sub-admin area, locality, sub-locality, thoroughfare and
            // sub-thoroughfare are appended in that order, each after ", ". For example, country X
            // with only locality Y gives the near caption, " X, Y", then any address lines, then
            // the approximate caption.
            if (addresses.size() > 0) {
                String address = near + " " + addresses.get(0).getCountryName();
                String adminArea = addresses.get(0).getAdminArea();
                if (adminArea != null) {
                    address += ", " + adminArea;
                }

                String subAdminArea = addresses.get(0).getSubAdminArea();
                if (subAdminArea != null) {
                    address += ", " + subAdminArea;
                }

                String locality = addresses.get(0).getLocality();
                if (locality != null) {
                    address += ", " + locality;
                }

                String subLocality = addresses.get(0).getSubLocality();
                if (subLocality != null) {
                    address += ", " + subLocality;
                }

                String thoroughfare = addresses.get(0).getThoroughfare();
                if (thoroughfare != null) {
                    address += ", " + thoroughfare;
                }

                String subThoroughfare = addresses.get(0).getSubThoroughfare();
                if (subThoroughfare != null) {
                    address += ", " + subThoroughfare;
                }

                // Lines are appended for indexes up to getMaxAddressLineIndex. A value of -1
                // appends none.
                for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                    String addressLine = addresses.get(0).getAddressLine(i);
                    if (addressLine != null) {
                        address += ", " + addressLine;
                    }
                }

                final String shown = address + " " + approximate;
                // The text is set on the UI thread. mCoordinates is compared by identity, and each
                // placement creates a new LatLng, so a newer placement makes the test fail and
                // this result is dropped.
                addressView.post(() -> {
                    if (lookedUp == mCoordinates) addressView.setText(shown);
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException illegalArgumentException) {
            illegalArgumentException.printStackTrace();
        }
        }).start();
    }

    /**
     * Returns the fallback point: the stored last geofence when one is stored, otherwise fixed
     * coordinates.
     */
    private Location generateDefaultLocation() {
        Location location = new Location("");
        String lastGeofence = SharedPrefManager.getInstance(getContext()).getLastGeofence();
        if (lastGeofence.equals("")) {
            location.setLatitude(40.6974034);
            location.setLongitude(-74.1197615);
        } else {
            // The stored value is the longitude, "x", then the latitude. For example, "12.5x41.9"
            // gives longitude 12.5 and latitude 41.9.
            String[] lonLat = lastGeofence.split("x");
            location.setLatitude(Double.parseDouble(lonLat[1]));
            location.setLongitude(Double.parseDouble(lonLat[0]));
        }
        return location;
    }

    /**
     * MapView does not follow the fragment's lifecycle by itself. So onResume, onStart, onStop,
     * onDestroy and onSaveInstanceState each pass the call on once the view exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (gMapView != null) gMapView.onResume();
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
}
