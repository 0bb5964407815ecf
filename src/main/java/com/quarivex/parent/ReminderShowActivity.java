package com.quarivex.parent;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one reminder of a member's alarms: its name and its time range, as the Alarm
 * notification does. Without viewOnly it is the full-screen alarm, shown over the lock screen.
 */
public class ReminderShowActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getIntent().getBooleanExtra("viewOnly", true)) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        setContentView(R.layout.activity_reminder_show);

        int alarm_id = getIntent().getIntExtra("alarmID", 0);
        int member_id = getIntent().getIntExtra("memberID", 0);
        if (alarm_id == 0) {
            alarm_id = SharedPrefManager.getInstance(getApplicationContext()).getNextAlarmId();
            member_id = SharedPrefManager.getInstance(getApplicationContext()).getNextAlarmMemberId();
        }

        TextView tvName = findViewById(R.id.reminder_name);
        TextView tvTime = findViewById(R.id.reminder_time);
        Button btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String memberSyncCache = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(member_id);
        if (memberSyncCache == null)
            return;
        try {
            JSONArray alarmsData = new JSONObject(memberSyncCache).optJSONArray("alarms");
            for (int i = 0; alarmsData != null && i < alarmsData.length(); i++) {
                JSONObject alarmRecord = alarmsData.getJSONObject(i);
                if (alarmRecord.getInt("id") != alarm_id)
                    continue;

                JSONObject data = alarmRecord.getJSONObject("data");
                tvName.setText(data.getString("name"));

                DateFormat tfmt = DateFormat.getTimeInstance(DateFormat.SHORT);
                DateFormat dfmt = DateFormat.getDateInstance(DateFormat.SHORT);
                long d_start = alarmRecord.getLong("start_date") * 1000;
                long d_end = d_start + data.getLong("dEnd") - data.getLong("dStart");
                if (dfmt.format(d_start).equals(dfmt.format(d_end)))
                    tvTime.setText(tfmt.format(d_start) + " - " + tfmt.format(d_end));
                else
                    tvTime.setText(tfmt.format(d_start) + " " + dfmt.format(d_start) + " - " + tfmt.format(d_end) + " " + dfmt.format(d_end));
                break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
