/*
 * Drives DeviceListActivity under Robolectric against the HTTP server that TestApp.startServer
 * brings up once for the class, and checks both the rendered device rows and what the server then
 * holds. setUp gives each test fresh prefs, a family with one kid and a resumed activity. row()
 * lays out the RecyclerView and returns its first child, the kid's first device. serverDevice()
 * reads the server's state back through the same Retrofit API the app uses, while reported()
 * rewrites the cached sync JSON and pauses and resumes the activity, so rendering can be tested
 * without a server change.
 */
package com.quarivex.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.slider.Slider;
import com.quarivex.parent.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONException;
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

/** Devices of a kid: the status list, rename, remove, sound, GPS settings, add, messages. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    /**
     * Static so startServer and stopServer share it: one server outlives all the per-test setUp
     * calls of the class.
     */
    private static StandInServer server;
    private SharedPrefManager prefs;
    /**
     * Member id of the kid that TestApp.familyWithKid creates; the server calls and the cached
     * sync JSON are keyed by it.
     */
    private int kid;
    /**
     * Kept beside activity so reported() can pause and resume this same activity and make it
     * render again from the cache.
     */
    private ActivityController<DeviceListActivity> controller;
    private DeviceListActivity activity;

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
        // setup() takes the activity through create, start and resume; settle then lets its first
        // load finish so row() finds a device.
        controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        activity = controller.get();
        TestApp.settle();
    }

    /** The kid's first device as the server now keeps it. */
    private JSONObject serverDevice() throws JSONException {
        // Asks the server for the kid's sync with today's date and takes sync.devices from the
        // JSON reply, the same data the activity renders.
        JSONArray devices = TestApp.json(RetrofitClient.getInstance().getApi().syncMember(prefs.getGUID(), kid,
                TestApp.today(), "token", 156)).getJSONObject("sync").getJSONArray("devices");
        // Returns null instead of throwing when the kid has no device, which the remove test
        // relies on.
        return devices.length() == 0 ? null : devices.getJSONObject(0);
    }

    private View row() {
        RecyclerView list = activity.findViewById(R.id.devicesView);
        // A RecyclerView creates no child views until it is measured and laid out, so this gives
        // it a fixed 1080 by 20000 box; the tall height leaves room for the rows, and
        // getChildAt(0) is then the first device.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.getChildAt(0);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void click(View row, int id) {
        // Settling after the click lets any work it started finish before the caller looks at
        // dialogs, toasts or the server.
        row.findViewById(id).performClick();
        TestApp.settle();
    }

    @Test
    public void listShowsEachDeviceWithItsStatusAndPullRefreshes() throws Exception {
        // The fixture device gives one row with every status filled and no warning; status5 and
        // status6 both show 60%, the level the sound dialog later starts from.
        View row = row();
        assertEquals("Kid's phone", text(row, R.id.name));
        assertEquals("Updated 3 min. ago", text(row, R.id.status0));
        assertEquals("On", text(row, R.id.status1));
        assertEquals("Allowed", text(row, R.id.status2));
        assertEquals("Active", text(row, R.id.status3));
        assertEquals("76%", text(row, R.id.status4));
        assertEquals("60%", text(row, R.id.status5));
        assertEquals("60%", text(row, R.id.status6));
        assertEquals("On", text(row, R.id.status7));
        assertEquals("Allowed", text(row, R.id.status8));
        assertEquals(View.GONE, row.findViewById(R.id.updateWarn).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.help0).getVisibility());

        // A rename made elsewhere shows after a pull.
        RetrofitClient.getInstance().getApi().deviceRename(prefs.getGUID(), serverDevice().getInt("id"), "Tablet").execute();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        // SwipeRefreshLayout keeps the activity's listener in its private field mListener with no
        // getter, so the test reads it by reflection and calls onRefresh as a pull gesture would.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        TestApp.settle();
        assertEquals("Tablet", text(row(), R.id.name));

        // Opened before any cache holds the kid, the list waits for the sync.
        prefs.setMemberSyncCache(kid, null);
        prefs.setSyncCache(null);
        activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        TestApp.settle();
        assertEquals("Tablet", text(row(), R.id.name));
    }

    @Test
    public void renameReachesTheServerAndTheListButAnEmptyNameIsRefused() throws Exception {
        click(row(), R.id.imageButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.editTextMin);
        assertEquals("Kid's phone", name.getText().toString());

        // Whitespace only counts as empty: the refusal toast shows and the dialog stays open for
        // another try.
        name.setText("   ");
        dialog.findViewById(R.id.button1).performClick();
        TestApp.settle();
        assertEquals(activity.getString(R.string.nn039), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // Surrounding spaces are trimmed before saving, so " Anna's phone " reaches the server and
        // the row as "Anna's phone".
        name.setText(" Anna's phone ");
        dialog.findViewById(R.id.button1).performClick();
        TestApp.settle();
        assertFalse(dialog.isShowing());
        assertEquals("Anna's phone", serverDevice().getString("name"));
        assertEquals("Anna's phone", text(row(), R.id.name));
    }

    @Test
    public void removeReachesTheServerAndEmptiesTheList() throws Exception {
        // imageButton2 asks for confirmation; only the positive button of that AlertDialog removes
        // the device.
        click(row(), R.id.imageButton2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        assertNull(serverDevice());
        // When no device is left, the whole RecyclerView is hidden rather than shown empty.
        assertEquals(View.GONE, activity.findViewById(R.id.devicesView).getVisibility());
    }

    @Test
    public void soundLevelReachesTheServerAndTheList() throws Exception {
        click(row(), R.id.btn_sound);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Slider slider = dialog.findViewById(R.id.seekBar2);
        // The slider starts at the device's current ring level, 60. Moving it to 30 and pressing
        // set stores state_ring 30, which then shows in both status5 and status6.
        assertEquals(60f, slider.getValue(), 0f);
        slider.setValue(30f);
        dialog.findViewById(R.id.btn_set).performClick();
        TestApp.settle();
        assertEquals(30, serverDevice().getInt("state_ring"));
        assertEquals("30%", text(row(), R.id.status5));
        assertEquals("30%", text(row(), R.id.status6));
    }

    @Test
    public void gpsIntervalAndAccuracyReachTheServer() throws Exception {
        click(row(), R.id.btn_gps);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner interval = dialog.findViewById(R.id.spinner1);
        Spinner accuracy = dialog.findViewById(R.id.spinner2);
        // Spinner positions are stored as they are: position 1 is preselected, and choosing
        // positions 3 and 2 gives state_gps_timeout 3 and state_gps_accuracy 2.
        assertEquals(1, interval.getSelectedItemPosition());
        interval.setSelection(3);
        accuracy.setSelection(2);
        // Spinner selection callbacks are posted, so settling runs them before btn_set is pressed.
        TestApp.settle();
        dialog.findViewById(R.id.btn_set).performClick();
        TestApp.settle();
        JSONObject device = serverDevice();
        assertEquals(3, device.getInt("state_gps_timeout"));
        assertEquals(2, device.getInt("state_gps_accuracy"));

        // Opened again, the dialog shows what the server keeps.
        click(row(), R.id.btn_gps);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(3, ((Spinner) dialog.findViewById(R.id.spinner1)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.spinner2)).getSelectedItemPosition());
    }

    @Test
    public void addDeviceOpensThePairingScreenOfTheKid() {
        // The add button passes the kid's id in the member_id extra; the 0 here is only the
        // default returned if that extra were missing.
        activity.findViewById(R.id.fab).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddWizard2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(kid, next.getIntExtra("member_id", 0));
    }

    /** Re-renders the list from the cache after changing the first device's report in it. */
    private View reported(Object... fields) throws JSONException {
        // fields are read as key, value pairs, so reported("state_gps", 0) puts state_gps = 0 into
        // devices[0]; an odd count would index past the array end at the last key.
        JSONObject cache = new JSONObject(prefs.getMemberSyncCache(kid));
        JSONObject device = cache.getJSONArray("devices").getJSONObject(0);
        for (int i = 0; i < fields.length; i += 2)
            device.put((String) fields[i], fields[i + 1]);
        // Writing the changed JSON back and cycling pause then resume makes the activity render
        // again from this cache, with no server call.
        prefs.setMemberSyncCache(kid, cache.toString());
        controller.pause().resume();
        return row();
    }

    private static int shown(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void aReportOlderThanFifteenMinutesShowsNoStatesButTheLastBattery() throws Exception {
        // Per the test's name, a state_timeout of 20 marks the report as older than fifteen
        // minutes. help0 appears and every state reads "--", while help1 stays hidden even though
        // state_gps is 0. Battery keeps its value, tagged as the last report.
        View row = reported("state_timeout", 20, "state_battery", 90, "state_gps", 0);
        assertEquals(View.VISIBLE, shown(row, R.id.help0));
        assertEquals(View.GONE, shown(row, R.id.help1));
        for (int id : new int[]{R.id.status1, R.id.status2, R.id.status3, R.id.status5, R.id.status6, R.id.status7, R.id.status8})
            assertEquals("--", text(row, id));
        assertEquals("90% (last report)", text(row, R.id.status4));
    }

    @Test
    public void aFreshReportWarnsOfEachStateOffAndOfAnOldApp() throws Exception {
        // A fresh report with every state at 0 shows the off text for each status and makes help
        // views 1, 2, 3, 7 and 8 visible, along with updateWarn.
        View row = reported("state_gps", 0, "state_overlay", 0, "state_admin", 0, "state_as", 0,
                "state_notifications", 0, "state_battery", 0, "state_ring", 0, "state_notify", 0);
        assertEquals("Off", text(row, R.id.status1));
        assertEquals("Not allowed", text(row, R.id.status2));
        assertEquals("Not active", text(row, R.id.status3));
        assertEquals("0%", text(row, R.id.status4));
        assertEquals("Off", text(row, R.id.status7));
        assertEquals("Blocked", text(row, R.id.status8));
        for (int id : new int[]{R.id.help1, R.id.help2, R.id.help3, R.id.help7, R.id.help8, R.id.updateWarn})
            assertEquals(View.VISIBLE, shown(row, id));

        // A phone on a version older than the one it was told of also warns.
        row = reported("state_gps", 1, "state_overlay", 1, "state_admin", 1, "state_battery", 50,
                "app_version", 150, "last_notified_version", 156);
        assertEquals(View.VISIBLE, shown(row, R.id.updateWarn));
    }

    @Test
    public void aSecondParentCanNeitherRenameNorRemove() throws Exception {
        // App status 2 is the second-parent case named by the test; reported() with no fields only
        // re-renders, so the new status takes effect.
        prefs.setAppStatus(2);
        View row = reported();
        assertEquals(View.GONE, shown(row, R.id.imageButton));
        assertEquals(View.GONE, shown(row, R.id.imageButton2));
    }

    @Test
    public void aRenameTheServerRefusesKeepsTheDialogOpen() throws Exception {
        click(row(), R.id.imageButton);
        // The device is removed on the server after the dialog opened, so the rename that follows
        // targets a device that no longer exists.
        RetrofitClient.getInstance().getApi().deviceRemove(prefs.getGUID(), serverDevice().getInt("id")).execute();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextMin)).setText("Tablet");
        dialog.findViewById(R.id.button1).performClick();
        TestApp.settle();
        // A rename the server refuses shows toast nn040 and leaves the dialog open, just like the
        // empty-name case.
        assertEquals(activity.getString(R.string.nn040), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }
}
