/*
 * Lets the parent edit the screen-time limit of the last selected member and save it to the
 * server. onResume rebuilds the screen from the member's cached sync JSON when its stored stamp is
 * newer than the one already shown, filling switches, two hour/minute limits, a seven-button day
 * group and a three-part app list. Listeners on those controls update shared fields (the three
 * flags, timeDaily, timeWeekend) and set edited. Saving from the menu validates that state, builds
 * a JSON payload and posts it through the Retrofit scSave call. A successful save caches the
 * returned sync data and opens MemberView. Back navigation asks for confirmation once anything was
 * edited.
 */
package com.quarivex.parent;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MINUTE;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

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

public class STLimitActivity extends AppCompatActivity {

    /**
     * Id of the member being edited, read once in onCreate and used as the key for the sync cache
     * and for the save request.
     */
    private Integer memberId;
    private RecyclerView recyclerView;
    /**
     * Rows shown by the adapter; getFlag marks an app chosen for the limit and getChanged marks a
     * row the user touched.
     */
    private List<ApplicationItem> appList;
    private RelativeLayout loader;
    private TextView noAppsText;
    MenuItem actionHelp;
    /**
     * True from showLoader until a response or failure arrives, so a second save tap cannot queue
     * another request.
     */
    private boolean isLoading;
    RelativeLayout contextHelp;
    /**
     * Mirrors the exception switch; it decides whether exception days and exception_limit are
     * checked and sent.
     */
    private Boolean flagException = false;
    private Boolean flagLimitNewApps = false;
    private Boolean flagEnabled = false;
    /**
     * Only HOUR_OF_DAY and MINUTE are used; they hold the daily limit loaded from the cache or
     * picked by the user.
     */
    private final Calendar timeDaily = Calendar.getInstance();
    /**
     * Holds the hour and minute that are sent as exception_limit when the exception switch is on.
     */
    private final Calendar timeWeekend = Calendar.getInstance();
    /**
     * Set by every control listener; handleBackButton also raises it when an app row reports a
     * change.
     */
    private Boolean edited = false;
    /**
     * Stamp of the cache data already on screen; 0 until the first load, so any stored stamp above
     * 0 triggers a rebuild.
     */
    private long syncStamp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stlimit);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        contextHelp = findViewById(R.id.contextHelpLayout);
        // Hides any soft keyboard still open for the focused view when this screen opens.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // memberId must be set here, before onResume, because the cache lookups in onResume are
        // keyed by it.
        memberId = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();
        appList = new ArrayList<>();
        recyclerView = findViewById(R.id.appView);
        // The list's size does not change with its items, so the RecyclerView can skip
        // re-measuring itself on item changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        noAppsText = findViewById(R.id.textView6);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        // Help texts are set here because the help panel belongs to this screen but is opened and
        // closed from the menu item.
        TextView contextHelpTitle = findViewById(R.id.contextHelpTitle);
        contextHelpTitle.setText(R.string.ht07);
        TextView contextHelpContent = findViewById(R.id.contextHelpContent);
        contextHelpContent.setText(R.string.ht08);
        Button contextHelpCloseButton = findViewById(R.id.btn_help_close);
        // The close button routes through onOptionsItemSelected with the help item; the panel is
        // visible at that point, so that branch hides it and restores the help icon.
        contextHelpCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuItem item = menu.findItem(R.id.action_help);
                onOptionsItemSelected(item);
            }
        });
        // Kept so handleBackButton and onResume can reset the help icon; it stays null until the
        // menu has been built.
        actionHelp = menu.findItem(R.id.action_help);
        MenuItem menuItem1;
        menuItem1 = menu.findItem(R.id.action_support);
        // Items with a custom action view do not reach onOptionsItemSelected on their own, so each
        // action view forwards its click there.
        menuItem1.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem1);
            }
        });
        MenuItem menuItem2;
        menuItem2 = menu.findItem(R.id.action_help);
        menuItem2.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem2);
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Save path: builds post_data with limit {h,m}, enabled, has_exception and limit_new_apps
        // as 0/1, exception_days, limited_apps and, when the exception is on, exception_limit.
        if (id == R.id.action_settings) {
            JSONObject post_data = new JSONObject();
            // The daily limit is sent as plain hour and minute, for example 1 h 30 min gives
            // {"h":1,"m":30}.
            Integer limitDailyH = timeDaily.get(HOUR_OF_DAY);
            Integer limitDailyM = timeDaily.get(MINUTE);
            JSONObject limitDaily = new JSONObject();
            try {
                limitDaily.put("h", limitDailyH);
                limitDaily.put("m", limitDailyM);
                post_data.put("limit", limitDaily);
                if (flagEnabled) {
                    post_data.put("enabled", 1);
                } else {
                    post_data.put("enabled", 0);
                }
                if (flagException) {
                    post_data.put("has_exception", 1);
                } else {
                    post_data.put("has_exception", 0);
                }
                if (flagLimitNewApps) {
                    post_data.put("limit_new_apps", 1);
                } else {
                    post_data.put("limit_new_apps", 0);
                }
                // Records whether any day button is checked, so an exception without days can be
                // refused below.
                Boolean anyDayChecked = false;
                JSONArray vars = new JSONArray();
                Calendar cal = Calendar.getInstance();
                // Moves the calendar to the locale's first weekday, so toggleButton1 stands for
                // that day and each add of one day moves to the next button.
                cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                MaterialButtonToggleGroup toggleGroup = findViewById(R.id.toggleButton);
                List<Integer> ids = toggleGroup.getCheckedButtonIds();
                // Index is DAY_OF_WEEK minus 1, so Sunday is 0 and Saturday is 6. With Monday
                // first, toggleButton1 fills index 1 and toggleButton7 fills index 0.
                // JSONArray.put at an index pads any gap with nulls, and the seven puts together
                // fill 0 to 6.
                vars.put(cal.get(Calendar.DAY_OF_WEEK) - 1, (ids.contains(R.id.toggleButton1)) ? 1 : 0);
                if (ids.contains(R.id.toggleButton1)) anyDayChecked = true;
                cal.add(Calendar.DATE, 1);
                vars.put(cal.get(Calendar.DAY_OF_WEEK) - 1, (ids.contains(R.id.toggleButton2)) ? 1 : 0);
                if (ids.contains(R.id.toggleButton2)) anyDayChecked = true;
                cal.add(Calendar.DATE, 1);
                vars.put(cal.get(Calendar.DAY_OF_WEEK) - 1, (ids.contains(R.id.toggleButton3)) ? 1 : 0);
                if (ids.contains(R.id.toggleButton3)) anyDayChecked = true;
                cal.add(Calendar.DATE, 1);
                vars.put(cal.get(Calendar.DAY_OF_WEEK) - 1, (ids.contains(R.id.toggleButton4)) ? 1 : 0);
                if (ids.contains(R.id.toggleButton4)) anyDayChecked = true;
                cal.add(Calendar.DATE, 1);
                vars.put(cal.get(Calendar.DAY_OF_WEEK) - 1, (ids.contains(R.id.toggleButton5)) ? 1 : 0);
                if (ids.contains(R.id.toggleButton5)) anyDayChecked = true;
                cal.add(Calendar.DATE, 1);
                vars.put(cal.get(Calendar.DAY_OF_WEEK) - 1, (ids.contains(R.id.toggleButton6)) ? 1 : 0);
                if (ids.contains(R.id.toggleButton6)) anyDayChecked = true;
                cal.add(Calendar.DATE, 1);
                vars.put(cal.get(Calendar.DAY_OF_WEEK) - 1, (ids.contains(R.id.toggleButton7)) ? 1 : 0);
                if (ids.contains(R.id.toggleButton7)) anyDayChecked = true;
                post_data.put("exception_days", vars);
                // Returning false keeps the user on the screen with a toast; no request is sent.
                if (flagException && !anyDayChecked) {
                    Toast.makeText(getApplicationContext(), getString(R.string.nn580), Toast.LENGTH_LONG).show();
                    return false;
                }
                // The days array has already been put into post_data, so vars is reused for the
                // ids of the chosen apps.
                vars = new JSONArray();
                for (int i = 0; i < appList.size(); i++) {
                    if (appList.get(i).getFlag()) {
                        vars.put(appList.get(i).getId());
                    }
                }
                // A limit that is switched on needs at least one chosen app; a disabled limit may
                // be saved with an empty list.
                if (vars.length() == 0 && flagEnabled) {
                    Toast.makeText(getApplicationContext(), getString(R.string.nn337), Toast.LENGTH_LONG).show();
                    return false;
                }
                post_data.put("limited_apps", vars);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // exception_limit is only sent when the exception switch is on, so the server only
            // gets the hour and minute when they apply.
            if (flagException) {
                Integer eDailyH = timeWeekend.get(HOUR_OF_DAY);
                Integer eDailyM = timeWeekend.get(MINUTE);
                JSONObject eWeekend = new JSONObject();
                try {
                    eWeekend.put("h", eDailyH);
                    eWeekend.put("m", eDailyM);
                    post_data.put("exception_limit", eWeekend);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Checked after the payload is built; a request already in flight makes this tap a
            // no-op.
            if (isLoading) return true;
            showLoader();
            Call<ResponseBody> call;
            // Sends the user's GUID, the member id, the payload as a JSON string and today's date
            // as yyyy-MM-dd. Locale.US keeps the digits ASCII whatever the device language.
            call = RetrofitClient.getInstance().getApi().scSave(
            SharedPrefManager.getInstance(getApplicationContext()).getGUID(),
            memberId,
            post_data.toString(),
            new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime())
            );
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull final Response<ResponseBody> response) {
                    // The loader is hidden first so the screen is usable again on every outcome.
                    hideLoader();
                    // Only status 200 is read; any other status just hides the loader.
                    if (response.code() == 200) {
                        try {
                            String body = response.body().string();
                            if (body != null) {
                                try {
                                    JSONObject res = new JSONObject(body);
                                    // A body code of 0 means the server refused the save and its
                                    // message is shown. Any other code carries sync_member, which
                                    // replaces the member's cache before MemberView opens.
                                    if (res.getInt("code") == 0) {
                                        Toast.makeText(getApplicationContext(), res.getString("message"), Toast.LENGTH_LONG).show();
                                    } else {
                                        SharedPrefManager.getInstance(getApplicationContext()).setMemberSyncCache(
                                                memberId, res.getJSONObject("sync_member").toString());
                                        Intent intent = new Intent(STLimitActivity.this, MemberView.class);
                                        startActivity(intent);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (IOException e) {
                            // Reading the body can fail with IOException; it gets the same toast
                            // as a network failure.
                            Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                @Override
                public void onFailure(@NonNull retrofit2.Call<ResponseBody> call, @NonNull Throwable t) {
                    hideLoader();
                    Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
                }
            });
        } else if (id == R.id.action_support) {
            startActivity(new Intent(this, SupportActivity.class));
        } else if (id == android.R.id.home) {
            // The toolbar Up arrow uses the same logic as the system back button, including the
            // unsaved-changes prompt.
            handleBackButton();
            return true;
        } else if (id == R.id.action_help) {
            // Toggles the help panel and switches the icon between help and close, so the same
            // item opens and closes it.
            if (contextHelp.getVisibility() == VISIBLE) {
                contextHelp.setVisibility(GONE);
                item.setIcon(R.drawable.baseline_help_outline_24);
            } else {
                contextHelp.setVisibility(VISIBLE);
                item.setIcon(R.drawable.baseline_close_24);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up the progress bar lazily on the first save; hideLoader relies on this having run,
     * since it uses loader without a null check.
     */
    private void showLoader() {
        if (loader == null) loader = findViewById(R.id.indeterminateBar);
        loader.setVisibility(VISIBLE);
        isLoading = true;
    }
    private void hideLoader() {
        isLoading = false;
        loader.setVisibility(GONE);
    }

    @Override
    public void onBackPressed() {
        handleBackButton();
    }

    /**
     * An open help panel is closed first and back goes no further. Otherwise the user is asked to
     * confirm only when some control or app row was changed.
     */
    public void handleBackButton() {
        if (contextHelp.getVisibility() == VISIBLE) {
            contextHelp.setVisibility(GONE);
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        } else {
            // App rows track their own changes, so they are scanned here instead of setting edited
            // from the adapter.
            for (int i = 0; i < appList.size(); i++) {
                if (appList.get(i).getChanged()) edited = true;
            }
            // Confirming leaves without saving; choosing no just closes the dialog and keeps the
            // screen open.
            if (edited) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.nn340))
                        .setMessage(getString(R.string.nn341))
                        .setIcon(R.drawable.baseline_warning_24)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                applyBackPressed();
                            }})
                        .setNegativeButton(android.R.string.no, null).show();
            } else applyBackPressed();
        }
    }

    /**
     * Calls the superclass directly, because this.onBackPressed would go back into
     * handleBackButton and show the dialog again.
     */
    public void applyBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The PIN screen is shown only if PIN protection is on, a PIN is set and more than 5
        // minutes (5*60*1000 = 300000 ms) have passed since the last check stamp.
        if (SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag() &&
                !SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals("") &&
                (new Date()).getTime() > (SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp() +
                        (5*60*1000))) {
            Intent intent = new Intent(this, PINCheckActivity.class);
            // Tells PINCheckActivity which screen asked for the check, by its simple class name.
            intent.putExtra("callerActivity", this.getClass().getSimpleName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp((new Date()).getTime());
        // The help panel always starts closed on resume, with the matching icon when the menu
        // already exists.
        contextHelp.setVisibility(GONE);
        if (actionHelp != null) actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        //Requires memberId!
        if (SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncStamp(memberId) > syncStamp) {
            // Taking the newer stamp means a later resume rebuilds only if the cache was written
            // again after this load.
            syncStamp = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncStamp(memberId);
            // The list is cleared before the cache is parsed so apps are not listed twice after a
            // rebuild.
            appList.clear();
            String strJSON;
            strJSON = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(memberId);
            // With no cached JSON the controls are left as they are and only the empty-list text
            // is updated.
            if (strJSON != null) {
                try {
                    JSONObject res = new JSONObject(strJSON);
                    MaterialSwitch enableST = findViewById(R.id.switch4);
                    LinearLayout breakDown = findViewById(R.id.linear_layout);
                    JSONObject st = res.getJSONObject("screen_limit");
                    JSONObject limit = st.getJSONObject("limit");
                    // Hour and minute arrive as strings in the JSON and are parsed into the
                    // calendar the save path reads back.
                    timeDaily.set(HOUR_OF_DAY, Integer.parseInt(limit.getString("h")));
                    timeDaily.set(MINUTE, Integer.parseInt(limit.getString("m")));
                    TextView timeWeekDay = findViewById(R.id.timeDaily);
                    // Pads a one-digit minute with a zero, so h "2" and m "5" show as "2:05"; the
                    // hour is not padded.
                    timeWeekDay.setText(String.format("%s:%s%s", limit.getString("h"),
                            ((limit.getString("m").length() == 1) ? "0" : ""), limit.getString("m")));
                    RelativeLayout rlTimeDaily = findViewById(R.id.linear_layout2);
                    // Tapping the row opens a time picker that starts at the current daily limit
                    // and uses the device's 12 or 24 hour setting.
                    rlTimeDaily.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MaterialTimePicker picker =
                                    new MaterialTimePicker.Builder()
                                            .setTimeFormat(DateFormat.is24HourFormat(STLimitActivity.this)
                                                    ? TimeFormat.CLOCK_24H
                                                    : TimeFormat.CLOCK_12H)
                                            .setHour(timeDaily.get(HOUR_OF_DAY))
                                            .setMinute(timeDaily.get(MINUTE))
                                            .build();
                            // Only the positive button stores the new time; cancelling the picker
                            // leaves timeDaily and edited unchanged.
                            picker.addOnPositiveButtonClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    timeDaily.set(HOUR_OF_DAY, picker.getHour());
                                    timeDaily.set(MINUTE, picker.getMinute());
                                    TextView timeWeekDay = findViewById(R.id.timeDaily);
                                    // Same format as the loaded value, for example 7 h 3 min shows
                                    // as "7:03".
                                    timeWeekDay.setText(String.format("%s:%s%s", picker.getHour(),
                                            ((picker.getMinute() < 10) ? "0" : ""), picker.getMinute()));
                                    edited = true;
                                }
                            });
                            picker.show(getSupportFragmentManager(), null);
                        }
                    });
                    // The switch state, breakdown visibility and flagException are set together so
                    // the save path sees what the screen shows.
                    MaterialSwitch exception = findViewById(R.id.switch3);
                    LinearLayout breakDownE = findViewById(R.id.breakdown);
                    if (st.getInt("has_exception") == 1) {
                        exception.setChecked(true);
                        breakDownE.setVisibility(VISIBLE);
                        flagException = true;
                    }
                    else {
                        exception.setChecked(false);
                        breakDownE.setVisibility(GONE);
                        flagException = false;
                    }
                    // On the first load this listener is attached after the initial setChecked, so
                    // filling in the switch does not mark the screen as edited.
                    exception.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton view, boolean checked) {
                            if (checked) {
                                flagException = true;
                                breakDownE.setVisibility(VISIBLE);
                                edited = true;
                            }
                            else {
                                breakDownE.setVisibility(GONE);
                                flagException = false;
                                edited = true;
                            }
                        }
                    });
                    // limit_new_apps is 1 or 0 in the cache and maps straight onto the switch and
                    // flagLimitNewApps.
                    MaterialSwitch newApps = findViewById(R.id.switch2);
                    if (st.getInt("limit_new_apps") == 1) {
                        newApps.setChecked(true);
                        flagLimitNewApps = true;
                    }
                    else {
                        newApps.setChecked(false);
                        flagLimitNewApps = false;
                    }
                    newApps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton view, boolean checked) {
                            flagLimitNewApps = checked;
                            edited = true;
                        }
                    });
                    Calendar cal = Calendar.getInstance();
                    // Same walk as the save path: start at the locale's first weekday and step one
                    // day per button, so labels and stored indices stay in line.
                    cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                    String day;
                    // Needs at least seven entries, indexed Sunday = 0 to Saturday = 6; getInt
                    // throws JSONException when an index is missing.
                    JSONArray vars = st.getJSONArray("exception_days");
                    MaterialButtonToggleGroup toggleGroup = findViewById(R.id.toggleButton);
                    Button weekDay = findViewById(R.id.toggleButton1);
                    day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                            Locale.getDefault());
                    // Day labels are cut to two characters, for example "Mon" becomes "Mo"; names
                    // of two characters or fewer are kept whole.
                    weekDay.setText((day.length() > 2) ? day.substring(0,2) : day);
                    // Each button is checked or unchecked explicitly, so a rebuild also clears
                    // days that were checked before.
                    if (vars.getInt(cal.get(Calendar.DAY_OF_WEEK) - 1) == 1) toggleGroup.check(R.id.toggleButton1);
                    else toggleGroup.uncheck(R.id.toggleButton1);
                    cal.add(Calendar.DATE, 1);
                    weekDay = findViewById(R.id.toggleButton2);
                    day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                            Locale.getDefault());
                    weekDay.setText((day.length() > 2) ? day.substring(0,2) : day);
                    if (vars.getInt(cal.get(Calendar.DAY_OF_WEEK) - 1) == 1) toggleGroup.check(R.id.toggleButton2);
                    else toggleGroup.uncheck(R.id.toggleButton2);
                    cal.add(Calendar.DATE, 1);
                    weekDay = findViewById(R.id.toggleButton3);
                    day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                            Locale.getDefault());
                    weekDay.setText((day.length() > 2) ? day.substring(0,2) : day);
                    if (vars.getInt(cal.get(Calendar.DAY_OF_WEEK) - 1) == 1) toggleGroup.check(R.id.toggleButton3);
                    else toggleGroup.uncheck(R.id.toggleButton3);
                    cal.add(Calendar.DATE, 1);
                    weekDay = findViewById(R.id.toggleButton4);
                    day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                            Locale.getDefault());
                    weekDay.setText((day.length() > 2) ? day.substring(0,2) : day);
                    if (vars.getInt(cal.get(Calendar.DAY_OF_WEEK) - 1) == 1) toggleGroup.check(R.id.toggleButton4);
                    else toggleGroup.uncheck(R.id.toggleButton4);
                    cal.add(Calendar.DATE, 1);
                    weekDay = findViewById(R.id.toggleButton5);
                    day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                            Locale.getDefault());
                    weekDay.setText((day.length() > 2) ? day.substring(0,2) : day);
                    if (vars.getInt(cal.get(Calendar.DAY_OF_WEEK) - 1) == 1) toggleGroup.check(R.id.toggleButton5);
                    else toggleGroup.uncheck(R.id.toggleButton5);
                    cal.add(Calendar.DATE, 1);
                    weekDay = findViewById(R.id.toggleButton6);
                    day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                            Locale.getDefault());
                    weekDay.setText((day.length() > 2) ? day.substring(0,2) : day);
                    if (vars.getInt(cal.get(Calendar.DAY_OF_WEEK) - 1) == 1) toggleGroup.check(R.id.toggleButton6);
                    else toggleGroup.uncheck(R.id.toggleButton6);
                    cal.add(Calendar.DATE, 1);
                    weekDay = findViewById(R.id.toggleButton7);
                    day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                            Locale.getDefault());
                    weekDay.setText((day.length() > 2) ? day.substring(0,2) : day);
                    if (vars.getInt(cal.get(Calendar.DAY_OF_WEEK) - 1) == 1) toggleGroup.check(R.id.toggleButton7);
                    else toggleGroup.uncheck(R.id.toggleButton7);
                    // Any day toggle marks the screen edited; the checked set itself is read from
                    // the group only when saving.
                    toggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
                        @Override
                        public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                            edited = true;
                        }
                    });
                    // exception_limit is read even when the exception is off, so its time is ready
                    // if the user turns the switch on.
                    JSONObject exceptionLimit = st.getJSONObject("exception_limit");
                    timeWeekend.set(HOUR_OF_DAY, Integer.parseInt(exceptionLimit.getString("h")));
                    timeWeekend.set(MINUTE, Integer.parseInt(exceptionLimit.getString("m")));
                    TextView timeWeekendView = findViewById(R.id.timeWeekend);
                    // Uses the same zero padding as the daily limit, for example h "1" and m "0"
                    // show as "1:00".
                    timeWeekendView.setText(String.format("%s:%s%s", exceptionLimit.getString("h"),
                            ((exceptionLimit.getString("m").length() == 1) ? "0" : ""),
                            exceptionLimit.getString("m")));
                    RelativeLayout rlTimeWeekend = findViewById(R.id.rl_timeWeekend);
                    rlTimeWeekend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MaterialTimePicker picker =
                                    new MaterialTimePicker.Builder()
                                            .setTimeFormat(DateFormat.is24HourFormat(STLimitActivity.this)
                                                    ? TimeFormat.CLOCK_24H
                                                    : TimeFormat.CLOCK_12H)
                                            .setHour(timeWeekend.get(HOUR_OF_DAY))
                                            .setMinute(timeWeekend.get(MINUTE))
                                            .build();
                            picker.addOnPositiveButtonClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    timeWeekend.set(HOUR_OF_DAY, picker.getHour());
                                    timeWeekend.set(MINUTE, picker.getMinute());
                                    TextView timeWeekendText = findViewById(R.id.timeWeekend);
                                    timeWeekendText.setText(String.format("%s:%s%s", picker.getHour(),
                                            ((picker.getMinute() < 10) ? "0" : ""), picker.getMinute()));
                                    edited = true;
                                }
                            });
                            picker.show(getSupportFragmentManager(), null);
                        }
                    });
                    // Collects the ids of apps found in the app blocker; they are passed to the
                    // adapter separately from the list rows.
                    List<Integer> appIds = new ArrayList<>();
                    JSONObject blocker = res.getJSONObject("app_blocker");
                    JSONObject blockerApps;
                    // Both app maps are keyed "app" plus the numeric id, for example id 42 is
                    // "app42"; a missing map is treated as empty.
                    if (blocker.has("apps")) blockerApps = blocker.getJSONObject("apps");
                    else blockerApps = new JSONObject();
                    // The three passes below split apps into disjoint groups, so each app appears
                    // exactly once in appList.
                    JSONArray apps = res.getJSONArray("apps");
                    JSONObject stApps;
                    if (st.has("apps")) stApps = st.getJSONObject("apps");
                    else stApps = new JSONObject();
                    //List apps from the app blocker first
                    for (int i = 0; i < apps.length(); i++) {
                        JSONObject app = apps.getJSONObject(i);
                        // First group: apps in the app blocker, in server order, checked only if
                        // the screen limit already covers them.
                        if (blockerApps.has("app" + app.getInt("id"))) {
                            appIds.add(app.getInt("id"));
                            appList.add(new ApplicationItem(app.getInt("id"), app.getString("name"),
                                    stApps.has("app" + app.getInt("id")),
                                    app.getString("avatar"), app.getInt("is_new") == 1));
                        }
                    }
                    //Then all already limited apps, checked
                    for (int i = 0; i < apps.length(); i++) {
                        JSONObject app = apps.getJSONObject(i);
                        // Second group: apps outside the blocker that are already limited, added
                        // checked.
                        if (!blockerApps.has("app" + app.getInt("id"))
                                && stApps.has("app" + app.getInt("id"))) {
                            appList.add(new ApplicationItem(app.getInt("id"), app.getString("name"), true,
                                    app.getString("avatar"), app.getInt("is_new") == 1));
                        }
                    }
                    //List all other apps at the end
                    for (int i = 0; i < apps.length(); i++) {
                        JSONObject app = apps.getJSONObject(i);
                        // Last group: every remaining app, added unchecked.
                        if (!blockerApps.has("app" + app.getInt("id"))
                            && !stApps.has("app" + app.getInt("id"))) {
                            appList.add(new ApplicationItem(app.getInt("id"), app.getString("name"), false,
                                    app.getString("avatar"), app.getInt("is_new") == 1));
                        }
                    }
                    // The adapter works on appList itself, so the checks it records are what the
                    // save path reads through getFlag.
                    ApplicationAdapter adapter = new ApplicationAdapter(STLimitActivity.this,
                            appList, true, true, appIds);
                    recyclerView.setAdapter(adapter);
                    // When the limit is off the breakdown is hidden; when it is on, visibility is
                    // left as the layout or the listener last set it.
                    if (st.getInt("enabled") == 1) {
                        enableST.setChecked(true);
                        flagEnabled = true;
                    }
                    else {
                        enableST.setChecked(false);
                        breakDown.setVisibility(GONE);
                        flagEnabled = false;
                    }
                    // Turning the limit on or off shows or hides the breakdown and marks the
                    // screen edited; the save path checks the chosen apps only when it is on.
                    enableST.setOnCheckedChangeListener((view1, checked) -> {
                        if (checked) {
                            flagEnabled = true;
                            breakDown.setVisibility(VISIBLE);
                            edited = true;
                        }
                        else {
                            flagEnabled = false;
                            breakDown.setVisibility(GONE);
                            edited = true;
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The empty-list text is shown whenever no app was listed, including when the cache
            // was missing or failed to parse.
            if (appList.size() > 0) {
                noAppsText.setVisibility(GONE);
            } else {
                noAppsText.setVisibility(VISIBLE);
            }
        }
    }
}
