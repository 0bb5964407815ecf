/*
 * Lists each single usage session of one app within a saved date range on one device. It reads the
 * Gson-serialized range and app plus the device from SharedPrefManager, and goes back to
 * AppUsageActivity when either serialized value is missing. It scans the member's cached "app_log"
 * entries for that device and keeps those that start inside the range with a matching app_id,
 * converting start and end to milliseconds for LogAppDateAdapter. The help overlay, menu routing,
 * back key and PIN recheck work as in AppUsageAppLog.
 */
package com.quarivex.parent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUsageDetailsLog extends AppCompatActivity {
    private Integer memberId;
    private Integer currentDevice;
    private LogDateItem logDateItem;
    /**
     * Selected app read from preferences. Only its app_id and name are used here.
     */
    private LogAppItem logAppItem;
    /**
     * One entry per matching log record, in log order and not merged.
     */
    private List<LogAppDateItem> logAppDates;

    private RecyclerView recyclerView;
    RelativeLayout contextHelp;
    MenuItem actionHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_usage_details_log);
        Toolbar my_toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        my_toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(my_toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        contextHelp = (RelativeLayout) findViewById(R.id.contextHelpLayout);

        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Same handover as the range screen. Each return keeps onCreate from going on with a null
        // item.
        String json = SharedPrefManager.getInstance(getApplicationContext()).getAppUsageDate();
        currentDevice = SharedPrefManager.getInstance(getApplicationContext()).getAppUsageDevice();
        if (json == null || json.isEmpty()) {
            startActivity(new Intent(this, AppUsageActivity.class));
            finish();
            return;
        } else {
            Gson gson = new Gson();
            logDateItem = gson.fromJson(json, LogDateItem.class);
        }

        // Second required value. Both must be present before the title can combine the range
        // caption and the app name.
        json = SharedPrefManager.getInstance(getApplicationContext()).getAppUsageApp();
        if (json == null || json.isEmpty()) {
            startActivity(new Intent(this, AppUsageActivity.class));
            finish();
            return;
        } else {
            Gson gson = new Gson();
            logAppItem = gson.fromJson(json, LogAppItem.class);
        }

        memberId = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();
        actionBar.setTitle(getString(R.string.title_activity_app_usage_details_log)+ ": " + logDateItem.getCaption() + " -> " + logAppItem.getName());

        String jsonCache = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(memberId);

        // Any JSON error, such as a missing key, device array or field, is only logged and leaves
        // the list without an adapter.
        try {
            JSONObject jsonObject = new JSONObject(jsonCache);
            JSONObject appLog = jsonObject.getJSONObject("app_log");

            // Device entries sit under "dev" followed by the device number.
            JSONArray appLogItems = appLog.getJSONArray("dev" + currentDevice);

            logAppDates = new ArrayList<>();
            for (int i = 0; i < appLogItems.length(); i++) {
                JSONObject obj = appLogItems.getJSONObject(i);

                // Exclusive range bounds apply to the start time times 1000, and app_id must match
                // exactly. Ids are not checked against the app list here.
                if ((obj.getLong("time_start") * 1000 > logDateItem.getTimeFrom()) &&
                        (obj.getLong("time_start") * 1000 < logDateItem.getTimeTo()) &&
                        (obj.getInt("app_id") == logAppItem.getApp_id())
                ) {


                    // Both timestamps are multiplied by 1000 before going to the adapter.
                    logAppDates.add(
                            new LogAppDateItem(
                                    obj.getLong("time_start") * 1000,
                                    obj.getLong("time_end") * 1000
                            )
                    );
                }

            }

            LogAppDateAdapter adapter = new LogAppDateAdapter(this, logAppDates);
            recyclerView.setAdapter(adapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Same overlay wiring as on the summary screen, with this screen's help texts.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        TextView contextTitle;
        TextView contextContent;
        contextTitle = (TextView) findViewById(R.id.contextHelpTitle);
        contextTitle.setText(R.string.ht23);
        contextContent = (TextView) findViewById(R.id.contextHelpContent);
        contextContent.setText(R.string.ht24);
        Button btn_help_close = (Button) findViewById(R.id.btn_help_close);
        btn_help_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing reuses the help toggle, so the icon resets with the panel.
                MenuItem item = menu.findItem(R.id.action_help);
                onOptionsItemSelected(item);
            }
        });

        // Kept so back and onResume can reset the icon. It is null before this runs.
        actionHelp = menu.findItem(R.id.action_help);

        final MenuItem supportItem = menu.findItem(R.id.action_support);
        supportItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(supportItem);
            }
        });

        final MenuItem helpItem = menu.findItem(R.id.action_help);
        helpItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(helpItem);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();
        switch (id) {

            case R.id.action_help:

                // The icon follows the overlay: close while it is shown, help while it is hidden.
                if(contextHelp.getVisibility()==View.VISIBLE){
                    contextHelp.setVisibility(View.GONE);
                    item.setIcon(R.drawable.baseline_help_outline_24);
                }else{
                    contextHelp.setVisibility(View.VISIBLE);
                    item.setIcon(R.drawable.baseline_close_24);
                }

                return true;

            // Falls through to the superclass handler after SupportActivity starts.
            case R.id.action_support:
                intent = new Intent(this, SupportActivity.class);
                startActivity(intent);

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // An open overlay takes the back press before the activity does.
        if(contextHelp.getVisibility()==View.VISIBLE){
            contextHelp.setVisibility(View.GONE);
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume(){

        super.onResume();
        // Same five-minute (300000 ms) PIN rule. A successful resume refreshes the stamp.
        if ((SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag()) && (!SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals(""))
                && (new Date().getTime() > SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp() + (5 * 60 * 1000))) {
            Intent intent = new Intent(this, PINCheckActivity.class);
            intent.putExtra("callerActivity", this.getClass().getSimpleName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }else{
            SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp((new Date()).getTime());
        }


        // The overlay starts hidden on every resume.
        contextHelp.setVisibility(View.GONE);

        if(actionHelp != null){
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        }

    }
}
