/*
 * Shows a monitored member's app usage from cached sync JSON, with the PIN lock checked on resume.
 * onResume parses the cached JSON into device, app and weekly-report lists, fills three spinners
 * and restores the saved view. Selecting an item in the main spinner, or in a device or report
 * spinner, updates currentView, currentDevice or currentReport and calls renderView. renderView
 * either loads a report page into the WebView or builds a session list or a per-day list from the
 * "app_log" section for the current device. The options menu and back key show or hide a context
 * help panel.
 */
package com.quarivex.parent;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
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

public class AppUsageActivity extends AppCompatActivity {

    /**
     * Member whose cached sync JSON is read, taken from the last member ID saved in preferences.
     */
    private Integer memberId;
    /**
     * Device ID, not a spinner position. It forms the "dev" + ID key looked up in "app_log".
     */
    private Integer currentDevice;
    /**
     * Position in the main spinner: 0 is the session list, 1 is the per-day list, 2 is the weekly
     * report page.
     */
    private Integer currentView;
    /**
     * Index into WeeklyReportList for the report that view 2 loads.
     */
    private Integer currentReport;

    private List<Device> DeviceList;
    private List<LogDateItem> logDates;
    private List<WeeklyReport> WeeklyReportList;

    /**
     * Apps from the cached JSON, keyed by app ID so that log entries can look up their name and
     * avatar.
     */
    private SparseArray<ApplicationItem> appsDict;
    private ApplicationItem badApp;

    private RecyclerView recyclerView;
    /**
     * Parsed member JSON, kept so that renderView can read "app_log" again each time the selection
     * changes.
     */
    private JSONObject jsonObject;

    private Spinner dropdownMain;
    private Spinner dropdownSecond;
    private Spinner dropdownThird;

    private TextView textView;
    private TextView textView2;
    LinearLayout llayout;

    /**
     * Short locale date format. Its output is also the caption that groups log entries by day in
     * view 1.
     */
    private DateFormat dateFormat;

    /**
     * Maps each main spinner position to the label shown at that position.
     */
    private HashMap<Integer, String> spinnerMap;

