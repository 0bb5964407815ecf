/*
 * Resolves which alarm fired and matches it by id against the alarms array in that member's cached
 * sync JSON. The ids come from the intent's alarmID and memberID extras or, when alarmID is
 * absent, from the next alarm stored in SharedPrefManager. A matching record supplies the
 * notification title and the start and end times shown as its text. An unmatched or unreadable
 * record skips only the notification. Whenever both ids are nonzero, ReminderShowActivity is then
 * started and MyAlarmManager reschedules, in that order.
 */
package com.quarivex.parent;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.DateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives alarm broadcasts. It shows a reminder notification for the alarm found in the member's
 * cached sync data, opens ReminderShowActivity directly and sets the next alarm.
 */
public class Alarm extends BroadcastReceiver{

    /**
     * Replaced on every receive with a lock whose tag includes the current millisecond; each lock
     * ends through its acquire timeout.
     */
    private PowerManager.WakeLock screenWakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        screenWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "com.quarivex.parent:wake.lock." + System.currentTimeMillis());
        // The 5000 ms timeout bounds how long the device is kept awake for this broadcast.
        screenWakeLock.acquire(5000);

        int alarm_id = intent.getIntExtra("alarmID",0);
        int member_id = intent.getIntExtra("memberID",0);

        // A missing alarmID extra reads as 0; then both ids come from the stored next alarm,
        // overriding any memberID extra.
        if (alarm_id == 0) {
            alarm_id = SharedPrefManager.getInstance(context).getNextAlarmId();
            member_id = SharedPrefManager.getInstance(context).getNextAlarmMemberId();
        }

        // Zero in either id means no alarm could be resolved, so nothing past the wake lock runs.
        if (member_id != 0 && alarm_id != 0) {

            JSONObject alarm_data = null;

            String memberSyncCache = SharedPrefManager.getInstance(context).getMemberSyncCache(member_id);
            JSONObject sync;
            if (memberSyncCache != null) {
                try {
                    sync = new JSONObject(memberSyncCache);
                    if (sync.has("alarms")) {
                        JSONArray alarmsData = sync.getJSONArray("alarms");
                        // Linear scan where the first record with a matching id wins. A
                        // JSONException, such as a record without id, ends the scan with
                        // alarm_data still null.
                        for (int i = 0; i < alarmsData.length(); i++) {
                            JSONObject alarmRecord = alarmsData.getJSONObject(i);
                            if (alarmRecord.getInt("id") == alarm_id) {
                                alarm_data = alarmRecord;
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Without a matching record no notification is posted, but the activity launch and
            // rescheduling below still run.
            if (alarm_data != null) {
                try {
                    //Notification
                    JSONObject data = alarm_data.getJSONObject("data");

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

                    // The user-visible name of the channel.
                    CharSequence name = context.getString(R.string.nn589);
                    // The user-visible description of the channel.
                    String description = context.getString(R.string.nn590);
                    int importance = NotificationManager.IMPORTANCE_HIGH;

                    NotificationChannel mChannel = new NotificationChannel(context.getString(R.string.nn591), name, importance);
                    mChannel.setDescription(description);
                    // Called on every alarm with the same channel id; creating a channel that
                    // already exists does not reset settings the user changed on it.
                    notificationManager.createNotificationChannel(mChannel);

                    //Activity to open on click notification
                    Intent reminderShowActivityIntent = new Intent(context, ReminderShowActivity.class);
                    reminderShowActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    reminderShowActivityIntent.putExtra("alarmID", alarm_id);
                    reminderShowActivityIntent.putExtra("memberID", member_id);

                    // Below Android 10 (Q) the notification opens the activity only on tap and the
                    // extra is true; from Q on the same PendingIntent becomes a full-screen intent
                    // and the extra is false.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        reminderShowActivityIntent.putExtra("viewOnly", true);
                    }
                    else {
                        reminderShowActivityIntent.putExtra("viewOnly", false);
                    }

                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
                    // alarm, replacing its extras with the latest ids; FLAG_IMMUTABLE stops the
                    // sender from altering them.
                    PendingIntent alarmPendingIntent = PendingIntent.getActivity(
                            context,
                            0,
                            reminderShowActivityIntent,

                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    );

                    NotificationCompat.Builder alarmNotificationBuilder =
                            new NotificationCompat.Builder(context, context.getString(R.string.nn591))
                                    .setSmallIcon(R.drawable.ic_fcm_notification2)
                                    .setContentTitle(data.getString("name"))
                                    .setPriority(NotificationCompat.PRIORITY_MAX)
                                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                                    .setAutoCancel(true);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        alarmNotificationBuilder.setContentIntent(alarmPendingIntent);
                    }
                    else {
                        alarmNotificationBuilder
                                .setFullScreenIntent(alarmPendingIntent, true);
                    }

                    // алгоритм добавления подзаголовка в уведомление
                    DateFormat tfmt = DateFormat.getTimeInstance(DateFormat.SHORT);
                    DateFormat dfmt = DateFormat.getDateInstance(DateFormat.SHORT);
                    // start_date is in seconds, hence the scale to milliseconds; the length dEnd -
                    // dStart is added unscaled, so it is taken as milliseconds. Example:
                    // start_date 3600 gives 3,600,000 ms, and dStart 0 with dEnd 1,800,000 puts
                    // the end half an hour later.
                    Long d_start = alarm_data.getLong("start_date") * 1000; //millisec
                    Long d_duration = data.getLong("dEnd") - data.getLong("dStart");
                    Long d_end = d_start + d_duration;
                    // Equal short date strings mean start and end fall on the same day in the
                    // default time zone, so only the two times are shown; otherwise each time
                    // carries its date.
                    if (dfmt.format(d_start).equals(dfmt.format(d_end))) {
                        alarmNotificationBuilder
                                .setContentText(tfmt.format(d_start) + " - " + tfmt.format(d_end));
                    }
                    else {
                        alarmNotificationBuilder
                                .setContentText(tfmt.format(d_start) + " " + dfmt.format(d_start) + " - " + tfmt.format(d_end) + " " + dfmt.format(d_end));
                    }

                    if (notificationManager.areNotificationsEnabled()) {
                        // The fixed id 202 makes a newer alarm notification replace an older one
                        // still showing. With notifications disabled nothing is posted and no
                        // error is raised.
                        notificationManager.notify(202, alarmNotificationBuilder.build());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Started whether or not a notification was posted, with viewOnly true, so the
            // reminder screen appears even when the record was not found.
            Intent reminderIntent = new Intent(context, ReminderShowActivity.class);
            reminderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            reminderIntent.putExtra("alarmID", alarm_id);
            reminderIntent.putExtra("memberID", member_id);
            reminderIntent.putExtra("viewOnly", true);

            context.startActivity(reminderIntent);

            // The next reminder still ahead becomes the next alarm.
            new MyAlarmManager().setAlarms(context);
        }

    }
}
