/*
 * Schedules at most one upcoming reminder from the cached alarms list. setAlarms cancels the alarm
 * held under request code 101, then walks the cached JSON array in order. It takes the first entry
 * whose reminder time is still ahead and whose remind flag matches isMyself. That entry's id and
 * member are saved to SharedPrefManager and set as extras on both the broadcast to Alarm and the
 * ReminderShowActivity intent given to the alarm clock.
 */
package com.quarivex.parent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAlarmManager {

    public void setAlarms(Context context) {
        Intent i, showIntent;
        PendingIntent pi, showPendingIntent;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long millisNow = Calendar.getInstance().getTimeInMillis();

        i = new Intent(context, Alarm.class);

        // UPDATE_CURRENT puts this reminder's extras into the PendingIntent that request code 101
        // already has.
        int PI_FLAG = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        pi = PendingIntent.getBroadcast(context, 101, i, PI_FLAG);

        try {
            // PendingIntent matching ignores extras, so this plain intent cancels any earlier
            // reminder under code 101; with no future match below, nothing stays scheduled.
            alarmManager.cancel(pi);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        String alarmsCache = SharedPrefManager.getInstance(context).getAlarmsCache();

        if (alarmsCache != null) {
            try {
                JSONArray alarms = new JSONArray(alarmsCache);

                if (alarms.length() > 0) {

                    for (int j = 0; j < alarms.length(); j++) {
                        JSONObject alarmObj = alarms.getJSONObject(j);
                        JSONObject alarmData = alarmObj.getJSONObject("data");

                        // start_date is in seconds.
                        long startMillis = alarmObj.getLong("start_date") * 1000;
                        boolean isMyself = alarmObj.getBoolean("isMyself");
                        int remindMinutes = 0;
                        // Codes 1 to 7 map to 5, 15, 30, 60, 120, 180 and 1440 minutes; any other
                        // value gives 0, so the reminder falls at the start time.
                        switch (alarmData.getInt("remind")) {
                            case 1:
                                remindMinutes = 5;
                                break;
                            case 2:
                                remindMinutes = 15;
                                break;
                            case 3:
                                remindMinutes = 30;
                                break;
                            case 4:
                                remindMinutes = 60;
                                break;
                            case 5:
                                remindMinutes = 120;
                                break;
                            case 6:
                                remindMinutes = 180;
                                break;
                            case 7:
                                remindMinutes = 1440;
                                break;
                        }

                        // Example: remind 4 gives 60 minutes, so the reminder comes 3,600,000 ms
                        // before start.
                        long reminderTime = startMillis - (remindMinutes * 60000);

                        if (reminderTime > millisNow) {

                            // The matching flag must be set: remindMyself for the user's own
                            // entries, remindOthers for the rest.
                            if ((isMyself && alarmData.getBoolean("remindMyself")) || ((!isMyself && alarmData.getBoolean("remindOthers")))) {

                                i = new Intent(context, Alarm.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                // These are written before the exact-alarm check below, so they
                                // change even when nothing ends up scheduled.
                                SharedPrefManager.getInstance(context).setNextAlarmId(alarmObj.getInt("id"));
                                SharedPrefManager.getInstance(context).setNextAlarmMemberId(alarmObj.getInt("target_member_id"));
                                SharedPrefManager.getInstance(context).setNextAlarmView(true);

                                i.putExtra("alarmID", alarmObj.getInt("id"));
                                i.putExtra("memberID", alarmObj.getInt("target_member_id"));
                                pi = PendingIntent.getBroadcast(context, 101, i, PI_FLAG);

                                showIntent = new Intent(context, ReminderShowActivity.class);
                                showIntent.putExtra("alarmID", alarmObj.getInt("id"));
                                showIntent.putExtra("memberID", alarmObj.getInt("target_member_id"));
                                showIntent.putExtra("viewOnly", true);

                                showPendingIntent = PendingIntent.getActivity(context, 101, showIntent, PI_FLAG);

                                // On Android 12 and later without exact-alarm permission, the
                                // method returns without scheduling.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                                    return;
                                }
                                // setAlarmClock fires pi at reminderTime; showPendingIntent is
                                // what the system opens from the alarm clock info.
                                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(reminderTime, showPendingIntent), pi);

                                // Stops at the first qualifying entry in array order, which is not
                                // necessarily the earliest one.
                                break;
                            }
                        } else continue;

                    }
                }
            } catch (JSONException e) {
                // A missing key or bad JSON ends the walk, and later entries are not examined.
                e.printStackTrace();
            }
        }

    }
}
