/*
 * Tests the safe-zone screens against a local server: the zone list in GPSZoneActivity with its
 * enable switch and remove and edit buttons, the two-page add and edit screen GPSZoneAddActivity
 * with name, map point, radius, schedule and devices, and the per-day zone events in
 * GPSZoneReportActivity. Each new family's kid starts with one zone, School, which several asserts
 * rely on. addZone puts more zones on the server, and serverZones reads back what the server
 * stored, so the asserts check the server as well as the screen. Row and map helpers come from
 * GPSReportActivityTest.
 */
package com.quarivex.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.quarivex.parent.server.StandInServer;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Safe zones: the list, enable, remove, add and edit (GPSZoneAddActivity), zone events. */
@RunWith(RobolectricTestRunner.class)
public class GPSZoneActivityTest {

    private static StandInServer server;
    private SharedPrefManager prefs;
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

    /**
     * Reads the kid's safe_zones array from the server's sync answer, bypassing the app's member
     * cache.
     */
    private JSONArray serverZones() throws Exception {
        return TestApp.json(RetrofitClient.getInstance().getApi().syncMember(prefs.getGUID(), kid,
                TestApp.today(), "token", 156)).getJSONObject("sync").getJSONArray("safe_zones");
    }

    /** A zone saved through the API, then the app's cache refreshed as a sync would. */
    private int addZone(String name, int enabled) throws Exception {
        // A zone at 52.5, 13.4 with a 50 m radius, every day marked, 08:00 to 14:00 with
        // has_schedule 0, and no devices.
        String payload = "{\"name\":\"" + name + "\",\"h_start\":8,\"m_start\":0,\"days\":[1,1,1,1,1,1,1],\"devices\":[],"
                + "\"h_end\":14,\"m_end\":0,\"autocheckin\":0,\"autocheckout\":0,\"has_schedule\":0,"
                + "\"longitude\":\"13.4\",\"latitude\":\"52.5\",\"radius\":50}";
        // Saved with id 0; the answer's rcode is taken as the new zone's id, used for enabling and
        // returned.
        JSONObject saved = TestApp.json(RetrofitClient.getInstance().getApi().szSave(prefs.getGUID(), kid, 0, payload, TestApp.today()));
        int id = saved.getInt("rcode");
        // Enabling must follow saving because it needs the id; its sync_member answer is written
        // to the app's cache, so a screen opened next can list the zone from there.
        JSONObject r = TestApp.json(RetrofitClient.getInstance().getApi().szEnable(prefs.getGUID(), kid, id, enabled, TestApp.today()));
        prefs.setMemberSyncCache(kid, r.getJSONObject("sync_member").toString());
        return id;
    }

    /**
     * Linear search returning the first zone with that name, or null when none matches.
     */
    private static JSONObject zone(JSONArray zones, String name) throws Exception {
        for (int i = 0; i < zones.length(); i++)
            if (zones.getJSONObject(i).getString("name").equals(name)) return zones.getJSONObject(i);
        return null;
    }

    /**
     * Delegates to GPSReportActivityTest.row, which lays the list out tall enough to attach its
     * rows.
     */
    private static View row(RecyclerView list, int i) {
        return GPSReportActivityTest.row(list, i);
    }

    private static GoogleMap map(Activity activity) {
        return GPSReportActivityTest.map(activity.findViewById(R.id.map));
    }

    /**
     * The action_settings menu item is the add screen's save action; settling follows before the
     * caller asserts.
     */
    private static void save(GPSZoneAddActivity add) {
        shadowOf(add).clickMenuItem(R.id.action_settings);
        TestApp.settle();
    }

