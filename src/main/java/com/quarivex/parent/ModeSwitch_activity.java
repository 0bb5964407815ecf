/*
 * Lets a parent view and change one member's mode and daily time, then sends the change to the
 * server. onCreate reads the member's cached sync JSON and works out how much time is left now. It
 * fills the time row, the mode radio group, the spinner and the start notice from that result. The
 * time picker and the radio group set the edited flag, which back navigation checks before
 * leaving. Saving from the menu posts the settings through RetrofitClient, stores the returned
 * sync_member and opens MemberView, while onResume may divert to PIN check after five minutes.
 */
package com.quarivex.parent;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ModeSwitch_activity extends AppCompatActivity {

    /**
     * Help menu item, kept so handleBackButton and onResume can reset its icon; it stays null
     * until onCreateOptionsMenu runs.
     */
    MenuItem actionHelp;
    RelativeLayout contextHelp;
    private boolean isLoading;
    /**
     * Progress overlay, found lazily by showLoader; hideLoader expects showLoader to have run
     * first.
     */
    private RelativeLayout loader;

    /**
     * Only hour and minute are read: they hold the time shown in the row, changed by the picker
     * and sent as minutes on save.
     */
    private final Calendar timeDaily = Calendar.getInstance();
    private RadioGroup toggleGroup;
    /**
     * mode is 0, 1 or 2 for the three radio buttons and stays 0 when no cache exists; memberId
     * comes from getLastMemberID.
     */
    private int mode, memberId;
    private Spinner mSpinner;
    /**
     * Filled in onCreate with the same four labels as the spinner, keyed by position.
     */
    private HashMap<Integer, String> spinnerMap;

    /**
     * Becomes true after a confirmed picker choice or a radio change; handleBackButton asks before
     * leaving while it is true.
     */
    private Boolean edited = false;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_switch_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contextHelp = (RelativeLayout) findViewById(R.id.contextHelpLayout);
        TextView contextHelpDescriptionView = (TextView) findViewById(R.id.tv_mode_description);

        int time_left = 0, minutes_till_start;
        long time_left_calc;

        // Default of 1:00, kept when there is no cache, when mode is 1, or when the remaining time
        // has run out.
        timeDaily.set(Calendar.HOUR_OF_DAY, 1);
        timeDaily.set(Calendar.MINUTE, 0);
        timeDaily.set(Calendar.SECOND, 0);
        timeDaily.set(Calendar.MILLISECOND, 0);

        memberId = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();
        String syncCache = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(memberId);
        if (syncCache != null) {
            try {
                JSONObject syncObject = new JSONObject(syncCache);
                JSONObject dmObject = syncObject.getJSONObject("mode");
                mode = dmObject.getInt("mode");

                // For modes other than 1, the cache carries time_left and minutes_till_start in
                // minutes, counted from when the cache was stored.
                if (mode != 1) {
                    time_left = dmObject.getInt("time_left");
                    minutes_till_start = dmObject.getInt("minutes_till_start");
                    time_left_calc = (time_left + minutes_till_start) * 60000L; //доволько мс осталось от окончания проверки приложения
                    long msElapsed = new Date().getTime() - SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncStamp(memberId); //столько мс прошло с момента получения статистики
                    // Aging the total by the time since the sync stamp gives what remains now; if
                    // more than a full time_left is still ahead, the excess is the wait before
                    // start.
                    time_left_calc -= msElapsed;
                    // Reset so the start notice appears only when the excess branch below sets a
                    // value.
                    time_left = 0;
                    if (time_left_calc > dmObject.getInt("time_left") * 60000L) { //если до конца проверки больше времени, чем остаток, то ставлю остаток, иначе мешьше
                        // Example: time_left 90, minutes_till_start 30, 10 minutes since sync
                        // gives a total of 110 min; 110 > 90, so time_left becomes 20 (minutes
                        // until start) and the time is capped at 90 min.
                        time_left = (int) (time_left_calc - dmObject.getInt("time_left") * 60 * 1000) / (60 * 1000);
                        time_left_calc = dmObject.getInt("time_left") * 60000L;
                    }

                    // A value of zero or less means the period ended after the sync, so timeDaily
                    // keeps 1:00.
                    if (time_left_calc > 0) {
                        // Splits the milliseconds into whole hours and the remaining minutes:
                        // 5,400,000 ms gives 1 hour and 30 minutes.
                        int hours = (int) time_left_calc / 3600000;
                        int minutes = (int) (time_left_calc - hours * 3600000) / 60000;
                        timeDaily.set(Calendar.HOUR_OF_DAY, hours);
                        timeDaily.set(Calendar.MINUTE, minutes);
                    }
                }

            } catch (JSONException e) {
                // A malformed cache hides the start notice; mode keeps whatever was parsed before
                // the failure.
                time_left = 0;
                e.printStackTrace();
            }
        }

        // Mode 0 gets one help description, and every other value gets the other.
        if (mode == 0) {
            contextHelpDescriptionView.setText(getString(R.string.nn317));
        } else {
            contextHelpDescriptionView.setText(getString(R.string.nn316));
        }

        TextView timeView = (TextView) findViewById(R.id.timeDaily);
        // The hour is unpadded and the minute is padded to two digits, so 1 hour 5 minutes shows
        // as 1:05.
        timeView.setText(timeDaily.get(Calendar.HOUR_OF_DAY)+":"+ (timeDaily.get(Calendar.MINUTE) < 10 ? "0" : "") + timeDaily.get(Calendar.MINUTE));

        final RelativeLayout timeDailyLayout = (RelativeLayout)findViewById(R.id.rl_timeDaily);
        // Tapping the row opens a time picker prefilled from timeDaily, using a 24h or 12h clock
        // to match the device setting.
        timeDailyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches Material TimePicker instance

                final MaterialTimePicker picker =
                        new MaterialTimePicker.Builder()
                                .setTimeFormat(DateFormat.is24HourFormat(ModeSwitch_activity.this) ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H)
                                .setHour(timeDaily.get(Calendar.HOUR_OF_DAY))
                                .setMinute(timeDaily.get(Calendar.MINUTE))
                                .build();
                picker.addOnPositiveButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
					    // Only a confirmed choice updates timeDaily, the label and edited;
					    // dismissing the picker leaves all three unchanged.
					    timeDaily.set(Calendar.HOUR_OF_DAY, picker.getHour());
                        timeDaily.set(Calendar.MINUTE, picker.getMinute());
                        TextView timeView = (TextView) findViewById(R.id.timeDaily);
                        timeView.setText(picker.getHour() + ":" + (picker.getMinute() < 10 ? "0" : "") + picker.getMinute());		
                        edited = true;
                    }
                });
                picker.show(getSupportFragmentManager(), null);

            }
        });

        mSpinner = (Spinner) findViewById(R.id.spinner1);

        spinnerMap = new HashMap<Integer, String>();
        spinnerMap.put(0, getString(R.string.nn464));
        spinnerMap.put(1, getString(R.string.nn465));
        spinnerMap.put(2, getString(R.string.nn466));
        spinnerMap.put(3, getString(R.string.nn467));

		// Same order as the spinnerMap keys, so the position sent on save matches those keys.
		String[] options = {
                getString(R.string.nn464), getString(R.string.nn465), getString(R.string.nn466), getString(R.string.nn467)
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                options
        );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        // Starts at position 0 each time; the current value is not read from the cache.
        mSpinner.setSelection(0);

        toggleGroup = (RadioGroup) findViewById(R.id.radioGroup);

        // Values other than 0, 1 and 2 leave no button checked.
        switch (mode) {
            case 0:
                toggleGroup.check(R.id.button1);
                break;
            case 1:
                toggleGroup.check(R.id.button2);
                break;
            case 2:
                toggleGroup.check(R.id.button3);
                break;
        }

        TextView startNoticeView = (TextView) findViewById(R.id.tv1);
        // time_left here is the minutes until start computed above, inserted into a format string.
        if (time_left > 0) {
            startNoticeView.setVisibility(View.VISIBLE);
            startNoticeView.setText(String.format(getString(R.string.nn468), time_left));
        }
        else {
            startNoticeView.setVisibility(View.GONE);
        }

        RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                edited = true;
            }
        };

        // Attached after the initial check, so the check made in onCreate does not mark the screen
        // as edited.
        toggleGroup.setOnCheckedChangeListener(onCheckedChangeListener);

    }

    /**
     * Builds the save menu and wires up the in-layout help panel's title, text and close button.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);

        TextView cHelpTitleView = (TextView) findViewById(R.id.contextHelpTitle);
        TextView cHelpContentView = (TextView) findViewById(R.id.contextHelpContent);

        cHelpTitleView.setText(R.string.nn610);
        cHelpContentView.setText(R.string.ht34);

        // The close button goes through onOptionsItemSelected with the help item, so it toggles
        // the panel and icon exactly as the toolbar item does.
        Button ch_btn_ok = (Button) findViewById(R.id.btn_help_close);
        ch_btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MenuItem item = menu.findItem(R.id.action_help);
                onOptionsItemSelected(item);
            }
        });

        actionHelp = menu.findItem(R.id.action_help);

        // These items use custom action views, whose clicks do not reach onOptionsItemSelected on
        // their own, so each view forwards its own item.
        final MenuItem support = menu.findItem(R.id.action_support);
        support.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(support);
            }
        });

        final MenuItem help = menu.findItem(R.id.action_help);
        help.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(help);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            handleBackButton();
            return true;
        }

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Example: a time of 1:30 gives 90.
            int minutesOfDay = timeDaily.get(Calendar.HOUR_OF_DAY) * 60 + timeDaily.get(Calendar.MINUTE);

            // If no button is checked, mode keeps the value it had from onCreate.
            if (R.id.button1 == toggleGroup.getCheckedRadioButtonId()) {
                mode = 0;
            }

            if (R.id.button2 == toggleGroup.getCheckedRadioButtonId()) {
                mode = 1;
            }

             if (R.id.button3 == toggleGroup.getCheckedRadioButtonId()) {
                mode = 2;
            }


            // A zero time is rejected with a toast for any mode except 1; returning false leaves
            // the screen open.
            if (minutesOfDay == 0 && mode != 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.nn444), Toast.LENGTH_LONG).show();
                return false;
            }

            // The loader stays visible until onResponse or onFailure hides it.
            showLoader();
            // The arguments are the stored GUID, the member, mode, minutes, an empty string,
            // today's date as yyyy-MM-dd in US locale so the digits stay ASCII, and the spinner
            // position.
            Call<ResponseBody> call = RetrofitClient
                    .getInstance()
                    .getApi()
                    .dmSet(SharedPrefManager.getInstance(getApplicationContext()).getGUID(), memberId, mode,
                            minutesOfDay, "", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime()), mSpinner.getSelectedItemPosition());

            // Retrofit on Android delivers these callbacks on the main thread, so showing toasts
            // and starting activities here is allowed.
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    hideLoader();
                    // Any other status only hides the loader and shows no message.
                    if (response.code() == 200) {
                        String s = null;
                        try {
                            s = response.body().string();
                            if (s != null) {
                                JSONObject obj = null;
                                try {
                                    obj = new JSONObject(s);
                                    // A code of 0 shows the server's message and stays on this
                                    // screen. Any other code replaces the member's cached sync
                                    // with sync_member, so the next onCreate reads the new values,
                                    // and then MemberView opens.
                                    if (obj.getInt("code") == 0) {
                                        Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                                    } else {
                                        SharedPrefManager.getInstance(getApplicationContext()).setMemberSyncCache(memberId, obj.getJSONObject("sync_member").toString());
                                        Intent intent = new Intent(ModeSwitch_activity.this, MemberView.class);
                                        startActivity(intent);
                                    }
                                } catch (JSONException e) {
                                    // Malformed JSON is only logged, and the user sees nothing.
                                    e.printStackTrace();
                                }
                            }
                        } catch (IOException e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
                        }

                    }


                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    hideLoader();
                    Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
                }
            });

            // Reached right after enqueue, before any response arrives.
            return super.onOptionsItemSelected(item);
        }

        // Support has no return of its own and falls through to the super call at the end.
        if (id == R.id.action_support) {
            Intent intent = new Intent(this, SupportActivity.class);
            startActivity(intent);
        }
        // Toggles the panel and swaps the icon between help and close.
        if (id == R.id.action_help) {
            if (contextHelp.getVisibility() == View.VISIBLE) {
                contextHelp.setVisibility(View.GONE);
                item.setIcon(R.drawable.baseline_help_outline_24);
            }
            else {
                contextHelp.setVisibility(View.VISIBLE);
                item.setIcon (R.drawable.baseline_close_24);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        handleBackButton();
    }

    /**
     * An open help panel is closed first and nothing else happens. Only when the panel is already
     * closed does leaving go ahead, after a yes/no dialog if edited is set.
     */
    public void handleBackButton() {

        if (contextHelp.getVisibility() == View.VISIBLE) {
            contextHelp.setVisibility(View.GONE);
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        }
        else {

            if (edited) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.nn340))
                        .setMessage(getString(R.string.nn341))
                        .setIcon(R.drawable.baseline_warning_24)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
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
     * Calls the framework's back behavior directly; calling onBackPressed here would reenter
     * handleBackButton.
     */
    public void applyBackPressed() {
        super.onBackPressed();
    }

    private void showLoader() {
        if (loader == null) {
            loader = (RelativeLayout) findViewById(R.id.indeterminateBar);
        }

        loader.setVisibility(View.VISIBLE);
        isLoading = true;
    }

    /**
     * loader is assigned only in showLoader, which runs before the request is made.
     */
    private void hideLoader() {
        isLoading = false;
        loader.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // PIN check starts only if it is enabled, a PIN is set, and more than 300000 ms (5
        // minutes) have passed since the stamp. Otherwise the stamp is refreshed, so each resume
        // inside the window restarts the 5 minutes.
        if (SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag() && !SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals("") && new Date().getTime() > SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp() + 300000L) {
            Intent intent = new Intent(this, PINCheckActivity.class);
            // Passes this class's simple name so PINCheckActivity receives the caller.
            intent.putExtra("callerActivity", this.getClass().getSimpleName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        } else{
            SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp(new Date().getTime());
        }

        // The help panel always starts closed on resume; actionHelp is null if the menu has not
        // been created yet.
        contextHelp.setVisibility(View.GONE);
        if (actionHelp != null) {
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        }		
    }
}
