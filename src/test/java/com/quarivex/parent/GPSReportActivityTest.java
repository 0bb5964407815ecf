/*
 * Drives the location screens in Robolectric against a local server started once per class:
 * GPSReportActivity's map of one day's points, and GPS_Activity's GPS switches for the kid and
 * each of the kid's devices. Before each test TestApp gives fresh prefs and a new family with one
 * kid. A test acts on widgets, calls TestApp.settle() and then reads the map, the latest toast or
 * the server's own sync answer. The static helpers map, geocoderFinds and row are reused by
 * GPSZoneActivityTest.
 */
package com.quarivex.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.LatLng;
import com.quarivex.parent.server.StandInServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Location: a day's route on the map (GPSReportActivity) and GPS on/off (GPS_Activity). */
@RunWith(RobolectricTestRunner.class)
public class GPSReportActivityTest {

    /**
     * One server instance serves every test in the class; it is started before the first test and
     * stopped after the last.
     */
    private static StandInServer server;
    private SharedPrefManager prefs;
    /**
     * The kid's member id returned by TestApp.familyWithKid, passed as the member argument of
     * every direct API call.
     */
    private int kid;

    @BeforeClass
    public static void startServer() {
        server = TestApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        prefs = TestApp.prefs();
        kid = TestApp.familyWithKid(prefs);
    }

