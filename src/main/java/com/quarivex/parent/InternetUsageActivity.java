package com.quarivex.parent;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows per-day counts of a member's site, search or YouTube log for one device, read from the
 * member's sync cache. It has two spinners: log type and device.
 */
public class InternetUsageActivity extends AppCompatActivity {

    MenuItem actionHelp;
    RelativeLayout contextHelp;
    LinearLayout llayout;
    private Spinner dropdown;
    private RecyclerView recyclerView;
    private TextView textView;
    private TextView textView2;
    private DateFormat dateFormat;

    private Integer memberId;

    private ApplicationItem badApp;
    private SparseArray<ApplicationItem> appsDict;
    private Integer currentView;
    private Integer currentDevice;

    private JSONObject jsonObject;

    private HashMap<Integer, String> spinnerMap;
    private List<LogDateCountItem> logDates;

    private List<Device> DeviceList;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_usage);

        final Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        contextHelp = findViewById(R.id.contextHelpLayout);

        badApp = new ApplicationItem(0, "", false, "", false);

        recyclerView = findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

        textView = findViewById(R.id.textView1);
        textView2 = findViewById(R.id.textView2);
        llayout = findViewById(R.id.linearLayout);

        dropdown = findViewById(R.id.spinner1);
        spinnerMap = new HashMap<>();
        spinnerMap.put(0, getString(R.string.nn438));
        spinnerMap.put(1, getString(R.string.nn439));
        spinnerMap.put(2, getString(R.string.nn440));
        String[] items = new String[]{getString(R.string.nn438),
                getString(R.string.nn439),
                getString(R.string.nn440)};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(adapter);

        // The saved log type is used directly as a spinner position and switch case, so it must be
        // 0, 1 or 2.
        currentView = SharedPrefManager.getInstance(getApplicationContext()).getInternetUsageType();

        dropdown.setSelection(currentView);

        // renderView runs only from this listener and the device listener. Both the type and the
        // device must be set before a list can appear.
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View convertView, final int position, final long id) {
                currentView = position;

        SharedPrefManager.getInstance(getApplicationContext()).setInternetUsageType(currentView);
                            renderView();
                            }

        @Override
        public void onNothingSelected(final AdapterView<?> parentView) {
                }

                            });
            }


    /**
     * Rebuilds the list of date rows for the current type and device. Rows are built from scratch
     * on each call, so an earlier selection leaves nothing behind.
     */
    private void renderView() {

        logDates = new ArrayList<>();
        long max_progress = 0;

        try {

            //get current view JsonArray
            JSONObject target = new JSONObject();

            switch (currentView) {
                case 0:
                    target = jsonObject.getJSONObject("site_log");
                    break;
                case 1:
                    target = jsonObject.getJSONObject("search_log");
                    break;
                case 2:
                    target = jsonObject.getJSONObject("yt_log");
                    break;
            }

            // Logs are grouped per device under the key "dev" plus the device id. A device with no
            // key gives an empty list, not an error.
            if (target.has("dev" + currentDevice)) {
                JSONArray viewArray = target.getJSONArray("dev" + currentDevice);


                for (int i = 0; i < viewArray.length(); i++) {
                    JSONObject obj = viewArray.getJSONObject(i);

                    // Search and YouTube entries always count. Site entries count only if their
                    // app_id is in appsDict; unknown ids map to badApp, whose id 0 marks "not
                    // found". Registered app ids must therefore be nonzero.
                    if ((currentView > 0) || (appsDict.get(obj.getInt("app_id"), badApp).getId() != 0)) { //only show search/YouTube logs or site logs of a registered App

                        // A new date row starts only when the entry's date differs from the last
                        // row's date. Entries must arrive ordered by time; otherwise one date can
                        // appear in more than one row.
                        if ((logDates.size() == 0)
                                || (!logDates.get(logDates.size() - 1).getCaption().equals(dateFormat.format(new Date(obj.getLong("time_start") * 1000))))) {
                            // time_start is in seconds and Date takes milliseconds. For example,
                            // 60 s becomes 60000 ms.
                            logDates.add(new LogDateCountItem(dateFormat.format(new Date(obj.getLong("time_start") * 1000)),
                                    obj.getLong("time_start") * 1000 - 1));



                        } else {
                            logDates.get(logDates.size() - 1).incrementItemsTotal();

                        }

                        // Tracks the largest per-day count so that progress can be scaled against
                        // the busiest day.
                        if (logDates.get(logDates.size() - 1).getItemsTotal() > max_progress) {
                            max_progress = logDates.get(logDates.size() - 1).getItemsTotal();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (logDates.size() > 0) {

            //calculate progress %
            for (int i = 0; i < logDates.size(); i++) {
                // Progress is a percentage of the busiest day. For example, 3 items against a
                // maximum of 4 gives 75. This runs only when at least one row exists, so
                // max_progress is at least that row's count.
                logDates.get(i).setProgress((int) Math.ceil(100.0 * logDates.get(i).getItemsTotal() / max_progress));
            }

            LogDateItemsAdapter adapter = new LogDateItemsAdapter(this, logDates, currentView);
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

    }


    @Override
    public void onResume() {
        super.onResume();

        // Asks for the PIN again when PIN auth is on, a PIN is set and more than 300000 ms (5
        // minutes) have passed since the last check. Otherwise the stamp is refreshed, so every
        // resume within the window extends it.
        if (SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag() && !SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals("") && (new Date().getTime() > SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp() + 300000)) {
            Intent i = new Intent(this, PINCheckActivity.class);
            i.putExtra("callerActivity", this.getClass().getSimpleName());
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else {
            SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp(new Date().getTime());
        }

        // The help panel always starts closed on resume, and its menu icon is reset to match.
        contextHelp.setVisibility(View.GONE);
        if (actionHelp != null) {
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        }

        memberId = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();

        // Devices and apps are reloaded from the sync cache on every resume. A null cache leaves
        // both empty, which shows the "no devices" text.
        String syncCache = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(memberId);

        DeviceList = new ArrayList<>();

        appsDict = new SparseArray<>();


        if (syncCache != null) {
            try {
                jsonObject = new JSONObject(syncCache);
                JSONArray dev_ary = jsonObject.getJSONArray("devices");
                for (int i = 0; i < dev_ary.length(); i++) {
                    JSONObject devsJsonObject = dev_ary.getJSONObject(i);
                    // Each device is bound to the member whose cache it came from.
                    DeviceList.add(new Device(devsJsonObject.getInt("id"), memberId, devsJsonObject.getString("name"), devsJsonObject.getInt("gps_enabled")));
                }

                JSONArray apps_ary = jsonObject.getJSONArray("apps");

                for (int i = 0; i < apps_ary.length(); i++) {
                    JSONObject obj = apps_ary.getJSONObject(i);
                    // Apps are keyed by id for the registered-app lookup in renderView.
                    appsDict.put(obj.getInt("id"), new ApplicationItem(obj.getInt("id"), obj.getString("name"), false, obj.getString("avatar"), obj.getInt("is_new") == 1));
                }



            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //Devices spinner
        if (DeviceList.size() == 0) {
            textView2.setVisibility(View.VISIBLE);
            llayout.setVisibility(View.GONE);

        } else {

            textView2.setVisibility(View.GONE);
            llayout.setVisibility(View.VISIBLE);

            String[] deviceItems = new String[DeviceList.size()];

            for (int i = 0; i < DeviceList.size(); i++) {
                deviceItems[i] = DeviceList.get(i).getName();
            }

            // From here on, dropdown refers to the device spinner. The type spinner keeps the
            // listener set in onCreate.
            dropdown = findViewById(R.id.spinner2);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, deviceItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dropdown.setAdapter(adapter);


            if (DeviceList.size() > 0) {
                currentDevice = SharedPrefManager.getInstance(getApplicationContext()).getAppUsageDevice();
                int position = 0;

                for (int i = 0; i < DeviceList.size(); i++) {


                    // If the saved device is not in the list, position stays 0 and the first
                    // device is used.
                    if (DeviceList.get(i).getId() == currentDevice) {
                        position = i;
                    }
                }

                // Position 0 means either "saved device is first" or "not found". In both cases
                // the first device's id is stored, so the saved device always exists in the list
                // afterwards.
                if (position == 0) {
                    SharedPrefManager.getInstance(getApplicationContext()).setAppUsageDevice(DeviceList.get(position).getId());
                }

                dropdown.setSelection(position);


            }

            dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent, final View convertView, final int position, final long id) {

                    // The device id is stored before rendering, so the detail screen reads the
                    // same device.
                    currentDevice = DeviceList.get(position).getId();
                    SharedPrefManager.getInstance(getApplicationContext()).setAppUsageDevice(currentDevice);
                    renderView();
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parentView) {
                }

            });

        }


    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.menu_help, menu);
        ((TextView) findViewById(R.id.contextHelpTitle)).setText(R.string.ht25);
        ((TextView) findViewById(R.id.contextHelpContent)).setText(R.string.ht26);

        ((Button) findViewById(R.id.btn_help_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuItem mi = menu.findItem(R.id.action_help);
                onOptionsItemSelected(mi);
            }
        });

        actionHelp = menu.findItem(R.id.action_help);

        final MenuItem menuItemSupport = menu.findItem(R.id.action_support);
        // These items use action views, which do not route clicks to onOptionsItemSelected on
        // their own.
        menuItemSupport.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItemSupport);
            }
        });

        final MenuItem menuItemHelp = menu.findItem(R.id.action_help);
        menuItemHelp.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItemHelp);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_support:
                Intent intent = new Intent(this, SupportActivity.class);
                startActivity(intent);
                break;
            // Toggles the help panel and swaps the icon between help and close.
            case R.id.action_help:

                if (contextHelp.getVisibility() == View.VISIBLE) {
                    contextHelp.setVisibility(View.GONE);
                    item.setIcon(R.drawable.baseline_help_outline_24);
                } else {
                    contextHelp.setVisibility(View.VISIBLE);
                    item.setIcon(R.drawable.baseline_close_24);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open help panel before it leaves the screen.
        if (contextHelp.getVisibility() == View.VISIBLE) {
            contextHelp.setVisibility(View.GONE);
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        } else {
            super.onBackPressed();
        }
    }


}
