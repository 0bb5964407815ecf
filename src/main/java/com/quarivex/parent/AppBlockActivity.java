/*
 * Edits the app-blocking settings of the member last chosen in SharedPrefManager: a list of that
 * member's apps with per-app flags, a block level spinner and a browser-blocking switch. onResume
 * fills these from the member's cached sync JSON whenever its sync stamp has grown since the last
 * load, and it also runs the PIN re-check. The save menu item sends the flagged app ids, the level
 * and the browser choice to the server through RetrofitClient. A success reply replaces the
 * member's sync cache and opens MemberView. Back and Up both go through handleBackButton, which
 * closes the help panel first and asks before leaving with edits.
 */
package com.quarivex.parent;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppBlockActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    /**
     * Rows in display order, with enabled apps first; cleared and refilled on each reload, and the
     * getFlag values of these rows are what a save sends.
     */
    private List<ApplicationItem> appList;
    /**
     * Read once in onCreate; every cache read and the save request use this id.
     */
    private Integer memberId;
    /**
     * Latches true once any row reports a change and is not reset afterwards, so the discard
     * prompt stays active for the rest of the activity's life.
     */
    private Boolean edited = false;
    Boolean flagEnabled;
    private RelativeLayout loader;
    /**
     * True from showLoader until the save request's callback; a save tapped meanwhile returns
     * false without sending.
     */
    private boolean isLoading;
    /**
     * Stamp of the sync data last loaded into the screen; starting at 0, the first resume loads as
     * soon as the stored stamp is positive.
     */
    private long syncStamp = 0;
    /**
     * Mirrors swBrowserBlock through its listener and is sent to the server as 1 or 0.
     */
    private Boolean blockBrowsers = false;
    private MaterialSwitch swBrowserBlock;
    private Spinner mSpinner;
    /**
     * Labels keyed by spinner position 0 to 5, in the same order as the spinner's adapter.
     */
    private HashMap<Integer, String> spinnerMap;

    /**
     * Help overlay toggled by the help menu item; actionHelp holds that item so its icon can be
     * reset when the overlay is closed from elsewhere.
     */
    RelativeLayout contextHelp;
    MenuItem actionHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_block);
        Toolbar my_toolbar = (Toolbar) findViewById(R.id.my_toolbar);

        my_toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(my_toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contextHelp = (RelativeLayout) findViewById(R.id.contextHelpLayout);

        //Скрываем виртуальную кнопку клавиатуры
        View view = this.getCurrentFocus();
        // Only a focused view supplies the window token needed to hide the keyboard.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        memberId = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();
        appList = new ArrayList<>();

        recyclerView = (RecyclerView) findViewById(R.id.appView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mSpinner = (Spinner) findViewById(R.id.spinner1);

        swBrowserBlock = (MaterialSwitch) findViewById(R.id.switch4);

        // The listener also fires when onResume calls setChecked with a different state, so
        // blockBrowsers follows both user taps and loaded data.
        swBrowserBlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                blockBrowsers = isChecked;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);

        TextView cTitle = (TextView) findViewById(R.id.contextHelpTitle);
        cTitle.setText(R.string.ht11);

        TextView cContent = (TextView) findViewById(R.id.contextHelpContent);
        cContent.setText(R.string.ht12);

        Button btnHelpClose = (Button) findViewById(R.id.btn_help_close);
        // Routing the close button through onOptionsItemSelected with the help item makes closing
        // also swap the icon back.
        btnHelpClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuItem item = menu.findItem(R.id.action_help);
                onOptionsItemSelected(item);
            }
        });

        actionHelp = menu.findItem(R.id.action_help);

        final MenuItem menuItemSupport = menu.findItem(R.id.action_support);
        // Items with an action view do not pass their clicks to onOptionsItemSelected on their
        // own, so these listeners forward them.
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
        switch (item.getItemId()) {
            case R.id.action_settings:

                // Payload: enabled is always 1, block_level is the spinner position as a string,
                // and limited_apps lists the ids of rows whose flag is set. Example: rows 7 on, 3
                // off, 9 on give [7,9].
                JSONObject settings = new JSONObject();

                try {
                    settings.put("enabled", 1);
                    settings.put("block_level", String.valueOf(mSpinner.getSelectedItemPosition()));

                    JSONArray apps_enabled = new JSONArray();
                    for (int i = 0; i < appList.size(); i++) {
                        if (appList.get(i).getFlag()) {
                            apps_enabled.put(appList.get(i).getId());
                        }
                    }
                    settings.put("limited_apps", apps_enabled);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The payload is built before this guard, but nothing is sent while a save is
                // pending; returning false leaves the click unhandled.
                if (isLoading) return false;
                showLoader();

                // Arguments: device GUID, member id, settings JSON text, today's date as
                // yyyy-MM-dd with Locale.US so its digits stay ASCII on any device locale, and the
                // browser flag.
                Call<ResponseBody> call = RetrofitClient.getInstance().getApi().abSave(
                        SharedPrefManager.getInstance(getApplicationContext()).getGUID(),
                        memberId,
                        settings.toString(),
                        new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime()),
                        blockBrowsers ? 1 : 0
                );

                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Hidden before the reply is inspected, so no outcome below leaves the
                        // loader showing or blocks the next save.
                        hideLoader();
                        // Non-200 responses end silently, with the loader hidden. An unreadable
                        // body shows the network error.
                        if (response.code() == 200) {

                            try {
                                String s = response.body().string();
                                if (s != null) {
                                    try {
                                        JSONObject jObj = new JSONObject(s);

                                        // A code of 0 is treated as a refusal and its message is
                                        // shown. Any other code counts as success: its sync_member
                                        // object replaces the member's cached sync before
                                        // MemberView is opened.
                                        if (jObj.getInt("code") == 0) {
                                            Snackbar.make(findViewById(R.id.spinner1), jObj.getString("message"), Snackbar.LENGTH_LONG).show();
                                        }
                                        else {
                                            SharedPrefManager.getInstance(getApplicationContext()).setMemberSyncCache(
                                                    memberId,
                                                    jObj.getJSONObject("sync_member")
                                                            .toString()
                                            );

                                            Intent MemberViewIntent = new Intent(AppBlockActivity.this, MemberView.class);
                                            startActivity(MemberViewIntent);
                                        }
                                    } catch (JSONException e) {
                                        // A reply lacking code, message or sync_member is only
                                        // logged, and the user sees no message.
                                        e.printStackTrace();
                                    }
                                }

                            } catch (IOException e) {
                                Snackbar.make(findViewById(R.id.spinner1), R.string.nn374, Snackbar.LENGTH_LONG).show();
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        hideLoader();
                        Snackbar.make(findViewById(R.id.spinner1), R.string.nn374, Snackbar.LENGTH_LONG).show();
                    }
                });

                break;

            case R.id.action_support:
                Intent SupportIntent = new Intent(this, SupportActivity.class);
                startActivity(SupportIntent);
                break;

            case android.R.id.home:
                // Up takes the same path as the back key, including the help-panel and
                // unsaved-edit checks.
                handleBackButton();
                return true;

            case R.id.action_help:
                // Toggles the panel together with its icon: the help outline while hidden, the
                // close icon while shown.
                if (contextHelp.getVisibility() == View.VISIBLE) {
                    contextHelp.setVisibility(View.GONE);
                    item.setIcon(R.drawable.baseline_help_outline_24);
                }
                else {
                    contextHelp.setVisibility(View.VISIBLE);
                    item.setIcon(R.drawable.baseline_close_24);
                }
                return true;
        }

        // Reached by the save and support items and by any id not handled above, so those return
        // the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the loader view lazily on first use; hideLoader depends on this having run, and it is
     * called only from callbacks of a request started after showLoader.
     */
    private void showLoader() {
        if (loader == null) loader = (RelativeLayout) findViewById(R.id.indeterminateBar);
        loader.setVisibility(View.VISIBLE);
        isLoading = true;
    }

    private void hideLoader() {
        isLoading = false;
        loader.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        handleBackButton();
    }

    public void handleBackButton() {

        // An open help panel is closed and the press ends there, so a second press is needed to
        // leave.
        if (contextHelp.getVisibility() == View.VISIBLE) {
            contextHelp.setVisibility(View.GONE);
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
            return;
        }

        for (int i = 0; i < appList.size(); i++) {
            if (appList.get(i).getChanged()) edited = true;
        }

        // With edits, leaving waits for the Yes button; No only dismisses the dialog and the
        // screen stays.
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
        }
        else {
            applyBackPressed();
        }
    }

    public void applyBackPressed() {
        // Calls the superclass directly, because this class's onBackPressed would route back into
        // handleBackButton and prompt again.
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();


        // Asks for the PIN only when PIN auth is on, a PIN is set and more than 300,000 ms have
        // passed since the stored check stamp. Example: stamp at 0 s, a resume at 200 s resets it
        // to 200 s, and a resume at 501 s then opens PINCheckActivity.
        if (SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag()
                && !SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals("")
                && (new Date().getTime()) > (SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp() + 100 * 3 * 1000)) { // = 5 min

            //PIN CHECK ACTIVITY START
            final Intent PINCheckActivityIntent = new Intent(this, PINCheckActivity.class);
            PINCheckActivityIntent.putExtra("callerActivity", this.getClass().getSimpleName());

            PINCheckActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    // Flag used to launch an activity in a new task.
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    // The activity is not kept in the history stack.
                    | Intent.FLAG_ACTIVITY_NO_HISTORY
            );

            startActivity(PINCheckActivityIntent);
        }
        else {
            // Each resume that passes the gate refreshes the stamp, so the five-minute window is
            // measured from the latest such resume.
            SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp(new Date().getTime());
        }

        // The help panel starts closed on every return; actionHelp is still null before the menu
        // is first created.
        contextHelp.setVisibility(View.GONE);
        if (actionHelp != null) {
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        }

        // Reloads only when the member's stored sync stamp is newer than the one last loaded, and
        // records that stamp before parsing begins.
        if (SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncStamp(memberId) > syncStamp) {
            syncStamp = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncStamp(memberId);
            appList.clear();

            String memberSyncCache = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(memberId);
            JSONObject sync;

            if (memberSyncCache != null) {
                try {
                    sync = new JSONObject(memberSyncCache);

                    // app_blocker and apps must be present, or the throw skips the rest of the
                    // reload; app_blocker.apps is optional, and its keys of the form app<id> mark
                    // enabled apps.
                    JSONObject app_blocker = sync.getJSONObject("app_blocker");

                    JSONArray apps_data = sync.getJSONArray("apps");
                    JSONObject enabledApps = app_blocker.has("apps") ? app_blocker.getJSONObject("apps") : new JSONObject();


                    // Two passes over the same array put enabled apps first, each group keeping
                    // server order. Example: ids 3, 7, 9 with only app7 present give 7, 3, 9.
                    for (int i = 0; i < apps_data.length(); i++) {
                        JSONObject appData = apps_data.getJSONObject(i);
                        if (enabledApps.has("app" + appData.getInt("id"))) {
                            appList.add(new ApplicationItem(
                                    appData.getInt("id"),
                                    appData.getString("name"),
                                    true,
                                    appData.getString("avatar"),
                                    appData.getInt("is_new") == 1
                            ));
                        }
                    }

                    for (int i = 0; i < apps_data.length(); i++) {
                        JSONObject appData = apps_data.getJSONObject(i);
                        if (!enabledApps.has("app" + appData.getInt("id"))) {
                            appList.add(new ApplicationItem(
                                    appData.getInt("id"),
                                    appData.getString("name"),
                                    false,
                                    appData.getString("avatar"),
                                    appData.getInt("is_new") == 1
                            ));
                        }
                    }

                    ApplicationAdapter appAdapter = new ApplicationAdapter(this, appList, false, false, null);
                    recyclerView.setAdapter(appAdapter);

                    spinnerMap = new HashMap<>();
                    spinnerMap.put(0, getString(R.string.nn276));
                    spinnerMap.put(1, getString(R.string.nn013));
                    spinnerMap.put(2, getString(R.string.nn014));
                    spinnerMap.put(3, getString(R.string.nn015));
                    spinnerMap.put(4, getString(R.string.nn016));
                    spinnerMap.put(5, getString(R.string.nn017));

                    // Labels are listed in the same order as spinnerMap, so a spinner position
                    // equals a block_level: the loaded value selects it, and a save sends the
                    // position back.
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{
                            getString(R.string.nn276),
                            getString(R.string.nn013),
                            getString(R.string.nn014),
                            getString(R.string.nn015),
                            getString(R.string.nn016),
                            getString(R.string.nn017),
                    });

                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mSpinner.setAdapter(adapter);
                    mSpinner.setSelection(app_blocker.getInt("block_level"));

                    // Shown only when the member has no apps at all, since the two passes together
                    // add every app.
                    TextView noAppsText = findViewById(R.id.textView5);
                    if (appList.size()>0) {
                        noAppsText.setVisibility(View.GONE);
                    }
                    else {
                        noAppsText.setVisibility(View.VISIBLE);
                    }

                    // setChecked triggers the listener only when the state changes; either way the
                    // switch and blockBrowsers end up equal.
                    blockBrowsers = (app_blocker.getInt("block_browsers") == 1);
                    swBrowserBlock.setChecked(blockBrowsers);
                } catch (JSONException e) {
                    // A missing key or wrong type ends the reload at that step, leaving whatever
                    // was already built on screen.
                    e.printStackTrace();
                }
            }
        }
    }
}
