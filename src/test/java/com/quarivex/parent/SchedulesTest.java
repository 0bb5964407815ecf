/*
 * Tests creating, editing, disabling and removing a kid's schedules, checking both the screens and
 * what the StandInServer stores. The helper stored asks the server through the app's own API, so
 * the assertions see the server's copy, not the app's cache. row lays a list out tall enough that
 * every row is a child and finds one by its name; pickTime and toggleApp drive the form the way a
 * user would. Menu item action_settings is the save action on the form, and saves finish
 * asynchronously, so tests wait for the form to finish or the list to change before reading the
 * server.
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.quarivex.parent.server.StandInServer;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Schedules: SchedulesActivity, ScheduleAdd and ScheduleAdapter against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SchedulesTest {

    /**
     * One server for the whole class, started before the first test and stopped after the last.
     */
    private static StandInServer server;
    private SharedPrefManager prefs;
    /**
     * The id of the kid made for the current test, which every server call needs.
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
        // Each test starts from a new family, so its kid has no schedules yet.
        kid = TestApp.familyWithKid(prefs);
    }

    /** The kid's member cache as the server now has it. */
    static JSONObject stored(SharedPrefManager prefs, int kid) throws Exception {
        // The "sync" object of the syncMember reply holds the member's schedules as the server
        // stores them.
        return TestApp.json(RetrofitClient.getInstance().getApi().syncMember(prefs.getGUID(), kid, TestApp.today(), "token", 156))
                .getJSONObject("sync");
    }

    /** Lays the list out tall enough to bind every row, and returns the row whose name is shown. */
    static View row(RecyclerView list, String name) {
        // A 6000 px height makes the list lay out and attach all its rows, since only attached
        // rows are children; the search compares each row's name view with the wanted text.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(name))
                return row;
        }
        // No attached row carries the name, so the test fails here, not later on a null row.
        throw new AssertionError("no row " + name);
    }

    /** Taps the row that opens a time picker, sets the time and taps OK (native graphics: the picker's shapes are slow in legacy mode). */
    static void pickTime(androidx.fragment.app.FragmentActivity activity, int rowId, int hour, int minute) {
        // The click opens the picker as a fragment; settle lets the fragment transaction run
        // before the picker is read.
        activity.findViewById(rowId).performClick();
        TestApp.settle();
        java.util.List<androidx.fragment.app.Fragment> shown = activity.getSupportFragmentManager().getFragments();
        // The last fragment in the manager is taken as the picker, since the click added it most
        // recently.
        MaterialTimePicker picker = (MaterialTimePicker) shown.get(shown.size() - 1);
        picker.setHour(hour);
        picker.setMinute(minute);
        // OK is pressed on the picker's own dialog, and the following settle lets the chosen time
        // reach the form.
        picker.requireDialog().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        TestApp.settle();
    }

    private static void save(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
    }

    private static void toggleApp(RecyclerView list, String name) {
        ((MaterialSwitch) row(list, name).findViewById(R.id.status)).performClick();
    }

    @Test
    public void addedScheduleIsStoredAndListedWithItsDaysAndTimes() throws Exception {
        ActivityController<SchedulesActivity> controller = Robolectric.buildActivity(SchedulesActivity.class).setup();
        SchedulesActivity list = controller.get();
        // textView5 is visible while the kid has no schedules and is hidden once one is listed.
        assertEquals(View.VISIBLE, list.findViewById(R.id.textView5).getVisibility());

        list.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        ScheduleAdd form = Robolectric.buildActivity(ScheduleAdd.class, add).setup().get();
        assertEquals(form.getString(R.string.nn274), form.getSupportActionBar().getTitle().toString());
        ((EditText) form.findViewById(R.id.editTextName)).setText("School");
        ((MaterialButtonToggleGroup) form.findViewById(R.id.toggleButton)).check(R.id.toggleButton2);
        // Only the end time is picked; the start stays at the form's own value, stored as 8:00.
        pickTime(form, R.id.rlEnd, 18, 30);
        toggleApp(form.findViewById(R.id.appView), "Minecraft");
        save(form);
        // The form finishes only after the save succeeds, so waiting for that means the server has
        // the schedule.
        TestApp.await(form::isFinishing);

        JSONObject schedule = stored(prefs, kid).getJSONArray("schedules").getJSONObject(0);
        assertEquals("School", schedule.getString("name"));
        assertEquals(1, schedule.getInt("enabled"));
        // Sunday first: the second button of a Sunday-first week is Monday.
        assertEquals("[0,1,0,0,0,0,0]", schedule.getJSONArray("days").toString());
        assertEquals(8, schedule.getInt("h_start"));
        assertEquals(0, schedule.getInt("m_start"));
        assertEquals(18, schedule.getInt("h_end"));
        assertEquals(30, schedule.getInt("m_end"));
        assertEquals("{\"app13\":1}", schedule.getJSONObject("apps").toString());
        // limit_new_apps is 1 although the test never sets it, so this is the form's value when
        // left untouched.
        assertEquals(1, schedule.getInt("limit_new_apps"));

        // Back on the list, which follows the cache that the save replaced.
        controller.pause().resume();
        View row = row(list.findViewById(R.id.scView), "School");
        assertEquals(View.GONE, list.findViewById(R.id.textView5).getVisibility());
        assertEquals("08:00 - 18:30", ((TextView) row.findViewById(R.id.timeBetween)).getText().toString());
        // A selected day's label is indigo and an unselected one grey.
        assertEquals(list.getColor(R.color.colorIndigo900), ((TextView) row.findViewById(R.id.toggleButton2)).getCurrentTextColor());
        assertEquals(list.getColor(R.color.colorGrey600), ((TextView) row.findViewById(R.id.toggleButton1)).getCurrentTextColor());
        assertTrue(((MaterialSwitch) row.findViewById(R.id.status)).isChecked());
    }

    @Test
    public void listedScheduleIsEditedDisabledAndRemovedAfterTheQuestion() throws Exception {
        // Saved with the schedule id 0, so the server creates a new schedule; apps go in as a
        // limited_apps array and come back as an apps object.
        String payload = "{\"name\":\"Night\",\"h_start\":21,\"m_start\":0,\"days\":[1,0,0,0,0,0,1],"
                + "\"limited_apps\":[11],\"autolimit\":0,\"h_end\":7,\"m_end\":5}";
        JSONObject saved = TestApp.json(RetrofitClient.getInstance().getApi().shSave(prefs.getGUID(), kid, 0, payload, TestApp.today()));
        // rcode of the first save is the new schedule's id, checked after the edit.
        int id = saved.getInt("rcode");
        saved = TestApp.json(RetrofitClient.getInstance().getApi().shSave(prefs.getGUID(), kid, 0, payload.replace("Night", "Day"), TestApp.today()));
        // Only the second reply's member sync holds both schedules, so that one is written to the
        // cache the list reads.
        prefs.setMemberSyncCache(kid, saved.getJSONObject("sync_member").toString());

        SchedulesActivity list = Robolectric.buildActivity(SchedulesActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.scView);
        // Times are zero-padded as HH:mm, so 7 and 5 become 07:05.
        assertEquals("21:00 - 07:05", ((TextView) row(rows, "Night").findViewById(R.id.timeBetween)).getText().toString());

        // Edit: the form opens filled from the row.
        row(rows, "Night").findViewById(R.id.imageButton).performClick();
        ScheduleAdd form = Robolectric.buildActivity(ScheduleAdd.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals(form.getString(R.string.nn275), form.getSupportActionBar().getTitle().toString());
        EditText name = form.findViewById(R.id.editTextName);
        assertEquals("Night", name.getText().toString());
        // Days [1,0,0,0,0,0,1] check the first and seventh buttons.
        assertEquals(java.util.Arrays.asList(R.id.toggleButton1, R.id.toggleButton7),
                ((MaterialButtonToggleGroup) form.findViewById(R.id.toggleButton)).getCheckedButtonIds());
        // The app in the payload's limited_apps comes back switched on in the form.
        assertTrue(((MaterialSwitch) row(form.findViewById(R.id.appView), "YouTube").findViewById(R.id.status)).isChecked());
        name.setText("Bedtime");
        save(form);
        TestApp.await(form::isFinishing);
        JSONArray schedules = stored(prefs, kid).getJSONArray("schedules");
        assertEquals(2, schedules.length());
        // The edit updates the stored schedule under the same id, still first, keeping its days
        // and apps.
        assertEquals(id, schedules.getJSONObject(0).getInt("id"));
        assertEquals("Bedtime", schedules.getJSONObject(0).getString("name"));
        assertEquals("[1,0,0,0,0,0,1]", schedules.getJSONObject(0).getJSONArray("days").toString());
        assertEquals("{\"app11\":1}", schedules.getJSONObject(0).getJSONObject("apps").toString());

        // Disable.
        ((MaterialSwitch) row(rows, "Night").findViewById(R.id.status)).performClick();
        // Toggling sends a request and shows the progress bar; the bar's disappearance marks the
        // reply.
        TestApp.await(() -> list.findViewById(R.id.indeterminateBar).getVisibility() == View.GONE);
        assertEquals(0, stored(prefs, kid).getJSONArray("schedules").getJSONObject(0).getInt("enabled"));

        // Remove another: "no" keeps it, "yes" removes it on the server and from the list, where
        // the disabled one stays off.
        row(rows, "Day").findViewById(R.id.imageButton2).performClick();
        // The question dialog is the latest dialog shown; no schedule is removed before it is
        // answered.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.nn135), ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.settle();
        // "No" leaves both schedules on the server.
        assertEquals(2, stored(prefs, kid).getJSONArray("schedules").length());
        row(rows, "Day").findViewById(R.id.imageButton2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After "yes" the row leaves the adapter only when the reply has run, so the count is
        // awaited.
        TestApp.await(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals(1, stored(prefs, kid).getJSONArray("schedules").length());
        // The remaining row keeps the switch off from the earlier disable.
        assertFalse(((MaterialSwitch) row(rows, "Night").findViewById(R.id.status)).isChecked());
    }

    @Test
    public void scheduleNeedsANameADayAndAnApp() throws Exception {
        ScheduleAdd form = Robolectric.buildActivity(ScheduleAdd.class).setup().get();
        EditText name = form.findViewById(R.id.editTextName);
        // A name of only spaces is refused like an empty one.
        name.setText("  ");
        save(form);
        assertEquals(form.getString(R.string.nn133), name.getError().toString());

        name.setText("Homework");
        // With a name but no day checked, the save is refused with a toast.
        save(form);
        assertEquals(form.getString(R.string.nn487), ShadowToast.getTextOfLatestToast());

        ((MaterialButtonToggleGroup) form.findViewById(R.id.toggleButton)).check(R.id.toggleButton4);
        // With a day checked but no app switched on, the save is refused with a second toast.
        save(form);
        assertEquals(form.getString(R.string.nn337), ShadowToast.getTextOfLatestToast());

        // Settle lets any request that might have started reach the server before checking that
        // none was stored.
        TestApp.settle();
        assertFalse(form.isFinishing());
        assertEquals(0, stored(prefs, kid).getJSONArray("schedules").length());
    }
}
