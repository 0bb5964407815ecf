/*
 * Exercises the reminder list and editor and the alarm they schedule, against the local server
 * from TestApp.startServer. Each test begins with a family holding one kid and exact alarms
 * allowed. seed saves a reminder through the API and stores the returned member cache as the app
 * does, and stored reads the kid's reminders back from the server. Tests drive RemindersActivity
 * and ReminderAddActivity, lay out the RecyclerView by hand to reach rows, answer dialogs, and
 * save through the menu item. They then check the server's data, the shown text and
 * ShadowAlarmManager's scheduled alarms.
 */
package com.quarivex.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.quarivex.parent.server.StandInServer;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reminders: list, add, edit, remove (RemindersActivity, ReminderAddActivity), and the alarm. */
@RunWith(RobolectricTestRunner.class)
public class RemindersActivityTest {

    /**
     * Milliseconds in an hour and in a day. Local times are in ms while the server reports
     * start_date in seconds, hence the /1000 and *1000 in the assertions.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    private static StandInServer server;
    private SharedPrefManager prefs;
    /**
     * Id of the kid made in setUp; every seeded reminder and every server query uses it.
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
        // The exact-alarm grant is set back to true before every test, because one test turns it
        // off and the shadow keeps the setting.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /** A reminder saved through the API, then the member cache stored as the app stores it. */
    private void seed(String name, long start, int remind, int repeat, boolean remindMyself) throws JSONException {
        // Varies only the name, the start with an end one hour later, the remind and repeat
        // values, a repeat end 30 days after start, and remindMyself. Every other argument is the
        // same for all seeded reminders.
        ReminderItem item = new ReminderItem(0, 0, kid, name, false, start, start + HOUR, remind, repeat, 1,
                false, false, false, false, false, false, false, 0, start + 30 * DAY, 25, remindMyself, true, false, true);
        JSONObject reply = TestApp.json(RetrofitClient.getInstance().getApi()
                .rmSave(prefs.getGUID(), kid, 0, new Gson().toJson(item), TestApp.today(), "UTC"));
        // The alarm tests read the scheduled alarm right after seed, so storing this cache is the
        // step that sets it.
        prefs.setMemberSyncCache(kid, reply.getJSONObject("sync_member").toString());
    }

    /** What the server keeps: the reminders of the kid's member cache. */
    private JSONArray stored() throws JSONException {
        // Queries the server each time, so the result reflects the latest save or removal.
        return TestApp.json(RetrofitClient.getInstance().getApi().syncMember(prefs.getGUID(), kid, TestApp.today(), "token", 156))
                .getJSONObject("sync").getJSONArray("reminders");
    }

    private long tomorrowAt(int hour, int minute) {
        // Uses the default time zone, so the same call gives a different instant after a test
        // changes TimeZone.getDefault.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private RecyclerView.ViewHolder row(RemindersActivity list, int position) {
        RecyclerView rv = list.findViewById(R.id.rmView);
        // A fixed 1000 by 2000 measure and layout lets the RecyclerView bind its visible rows, so
        // findViewHolderForAdapterPosition can return a holder for the position.
        rv.measure(1000, 2000);
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(position);
    }

    private void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ReminderAddActivity openEditor(Intent intent) {
        return Robolectric.buildActivity(ReminderAddActivity.class, intent).setup().get();
    }

    private void save(ReminderAddActivity editor) {
        // The save action is the action_settings menu item; settle waits for the save request and
        // its follow-up work.
        shadowOf(editor).clickMenuItem(R.id.action_settings);
        TestApp.settle();
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void addWeeklyReminderListsItAndSetsTheAlarm() throws JSONException {
        RemindersActivity list = Robolectric.buildActivity(RemindersActivity.class).setup().get();
        // With no reminders the list shows emptyText; after the new row appears it is GONE.
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyText).getVisibility());
        list.findViewById(R.id.fab).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(ReminderAddActivity.class.getName(), started.getComponent().getClassName());