    @Test
    public void listShowsTheZonesAndTheSwitchReachesTheServer() throws Exception {
        GPSZoneActivity activity = Robolectric.buildActivity(GPSZoneActivity.class).setup().get();
        // School is the kid's only zone at first, so it is row 0.
        View row = row(activity.findViewById(R.id.scView), 0);
        assertEquals("School", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(activity.getString(R.string.nn279), ((TextView) row.findViewById(R.id.timeBetween)).getText().toString());
        CompoundButton enabled = row.findViewById(R.id.status);
        assertTrue(enabled.isChecked());

        // Turning the switch off is written both to the server and to the app's member sync cache.
        enabled.performClick();
        TestApp.settle();
        assertEquals(0, zone(serverZones(), "School").getInt("enabled"));
        assertEquals(0, zone(new JSONObject(prefs.getMemberSyncCache(kid)).getJSONArray("safe_zones"), "School").getInt("enabled"));

        // A switch the server refuses (the zone is gone) goes back to the state last saved.
        TestApp.json(RetrofitClient.getInstance().getApi().szRemove(prefs.getGUID(), kid, zone(serverZones(), "School").getInt("id"), TestApp.today()));
        // This click turns the switch on, but the asserted state is off, the value saved by the
        // first click.
        enabled.performClick();
        TestApp.settle();
        assertFalse(((CompoundButton) row(activity.findViewById(R.id.scView), 0).findViewById(R.id.status)).isChecked());

        // button1 on the list screen opens the zone event report.
        activity.findViewById(R.id.button1).performClick();
        assertEquals(GPSZoneReportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removeAsksFirstAndTheRowsLeftKeepTheirState() throws Exception {
        // Together with School this makes three zones: Home disabled and Park enabled.
        addZone("Home", 0);
        addZone("Park", 1);
        GPSZoneActivity activity = Robolectric.buildActivity(GPSZoneActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.scView);

        // imageButton2 on row 0, School, is the remove button, and it only opens a confirm dialog.
        row(list, 0).findViewById(R.id.imageButton2).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Still three zones while the dialog is open: nothing is removed before confirming.
        assertEquals(3, serverZones().length());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        // Laying out again rebinds the remaining rows at new positions; the second settle gives
        // any request fired by a rebound switch time to reach the server, where the asserts below
        // would catch it.
        row(list, 0);
        TestApp.settle();

        // The rebound rows send nothing: Home stays off and Park on.
        JSONArray zones = serverZones();
        assertEquals(2, zones.length());
        assertEquals(0, zone(zones, "Home").getInt("enabled"));
        assertEquals(1, zone(zones, "Park").getInt("enabled"));
        // Home, moved up to row 0, must still show off.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Home", ((TextView) row(list, 0).findViewById(R.id.name)).getText().toString());
        assertFalse(((CompoundButton) row(list, 0).findViewById(R.id.status)).isChecked());
    }

    @Test
    public void addNeedsAMapTapAndANameThenSavesRadiusScheduleAndDevices() throws Exception {
        ActivityController<GPSZoneActivity> list = Robolectric.buildActivity(GPSZoneActivity.class).setup();
        // The floating button opens the add screen; its intent is replayed to build it.
        list.get().findViewById(R.id.fab).performClick();
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        GPSZoneAddActivity add = Robolectric.buildActivity(GPSZoneAddActivity.class, next).setup().get();
        TestApp.settle();
        assertEquals(add.getString(R.string.nn277), add.getSupportActionBar().getTitle());

        // Saving with no map point shows toast nn071 and switches the pager to page 1, the map
        // page.
        save(add);
        assertEquals(add.getString(R.string.nn071), ShadowToast.getTextOfLatestToast());
        assertEquals(1, add.viewPager.getCurrentItem());

        GoogleMap map = map(add);
        // The second fragment is the map page, GPSZoneAddMapFragment, whose own geocoder field is
        // prepared.
        Object page = add.getSupportFragmentManager().getFragments().get(1);
        GPSReportActivityTest.geocoderFinds(page, GPSZoneAddMapFragment.class);
        // Calls the map's click listener directly, as a tap at 52.53, 13.41 would; the later save
        // stores exactly these coordinates.
        map.getOnMapClickListener().onMapClick(new LatLng(52.53, 13.41));
        Spinner radius = add.findViewById(R.id.spinner1);
        // Radius position 1 is 100 m, about 109.4 yd, shown as 109.
        assertEquals("100 m (109 yd)", radius.getItemAtPosition(1).toString());
        radius.setSelection(1);
        TestApp.settle();
        assertEquals(100.0, map.getCircles().get(0).getRadius(), 0);
        assertEquals("Near Germany, Berlin, Alexanderplatz 1 (approximate)",
                ((TextView) add.findViewById(R.id.address)).getText().toString());

        // A point is set but the name is empty: the pager returns to page 0, the name field gets
        // error nn072 and the server still has only School.
        save(add);
        EditText name = add.findViewById(R.id.editTextName);
        assertEquals(0, add.viewPager.getCurrentItem());
        assertEquals(add.getString(R.string.nn072), name.getError().toString());
        assertEquals(1, serverZones().length());

        name.setText("Home");
        ((CompoundButton) add.findViewById(R.id.has_schedule)).performClick();
        RecyclerView devices = add.findViewById(R.id.scView);
        ((CompoundButton) row(devices, 0).findViewById(R.id.device)).performClick();
        // Named, with the schedule switched on and the first device row clicked, the save succeeds
        // and the screen finishes with RESULT_OK.
        save(add);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        JSONObject home = zone(serverZones(), "Home");
        assertEquals(52.53, home.getDouble("latitude"), 1e-9);
        assertEquals(13.41, home.getDouble("longitude"), 1e-9);
        assertEquals(100, home.getInt("radius"));
        assertEquals(1, home.getInt("has_schedule"));
        assertEquals(0, home.getJSONObject("devices").length());

        // Pausing and resuming the list screen makes it show School and the new Home.
        list.pause().resume();
        assertEquals(2, ((RecyclerView) list.get().findViewById(R.id.scView)).getAdapter().getItemCount());

        // A device row bound again for another device leaves the first device as it was.
        List<Device> two = Arrays.asList(new Device(1, kid, "A", 1), new Device(2, kid, "B", 0));
        // One holder is bound to device A and then to B; A must keep GPS 1 and no changed flag.
        DeviceGPSZoneAdaper adapter = new DeviceGPSZoneAdaper(add, two);
        DeviceGPSZoneAdaper.GPSZoneDeviceViewHolder holder = adapter.onCreateViewHolder(devices, 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals(1, two.get(0).getGPSEnabled());
        assertFalse(two.get(0).getChanged());
    }

    @Test
    public void editOpensTheZoneAndSavesItUnderItsId() throws Exception {
        GPSZoneActivity activity = Robolectric.buildActivity(GPSZoneActivity.class).setup().get();
        // School's id before editing; the edit must keep it rather than create a new zone.
        int id = zone(serverZones(), "School").getInt("id");
        // imageButton is the edit button; the started intent opens the add screen in edit mode,
        // titled nn278.
        row(activity.findViewById(R.id.scView), 0).findViewById(R.id.imageButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        GPSZoneAddActivity add = Robolectric.buildActivity(GPSZoneAddActivity.class, next).setup().get();
        TestApp.settle();
        assertEquals(add.getString(R.string.nn278), add.getSupportActionBar().getTitle());
        EditText name = add.findViewById(R.id.editTextName);
        assertEquals("School", name.getText().toString());
        // Radius position 3 matches the radius of 200 that School still has after saving.
        assertEquals(3, ((Spinner) add.findViewById(R.id.spinner1)).getSelectedItemPosition());

        name.setText("Old school");
        save(add);
        JSONArray zones = serverZones();
        // Still one zone, with the same id and unchanged latitude, radius and days: only the name
        // was edited.
        assertEquals(1, zones.length());
        assertEquals(id, zone(zones, "Old school").getInt("id"));
        assertEquals(52.5219, zone(zones, "Old school").getDouble("latitude"), 1e-9);
        assertEquals(200, zone(zones, "Old school").getInt("radius"));
        assertEquals("[0,1,1,1,1,1,0]", zone(zones, "Old school").getJSONArray("days").toString());
    }

    @Test
    public void leavingWithAChangedNameAsksFirst() {
        Intent intent = new Intent();
        GPSZoneAddActivity add = Robolectric.buildActivity(GPSZoneAddActivity.class, intent).setup().get();
        TestApp.settle();
        ((EditText) add.findViewById(R.id.editTextName)).setText("Home");
        // Back is pressed from the map page, so the name changed on page 0 must still be noticed.
        add.viewPager.setCurrentItem(1);
        TestApp.settle();
        // Back shows message nn341 instead of leaving; the positive button then leaves.
        add.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(add.getString(R.string.nn341), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(add.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        assertTrue(add.isFinishing());
    }

    @Test
    public void zoneEventsShowPerDayWhichZoneWhenAndInOrOut() {
        GPSZoneReportActivity activity = Robolectric.buildActivity(GPSZoneReportActivity.class).setup().get();
        TestApp.settle();
        RecyclerView list = activity.findViewById(R.id.scView);
        // Yesterday: into School at 08:05, out at 15:00.
        ((Spinner) activity.findViewById(R.id.spinner2)).setSelection(1);
        TestApp.settle();
        assertEquals(2, list.getAdapter().getItemCount());
        View in = row(list, 0), out = row(list, 1);
        assertEquals("School", ((TextView) in.findViewById(R.id.name)).getText().toString());
        // Row 0 is the entry, shown with nn080, and row 1 the exit, with nn081.
        assertEquals(activity.getString(R.string.nn080), ((TextView) in.findViewById(R.id.direction)).getText().toString());
        assertEquals(activity.getString(R.string.nn081), ((TextView) out.findViewById(R.id.direction)).getText().toString());
        assertTrue(((TextView) in.findViewById(R.id.date)).getText().toString().contains("8:05"));
        // textView1 stays hidden while the list has rows.
        assertEquals(View.GONE, activity.findViewById(R.id.textView1).getVisibility());

        ((Spinner) activity.findViewById(R.id.spinner2)).setSelection(3);
        TestApp.settle();
        // Position 3 is a day without events: the list empties and textView1 shows.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView1).getVisibility());
    }
}
