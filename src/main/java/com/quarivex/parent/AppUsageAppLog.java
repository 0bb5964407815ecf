/*
 * Shows per-app usage totals for one saved date range and one device of the last selected member.
 * onCreate reads the range (a Gson-serialized LogDateItem) and the device from SharedPrefManager.
 * It builds an id-to-app map from the "apps" array of the member's cached sync JSON. It then sums
 * time_end minus time_start over the device's "app_log" entries that start inside the range,
 * scales each total to 0–100 against the largest, and hands the list, sorted in reverse order, to
 * LogAppAdapter. The menu, back key and onResume share contextHelp and actionHelp to toggle a help
 * overlay, and onResume also rechecks the PIN.
 */
package com.quarivex.parent;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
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
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUsageAppLog extends AppCompatActivity {
    /**
     * Parsed member sync cache. It stays an empty JSONObject when the cache is null or fails to
     * parse, and then the "app_log" lookup below throws.
     */
    private JSONObject jsonObject;
    private Integer memberId;
    private Integer currentDevice;
    private LogDateItem logDateItem;
    /**
     * Accumulated usage per app, keyed by app id. Only apps present in appsDict get an entry.
     */
    private SparseArray<LogAppItem> logApps;
    /**
     * App id to ApplicationItem, built from the cache's "apps" array.
     */
    private SparseArray<ApplicationItem> appsDict;
    /**
     * Sentinel with app_id 0 that logApps.get returns when an app has no entry yet.
     */
    private LogAppItem emptyLogAppItem;
    /**
     * Sentinel with id 0 that appsDict.get returns for unknown app ids. Log entries for those ids
     * are skipped.
     */
    private ApplicationItem badApp;
    private RecyclerView recyclerView;
    /**
     * Help overlay that the action_help item toggles. The back key and onResume hide it.
     */
    RelativeLayout contextHelp;
    TextView textView;
    /**
     * Help item kept so onBackPressed and onResume can reset its icon. It is null until
     * onCreateOptionsMenu runs.
     */
    MenuItem actionHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_usage_app_log);
        Toolbar my_toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        my_toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(my_toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        contextHelp = (RelativeLayout) findViewById(R.id.contextHelpLayout);

        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The range and device arrive through preferences. Without a range the screen goes to
        // AppUsageActivity and finishes, and the return stops onCreate before logDateItem is used.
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

        memberId = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();
        actionBar.setTitle(getString(R.string.title_activity_app_usage_app_log) + ": " + logDateItem.getCaption());


        String jsonCache = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(memberId);
        appsDict = new SparseArray<>();
        // The sentinels are created before parsing so the lookups below can use them as defaults
        // even when there is no cache.
        badApp = new ApplicationItem(0, "", false, "",false);
        emptyLogAppItem = new LogAppItem(0, "", "", 0L);

        jsonObject = new JSONObject();
        // A parse error is only logged, so appsDict may hold just the apps read before the bad
        // entry.
        if (jsonCache != null) {
            try {
                jsonObject = new JSONObject(jsonCache);
                JSONArray apps = jsonObject.getJSONArray("apps");
                for (int i = 0; i < apps.length(); i++) {
                    JSONObject obj = apps.getJSONObject(i);

                    // is_new is stored as an integer, and only 1 counts as new. Every app starts
                    // with its flag set to false.
                    appsDict.put(obj.getInt("id"),
                            new ApplicationItem(
                                    obj.getInt("id"),
                                    obj.getString("name"),
                                    false,
                                    obj.getString("avatar"),
                                    obj.getInt("is_new")==1
                            )
                    );

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            JSONObject appLog = jsonObject.getJSONObject("app_log");

            logApps = new SparseArray<>();

            // Log entries are grouped per device under keys such as "dev3" for device 3.
            JSONArray appLogItems = appLog.getJSONArray("dev" + currentDevice);

            // Largest per-app total seen so far. It becomes the 100% mark for the progress values.
            long maxProgressValue = 0L;
            for (int i = 0; i < appLogItems.length(); i++) {
                JSONObject obj = appLogItems.getJSONObject(i);

                // Log start times are multiplied by 1000 before being compared with the range
                // bounds. Both bounds are exclusive. Example: time_start 1000 becomes 1000000 and
                // counts only if timeFrom < 1000000 < timeTo.
                if ((obj.getLong("time_start") * 1000 > logDateItem.getTimeFrom()) &&
                        (obj.getLong("time_start") * 1000 < logDateItem.getTimeTo())
                ) {


                    ApplicationItem currentApp = appsDict.get(obj.getInt("app_id"), badApp);
                    if(currentApp.getId()!=0) {

                        // The first entry for an app creates its LogAppItem with that entry's
                        // duration, and later entries add their durations to the stored item in
                        // place. Durations are time_end minus time_start, without the *1000
                        // scaling.
                        LogAppItem currentLogAppItem = logApps.get(obj.getInt("app_id"), emptyLogAppItem);
                        if(currentLogAppItem.getApp_id()==0){
                            currentLogAppItem = new LogAppItem(
                                    obj.getInt("app_id"),
                                    currentApp.getName(),
                                    currentApp.getAvatar(),
                                    (obj.getLong("time_end") - obj.getLong("time_start"))
                            );
                        }else{
                            currentLogAppItem.setTimeframe(
                                    currentLogAppItem.getTimeframe() + (obj.getLong("time_end") - obj.getLong("time_start"))
                            );
                        }

                        // The check runs on running totals, so after the loop it holds the largest
                        // final total.
                        if(currentLogAppItem.getTimeframe() > maxProgressValue){
                            maxProgressValue = currentLogAppItem.getTimeframe();
                        }
                        // The put is needed for a newly created item. For an existing item it
                        // stores the same object again.
                        logApps.put(obj.getInt("app_id"),currentLogAppItem);
                    }
                }

            }

            for (int i = 0; i < logApps.size(); i++) {
                int appID = logApps.keyAt(i);
                // Guards the division below when every total is zero or less.
                if(maxProgressValue==0){
                    logApps.get(appID).setProgress(0);
                }else {
                    // The integer division runs before Math.ceil, so the result is already
                    // truncated. Example: totals 50 and 150 give 50*100/150 = 33 and 100.
                    logApps.get(appID).setProgress((int) Math.ceil((logApps.get(appID).getTimeframe() * 100 / maxProgressValue)));
                }
            }

            List<LogAppItem> sortedLogApps = new ArrayList<>();
            for (int i = 0; i < logApps.size(); i++) {
                sortedLogApps.add(logApps.valueAt(i));
            }
            // Orders the rows by the reverse of LogAppItem's natural ordering.
            Collections.sort(sortedLogApps, Collections.reverseOrder());

            LogAppAdapter adapter = new LogAppAdapter(this, sortedLogApps);
            recyclerView.setAdapter(adapter);

        } catch (JSONException e) {
            // A missing "app_log" object, device key or entry field ends up here, and the list
            // gets no adapter.
            e.printStackTrace();
        }



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Fills the shared help overlay with this screen's texts. It routes the close button and
        // the action views of both items into onOptionsItemSelected, so taps on those custom views
        // reach the same switch.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        TextView contextTitle;
        TextView contextContent;
        contextTitle = (TextView) findViewById(R.id.contextHelpTitle);
        contextTitle.setText(R.string.ht21);
        contextContent = (TextView) findViewById(R.id.contextHelpContent);
        contextContent.setText(R.string.ht22);
        Button btn_help_close = (Button) findViewById(R.id.btn_help_close);
        btn_help_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing reuses the help toggle, so the panel and the icon change together.
                MenuItem item = menu.findItem(R.id.action_help);
                onOptionsItemSelected(item);
            }
        });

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

                // Swaps the icon between help and close, keeping it in step with the overlay's
                // visibility.
                if(contextHelp.getVisibility()==View.VISIBLE){
                    contextHelp.setVisibility(View.GONE);
                    item.setIcon(R.drawable.baseline_help_outline_24);
                }else{
                    contextHelp.setVisibility(View.VISIBLE);
                    item.setIcon(R.drawable.baseline_close_24);
                }

                return true;

            // This case does not return, so after SupportActivity starts the item still goes on to
            // the superclass handler.
            case R.id.action_support:
                intent = new Intent(this, SupportActivity.class);
                startActivity(intent);

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open overlay and only leaves the screen when the overlay is hidden.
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
        // Opens PINCheckActivity when PIN auth is on, a PIN is set and more than 5 minutes (300000
        // ms) have passed since the last stamp. Otherwise the stamp is refreshed, so the five
        // minutes count from the latest resume.
        if ((SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag()) && (!SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals(""))
                && (new Date().getTime() > SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp() + (5 * 60 * 1000))) {
            Intent intent = new Intent(this, PINCheckActivity.class);
            intent.putExtra("callerActivity", this.getClass().getSimpleName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }else{
            SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp((new Date()).getTime());
        }

        // The overlay is always hidden after a resume. actionHelp is null until the menu exists,
        // hence the check.
        contextHelp.setVisibility(View.GONE);

        if(actionHelp != null){
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        }
    }
}