    /** The stand-in map a MapView hands over. */
    static GoogleMap map(MapView view) {
        // A one-slot array lets the lambda store the map, since a lambda cannot assign a local
        // variable; it stays null if the callback never runs.
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        // Idling the main looper runs anything posted to it, so a callback delivered through the
        // looper has filled map[0] before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Makes the screen's own Geocoder find one address with a single address line. */
    static void geocoderFinds(Object screen, Class<?> type) throws Exception {
        Address address = new Address(Locale.US);
        address.setCountryName("Germany");
        address.setLocality("Berlin");
        address.setAddressLine(0, "Alexanderplatz 1");
        // getDeclaredField looks only at the given class, so type must be the class that declares
        // the geocoder field itself, otherwise NoSuchFieldException is thrown.
        java.lang.reflect.Field field = type.getDeclaredField("geocoder");
        field.setAccessible(true);
        ((ShadowGeocoder) Shadow.extract((Geocoder) field.get(screen))).setFromLocation(Collections.singletonList(address));
    }

    static View row(RecyclerView list, int i) {
        // Measuring at an exact 1080 by 20000 px and laying out makes the list attach child views
        // for its rows, including rows far down; getChildAt returns null for an index with no
        // child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.getChildAt(i);
    }

    private JSONObject serverCache() throws Exception {
        // Asks the server directly for the kid's sync data and returns its sync object, so asserts
        // see what the server stored rather than the app's cache.
        return TestApp.json(RetrofitClient.getInstance().getApi().syncMember(prefs.getGUID(), kid,
                TestApp.today(), "token", 156)).getJSONObject("sync");
    }

    @Test
    public void aChosenDaysPointsAreJoinedAndTheLastHasItsCircleAndAddress() throws Exception {
        // No device of this kid is stored yet: the first open shows today's points at once.
        prefs.setAppUsageDevice(-1);
        GPSReportActivity activity = Robolectric.buildActivity(GPSReportActivity.class).setup().get();
        TestApp.settle();
        assertNull(ShadowToast.getTextOfLatestToast());
        GoogleMap map = map(activity.findViewById(R.id.map));
        // Today's four points give four markers, and joining neighbours gives 4 - 1 = 3 polylines;
        // yesterday's two give one.
        assertEquals(4, map.getMarkers().size());
        assertEquals(3, map.getPolylines().size());

        // Yesterday: the seed's two points, 07:45 at ±15 m and 12:00 at ±12 m.
        geocoderFinds(activity, GPSReportActivity.class);
        ((Spinner) activity.findViewById(R.id.spinner2)).setSelection(1);
        TestApp.settle();
        List<Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        assertEquals(1, map.getPolylines().size());
        assertEquals(52.52, markers.get(0).getPosition().latitude, 1e-9);
        LatLng last = markers.get(1).getPosition();
        assertEquals(52.5218, last.latitude, 1e-9);
        // Each title ends with the accuracy in metres and yards: 15 m is about 16.4 yd and 12 m
        // about 13.1 yd, shown as 16 and 13.
        assertTrue(markers.get(0).getTitle(), markers.get(0).getTitle().endsWith("(±15 m / 16 yd)"));
        assertTrue(markers.get(1).getTitle(), markers.get(1).getTitle().endsWith("(±12 m / 13 yd)"));
        // Only the last point gets a circle, centred on it, with its accuracy of 12 m as the
        // radius.
        Circle circle = map.getCircles().get(0);
        assertEquals(1, map.getCircles().size());
        assertEquals(12.0, circle.getRadius(), 0);
        assertEquals(last.latitude, circle.getCenter().latitude, 1e-9);
        assertEquals("Near Germany, Berlin, Alexanderplatz 1 (approximate)",
                ((TextView) activity.findViewById(R.id.address)).getText().toString());
    }

    @Test
    public void aDayWithoutPointsClearsTheMapAndSaysSo() {
        GPSReportActivity activity = Robolectric.buildActivity(GPSReportActivity.class).setup().get();
        TestApp.settle();
        GoogleMap map = map(activity.findViewById(R.id.map));
        // Clears any earlier toast, so the assert below sees only a toast caused by choosing the
        // empty day.
        ShadowToast.reset();
        ((Spinner) activity.findViewById(R.id.spinner2)).setSelection(2);
        TestApp.settle();
        // Position 2 of the day spinner is a day with no points, so markers and lines must both be
        // gone.
        assertEquals(0, map.getMarkers().size());
        assertEquals(0, map.getPolylines().size());
        assertEquals(activity.getString(R.string.nn045), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theKidsAndEachDevicesGpsSwitchReachTheServer() throws Exception {
        GPSReportActivity report = Robolectric.buildActivity(GPSReportActivity.class).setup().get();
        // In GPSReportActivity the settings menu item opens GPS_Activity, and the started intent
        // is replayed to build that screen.
        shadowOf(report).clickMenuItem(R.id.action_settings);
        Intent next = shadowOf(report).getNextStartedActivity();
        assertEquals(GPS_Activity.class.getName(), next.getComponent().getClassName());

        GPS_Activity activity = Robolectric.buildActivity(GPS_Activity.class, next).setup().get();
        RecyclerView list = activity.findViewById(R.id.scView);
        // Row 0 holds the kid's own switch and row 1 the kid's phone, both on at first.
        CompoundButton kidSwitch = row(list, 0).findViewById(R.id.device);
        CompoundButton phoneSwitch = row(list, 1).findViewById(R.id.device);
        assertEquals("Anna", kidSwitch.getText().toString());
        assertEquals("Kid's phone", phoneSwitch.getText().toString());
        assertTrue(kidSwitch.isChecked());
        assertTrue(phoneSwitch.isChecked());

        // Turning off the phone's switch writes gps_enabled 0 on that device only, while the
        // kid-level gps.enabled stays 1.
        phoneSwitch.performClick();
        TestApp.settle();
        assertEquals(0, serverCache().getJSONArray("devices").getJSONObject(0).getInt("gps_enabled"));
        assertEquals(1, serverCache().getJSONObject("gps").getInt("enabled"));

        // The kid switch then turns off the kid-level flag as well.
        kidSwitch.performClick();
        TestApp.settle();
        assertEquals(0, serverCache().getJSONObject("gps").getInt("enabled"));

        // The app's cache keeps both, so the screen opens with them off.
        list = Robolectric.buildActivity(GPS_Activity.class).setup().get().findViewById(R.id.scView);
        assertFalse(((CompoundButton) row(list, 0).findViewById(R.id.device)).isChecked());
        assertFalse(((CompoundButton) row(list, 1).findViewById(R.id.device)).isChecked());
    }
}