        ReminderAddActivity editor = openEditor(started);
        ((EditText) editor.findViewById(R.id.editTextName)).setText("Piano");
        ((Spinner) editor.findViewById(R.id.spinner2)).setSelection(2);
        // The spinner's item-selected callback is posted, so the looper is idled to apply repeat 2
        // before the day toggles are pressed.
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.toggleButton2).performClick();
        editor.findViewById(R.id.toggleButton4).performClick();
        save(editor);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        JSONObject data = stored().getJSONObject(0).getJSONObject("data");
        assertEquals("Piano", data.getString("name"));
        // Pressing toggleButton2 and toggleButton4 must leave repeatDay1 and repeatDay3 true and
        // the other five days false.
        assertEquals(2, data.getInt("repeat"));
        // The checked toggles, in their order, are the saved days.
        for (int i = 0; i < 7; i++)
            assertEquals("repeatDay" + i, i == 1 || i == 3, data.getBoolean("repeatDay" + i));

        // Hands the editor's OK result to the list the way the platform would, so the list reloads
        // and shows the new row.
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, new Intent());
        RecyclerView.ViewHolder holder = row(list, 0);
        assertEquals("Piano", ((TextView) holder.itemView.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.emptyText).getVisibility());
        // Storing the member cache set the next reminder as an alarm clock.
        assertEquals(stored().getJSONObject(0).getLong("start_date") * 1000,
                shadowOf(alarmManager()).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void editReminderSavesTheNewName() throws JSONException {
        seed("Dentist", tomorrowAt(10, 0), 0, 0, true);
        // The server-assigned id, compared after editing to show that the edit changed this
        // reminder instead of adding a second one.
        int id = stored().getJSONObject(0).getInt("id");
        RemindersActivity list = Robolectric.buildActivity(RemindersActivity.class).setup().get();
        // imageButton is a row's edit control; for a reminder that does not repeat it opens the
        // editor directly, with no dialog.
        row(list, 0).itemView.findViewById(R.id.imageButton).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();

        ReminderAddActivity editor = openEditor(started);
        assertEquals(editor.getString(R.string.nn549), editor.getSupportActionBar().getTitle().toString());
        EditText name = editor.findViewById(R.id.editTextName);
        assertEquals("Dentist", name.getText().toString());
        name.setText("Dentist at 11");
        save(editor);

        JSONArray reminders = stored();
        assertEquals(1, reminders.length());
        assertEquals(id, reminders.getJSONObject(0).getInt("id"));
        assertEquals("Dentist at 11", reminders.getJSONObject(0).getJSONObject("data").getString("name"));
    }

    @Test
    public void editOnlyThisOccurrenceOfARepeatedReminder() throws JSONException {
        seed("Swim", tomorrowAt(9, 0), 0, 1, true);
        RemindersActivity list = Robolectric.buildActivity(RemindersActivity.class).setup().get();
        row(list, 0).itemView.findViewById(R.id.imageButton).performClick();
        // For a repeating reminder the edit button asks first. The negative button edits this
        // occurrence only, and the editor gets a member extra whose getEditAll is false.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertFalse(new Gson().fromJson(started.getStringExtra("member"), ReminderItem.class).getEditAll());

        ReminderAddActivity editor = openEditor(started);
        ((EditText) editor.findViewById(R.id.editTextName)).setText("Swim late");
        save(editor);

        // The occurrence became a reminder of its own; the series goes on the day after.
        JSONArray reminders = stored();
        assertEquals(2, reminders.length());
        assertEquals("Swim late", reminders.getJSONObject(0).getJSONObject("data").getString("name"));
        // With repeat 1 the series moved one day on: tomorrow at 9:00 plus DAY, compared in
        // seconds.
        assertEquals((tomorrowAt(9, 0) + DAY) / 1000, reminders.getJSONObject(1).getLong("start_date"));
    }

    @Test
    public void removeReminder() throws JSONException {
        seed("Dentist", tomorrowAt(10, 0), 0, 0, true);
        RemindersActivity list = Robolectric.buildActivity(RemindersActivity.class).setup().get();
        // imageButton2 is a row's remove control; the positive button of its dialog confirms
        // removal.
        row(list, 0).itemView.findViewById(R.id.imageButton2).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        TestApp.settle();

        assertEquals(0, stored().length());
        // Removal empties the list's adapter as well as the server's data.
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.rmView)).getAdapter().getItemCount());
    }

    @Test
    public void removeThisThenAllOccurrencesOfARepeatedReminder() throws JSONException {
        long start = tomorrowAt(9, 0);
        seed("Swim", start, 0, 1, true);
        RemindersActivity list = Robolectric.buildActivity(RemindersActivity.class).setup().get();

        row(list, 0).itemView.findViewById(R.id.imageButton2).performClick();
        // On a repeating reminder the neutral button removes only the next occurrence, so the
        // series start moves one DAY later. The positive button later removes the whole series.
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        TestApp.settle();
        assertEquals((start + DAY) / 1000, stored().getJSONObject(0).getLong("start_date"));
        String shown = ((TextView) row(list, 0).itemView.findViewById(R.id.timeStart)).getText().toString();
        // The row's start text ends with the new date in the default short date format.
        assertTrue(shown, shown.endsWith(DateFormat.getDateInstance(DateFormat.SHORT).format(start + DAY)));

        row(list, 0).itemView.findViewById(R.id.imageButton2).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        TestApp.settle();
        assertEquals(0, stored().length());
    }

    @Test
    public void saveChecksNameTimesAndRepeatEnd() throws JSONException {
        // An Intent without a member extra opens an empty editor, whose save is refused for the
        // blank name with an error on the field.
        ReminderAddActivity editor = openEditor(new Intent());
        save(editor);
        EditText name = editor.findViewById(R.id.editTextName);
        assertEquals(editor.getString(R.string.nn528), name.getError().toString());

        long start = tomorrowAt(10, 0);
        Gson gson = new Gson();
        // end before start, start passed, repeat ending before the end: refused, nothing sent
        ReminderItem[] refused = {
                new ReminderItem(0, 0, kid, "A", false, start, start - HOUR, 0, 0, 1, false, false, false, false, false, false, false, 0, start + DAY, 25, true, true, false, true),
                new ReminderItem(0, 0, kid, "A", false, start - 2 * DAY, start - DAY, 0, 0, 1, false, false, false, false, false, false, false, 0, start + DAY, 25, true, true, false, true),
                new ReminderItem(0, 0, kid, "A", false, start, start + HOUR, 0, 1, 1, false, false, false, false, false, false, false, 0, start, 25, true, true, false, true)};
        // Matches refused by index. Each refusal shows its toast, keeps the editor open and sends
        // nothing, so the server still has no reminder afterward.
        int[] messages = {R.string.nn530, R.string.nn564, R.string.nn573};
        for (int i = 0; i < 3; i++) {
            editor = openEditor(new Intent().putExtra("member", gson.toJson(refused[i])));
            save(editor);
            assertEquals(editor.getString(messages[i]), ShadowToast.getTextOfLatestToast());
            assertFalse(editor.isFinishing());
        }
        assertEquals(0, stored().length());

        // The repeat end is not checked when the reminder does not repeat.
        ReminderItem once = new ReminderItem(0, 0, kid, "A", false, start, start + HOUR, 0, 0, 1, false, false, false, false, false, false, false, 0, start, 25, true, true, false, true);
        // Has the same repeat end as the third refused item, but repeat 0, so it saves, closes the
        // editor and reaches the server.
        editor = openEditor(new Intent().putExtra("member", gson.toJson(once)));
        save(editor);
        assertTrue(editor.isFinishing());
        assertEquals(1, stored().length());
    }

    @Test
    public void changingTheDateOfAMidnightReminderKeepsItsHour() {
        // The date picker works in UTC days; the day picked stays that day west of UTC too.
        TimeZone zone = TimeZone.getDefault();
        try {
            // In New York the picker's UTC midnight for day D is the evening of day D-1 local
            // time. Taking the local date of that value would move the reminder back a day, so the
            // shown date must stay D there too.
            for (String id : new String[] {"UTC", "America/New_York"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                // The day after tomorrow at 00:30 local time: so close to midnight that a zone
                // slip changes the date.
                long start = tomorrowAt(0, 30) + DAY;
                ReminderItem item = new ReminderItem(0, 0, kid, "Late", false, start, start + HOUR, 0, 0, 1, false, false, false, false, false, false, false, 0, start + DAY, 25, true, true, false, true);
                ReminderAddActivity editor = openEditor(new Intent().putExtra("member", new Gson().toJson(item)));

                editor.findViewById(R.id.editTextStartDate).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // The date picker is taken as the first fragment of the editor's fragment manager.
                DialogFragment picker = (DialogFragment) editor.getSupportFragmentManager().getFragments().get(0);
                // Confirms without picking another day, so the date shown must equal the original
                // start's date.
                picker.getDialog().findViewById(com.google.android.material.R.id.confirm_button).performClick();
                shadowOf(Looper.getMainLooper()).idle();

                String shown = ((TextView) editor.findViewById(R.id.editTextStartDate)).getText().toString();
                assertEquals(id, DateFormat.getDateInstance(DateFormat.SHORT).format(start), shown);
            }
        } finally {
            // Restored in finally so a failed assertion does not leave New York as the zone for
            // later tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void alarmFiresNotifiesAndShowsTheReminderAndSetsTheNext() throws Exception {
        seed("Piano", System.currentTimeMillis() + 3 * HOUR, 0, 0, true);
        // Piano's alarmID, read from the showIntent of the alarm clock set by its seed, is later
        // compared with Dentist's.
        int piano = shadowOf(shadowOf(alarmManager()).peekNextScheduledAlarm().showIntent).getSavedIntent().getIntExtra("alarmID", 0);
        // Two seconds ahead, so Dentist becomes the earliest reminder and the test can wait for it
        // to be due.
        long start = System.currentTimeMillis() + 2000;
        seed("Dentist", start, 0, 0, true);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager()).peekNextScheduledAlarm();
        // The trigger is start cut to whole seconds; 1700000002345 ms would give 1700000002000.
        assertEquals(start / 1000 * 1000, alarm.triggerAtTime);
        // The alarm clock's tap shows this reminder, not the one set before.
        int dentist = shadowOf(alarm.showIntent).getSavedIntent().getIntExtra("alarmID", 0);
        assertTrue(dentist != piano && dentist != 0);

        // Sleeps until 100 ms past start so the reminder is due when the alarm is fired by hand.
        Thread.sleep(start - System.currentTimeMillis() + 100);
        shadowOf(alarmManager()).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder notification is looked up under id 202, and again under the same id after
        // the second alarm.
        Notification n = shadowOf(nm).getNotification(202);
        assertEquals("Dentist", n.extras.getString(Notification.EXTRA_TITLE));

        // Firing also starts ReminderShowActivity from the application context.
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReminderShowActivity.class.getName(), shown.getComponent().getClassName());
        ReminderShowActivity show = Robolectric.buildActivity(ReminderShowActivity.class, shown).setup().get();
        assertEquals("Dentist", ((TextView) show.findViewById(R.id.reminder_name)).getText().toString());
        DateFormat t = DateFormat.getTimeInstance(DateFormat.SHORT);
        // startsWith, because the time text may continue after the start time.
        assertTrue(((TextView) show.findViewById(R.id.reminder_time)).getText().toString().startsWith(t.format(start)));
        ((Button) show.findViewById(R.id.btn_close)).performClick();
        assertTrue(show.isFinishing());

        // The next reminder still ahead is the next alarm.
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarmManager()).peekNextScheduledAlarm();
        // Once Dentist has passed, the alarm set next belongs to Piano.
        assertEquals(piano, shadowOf(next.showIntent).getSavedIntent().getIntExtra("alarmID", 0));
        // When it fires, its notification opens that reminder, not the one notified before.
        shadowOf(alarmManager()).fireAlarm(next);
        shadowOf(Looper.getMainLooper()).idle();
        Notification later = shadowOf(nm).getNotification(202);
        // The new notification under the same id carries Piano's alarmID in its fullScreenIntent,
        // not Dentist's.
        assertEquals(piano, shadowOf(later.fullScreenIntent).getSavedIntent().getIntExtra("alarmID", 0));
    }

    @Test
    public void alarmIsTheFirstReminderStillAheadThatRemindsMe() throws JSONException {
        long now = System.currentTimeMillis();
        // Not me has remindMyself false, and Too late uses remind 7; the final assertions show
        // that neither of them becomes the alarm.
        seed("Not me", now + 2 * HOUR, 0, 0, false);
        seed("Too late", now + 3 * HOUR, 7, 0, true);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Mine is stored while exact alarms are refused, so no alarm is set for it at this point.
        seed("Mine", now + 4 * HOUR, 4, 0, true);
        // Without the exact-alarm grant nothing is set.
        assertNull(shadowOf(alarmManager()).peekNextScheduledAlarm());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        seed("Later", now + 5 * HOUR, 0, 0, true);
        // Storing Later picks again from all the kid's reminders and sets exactly one alarm.
        assertEquals(1, shadowOf(alarmManager()).getScheduledAlarms().size());
        // The alarm is Mine's start cut to seconds, less one hour: with now at 10:00:00.500, that
        // is 14:00:00.000 minus one hour, so 13:00:00.000.
        assertEquals((now + 4 * HOUR) / 1000 * 1000 - HOUR, shadowOf(alarmManager()).peekNextScheduledAlarm().triggerAtTime);
    }
}
