/*
 * Lets the user create or edit one reminder and save it to a remote API. onCreate builds a default
 * ReminderItem, or restores one from the "member" intent extra as JSON. It then binds the item to
 * text fields, spinners, a weekday toggle group and switches, and each listener writes its change
 * straight back into that shared reminderItem. The save menu action checks the item, copies the
 * weekday toggles into it and sends it as JSON through Retrofit, and a non-zero response code
 * caches the returned sync data and finishes with RESULT_OK. Back and up navigation first close
 * the help panel, then ask before discarding edits; onResume may divert to a PIN check.
 */
package com.quarivex.parent;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReminderAddActivity extends AppCompatActivity {

    /**
     * Set to true by every confirmed picker and every switch change. handleBackButton also sets it
     * when the name text differs from the item's name. When it is true, leaving the screen asks
     * for confirmation first.
     */
    private Boolean                 edited =  false;
    private final SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Short locale-dependent time and date formats, used for every displayed value so the fields
     * match after each picker update.
     */
    public   DateFormat             timeSTDFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    public   DateFormat             dateSTDFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    public   TextView               textViewTimeStart;
    public   TextView               textViewTimeEnd;
    public   TextView               textViewDateStart;
    public   TextView               textViewDateEnd;
    public   TextView               textViewRepeatTill;
    /**
     * One scratch calendar shared by all picker callbacks. Each callback first reloads it with
     * setTimeInMillis, so nothing left over from an earlier callback carries into the new value.
     */
    public   Calendar               tmpC;
    MenuItem                        actionHelp;
    RelativeLayout                  contextHelp;
    /**
     * True while a save request is in flight. The save branch checks it so a second tap cannot
     * send a duplicate request.
     */
    private  boolean isLoading;
    /**
     * Looked up lazily by showLoader. hideLoader relies on showLoader having run first, since it
     * dereferences this without a null check.
     */
    private RelativeLayout          loader;
    /**
     * The single working copy that every listener edits. The save action serializes it with Gson,
     * so any field not written back here is not sent.
     */
    private ReminderItem            reminderItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_add);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(toolbar);

        // add back arrow to toolbar
        ActionBar actionBar = getSupportActionBar();
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home, which routes it
        // through handleBackButton with the same unsaved-change check as system back.
        actionBar.setDisplayHomeAsUpEnabled(true);

        contextHelp = findViewById(R.id.contextHelpLayout);

        // If some view already holds focus when the screen opens, its soft keyboard is dismissed.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // The extra, when present, is a Gson-serialized ReminderItem to edit. When it is absent, a
        // new item is built for the member last stored in shared preferences.
        String item = getIntent().getStringExtra("member");
        if (item == null) {
            SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(getApplicationContext());
            int member_id = sharedPrefManager.getLastMemberID();

            // The default start is the next whole hour: minutes and seconds are zeroed, then one
            // hour is added, and the end is one hour after that. For example, opening at 14:37
            // gives 15:00 to 16:00.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            Long dStart = cal.getTimeInMillis() + 60*60*1000;
            Long dEnd = dStart + 60*60*1000;

            Calendar repeatEnd = Calendar.getInstance();
            // The default repeat end is three months ahead. A lenient Calendar rolls an
            // overflowing month into the next year, so month 10 (November) plus 3 becomes February
            // of the following year. A day-of-month that February lacks spills into early March.
            repeatEnd.set(Calendar.MONTH, repeatEnd.get(Calendar.MONTH)+3);

            reminderItem = new ReminderItem(0,0, member_id,"", false, dStart, dEnd, 0, 0, 1, false, false, false, false, false, false, false, 0, repeatEnd.getTimeInMillis(), 25, true, true, false, true);
        }
        else {
            Gson gson = new Gson();
            // The extra must be JSON that Gson can map onto ReminderItem's fields. Malformed text
            // makes fromJson throw here, before any view is bound.
            reminderItem = gson.fromJson(item, ReminderItem.class);
        }

        // An id of 0 marks an item the server has not stored yet, which gets the "add" title; any
        // other id gets the "edit" title. The same id goes to rmSave on save.
        if (reminderItem.getId() == 0) {
            actionBar.setTitle(getString(R.string.nn502));
        }
        else {
            actionBar.setTitle(getString(R.string.nn549));
        }

        tmpC = Calendar.getInstance();

        EditText editText = (EditText) findViewById(R.id.editTextName);
        editText.setText(reminderItem.getName());

        // Hides the keyboard as soon as the name field loses focus. The name itself is copied into
        // the item only on save.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            }
        });

        textViewTimeStart   = (TextView) findViewById(R.id.editTextStartTime);
        textViewTimeEnd     = (TextView) findViewById(R.id.editTextEndTime);
        textViewDateStart   = (TextView) findViewById(R.id.editTextStartDate);
        textViewDateEnd     = (TextView) findViewById(R.id.editTextEndDate);

        textViewTimeStart.setText(timeSTDFormat.format(reminderItem.getdStart()));
        textViewTimeEnd.setText(timeSTDFormat.format(reminderItem.getdEnd()));
        textViewDateStart.setText(dateSTDFormat.format(reminderItem.getdStart()));
        textViewDateEnd.setText(dateSTDFormat.format(reminderItem.getdEnd()));

        //Setup Remind spinner
        String[] spinnerItems = new String[]{getString(R.string.nn503), getString(R.string.nn504), getString(R.string.nn506), getString(R.string.nn507),
                getString(R.string.nn508), getString(R.string.nn574), getString(R.string.nn575), getString(R.string.nn509)};
        // The selected position is stored as the remind value as-is. The order of spinnerItems
        // therefore defines what each stored number means, and reordering the array would change
        // the meaning of saved reminders.
        final Spinner spnRemind = findViewById(R.id.spinner1);
        ArrayAdapter<String> spnRemindAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, spinnerItems);
        spnRemindAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnRemind.setAdapter(spnRemindAdapter);
        spnRemind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                reminderItem.setRemind(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Setting the selection after the listener is attached fires onItemSelected on layout,
        // which writes the same stored value back without marking the item edited.
        spnRemind.setSelection(reminderItem.getRemind());

        //Setup Repeat spinner
        String[] spinnerRepeat = new String[]{getString(R.string.nn510), getString(R.string.nn511), getString(R.string.nn512), getString(R.string.nn513),
                getString(R.string.nn514)};
        // The repeat position is stored directly, like the remind spinner. Position 2 reveals the
        // weekday toggle group, and any position other than 0 shows the repeat-until row. Saving
        // treats getRepeat() > 0 as repeating.
        final Spinner spnRepeat = findViewById(R.id.spinner2);
        ArrayAdapter<String> spnRepeatAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, spinnerRepeat);
        spnRepeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnRepeat.setAdapter(spnRepeatAdapter);

        MaterialButtonToggleGroup llRepeat2 = (MaterialButtonToggleGroup) findViewById(R.id.repeat2);
        RelativeLayout llRepeatTill0 = (RelativeLayout) findViewById(R.id.rlRepeatTill);
        spnRepeat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if (position == 2) {
                    llRepeat2.setVisibility(View.VISIBLE);
                }
                else {
                    llRepeat2.setVisibility(View.GONE);
                }

                if (position == 0) {
                    llRepeatTill0.setVisibility(View.GONE);
                }
                else {
                    llRepeatTill0.setVisibility(View.VISIBLE);
                }
                reminderItem.setRepeat(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        spnRepeat.setSelection(reminderItem.getRepeat());


        Button  btnRepeatDay0 = findViewById(R.id.toggleButton1);
        Button  btnRepeatDay1 = findViewById(R.id.toggleButton2);
        Button  btnRepeatDay2 = findViewById(R.id.toggleButton3);
        Button  btnRepeatDay3 = findViewById(R.id.toggleButton4);
        Button  btnRepeatDay4 = findViewById(R.id.toggleButton5);
        Button  btnRepeatDay5 = findViewById(R.id.toggleButton6);
        Button  btnRepeatDay6 = findViewById(R.id.toggleButton7);
        // This is the same view as llRepeat2 (both look up R.id.repeat2). Visibility is therefore
        // driven by the repeat spinner, while the checked states are read back on save.
        MaterialButtonToggleGroup toggleButtonGroup1 = findViewById(R.id.repeat2);

        String dayText;
        Calendar tmpCal = Calendar.getInstance();
        // The labels start at the locale's first day of the week and advance one day per button.
        // toggleButton1..7, and so repeatDay0..6, follow locale order rather than a fixed weekday.
        // On a Sunday-first locale button 1 is Sunday; on a Monday-first locale it is Monday.
        tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.getFirstDayOfWeek());
        dayText = tmpCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        // Display names are cut to at most two characters, so "Sun" becomes "Su" and "Mon" becomes
        // "Mo"; shorter names stay unchanged.
        if (dayText.length() > 2) dayText = dayText.substring(0,2);
        btnRepeatDay0.setText(dayText);

        // Restores each toggle from the stored flag. The group state, not these flags, is read
        // back into the item when saving.
        if (reminderItem.getRepeatDay0()) {
            toggleButtonGroup1.check(R.id.toggleButton1);
        }
        else {
            toggleButtonGroup1.uncheck(R.id.toggleButton1);
        }
        tmpCal.add(Calendar.DATE, 1);
        dayText = tmpCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        if (dayText.length() > 2) dayText = dayText.substring(0,2);
        btnRepeatDay1.setText(dayText);

        if (reminderItem.getRepeatDay1()) {
            toggleButtonGroup1.check(R.id.toggleButton2);
        }
        else {
            toggleButtonGroup1.uncheck(R.id.toggleButton2);
        }
        tmpCal.add(Calendar.DATE, 1);
        dayText = tmpCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        if (dayText.length() > 2) dayText = dayText.substring(0,2);
        btnRepeatDay2.setText(dayText);
        if (reminderItem.getRepeatDay2()) {
            toggleButtonGroup1.check(R.id.toggleButton3);
        }
        else {
            toggleButtonGroup1.uncheck(R.id.toggleButton3);
        }
        tmpCal.add(Calendar.DATE, 1);
        dayText = tmpCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        if (dayText.length() > 2) dayText = dayText.substring(0,2);
        btnRepeatDay3.setText(dayText);
        if (reminderItem.getRepeatDay3()) {
            toggleButtonGroup1.check(R.id.toggleButton4);
        }
        else {
            toggleButtonGroup1.uncheck(R.id.toggleButton4);
        }
        tmpCal.add(Calendar.DATE, 1);
        dayText = tmpCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        if (dayText.length() > 2) dayText = dayText.substring(0,2);
        btnRepeatDay4.setText(dayText);
        if (reminderItem.getRepeatDay4()) {
            toggleButtonGroup1.check(R.id.toggleButton5);
        }
        else {
            toggleButtonGroup1.uncheck(R.id.toggleButton5);
        }
        tmpCal.add(Calendar.DATE, 1);
        dayText = tmpCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        if (dayText.length() > 2) dayText = dayText.substring(0,2);
        btnRepeatDay5.setText(dayText);
        if (reminderItem.getRepeatDay5()) {
            toggleButtonGroup1.check(R.id.toggleButton6);
        }
        else {
            toggleButtonGroup1.uncheck(R.id.toggleButton6);
        }
        tmpCal.add(Calendar.DATE, 1);
        dayText = tmpCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        if (dayText.length() > 2) dayText = dayText.substring(0,2);
        btnRepeatDay6.setText(dayText);
        if (reminderItem.getRepeatDay6()) {
            toggleButtonGroup1.check(R.id.toggleButton7);
        }
        else {
            toggleButtonGroup1.uncheck(R.id.toggleButton7);
        }

        textViewRepeatTill  = (TextView) findViewById(R.id.editTextRepeatTill);
        // Shows the repeat end date only. Its time of day is kept but never displayed.
        textViewRepeatTill.setText(dateSTDFormat.format(reminderItem.getRepeatEndDate()));

        textViewTimeStart.setOnClickListener(new View.OnClickListener()
        {
            // The clock picker opens at the current start's hour and minute, read in the default
            // time zone. It uses a 24-hour or 12-hour face according to the device setting.
            public void onClick(View v)
            {
                //Show time picker
                final MaterialTimePicker picker =
                        new MaterialTimePicker.Builder()
                                .setTimeFormat(android.text.format.DateFormat.is24HourFormat(ReminderAddActivity.this) ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H)
                                .setHour(Integer.valueOf(new SimpleDateFormat("H").format(reminderItem.getdStart())))
                                .setMinute(Integer.valueOf(new SimpleDateFormat("m").format(reminderItem.getdStart())))
                                .build();

                // Keeps the start's calendar day and replaces only its hour and minute, with
                // seconds zeroed. The end is not moved, so a start pushed past the end is caught
                // only by the save check.
                picker.addOnPositiveButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Set start time of reminderItem
                        tmpC.setTimeInMillis(reminderItem.getdStart());
                        tmpC.set(Calendar.HOUR_OF_DAY, picker.getHour());
                        tmpC.set(Calendar.MINUTE, picker.getMinute());
                        tmpC.set(Calendar.SECOND, 0);
                        reminderItem.setdStart(tmpC.getTimeInMillis());

                        TextView textView = (TextView) findViewById(R.id.editTextStartTime);
                        textView.setText(timeSTDFormat.format(reminderItem.getdStart()));
                        edited = true;
                    }
                });

                picker.show(getSupportFragmentManager(), null);
            }
        });

        textViewTimeEnd.setOnClickListener(new View.OnClickListener()
        {
            // Same flow as the start-time picker, applied to the end value and its field.
            public void onClick(View v)
            {
                //Show time picker
                final MaterialTimePicker picker =
                        new MaterialTimePicker.Builder()
                                .setTimeFormat(android.text.format.DateFormat.is24HourFormat(ReminderAddActivity.this) ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H)
                                .setHour(Integer.valueOf(new SimpleDateFormat("H").format(reminderItem.getdEnd())))
                                .setMinute(Integer.valueOf(new SimpleDateFormat("m").format(reminderItem.getdEnd())))
                                .build();

                picker.addOnPositiveButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tmpC.setTimeInMillis(reminderItem.getdEnd());
                        tmpC.set(Calendar.HOUR_OF_DAY, picker.getHour());
                        tmpC.set(Calendar.MINUTE, picker.getMinute());
                        tmpC.set(Calendar.SECOND, 0);
                        reminderItem.setdEnd(tmpC.getTimeInMillis());

                        TextView textView = (TextView) findViewById(R.id.editTextEndTime);
                        textView.setText(timeSTDFormat.format(reminderItem.getdEnd()));
                        edited = true;
                    }
                });

                picker.show(getSupportFragmentManager(), null);
            }
        });

        textViewDateStart.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The date picker opens preselected at the current start millis. The positive
                // callback below keeps the start's time of day and swaps in the picked day.
                final MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker().setSelection(reminderItem.getdStart()).build();
                picker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
                    @Override
                    public void onPositiveButtonClick(Long selection) {
                        tmpC.setTimeInMillis(reminderItem.getdStart());
                        // The hour and minute are captured before the date fields are overwritten,
                        // so the original time of day survives. For example, a start at 09:30
                        // moved to another day stays at 09:30 on that day.
                        int hours = Integer.valueOf(new SimpleDateFormat("H").format(reminderItem.getdStart()));
                        int mins  = Integer.valueOf(new SimpleDateFormat("m").format(reminderItem.getdStart()));
                        // The selection is the picked day at midnight UTC, so its date is read in
                        // UTC. HOUR_OF_DAY and MINUTE are then applied in the default time zone.
                        Calendar picked = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        picked.setTimeInMillis(selection);
                        tmpC.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
                        tmpC.set(Calendar.HOUR_OF_DAY, hours);
                        tmpC.set(Calendar.MINUTE, mins);
                        tmpC.set(Calendar.SECOND, 0);

                        reminderItem.setdStart(tmpC.getTimeInMillis());
                        TextView textView = (TextView) findViewById(R.id.editTextStartDate);
                        textView.setText(dateSTDFormat.format(reminderItem.getdStart()));
                        edited = true;
                    }
                });

                picker.show(getSupportFragmentManager(), null);
            }
        });

        textViewDateEnd.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Mirrors the start-date handler for the end value: the end's time of day is kept,
                // and the day comes from the UTC reading of the selection.
                final MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker().setSelection(reminderItem.getdEnd()).build();
                picker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
                    @Override
                    public void onPositiveButtonClick(Long selection) {
                        tmpC.setTimeInMillis(reminderItem.getdEnd());
                        int hours = Integer.valueOf(new SimpleDateFormat("H").format(reminderItem.getdEnd()));
                        int mins = Integer.valueOf(new SimpleDateFormat("m").format(reminderItem.getdEnd()));
                        Calendar picked = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        picked.setTimeInMillis(selection);
                        tmpC.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
                        tmpC.set(Calendar.HOUR_OF_DAY, hours);
                        tmpC.set(Calendar.MINUTE, mins);
                        tmpC.set(Calendar.SECOND, 0);

                        reminderItem.setdEnd(tmpC.getTimeInMillis());
                        TextView textView = (TextView) findViewById(R.id.editTextEndDate);
                        textView.setText(dateSTDFormat.format(reminderItem.getdEnd()));
                        edited = true;
                    }
                });

                picker.show(getSupportFragmentManager(), null);
            }
        });

        textViewRepeatTill.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Changes only the day of the repeat end and keeps its time of day. Saving rejects
                // a repeat end earlier than the end when repeating is on.
                final MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker().setSelection(reminderItem.getRepeatEndDate()).build();
                picker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
                    @Override
                    public void onPositiveButtonClick(Long selection) {
                        tmpC.setTimeInMillis(reminderItem.getRepeatEndDate());
                        int hours = Integer.valueOf(new SimpleDateFormat("H").format(reminderItem.getRepeatEndDate()));
                        int mins = Integer.valueOf(new SimpleDateFormat("m").format(reminderItem.getRepeatEndDate()));
                        Calendar picked = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        picked.setTimeInMillis(selection);
                        tmpC.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
                        tmpC.set(Calendar.HOUR_OF_DAY, hours);
                        tmpC.set(Calendar.MINUTE, mins);
                        tmpC.set(Calendar.SECOND, 0);

                        reminderItem.setRepeatEndDate(tmpC.getTimeInMillis());
                        TextView textView = (TextView) findViewById(R.id.editTextRepeatTill);
                        textView.setText(dateSTDFormat.format(reminderItem.getRepeatEndDate()));
                        edited = true;
                    }
                });

                picker.show(getSupportFragmentManager(), null);
            }
        });

        MaterialSwitch switchRemindMyself = findViewById(R.id.switch5);
        // Each switch gets its initial state before its listener is attached. Restoring the saved
        // value therefore does not mark the item as edited.
        switchRemindMyself.setChecked(reminderItem.getRemindMyself());
        // Writes the new state into the item immediately and marks it edited, so leaving
        // afterwards asks for confirmation.
        switchRemindMyself.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                reminderItem.setRemindMyself(isChecked);
                edited = true;
            }
        });

        MaterialSwitch switchRemindKid = findViewById(R.id.switch6);
        switchRemindKid.setChecked(reminderItem.getRemindKid());
        // Same pattern as the other switch, for the second flag on the item.
        switchRemindKid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                reminderItem.setRemindKid(isChecked);
                edited = true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Also fills the help panel's title and text, which are shown when the help item toggles
        // the panel visible.
        getMenuInflater().inflate(R.menu.menu_save, menu);

        TextView tv = (TextView) findViewById(R.id.contextHelpTitle);
        tv.setText(getString(R.string.nn526));
        tv = (TextView) findViewById(R.id.contextHelpContent);
        tv.setText(getString(R.string.nn527));

        Button btn = (Button) findViewById(R.id.btn_help_close);
        // The panel's close button reuses the help item's toggle branch, so the panel and the icon
        // change together in one place.
        btn.setOnClickListener(view -> {
            MenuItem item = menu.findItem(R.id.action_help);
            onOptionsItemSelected(item);
        });

        // Stays null until the menu is created. onResume checks for null before touching it.
        actionHelp = menu.findItem(R.id.action_help);
        MenuItem menuItemSupport = menu.findItem(R.id.action_support);
        // Menu items with a custom action view do not trigger onOptionsItemSelected by themselves.
        // Their clicks are therefore forwarded by hand for support and help.
        menuItemSupport.getActionView().setOnClickListener(view -> onOptionsItemSelected(menuItemSupport));

        MenuItem menuItemHelp = menu.findItem(R.id.action_help);
        menuItemHelp.getActionView().setOnClickListener(view -> onOptionsItemSelected(menuItemHelp));

        return true;
    }

    /**
     * Shows the progress bar and sets the in-flight flag. The bar is looked up on first use only.
     */
    private void showLoader() {
        if (loader == null) {
            loader = findViewById(R.id.indeterminateBar);
        }
        loader.setVisibility(View.VISIBLE);
        isLoading = true;
    }

    /**
     * Clears the flag and hides the bar. Both Retrofit callbacks call this before doing anything
     * else.
     */
    private void hideLoader() {
        isLoading = false;
        loader.setVisibility(View.GONE);
    }

    /**
     * System back goes through the same unsaved-change logic as the toolbar up arrow.
     */
    @Override
    public void onBackPressed() {
        handleBackButton();
    }

    /**
     * The order of checks matters: an open help panel is closed and nothing else happens.
     * Otherwise the name text is compared, and then the user is asked before leaving if anything
     * changed.
     */
    public void handleBackButton() {
        if (contextHelp.getVisibility() == View.VISIBLE) {
            contextHelp.setVisibility(View.GONE);
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        } else {
            if (!edited) {
                TextView textView = (TextView) findViewById(R.id.editTextName);
                // The typed name reaches the item only on save, so a pending edit shows up only as
                // a difference between the field and the item's stored name.
                if (!reminderItem.getName().equals(textView.getText().toString())) {
                    edited = true;
                }
            }

            if (edited) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.nn340))
                        .setMessage(getString(R.string.nn341))
                        .setIcon(R.drawable.baseline_warning_24)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Confirming discards all changes and leaves; "no" just dismisses
                                // the dialog and keeps the screen open.
                                applyBackPressed();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            } else {
                applyBackPressed();
            }
        }
    }

    /**
     * Calls the superclass directly so leaving does not re-enter the overridden onBackPressed and
     * ask again.
     */
    public void applyBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(getApplicationContext());
        Date currentTime = new Date();
        // A PIN screen is started only when the PIN feature is on, a PIN is set, and more than
        // 300000 ms (five minutes) have passed since the stored stamp. Resuming at stamp + 4
        // minutes refreshes the stamp, while resuming at stamp + 6 minutes opens the check.
        if (sharedPrefManager.getPINAuthFlag() && !sharedPrefManager.getCurrentPIN().equals("")
                && currentTime.getTime() > sharedPrefManager.getCheckPINStamp() + 300000) {
            // call PIN check
            Intent intent = new Intent(this, PINCheckActivity.class);
            // The PIN screen receives this class's simple name, and the flags keep it out of the
            // back stack.
            intent.putExtra("callerActivity", getClass().getSimpleName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // Every resume that needs no PIN refreshes the stamp, so the five-minute window
            // restarts from each visit.
            sharedPrefManager.setCheckPINStamp(currentTime.getTime());
        }

        // The help panel is closed on every resume, and its toolbar icon is reset once the menu
        // exists.
        contextHelp.setVisibility(View.GONE);
        if (actionHelp != null) {
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                handleBackButton();
                return true;
            case R.id.action_help:
                // Toggles the panel and swaps the icon between help and close to match its
                // visibility.
                if (contextHelp.getVisibility() == View.VISIBLE) {
                    contextHelp.setVisibility(View.GONE);
                    item.setIcon(R.drawable.baseline_help_outline_24);
                }
                else {
                    contextHelp.setVisibility(View.VISIBLE);
                    item.setIcon(R.drawable.baseline_close_24);
                }
                return true;

            // This item is the save action. Each failed check returns false before any request is
            // made, leaving the user on the screen with the edits intact.
            case R.id.action_settings:
                TextView editName = (TextView) findViewById(R.id.editTextName);
                // A name of only whitespace is rejected. A name that passes is stored untrimmed.
                if (editName.getText().toString().trim().isEmpty()) {
                    editName.setError(getString(R.string.nn528));
                    editName.requestFocus();
                    return false;
                }
                reminderItem.setName(editName.getText().toString());
                // The weekday toggles, in the order they show, give repeatDay0..6.
                java.util.List<Integer> checkedDays = ((MaterialButtonToggleGroup) findViewById(R.id.repeat2)).getCheckedButtonIds();
                reminderItem.setRepeatDay0(checkedDays.contains(R.id.toggleButton1));
                reminderItem.setRepeatDay1(checkedDays.contains(R.id.toggleButton2));
                reminderItem.setRepeatDay2(checkedDays.contains(R.id.toggleButton3));
                reminderItem.setRepeatDay3(checkedDays.contains(R.id.toggleButton4));
                reminderItem.setRepeatDay4(checkedDays.contains(R.id.toggleButton5));
                reminderItem.setRepeatDay5(checkedDays.contains(R.id.toggleButton6));
                reminderItem.setRepeatDay6(checkedDays.contains(R.id.toggleButton7));

                // The checks run in this order: start after end, start already past, then a repeat
                // end before the end while repeating (repeat > 0). For example, an end at 10:00
                // with a repeat end earlier that day fails only when repeat is non-zero.
                if (reminderItem.getdStart() > reminderItem.getdEnd()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.nn530), Toast.LENGTH_LONG).show();
                    return false;
                }
                if (System.currentTimeMillis() > reminderItem.getdStart()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.nn564), Toast.LENGTH_LONG).show();
                    return false;
                }
                if (reminderItem.getRepeatEndDate() < reminderItem.getdEnd() && reminderItem.getRepeat() > 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.nn573), Toast.LENGTH_LONG).show();
                    return false;
                }
                // On Android 12 and later, the exact-alarm permission settings screen is opened if
                // exact alarms are not allowed. The save continues either way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                    if (!alarmManager.canScheduleExactAlarms()) {
                        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                        startActivity(intent);
                    }
                }

                Gson gson = new Gson();

                // The duplicate-request guard runs after validation, so an invalid form still
                // shows its error even while a request is pending.
                if (isLoading) return false;
                showLoader();
                TimeZone tz = TimeZone.getDefault();
                Call<ResponseBody> call;
                // Sends the device GUID, the member and item ids, the full item as JSON, today's
                // date as yyyy-MM-dd with US digits, and the default time zone id such as
                // "Europe/Berlin".
                call = RetrofitClient
                        .getInstance().getApi()
                        .rmSave(
                                SharedPrefManager.getInstance(getApplicationContext()).getGUID(),
                                reminderItem.getMemberId(),
                                reminderItem.getId(),
                                gson.toJson(reminderItem),
                                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime()),
                                tz.getID()
                        );

                // enqueue runs the request off the main thread, and Retrofit on Android delivers
                // these callbacks back on the main thread, where the views can be touched.
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        hideLoader();
                        // Only HTTP 200 is handled. Any other status just hides the loader and
                        // leaves the screen as it was.
                        if (response.code() == 200) {
                            try {
                                // The body can be read only once. A read failure is caught below
                                // and leaves the screen unchanged.
                                String rawResponse = response.body().string();
                                if (rawResponse != null) {
                                    try {
                                        JSONObject obj = new JSONObject(rawResponse);

                                        // A code of 0 shows the server's message and keeps the
                                        // screen open. Any other code stores the "sync_member"
                                        // object in the member's sync cache and closes with
                                        // RESULT_OK. A missing key throws JSONException, which is
                                        // caught here.
                                        if (obj.getInt("code") == 0) {
                                            Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                                        } else {
                                            SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(getApplicationContext());
                                            sharedPrefManager.setMemberSyncCache(reminderItem.getMemberId(), obj.getJSONObject("sync_member").toString());

                                            Intent intent = new Intent();
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (IOException e) {
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A network or conversion failure shows a generic message. The item and
                        // form stay as they were, so the user can try again.
                        hideLoader();
                        Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
                    }
                });

                // After the request is queued, the save action falls through to the superclass
                // result instead of returning true.
                break;

            case R.id.action_support:
                // Opens the support screen over this one without changing the reminder or the
                // edited flag.
                Intent intent = new Intent(this, SupportActivity.class);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
