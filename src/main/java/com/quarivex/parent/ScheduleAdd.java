/*
 * Shows a form for creating or editing one schedule that limits a chosen set of a member's apps: a
 * name, start and end times, weekdays, whether new apps are included, and which apps it covers.
 * onCreate fills the form from a ScheduleItem passed as JSON in the "member" extra, or from
 * defaults, and builds the app rows from the member's cached sync JSON. The pickers, day toggles
 * and switch write into the shared scheduleItem or flag fields and raise the edited flag. The save
 * action checks the form, builds a JSON payload and posts it through the Retrofit API. On success
 * it refreshes the member cache and returns the updated item as JSON in the "schedule" result
 * extra, while back navigation closes the help panel first and then asks before discarding
 * changes.
 */
package com.quarivex.parent;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScheduleAdd extends AppCompatActivity {
    /**
     * Rows shown in the recycler view, filled once in onCreate in display order; when saving, each
     * row's flag decides whether that app is sent as limited.
     */
    private List<ApplicationItem> appList;
    private RecyclerView recyclerView;
    private RelativeLayout loader;
    /**
     * True while a save request is in flight; showLoader sets it and hideLoader clears it, and the
     * save action returns early while it is set.
     */
    private boolean isLoading;
    /**
     * Working copy of the schedule; UI handlers write into it directly and it is serialized back
     * to the caller after a successful save.
     */
    private ScheduleItem scheduleItem;
    /**
     * Raised by picker, day-toggle and switch changes; handleBackButton also folds in row changes
     * and the name, then uses it to decide whether to ask before leaving.
     */
    private Boolean edited = false;
    /**
     * Mirrors the new-apps switch; read when the save payload is built to choose autolimit 1 or 0.
     */
    private Boolean flagLimitNewApps;
    /**
     * Help menu item kept for handleBackButton and onResume to reset its icon; it stays null until
     * onCreateOptionsMenu has run.
     */
    MenuItem actionHelp;
    /**
     * Help panel from the activity layout, shown and hidden by the help action and hidden again on
     * back and on resume.
     */
    RelativeLayout contextHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_add);
        // Create Toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected and goes through the
        // same unsaved-changes check as the back key.
        actionBar.setDisplayHomeAsUpEnabled(true);

        contextHelp = (RelativeLayout) findViewById(R.id.contextHelpLayout);

        // Close keyboard
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // schedule selected
        String scheduleJson = getIntent().getStringExtra("member");

        // With no schedule passed in, a blank one is built for the last selected member, with id
        // 0, an empty name, no days checked and an empty apps object.
        if (scheduleJson == null) {
            // get last selected user
            int lastSelectedId = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();

            // One flag per weekday, indexed by Calendar.DAY_OF_WEEK minus one, so index 0 is
            // Sunday and index 6 is Saturday; the toggle buttons below read and write it the same
            // way.
            List<Boolean> days = new ArrayList<>();
            days.add(false);
            days.add(false);
            days.add(false);
            days.add(false);
            days.add(false);
            days.add(false);
            days.add(false);

            scheduleItem = new ScheduleItem(0, lastSelectedId, "", true, days, 8, 14, 0, 0, new JSONObject(), true);
        }
        else {
            // Editing an existing schedule: the caller passes it as Gson JSON, the same form this
            // activity returns in its result.
            scheduleItem = new Gson().fromJson(scheduleJson, ScheduleItem.class);
        }

        // An id of 0 means the schedule has not been saved yet; the server's rcode replaces it
        // after the first successful save.
        if(scheduleItem.getId() == 0)
            actionBar.setTitle(getString(R.string.nn274));
        else
            actionBar.setTitle(getString(R.string.nn275));

        // Recyclerview
        appList = new ArrayList<>();
        recyclerView = findViewById(R.id.appView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Name
        EditText editName = findViewById(R.id.editTextName);
        editName.setText(scheduleItem.getName());

        // Time start
        TextView textView = findViewById(R.id.editTextStart);
        // Hours are shown unpadded and minutes are padded to two digits, so 8 and 5 give "8:05"
        // and 14 and 30 give "14:30"; the same formatting is repeated after each picker change.
        textView.setText(new StringBuilder().append(scheduleItem.gethStart()).append(":").append(scheduleItem.getmStart() < 10 ? "0" : "").append(scheduleItem.getmStart()).toString());
        textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Hide keyboard
                if(!b) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
        // Tapping the row opens a Material time picker seeded with the current start time; its
        // clock style follows the device's 24-hour setting.
        RelativeLayout rlStart = findViewById(R.id.rlStart);
        rlStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Time picker
                MaterialTimePicker picker = new MaterialTimePicker.Builder()
                        .setTimeFormat(DateFormat.is24HourFormat(ScheduleAdd.this) ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H)
                        .setHour(scheduleItem.gethStart())
                        .setMinute(scheduleItem.getmStart())
                        .build();
                picker.addOnPositiveButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the positive button writes back, so cancelling the picker leaves
                        // scheduleItem and edited unchanged.
                        scheduleItem.sethStart(picker.getHour());
                        scheduleItem.setmStart(picker.getMinute());

                        TextView textView = findViewById(R.id.editTextStart);
                        textView.setText(new StringBuilder().append(picker.getHour()).append(":").append(picker.getMinute() < 10 ? "0" : "").append(picker.getMinute()).toString());

                        // flag activity for changes
                        edited = true;
                    }
                });
                picker.show(getSupportFragmentManager(), null);
            }
        });


        // Time end
        TextView timeView = findViewById(R.id.editTextEnd);
        timeView.setText(new StringBuilder().append(scheduleItem.gethEnd()).append(":").append(scheduleItem.getmEnd() < 10 ? "0" : "").append(scheduleItem.getmEnd()).toString());
        RelativeLayout rlEnd = findViewById(R.id.rlEnd);
        // Same flow as the start row, writing the end hour and minute instead.
        rlEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Time picker
                MaterialTimePicker picker = new MaterialTimePicker.Builder()
                        .setTimeFormat(DateFormat.is24HourFormat(ScheduleAdd.this) ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H)
                        .setHour(scheduleItem.gethEnd())
                        .setMinute(scheduleItem.getmEnd())
                        .build();
                picker.addOnPositiveButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        scheduleItem.sethEnd(picker.getHour());
                        scheduleItem.setmEnd(picker.getMinute());

                        TextView textView = findViewById(R.id.editTextEnd);
                        textView.setText(new StringBuilder().append(picker.getHour()).append(":").append(picker.getMinute() < 10 ? "0" : "").append(picker.getMinute()).toString());

                        // flag activity for changes
                        edited = true;
                    }
                });
                picker.show(getSupportFragmentManager(), null);

            }
        });

        // Days
        MaterialButtonToggleGroup toggleDays = findViewById(R.id.toggleButton);
        // The calendar is moved to the locale's first day of the current week and then advanced
        // one day per button. Button 1 therefore shows the locale's first weekday: with Monday
        // first, button 1 is Monday and reads index 1, and button 7 is Sunday and reads index 0.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.DAY_OF_WEEK, today.getFirstDayOfWeek());

        String day1Str = (today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
        Button first = findViewById(R.id.toggleButton1);
        // Labels are cut to two characters, so "Mon" becomes "Mo"; names of two characters or
        // fewer stay as they are.
        first.setText(day1Str.length() > 2 ? day1Str.substring(0, 2) : day1Str);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one gives this button's
        // index in the days list.
        if (scheduleItem.getDays().get(today.get(Calendar.DAY_OF_WEEK) - 1)) {
            toggleDays.check(R.id.toggleButton1);
        }
        else {
            toggleDays.uncheck(R.id.toggleButton1);
        }
        // Adding a day wraps across the week, so the day after Saturday reports Sunday and maps to
        // index 0.
        today.add(Calendar.DATE, 1);
        String day2Str = (today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
        Button second = findViewById(R.id.toggleButton2);
        second.setText((day2Str.length() > 2 ? day2Str.substring(0, 2) : day2Str));
        if (scheduleItem.getDays().get(today.get(Calendar.DAY_OF_WEEK) - 1)) {
            toggleDays.check(R.id.toggleButton2);
        }
        else {
            toggleDays.uncheck(R.id.toggleButton2);
        }
        today.add(Calendar.DATE, 1);
        String day3Str = (today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
        Button third = findViewById(R.id.toggleButton3);
        third.setText((day3Str.length() > 2 ? day3Str.substring(0, 2) : day3Str));
        if (scheduleItem.getDays().get(today.get(Calendar.DAY_OF_WEEK) - 1)) {
            toggleDays.check(R.id.toggleButton3);
        }
        else {
            toggleDays.uncheck(R.id.toggleButton3);
        }
        today.add(Calendar.DATE, 1);
        String day4Str = (today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
        Button fourth = findViewById(R.id.toggleButton4);
        fourth.setText( (day4Str.length() > 2 ? day4Str.substring(0, 2) : day4Str));
        if (scheduleItem.getDays().get(today.get(Calendar.DAY_OF_WEEK) - 1)) {
            toggleDays.check(R.id.toggleButton4);
        }
        else {
            toggleDays.uncheck(R.id.toggleButton4);
        }
        today.add(Calendar.DATE, 1);
        String day5Str = (today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
        Button fifth = findViewById(R.id.toggleButton5);
        fifth.setText((day5Str.length() > 2 ? day5Str.substring(0, 2) : day5Str));
        if (scheduleItem.getDays().get(today.get(Calendar.DAY_OF_WEEK) - 1)) {
            toggleDays.check(R.id.toggleButton5);
        }
        else {
            toggleDays.uncheck(R.id.toggleButton5);
        }
        today.add(Calendar.DATE, 1);
        String day6Str = (today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
        Button sixth = findViewById(R.id.toggleButton6);
        sixth.setText((day6Str.length() > 2 ? day6Str.substring(0, 2) : day6Str));
        if (scheduleItem.getDays().get(today.get(Calendar.DAY_OF_WEEK) - 1)) {
            toggleDays.check(R.id.toggleButton6);
        }
        else {
            toggleDays.uncheck(R.id.toggleButton6);
        }
        today.add(Calendar.DATE, 1);
        String day7Str = (today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
        Button seventh = findViewById(R.id.toggleButton7);
        seventh.setText( (day7Str.length() > 2 ? day7Str.substring(0, 2) : day7Str));
        if (scheduleItem.getDays().get(today.get(Calendar.DAY_OF_WEEK) - 1)) {
            toggleDays.check(R.id.toggleButton7);
        }
        else {
            toggleDays.uncheck(R.id.toggleButton7);
        }
        // flag activity for changes
        toggleDays.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener(){
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup materialButtonToggleGroup, int i, boolean b) {
                // Registered after the initial check and uncheck calls, so loading the stored days
                // does not mark the form as edited.
                edited = true;
            }
        });

        // get app limited list
        String memberApps = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(scheduleItem.getMemberId());

        // Switch
        MaterialSwitch flagLimitNewAppsSwitch = findViewById(R.id.switch2);
        // Set state
        if (scheduleItem.getAutoInclude()) {
            flagLimitNewAppsSwitch.setChecked(true);
            flagLimitNewApps = true;
        }
        else {
            flagLimitNewAppsSwitch.setChecked(false);
            flagLimitNewApps = false;
        }
        // Toggle next limited apps
        flagLimitNewAppsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only the local flag changes here; scheduleItem's auto-include value is updated
                // when the schedule is saved.
                flagLimitNewApps = b;
                edited = true;
            }
        });

        // The member's cached sync JSON supplies the app list; without a cache entry no rows are
        // added and the empty-state text is shown.
        if(memberApps != null) {
            try {
                // Expects an "apps" array of objects with id, name, avatar and is_new, plus an
                // "app_blocker" object. A missing key throws JSONException, which leaves appList
                // as filled so far and no adapter set.
                JSONObject jsonApps = new JSONObject(memberApps);
                JSONArray appsArray = jsonApps.getJSONArray("apps");
                // Keys in the schedule's apps object take the form "app" + id, and they decide
                // which rows start checked.
                JSONObject scheduleApps = scheduleItem.getApps();
                // Collects the ids of apps that have a blocker rule; it is handed to the adapter
                // together with the rows.
                List<Integer> appsLimitedList = new ArrayList<>();

                JSONObject appBlocker = jsonApps.getJSONObject("app_blocker");
                JSONObject rulesApps;
                // Without an "apps" entry the rules object is empty, so the first pass adds
                // nothing.
                if (appBlocker.has("apps")) {
                    rulesApps = appBlocker.getJSONObject("apps");
                }
                else {
                    rulesApps = new JSONObject();
                }
                // Sort by priority applications
                for (int offset = 0; offset < appsArray.length(); offset++) {
                    // First of three passes over the same array: apps with a blocker rule come
                    // first, in array order, and are checked if this schedule already holds them.
                    // For example, ids 3, 5 and 7 with a rule for 5 and the schedule holding 7 are
                    // listed as 5, 7, 3.
                    JSONObject jsonApp = appsArray.getJSONObject(offset);
                    // add prioritized apps
                    if(rulesApps.has("app" + jsonApp.getInt("id"))) {
                        appsLimitedList.add(jsonApp.getInt("id"));
                        appList.add(new ApplicationItem(
                                jsonApp.getInt("id"),
                                jsonApp.getString("name"),
                                scheduleApps.has("app" + jsonApp.getInt("id")),
                                jsonApp.getString("avatar"),
                                jsonApp.getInt("is_new") == 1));
                    }
                }
                // Second pass: apps with no rule that this schedule already holds, always shown
                // checked.
                for (int offset = 0; offset < appsArray.length(); offset++) {
                    JSONObject jsonApp = appsArray.getJSONObject(offset);
                    // add checked before
                    if(!rulesApps.has("app" + jsonApp.getInt("id")) && scheduleApps.has("app" + jsonApp.getInt("id"))) {
                        appList.add(new ApplicationItem(
                                jsonApp.getInt("id"),
                                jsonApp.getString("name"),
                                true,
                                jsonApp.getString("avatar"),
                                jsonApp.getInt("is_new") == 1));
                    }
                }
                // Last pass: apps with neither a rule nor a schedule entry, so they start
                // unchecked. The three conditions never overlap, so each array entry yields
                // exactly one row.
                for (int offset = 0; offset < appsArray.length(); offset++) {
                    JSONObject jsonApp = appsArray.getJSONObject(offset);
                    // list the rest of apps
                    if(!rulesApps.has("app" + jsonApp.getInt("id")) && !scheduleApps.has("app" + jsonApp.getInt("id"))) {
                        appList.add(new ApplicationItem(
                                jsonApp.getInt("id"),
                                jsonApp.getString("name"),
                                scheduleApps.has("app" + jsonApp.getInt("id")),
                                jsonApp.getString("avatar"),
                                jsonApp.getInt("is_new") == 1));
                    }
                }

                ApplicationAdapter myAdapter = new ApplicationAdapter(ScheduleAdd.this, appList, false, true, appsLimitedList);
                recyclerView.setAdapter(myAdapter);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The empty-state text shows only when no row was added, which covers both a missing cache
        // and a parse failure before the first row.
        final TextView emptyText = findViewById(R.id.textView6);
        // check if list is not empty
        if (appList.size() > 0) {
            emptyText.setVisibility(View.GONE);
        }
        else {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);

        TextView helpTitle = findViewById(R.id.contextHelpTitle);
        helpTitle.setText(R.string.ht39);
        TextView helpContent = (TextView) findViewById(R.id.contextHelpContent);
        helpContent.setText(R.string.ht40);

        // The close button routes through onOptionsItemSelected with the help item, so it hides
        // the panel and resets the icon the same way the menu action does.
        Button helpCloseBtn = (Button) findViewById(R.id.btn_help_close);
        helpCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MenuItem menuHelp = menu.findItem(R.id.action_help);
                onOptionsItemSelected(menuHelp);
            }
        });

        // Stored in a field for handleBackButton and onResume.
        actionHelp = menu.findItem(R.id.action_help);

        final MenuItem menuItem = menu.findItem(R.id.action_support);

        // A menu item with a custom action view does not deliver its clicks to
        // onOptionsItemSelected by itself, so the view's listener forwards them.
        View actionView = menuItem.getActionView();
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem);
            }
        });

        final MenuItem itemHelp = menu.findItem(R.id.action_help);

        View actionViewHelp = itemHelp.getActionView();
        actionViewHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(itemHelp);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow shares the back-key logic, including the unsaved-changes prompt.
            case android.R.id.home:
                handleBackButton();
                return true;
            case R.id.action_help:
                // The help action toggles the panel and swaps the item's icon between help and
                // close.
                if (contextHelp.getVisibility() == View.VISIBLE) {
                    contextHelp.setVisibility(View.GONE);
                    item.setIcon(R.drawable.baseline_help_outline_24);
                }
                else {
                    contextHelp.setVisibility(View.VISIBLE);
                    item.setIcon(R.drawable.baseline_close_24);
                }
                return true;
            // break leads to the superclass call at the end of the method.
            case R.id.action_support:
                Intent startSupportIntent = new Intent(this, SupportActivity.class);
                startActivity(startSupportIntent);
                break;
            // Save action: each failed check returns false before any request is sent.
            case R.id.action_settings:
                // Form JSON object
                JSONObject appScheduleNewItem = new JSONObject();
                // Check if name is not empty
                EditText name = findViewById(R.id.editTextName);
                // A blank or whitespace-only name is rejected, but a valid name is saved as typed,
                // untrimmed.
                if (name.getText().toString().trim().isEmpty()) {
                    name.setError(getString(R.string.nn133));
                    name.requestFocus();
                    return false;
                }

                // Check if at least one day checked
                boolean daysChecked = false;
                // Name
                try {
                    appScheduleNewItem.put("name", name.getText().toString());
                    // scheduleItem is updated step by step alongside the payload; if a later check
                    // returns false, the earlier updates stay in place.
                    scheduleItem.setName(name.getText().toString());

                    // Start time
                    appScheduleNewItem.put("h_start", scheduleItem.gethStart());
                    appScheduleNewItem.put("m_start", scheduleItem.getmStart());

                    // Days
                    final JSONArray daysItems = new JSONArray();
                    // Two forms of the same days: daysItems holds 1 or 0 for the server, and
                    // daysList holds booleans for scheduleItem, both indexed by DAY_OF_WEEK minus
                    // one.
                    List<Boolean> daysList = new ArrayList<>();
                    Calendar today = Calendar.getInstance();
                    // Walks the buttons in the same week order as onCreate, so each button maps
                    // back to the weekday it was labelled with.
                    today.set(Calendar.DAY_OF_WEEK, today.getFirstDayOfWeek());
                    // Loop for local schedule list
                    for (int i = 0; i < 7; i++) {
                        daysList.add(false);
                    }
                    final MaterialButtonToggleGroup toggleButton = (MaterialButtonToggleGroup) findViewById(R.id.toggleButton);
                    List<Integer> checkedDays = toggleButton.getCheckedButtonIds();
                    // JSONArray.put at an index pads any gap with nulls, but by the seventh button
                    // every index from 0 to 6 has been written, leaving seven numbers in
                    // Sunday-to-Saturday order.
                    daysItems.put(today.get(Calendar.DAY_OF_WEEK) - 1, checkedDays.contains(R.id.toggleButton1) ? 1 : 0);
                    // The first button sets daysChecked outright; each later button can only turn
                    // it true, which gives an OR across all seven.
                    daysChecked = checkedDays.contains(R.id.toggleButton1) ? true : false;
                    daysList.set(today.get(Calendar.DAY_OF_WEEK) - 1, checkedDays.contains(R.id.toggleButton1));

                    today.add(Calendar.DATE, 1);
                    daysItems.put(today.get(Calendar.DAY_OF_WEEK) - 1, checkedDays.contains(R.id.toggleButton2) ? 1 : 0);
                    daysChecked = checkedDays.contains(R.id.toggleButton2) ? true : daysChecked;
                    daysList.set(today.get(Calendar.DAY_OF_WEEK) - 1, checkedDays.contains(R.id.toggleButton2));

                    today.add(Calendar.DATE, 1);
                    daysItems.put(today.get(Calendar.DAY_OF_WEEK) - 1, checkedDays.contains(R.id.toggleButton3) ? 1 : 0);
                    daysChecked = checkedDays.contains(R.id.toggleButton3) ? true : daysChecked;
                    daysList.set(today.get(Calendar.DAY_OF_WEEK) - 1, checkedDays.contains(R.id.toggleButton3));

                    today.add(Calendar.DATE, 1);
                    daysItems.put(today.get(Calendar.DAY_OF_WEEK) - 1, checkedDays.contains(R.id.toggleButton4) ? 1 : 0);
                    daysChecked = checkedDays.contains(R.id.toggleButton4) ? true : daysChecked;
                    daysList.set(today.get(Calendar.DAY_OF_WEEK) - 1, checkedDays.contains(R.id.toggleButton4));

                    today.add(Calendar.DATE, 1);
                    daysItems.put(today.get(Calendar.DAY_OF_WEEK) - 1, checkedDays.contains(R.id.toggleButton5) ? 1 : 0);
                    daysChecked = checkedDays.contains(R.id.toggleButton5) ? true : daysChecked;
                    daysList.set(today.get(Calendar.DAY_OF_WEEK) - 1, checkedDays.contains(R.id.toggleButton5));

                    today.add(Calendar.DATE, 1);
                    daysItems.put(today.get(Calendar.DAY_OF_WEEK) - 1, checkedDays.contains(R.id.toggleButton6) ? 1 : 0);
                    daysChecked = checkedDays.contains(R.id.toggleButton6) ? true : daysChecked;
                    daysList.set(today.get(Calendar.DAY_OF_WEEK) - 1, checkedDays.contains(R.id.toggleButton6));

                    today.add(Calendar.DATE, 1);
                    daysItems.put(today.get(Calendar.DAY_OF_WEEK) - 1, checkedDays.contains(R.id.toggleButton7) ? 1 : 0);
                    daysChecked = checkedDays.contains(R.id.toggleButton7) ? true : daysChecked;
                    daysList.set(today.get(Calendar.DAY_OF_WEEK) - 1, checkedDays.contains(R.id.toggleButton7));

                    // With no day selected, a toast is shown and nothing is sent.
                    if(!daysChecked) {
                        Toast.makeText(getApplicationContext(), getString(R.string.nn487), Toast.LENGTH_LONG).show();
                        return false;
                    }
                    appScheduleNewItem.put("days", daysItems);
                    scheduleItem.setDays(daysList);

                    // Applications
                    final JSONArray appItems = new JSONArray();
                    JSONObject appObj = new JSONObject();
                    // Each row whose flag is set becomes a limited app: its id goes into the
                    // payload array, and an "app" + id key goes into the schedule's apps object.
                    for (int i = 0; i < appList.size(); i++) {
                        if(appList.get(i).getFlag()) {
                            appItems.put(appList.get(i).getId());
                            appObj.put("app" + appList.get(i).getId(), true);
                        }
                    }

                    // At least one app must be selected.
                    if(appItems.length() == 0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.nn337), Toast.LENGTH_LONG).show();
                        return false;
                    }

                    appScheduleNewItem.put("limited_apps", appItems);
                    scheduleItem.setApps(appObj);

                    // Limit new apps
                    if(flagLimitNewApps) {
                        // The server receives autolimit as 1 or 0, while scheduleItem keeps a
                        // boolean.
                        appScheduleNewItem.put("autolimit", 1);
                        scheduleItem.setAutoInclude(true);
                    }
                    else {
                        appScheduleNewItem.put("autolimit", 0);
                        scheduleItem.setAutoInclude(false);
                    }

                } catch (JSONException e) {
                    // A JSONException here is only logged; the method carries on with whatever the
                    // payload holds at that point.
                    e.printStackTrace();
                }

                // End time
                try {
                    // The end time is added in its own try block, after all the checks have
                    // passed.
                    appScheduleNewItem.put("h_end", scheduleItem.gethEnd());
                    appScheduleNewItem.put("m_end", scheduleItem.getmEnd());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Skip if a request is already running
                if(isLoading) return false;

                // Save schedule on the server
                showLoader();
                // showLoader has just set isLoading, so another tap before the reply arrives is
                // dropped. The request carries the device GUID, the member id, the schedule id (0
                // while unsaved), the payload as a JSON string and today's date as yyyy-MM-dd;
                // Locale.US keeps that date in ASCII digits.
                Call<ResponseBody> call = RetrofitClient.getInstance().getApi().shSave(SharedPrefManager.getInstance(getApplicationContext()).getGUID(),
                        scheduleItem.getMemberId(),
                        scheduleItem.getId(),
                        appScheduleNewItem.toString(),
                        new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime()));

                // Retrofit on Android delivers both callbacks on the main thread, so they can
                // update views and finish the activity directly.
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // hide loader
                        hideLoader();

                        // Only HTTP 200 is handled further; any other status just hides the
                        // loader.
                        if (response.code() == 200) {

                            String responseData;
                            try {
                                // Reading the body can throw IOException, which shows the same
                                // generic error toast as a failed request.
                                responseData = response.body().string();
                                if(responseData != null) {
                                    try {
                                        JSONObject responseObj = new JSONObject(responseData);
                                        // return code
                                        int returnCode = responseObj.getInt("code");
                                        // A code of 0 in the body is an error, and its message is
                                        // shown; any other code counts as success.
                                        if(returnCode == 0) {
                                            // Error
                                            Toast.makeText(getApplicationContext(), responseObj.getString("message"), Toast.LENGTH_LONG).show();
                                        }
                                        else {
                                            // The server's fresh sync_member JSON replaces the
                                            // member cache, which is the same cache onCreate reads
                                            // the app list from.
                                            SharedPrefManager.getInstance(getApplicationContext()).setMemberSyncCache(scheduleItem.getMemberId(), responseObj.getJSONObject("sync_member").toString());

                                            // rcode becomes the schedule id, so a new schedule is
                                            // returned with its server id.
                                            scheduleItem.setId(responseObj.getInt("rcode"));

                                            // close activity
                                            Intent intent = new Intent();
                                            // The caller receives the updated item as Gson JSON in
                                            // the "schedule" extra, together with RESULT_OK.
                                            intent.putExtra("schedule", new Gson().toJson(scheduleItem));
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (IOException e) {
                                Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    // A transport failure shows the same toast as a body read error.
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // hide loader
                        hideLoader();
                        // error
                        Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
                    }
                });
                break;
            default:
                break;
        }
        // Reached by the support, save and unknown items; for these the superclass result is
        // returned instead of true.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the progress bar on first use and marks a request as running.
     */
    private void showLoader() {
        if(loader == null)
            loader = findViewById(R.id.indeterminateBar);
        loader.setVisibility(View.VISIBLE);
        isLoading = true;
    }

    /**
     * Expects showLoader to have run first, since that is the only place loader is assigned.
     */
    private void hideLoader() {
        isLoading = false;
        loader.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Routes the hardware back key through the same checks as the up arrow.
        handleBackButton();
    }

    public void handleBackButton() {
        // close context help if opened
        if (contextHelp.getVisibility() == View.VISIBLE) {
            contextHelp.setVisibility(View.GONE);
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
            return;
        }

        // flag activity for changes
        for (int i = 0; i < appList.size(); i++ ) {
            // App checkbox changes are tracked by the rows themselves, so they are folded into
            // edited only here.
            if (appList.get(i).getChanged()) edited = true;
        }
        // check name
        if(!edited) {
            // The name field has no listener, so it is compared with the stored name only at this
            // point.
            EditText name = findViewById(R.id.editTextName);
            if(!scheduleItem.getName().equals(name.getText().toString())) {
                edited = true;
            }
        }

        // Confirming the dialog discards the changes, while declining it leaves the user on the
        // form.
        if (edited) {
            // Show dialog if data changed
            new AlertDialog.Builder(ScheduleAdd.this)
                    .setTitle(getString(R.string.nn340))
                    .setMessage(getString(R.string.nn341))
                    .setIcon(R.drawable.baseline_warning_24)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton){
                            applyBackPressed();
                        }})
                    .setNegativeButton(android.R.string.no, null).show();
        }
        else {
            applyBackPressed();
        }
    }

    public void applyBackPressed() {
        // Calls the superclass directly, so the override above is bypassed and the activity
        // actually closes.
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The PIN screen opens when PIN auth is on, a PIN is set, and more than 5 * 60 * 1000 =
        // 300000 ms (five minutes) have passed since the stored stamp. Otherwise the stamp is
        // refreshed, so each resume inside the window extends it.
        if (SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag() && !SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals("") &&
                new Date().getTime() > SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp() + 5 * 60 * 1000) {
            Intent startPINCheckIntent = new Intent(this, PINCheckActivity.class);
            startPINCheckIntent.putExtra("callerActivity", this.getClass().getSimpleName());
            // NO_HISTORY keeps the PIN screen out of the back stack once the user leaves it; the
            // caller's simple class name travels in the extra.
            startPINCheckIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startPINCheckIntent);
        }
        else {
            SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp(new Date().getTime());
        }
        // close help section if opened
        contextHelp.setVisibility(View.GONE);
        // actionHelp can still be null if the options menu has not been created yet; the panel
        // itself is hidden either way.
        if(actionHelp != null) {
                actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        }
    }
}