    RelativeLayout contextHelp;
    MenuItem actionHelp;
    LogDateItem currentLogDate;
    WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_usage);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        contextHelp = findViewById(R.id.contextHelpLayout);

        // Placeholder returned for log entries whose app is unknown
        this.badApp = new ApplicationItem(0, "", false, "", false);


        recyclerView = findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Sets the default report index. The report and view state are reset again on every
        // onResume.
        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        currentReport = 0;

        textView = findViewById(R.id.textView1);
        textView2 = findViewById(R.id.textView2);
        llayout = findViewById(R.id.linearLayout);
        dropdownMain = (Spinner) findViewById(R.id.spinner1);
        dropdownSecond = (Spinner) findViewById(R.id.spinner2);
        dropdownThird = (Spinner) findViewById(R.id.spinner3);

        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is turned on for the weekly report pages loaded in renderView.
        webSettings.setJavaScriptEnabled(true);

    }


    @Override
    public void onResume(){
        super.onResume();

        // Opens the PIN screen only when PIN auth is on, a PIN is set, and more than 300000 ms
        // (five minutes) have passed since the last stamp. Otherwise it refreshes the stamp. The
        // stamp therefore moves only while the user stays unchallenged.
        if( SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag() && !SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals("")
                && new Date().getTime() > SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp() + 300000L ){
            Intent i = new Intent(this, PINCheckActivity.class);
            i.putExtra("callerActivity", this.getClass().getSimpleName());
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        else SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp( new Date().getTime() );

        // Each resume starts with the help panel closed. The icon is reset only once the menu has
        // been created and actionHelp is set.
        contextHelp.setVisibility(View.GONE);
        if( actionHelp != null ) actionHelp.setIcon(R.drawable.baseline_help_outline_24);

        this.memberId = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();
        String memberJson = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(this.memberId);

        // The lists are rebuilt on every resume, so data cached by another screen shows up after
        // returning here.
        this.DeviceList = new ArrayList<Device>();
        this.appsDict = new SparseArray<>();
        WeeklyReportList = new ArrayList<WeeklyReport>();
        Boolean isWRep = false;

        if (memberJson != null) {
            // If a JSONException occurs, parsing stops at that point and the lists keep what was
            // read before it. For example, if "apps" is missing, the devices are kept but appsDict
            // stays empty.
            try {
                jsonObject = new JSONObject( memberJson );
                JSONArray array = jsonObject.getJSONArray("devices");

                for (int i=0; i<array.length(); i++) {
                    JSONObject d = array.getJSONObject(i);
                    Device device = new Device(d.getInt("id"), this.memberId, d.getString("name"), d.getInt("gps_enabled"));

                    DeviceList.add(device);
                }

                JSONArray appsArray = jsonObject.getJSONArray("apps");

                for (int i=0; i<appsArray.length(); i++) {
                    JSONObject app = appsArray.getJSONObject(i);
                    // is_new is stored as true only when its value is exactly 1.
                    ApplicationItem apl = new ApplicationItem(app.getInt("id"), app.getString("name"), false, app.getString("avatar"), ( app.getInt("is_new")==1? true: false ));

                    this.appsDict.put(app.getInt("id"), apl);
                }

                // Weekly reports are optional. Their presence decides whether the main spinner
                // gets a third entry.
                if( jsonObject.has("weekly_rep") ){

                    isWRep = true;

                    JSONArray reportsArray = jsonObject.getJSONArray("weekly_rep");

                    for (int i=0; i<reportsArray.length(); i++) {
                        JSONObject k = reportsArray.getJSONObject(i);
                        WeeklyReport wrep = new WeeklyReport(k.getInt("id"), k.getString("name"));

                        WeeklyReportList.add(wrep);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }



        // In views 0 and 1 the position is taken as an index into DeviceList, which works because
        // the spinner is filled in list order. The chosen device ID is saved and the view is
        // redrawn.
        dropdownSecond.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int pos, long id) {

                if(currentView < 2){
                        Device d = DeviceList.get(pos);
                        currentDevice = d.getId();

                        SharedPrefManager.getInstance(getApplicationContext()).setAppUsageDevice(currentDevice);
                }
                else currentReport = pos;

                renderView();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });



        // Has the same handler as dropdownSecond. In view 2 the position selects the report
        // instead, and this spinner is the one shown there.
        dropdownThird.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int pos, long id) {

                if(currentView < 2){
                        Device d = DeviceList.get(pos);
                        currentDevice = d.getId();

                        SharedPrefManager.getInstance(getApplicationContext()).setAppUsageDevice(currentDevice);
                }
                else currentReport = pos;

                renderView();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });





        // Two fixed entries, plus one for weekly reports when "weekly_rep" was present.
        int spinerSize = 2;
        if( isWRep ){
            spinerSize++;
        }
        String[] renderData =  new String[spinerSize];
        spinnerMap = new HashMap<>();

        spinnerMap.put(0, getString(R.string.nn011));
        renderData[0] = getString(R.string.nn011);

        spinnerMap.put(1, getString(R.string.nn012));
        renderData[1] = getString(R.string.nn012);

        if( isWRep ){
            spinnerMap.put(2, getString(R.string.nn595));
            renderData[2] = getString(R.string.nn595);
        }

        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, renderData);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdownMain.setAdapter(arrayAdapter);



        // Names are copied in DeviceList order, so spinner position i always matches
        // DeviceList.get(i).
        String[] renderData2 = new String[DeviceList.size()];
        int k = 0;

        for(int i = 0; i < DeviceList.size(); i++) {
            renderData2[k++] = DeviceList.get(i).getName();
        }

        ArrayAdapter arrayAdapter2 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, renderData2);
        arrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdownSecond.setAdapter(arrayAdapter2);




        String[] renderData3 = new String[WeeklyReportList.size()];
        k = 0;

        for(int i = 0; i < WeeklyReportList.size(); i++) {
            renderData3[k++] = WeeklyReportList.get(i).getName();
        }

        ArrayAdapter arrayAdapter3 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, renderData3);
        arrayAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdownThird.setAdapter(arrayAdapter3);




        // Restores the last view chosen.
        currentView = SharedPrefManager.getInstance(getApplicationContext()).getAppUsageType();

        // Clamps a saved view that no longer exists. For example, a saved value of 2 with no
        // "weekly_rep" gives spinerSize 2, and 2 > 1 resets it to 0.
        if(currentView > spinerSize-1) currentView = 0;

        dropdownMain.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int pos, long id) {

                // Saves the chosen view so the next visit opens on it.
                currentView = pos;
                SharedPrefManager.getInstance(getApplicationContext()).setAppUsageType(currentView);

                if(currentView < 2){

                    // A member with no devices gets the text view in place of the content layout.
                    if( DeviceList.size() == 0 ){
                        textView2.setVisibility(View.VISIBLE);
                        llayout.setVisibility(View.GONE);
                    }

                    else {
                        textView2.setVisibility(View.GONE);
                        llayout.setVisibility(View.VISIBLE);

                        dropdownSecond.setVisibility(View.VISIBLE);
                        dropdownThird.setVisibility(View.GONE);

                        currentDevice = SharedPrefManager.getInstance(getApplicationContext()).getAppUsageDevice();

                        // Finds the list index of the saved device. If the saved device is not
                        // found, k stays 0 and the first device is used.
                        int k = 0;

                        for(int i=0; i<DeviceList.size(); i++){

                            if( DeviceList.get(i).getId() == currentDevice ) k = i;
                        }

                        // When the index is 0, the first device's ID is written back. This covers
                        // a saved ID that matched nothing.
                        if(k == 0) SharedPrefManager.getInstance(getApplicationContext()).setAppUsageDevice(DeviceList.get(k).getId());

                        // Points the device spinner at the restored device. Its listener then sets
                        // currentDevice from that position.
                        dropdownSecond.setSelection(k);
                    }
                }
                else {


                    if( WeeklyReportList.size() == 0 ){
                        textView2.setVisibility(View.VISIBLE);
                        llayout.setVisibility(View.GONE);
                    }
                    else {
                        textView2.setVisibility(View.GONE);
                        llayout.setVisibility(View.VISIBLE);

                        dropdownSecond.setVisibility(View.GONE);
                        dropdownThird.setVisibility(View.VISIBLE);

                        // Switching to the report view always starts at the first report.
                        currentReport = 0;
                        dropdownThird.setSelection(0);
                    }
                }

                renderView();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });




        // Applies the restored view through the main spinner, which runs the listener above and
        // renders the screen.
        dropdownMain.setSelection(currentView);


    }


    /**
     * Redraws the content area for currentView, using currentDevice or currentReport. JSON errors
     * are printed and leave the views as they were at that point.
     */
    private void renderView(){

        try {

            if(currentView == 2) {

                textView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);

                webView.setVisibility(View.VISIBLE);
                // The report URI has the app GUID appended directly, with no separator added here.
                webView.loadUrl(WeeklyReportList.get(currentReport).getUri() + SharedPrefManager.getInstance(getApplicationContext()).getGUID() );
            }
            else {

                textView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);

                webView.setVisibility(View.GONE);

                // With no parsed member data, only the text view is shown.
                if( jsonObject == null ){
                    textView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    return;
                }

                // Returns with the views as set just above when the JSON has no "app_log" at all.
                if (!jsonObject.has("app_log")) {
                    return;
                }


                JSONObject appLog = jsonObject.getJSONObject("app_log");

                // Logs are keyed per device as "dev" plus the ID, so device 17 reads "dev17".
                if (!appLog.has("dev" + currentDevice)) {
                    textView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    return;
                }

                if (currentView == 0) {

                    JSONArray appLogByDevice = appLog.getJSONArray("dev" + currentDevice);

                    List<AppLogItem> appLogItems = new ArrayList<AppLogItem>();

                    Long maxSessionTime = 0L;

                    for (int i = 0; i < appLogByDevice.length(); i++) {

                        JSONObject m = appLogByDevice.getJSONObject(i);
                        // App IDs not found in appsDict return badApp, whose ID is 0, so those
                        // entries are skipped below.
                        ApplicationItem appItem = this.appsDict.get(m.getInt("app_id"), this.badApp);

                        if (appItem.getId() != 0) {
                            // Log times are in seconds and are multiplied by 1000 to get the
                            // millisecond values used with Date.
                            appLogItems.add(new AppLogItem(m.getInt("app_id"), appItem.getName(), appItem.getAvatar(), m.getLong("time_start") * 1000, m.getLong("time_end") * 1000));

                            // The longest session is tracked in seconds, from the raw values, and
                            // passed to the adapter together with the items.
                            if (maxSessionTime < (m.getLong("time_end") - m.getLong("time_start")))
                                maxSessionTime = (m.getLong("time_end") - m.getLong("time_start"));
                        }

                        // Stops after 50 accepted entries. Skipped unknown apps do not count
                        // toward the limit.
                        if (appLogItems.size() == 50) break;
                    }

                    AppLogAdapter appLogAdapter = new AppLogAdapter(this, appLogItems, maxSessionTime);

                    recyclerView.setAdapter(appLogAdapter);
                } else {
                    // Builds one row per run of consecutive entries that fall on the same
                    // formatted date. A date that comes back after a different date starts a new
                    // row.
                    logDates = new ArrayList<LogDateItem>();

                    JSONArray appLogByDevice = appLog.getJSONArray("dev" + currentDevice);


                    Long maxTimeTotal = 0L;

                    for (int i = 0; i < appLogByDevice.length(); i++) {
                        JSONObject m = appLogByDevice.getJSONObject(i);
                        ApplicationItem appItem = this.appsDict.get(m.getInt("app_id"), this.badApp);

                        if (appItem.getId() == 0) continue;

                        // A new row starts when there is no row yet or the entry's date caption
                        // differs from the last row's. The range is widened by 1 ms on each side
                        // of the entry.
                        if (logDates.size() == 0 || !logDates.get(logDates.size() - 1).getCaption().equals(dateFormat.format(new Date(m.getLong("time_start") * 1000)))) {
                            logDates.add(new LogDateItem(dateFormat.format(new Date(m.getLong("time_start") * 1000)), m.getLong("time_start") * 1000 - 1, m.getLong("time_end") * 1000 + 1));
                        } else {
                            // Merging moves the row's start to this entry's start minus 1 ms and
                            // adds the entry's length in milliseconds to the row's total.
                            logDates.get(logDates.size() - 1).setTimeFrom(m.getLong("time_start") * 1000 - 1);
                            logDates.get(logDates.size() - 1).incrementTimeTotal(m.getLong("time_end") * 1000 - m.getLong("time_start") * 1000);
                        }

                        // Tracks the largest daily total so that the bars can be scaled against
                        // it.
                        if (logDates.get(logDates.size() - 1).getTimeTotal() > maxTimeTotal)
                            maxTimeTotal = logDates.get(logDates.size() - 1).getTimeTotal();
                    }

                    for (int i = 0; i < logDates.size(); i++) {
                        // The long division truncates before Math.ceil runs. A total of 1800000
                        // against a maximum of 3600000 gives 50, and 1000 against 3000 gives 33.
                        logDates.get(i).setProgress((int) Math.ceil((logDates.get(i).getTimeTotal() * 100) / maxTimeTotal));
                    }

                    LogDateAdapter logDateAdapter = new LogDateAdapter(this, logDates);

                    recyclerView.setAdapter(logDateAdapter);
                }

                // Reached only when a list adapter was set, so the list replaces the text view.
                recyclerView.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);

            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }



    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Fills the help panel with this screen's texts. The close button goes through
        // onOptionsItemSelected so that it toggles the panel the same way the menu item does.
        getMenuInflater().inflate(R.menu.menu_help, menu);

        TextView textView = findViewById(R.id.contextHelpTitle);
        textView.setText(R.string.ht19);

        textView = findViewById(R.id.contextHelpContent);
        textView.setText(R.string.ht20);

        Button button = findViewById(R.id.btn_help_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MenuItem menuItem = menu.findItem(R.id.action_help);
                onOptionsItemSelected(menuItem);
            }
        });

        // Stored so that onResume and onBackPressed can reset the help icon.
        actionHelp = menu.findItem(R.id.action_help);

        MenuItem menuItem = menu.findItem(R.id.action_support);

        // Items with a custom action view do not route clicks to onOptionsItemSelected on their
        // own, so each action view forwards its click.
        menuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(menuItem);
            }
        });

        MenuItem menuItemHelp = menu.findItem(R.id.action_help);

        menuItemHelp.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(menuItemHelp);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_help) {

            // Toggles the help panel and switches the icon between help and close to match it.
            if(contextHelp.getVisibility() == View.VISIBLE){
                contextHelp.setVisibility(View.GONE);
                item.setIcon(R.drawable.baseline_help_outline_24);
            }
            else {
                contextHelp.setVisibility(View.VISIBLE);
                item.setIcon(R.drawable.baseline_close_24);
            }

            return true;
        }

        else if (id == R.id.action_support) {

            // After starting SupportActivity, control falls through so the superclass result is
            // returned.
            Intent intent = new Intent(this, SupportActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {

        // While help is open, back closes the panel instead of leaving the screen.
        if(contextHelp.getVisibility() == View.VISIBLE){
            contextHelp.setVisibility(View.GONE);
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        }
        else super.onBackPressed();
    }

}
