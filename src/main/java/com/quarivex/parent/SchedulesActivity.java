/*
 * Lists a member's schedule entries, rebuilt from a cached JSON sync each time the screen resumes.
 * onCreate sets up the toolbar, the FAB that opens ScheduleAdd and the RecyclerView. onResume runs
 * a PIN check, hides the help panel, parses the cached "schedules" array into ScheduleItem objects
 * for a ScheduleAdapter, then moves and resizes the FAB depending on whether any entry exists. The
 * context help panel is shared state toggled by the toolbar help item, its close button and the
 * back key; actionHelp is only set once the options menu is created, so onResume checks it for
 * null.
 */
package com.quarivex.parent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulesActivity extends AppCompatActivity {

    private FloatingActionButton myFab;
    private RecyclerView recyclerView;

    /**
     * Looked up lazily by showLoader; isLoading tracks whatever visibility showLoader and
     * hideLoader last set.
     */
    private RelativeLayout loader;
    private boolean isLoading;

    /**
     * Read once in onCreate; used in onResume as the cache key and copied into every ScheduleItem.
     */
    private Integer memberId;
    private List<ScheduleItem> scList;

    /**
     * Stays null until onCreateOptionsMenu runs, which can be after the first onResume.
     */
    MenuItem actionHelp;
    RelativeLayout contextHelp;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedules);

        // Handle the logo
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(myToolbar);

        ActionBar supportActionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the toolbar.
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        // Instantiate the context help layout
        contextHelp = findViewById(R.id.contextHelpLayout);

        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // getCurrentFocus returns null when no view has focus, so the keyboard is only hidden when
        // something holds focus.
        View view = this.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Set the member ID
        memberId = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();

        // Prepare the FAB
        myFab = findViewById(R.id.fab);
        myFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent scsActivity = new Intent(SchedulesActivity.this, ScheduleAdd.class);
                // Request code 100 is ignored by onActivityResult; the list still refreshes after
                // returning because onResume rebuilds it.
                startActivityForResult(scsActivity, 100);
            }
        });

        // Prepare the recycler view
        recyclerView = findViewById(R.id.scView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    // Make sure no keyboard is showing when leaving or coming back in this activity
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    // Refresh the view each time the user navigates to this page
    public void onResume () {
        super.onResume();

        // PIN check, if needed
        if (SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag() && !SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals("") && (new Date()).getTime() > (SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp() + 300000)) {
            Intent intent = new Intent(this, PINCheckActivity.class);
            // Sends this class's simple name, "SchedulesActivity", under the callerActivity extra;
            // the rest of onResume still runs after this launch.
            intent.putExtra("callerActivity", this.getClass().getSimpleName());
            intent.addFlags (Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp((new Date()).getTime());
        }

        // Let's make sure the help box is hidden whenever we return here
        contextHelp.setVisibility(View.GONE);
        // Guards the first resume, when the menu item does not exist yet.
        if (actionHelp != null)
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);

        // Initialize the scheduling items list
        scList = new ArrayList<>();

        // Load the scheduling data
        String memberSync = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(memberId);
        // With no cache the list stays empty and the empty-state branch below is taken.
        if (memberSync != null) {
            try {
                JSONObject jsonMemberSync = new JSONObject(memberSync);
                JSONArray jsonSchedules = jsonMemberSync.getJSONArray("schedules");
                for (int i = 0; i < jsonSchedules.length(); i++) {
                    JSONObject jsonSt = jsonSchedules.getJSONObject(i);
                    List<Boolean> boolDays = new ArrayList<>();
                    JSONArray jsonDays = jsonSt.getJSONArray("days");
                    for (int d = 0; d < jsonDays.length(); d++) {
                        // Only the value 1 counts as an active day; for example [1,0,2] becomes
                        // [true,false,false].
                        if (jsonDays.getInt(d) == 1)
                            boolDays.add(true);
                        else
                            boolDays.add(false);
                    }
                    JSONObject stApps = jsonSt.has("apps") ? jsonSt.getJSONObject("apps") : new JSONObject(); /* The apps field may be missing */
                    // Arguments go in the order the constructor takes them: both hours first, then
                    // both minutes.
                    ScheduleItem si = new ScheduleItem(
                            jsonSt.getInt("id"),
                            memberId,
                            jsonSt.getString("name"),
                            jsonSt.getInt("enabled") == 1,
                            boolDays,
                            jsonSt.getInt("h_start"),
                            jsonSt.getInt("h_end"),
                            jsonSt.getInt("m_start"),
                            jsonSt.getInt("m_end"),
                            stApps,
                            jsonSt.getInt("limit_new_apps") == 1
                    );
                    scList.add(si);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Populate the list with the scheduling data
        ScheduleAdapter adapter = new ScheduleAdapter(SchedulesActivity.this, scList);
        // A new adapter is set on every resume, so the list always reflects the latest cache.
        recyclerView.setAdapter(adapter);

        // Manage the empty schedules list
        TextView emptySchedulesList = (TextView) findViewById(R.id.textView5);
        // With entries, the FAB sits at bottom-end at normal size; with none, it is centred at
        // double size next to the empty-list text.
        if (scList.size() > 0) {
            emptySchedulesList.setVisibility(View.GONE);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) myFab.getLayoutParams();
            layoutParams.gravity = Gravity.BOTTOM | Gravity.END;
            myFab.setScaleX(1.0f);
            myFab.setScaleY(1.0f);
        } else {
            emptySchedulesList.setVisibility(View.VISIBLE);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) myFab.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            myFab.setScaleX(2.0f);
            myFab.setScaleY(2.0f);
        }
    }

    /*
     * LOADERS (Utils)
     */
    public void showLoader() {
        // Only the first call performs the view lookup.
        if (loader == null)
            loader = findViewById(R.id.indeterminateBar);
        loader.setVisibility(View.VISIBLE);
        isLoading = true;
    }

    public void hideLoader() {
        // loader is assigned only in showLoader, so this expects showLoader to have run first.
        isLoading = false;
        loader.setVisibility(View.GONE);
    }

    /*
     * TOOLBAR
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Context help
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_help, menu);
        // The help panel's title and body are filled here, when the menu is created, not in
        // onCreate.
        TextView hintTitle = (TextView) findViewById(R.id.contextHelpTitle);
        hintTitle.setText(R.string.ht09);
        TextView hintContent = (TextView) findViewById(R.id.contextHelpContent);
        hintContent.setText(R.string.ht10);
        Button btnHintClose = (Button) findViewById(R.id.btn_help_close);
        btnHintClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routing the close button through onOptionsItemSelected hides the panel and
                // resets the icon in one place.
                MenuItem item = menu.findItem(R.id.action_help);
                onOptionsItemSelected(item);
            }
        });
        actionHelp = menu.findItem(R.id.action_help);

        // Support
        final MenuItem menuItem = menu.findItem(R.id.action_support);
        // The item uses a custom action view, so its clicks are forwarded by hand to
        // onOptionsItemSelected.
        View actionView = menuItem.getActionView();
        actionView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onOptionsItemSelected(menuItem);
            }
        });

        // Help
        final MenuItem menuItem2 = menu.findItem(R.id.action_help);
        // Same forwarding for the help item, whose action view would otherwise take the click.
        View actionView2 = menuItem2.getActionView();
        actionView2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onOptionsItemSelected(menuItem2);
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case R.id.action_support:
                Intent scActivity = new Intent(SchedulesActivity.this, SupportActivity.class);
                startActivity(scActivity);
                // After launching support, control falls to the super call below, which supplies
                // the return value.
                break;
            case R.id.action_help:
                // Each press flips the panel and swaps the icon to match: close icon while shown,
                // help icon while hidden.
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
        // Back first closes an open help panel and only leaves the screen when the panel is
        // already hidden.
        if (contextHelp.getVisibility() == View.VISIBLE) {
            contextHelp.setVisibility(View.GONE);
            // The panel can only be visible after the menu exists, so actionHelp is set by this
            // point.
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        } else {
            super.onBackPressed();
        }
    }
}
