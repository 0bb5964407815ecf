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

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the single log entries of one date for the log type and device saved by
 * InternetUsageActivity.
 */
public class InternetUsageLog extends AppCompatActivity {

    MenuItem actionHelp;
    RelativeLayout contextHelp;
    TextView textView;
    private RecyclerView recyclerView;
    private LogDateCountItem logDateItem;
    private DateFormat dateFormat;

    private Integer memberId;
    private Integer currentView;
    private Integer currentDevice;

    private ApplicationItem badApp;
    private SparseArray<ApplicationItem> appsDict;

    private JSONObject jsonObject;

    private List<LogInternetItem> logEntities;
    private LogInternetItem emptyLogItem;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        memberId = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();
        currentDevice = SharedPrefManager.getInstance(getApplicationContext()).getAppUsageDevice();
        currentView = SharedPrefManager.getInstance(getApplicationContext()).getInternetUsageType();
        setContentView(R.layout.activity_app_usage_app_log);

        final Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        contextHelp = findViewById(R.id.contextHelpLayout);

        recyclerView = findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

        // The selected date row is stored as Gson JSON. If it is missing or parses to null, the
        // screen returns to the overview.
        String json = SharedPrefManager.getInstance(getApplicationContext()).getInternetUsageDate();
        if (json == null) {
            Intent intent = new Intent(this, InternetUsageActivity.class);
            startActivity(intent);
            finish();
            return;
        } else {
            logDateItem = new Gson().fromJson(json, LogDateCountItem.class);
        }
        if (logDateItem == null) {
            Intent intent = new Intent(this, InternetUsageActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // The title shows the log type name and the date caption. Type values outside 0..2 leave
        // the title unchanged.
        switch (currentView) {
            case 0:
                actionBar.setTitle(getString(R.string.nn438) + ": " + logDateItem.getCaption());
                break;
            case 1:
                actionBar.setTitle(getString(R.string.nn439) + ": " + logDateItem.getCaption());
                break;
            case 2:
                actionBar.setTitle(getString(R.string.nn440) + ": " + logDateItem.getCaption());
                break;
        }

        // The cache string is reused for the member sync cache after the date row has been read.
        json = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(memberId);

        appsDict = new SparseArray<>();
        badApp = new ApplicationItem(0, "", false, "", false);
        emptyLogItem = new LogInternetItem( "", "", 0L);

        jsonObject = new JSONObject();
        if (json != null) {
            try {

                jsonObject = new JSONObject(json);

                JSONArray apps_ary = jsonObject.getJSONArray("apps");

                for (int i = 0; i < apps_ary.length(); i++) {
                    JSONObject obj = apps_ary.getJSONObject(i);
                    appsDict.put(obj.getInt("id"), new ApplicationItem(obj.getInt("id"), obj.getString("name"), false, obj.getString("avatar"), obj.getInt("is_new") == 1));
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // If the current device has no key, getJSONArray throws. In that case no adapter is set
        // and the list stays empty.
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

            logEntities = new ArrayList<>();

            JSONArray viewArray = target.getJSONArray("dev" + currentDevice);

            for (int i = 0; i < viewArray.length(); i++) {
                JSONObject obj = viewArray.getJSONObject(i);

                // Entries are matched by formatted date text against the caption built on the
                // overview. Both screens must format with the same SHORT date style and locale, or
                // nothing matches.
                if (dateFormat.format(new Date(obj.getLong("time_start") * 1000)).equals(logDateItem.getCaption())) {

                    // Site entries need a registered app and carry its avatar. Search entries use
                    // the query text, and YouTube entries use the title.
                    switch (currentView) {
                        case 0:
                            ApplicationItem appItem = appsDict.get(obj.getInt("app_id"), badApp);
                            if (appItem.getId() != 0) { //only show registered App logs
                                // time_start is in seconds and is converted to milliseconds, as on
                                // the overview screen.
                                logEntities.add(new LogInternetItem(obj.getString("url"), appItem.getAvatar(), obj.getLong("time_start") * 1000));
                            }
                            break;
                        case 1:
                            logEntities.add(new LogInternetItem(obj.getString("query"), obj.getLong("time_start") * 1000));
                            break;
                        case 2:
                            logEntities.add(new LogInternetItem(obj.getString("title"), obj.getLong("time_start") * 1000));
                            break;
                    }
                }
            }
            LogInternetAdapter adapter = new LogInternetAdapter(this, logEntities, currentView);
            recyclerView.setAdapter(adapter);


        } catch (JSONException e) {
                e.printStackTrace();
            }

    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        TextView textView = findViewById(R.id.contextHelpTitle);
        TextView textView2 = findViewById(R.id.contextHelpContent);

        // Help text depends on the log type.
        switch (currentView) {

            case 0:
                textView.setText(R.string.ht29);
                textView2.setText(R.string.ht30);
                break;
            case 1:
                textView.setText(R.string.ht31);
                textView2.setText(R.string.ht32);
                break;
            case 2:
                textView.setText(R.string.ht27);
                textView2.setText(R.string.ht28);
                break;
        }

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

    @Override
    public void onResume() {
        super.onResume();

        // Same PIN rule as the overview: re-check after 300000 ms (5 minutes) without a check,
        // otherwise refresh the stamp.
        if (SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag() && !SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals("") && (new Date().getTime() > SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp() + 300000)) {
            Intent i = new Intent(this, PINCheckActivity.class);
            i.putExtra("callerActivity", this.getClass().getSimpleName());
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else {
            SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp(new Date().getTime());
        }

        contextHelp.setVisibility(View.GONE);
        if (actionHelp != null) {
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        }
    }


}
