/*
 * Lists the saved zones of the last selected member, parsed from that member's cached sync JSON,
 * and lets the user open screens to add zones or view reports. onCreate wires the views once, and
 * onResume runs again on every return to the screen. Each time, onResume checks whether to demand
 * the PIN, closes the help panel, rebuilds scList from the cache and attaches a new adapter. The
 * help panel is toggled from the menu, its close button and the back key, and actionHelp, set when
 * the menu is built, keeps its icon in step.
 */
package com.quarivex.parent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class GPSZoneActivity extends AppCompatActivity {

    /**
     * Replaced by a new list on every onResume, so setEnabled only changes the items currently
     * shown.
     */
    private List<ZoneItem> scList;
    private RecyclerView recyclerView;
    /**
     * Read once in onCreate and used as the key for the sync cache, so a member chosen elsewhere
     * later is not seen until the activity is recreated.
     */
    private Integer memberId;
    /**
     * Stays null until onCreateOptionsMenu runs, which may happen after the first onResume.
     */
    MenuItem actionHelp;
    RelativeLayout contextHelp;
    private FloatingActionButton myFab;
    /**
     * Looked up lazily by showLoader rather than in onCreate.
     */
    private RelativeLayout loader;
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gpszone);


        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contextHelp = findViewById(R.id.contextHelpLayout);

        memberId = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();


        myFab = findViewById(R.id.fab);

        // Attach a click listener to the FAB
        myFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GPSZoneActivity.this, GPSZoneAddActivity.class);
                // The request code is not checked on return; the list is refreshed by the onResume
                // that follows, not by onActivityResult.
                startActivityForResult(intent, 100);
            }
        });



        ///////// SC recycler view layout
        recyclerView = findViewById(R.id.scView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));



    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // getCurrentFocus returns null when no view has focus, and then there is no keyboard to
        // hide.
        View view = this.getCurrentFocus();
        if (view !=  null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_support:
                Intent supportIntent = new Intent(this, SupportActivity.class);
                startActivity(supportIntent);
                break;
            // Each tap flips the panel, and the icon shows the action the next tap will take:
            // close while the panel is open, help while it is closed.
            case R.id.action_help:
                if(contextHelp.getVisibility() == View.VISIBLE)
                {
                    contextHelp.setVisibility(View.GONE);
                    item.setIcon(R.drawable.baseline_help_outline_24);
                }
                else
                {
                    contextHelp.setVisibility(View.VISIBLE);
                    item.setIcon(R.drawable.baseline_close_24);

                }
                return true;
            case android.R.id.home:
                this.finish();
                super.onBackPressed();
                return true;


        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Scans the whole list and sets the flag on every item whose id matches, so duplicate ids are
     * all updated and an unknown id changes nothing. scList is only set in onResume, so this must
     * not run before it.
     */
    public void setEnabled(int id, boolean value)
    {

        for(int i=0; i<scList.size(); i++)
        {
            if(scList.get(i).getId() == id)
            {
                scList.get(i).setFlag(value);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        View view = this.getCurrentFocus();
        if (view !=  null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),0);
        }

        Date now = new Date();
        // The PIN is demanded only when PIN checks are on, a non-empty PIN is stored, and more
        // than 300000 ms (five minutes) have passed since the last stamp. With a stamp at t, a
        // resume at t+299999 passes and renews the stamp, while a resume at t+300001 opens the
        // check.
        if ((SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag()) && (!SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals(""))
                && now.getTime() > (SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp() + 300000L))
        {
            Intent intent = new Intent(this, PINCheckActivity.class);
            // Passes the caller's simple class name, here "GPSZoneActivity", to the PIN screen.
            intent.putExtra("callerActivity", this.getClass().getSimpleName());

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        } else {
            // The stamp is renewed on each passing resume, so the five minutes count from the last
            // visit.
            SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp(new Date().getTime());
        }


        // Each return to the screen starts with the panel closed and the icon reset to match.
        contextHelp.setVisibility(View.GONE);
        if(actionHelp != null) actionHelp.setIcon(R.drawable.baseline_help_outline_24);

        ///SAFE ZONES
        scList = new ArrayList<ZoneItem>();

        // With no cached data the list stays empty and the empty-state layout is shown.
        String memberSyncData = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(memberId);
        if(memberSyncData != null) {
            try {

                JSONObject object = new JSONObject(memberSyncData);
                // A missing "safe_zones" key throws before any item is added. A bad zone later in
                // the loop stops parsing there, and the zones already added are kept.
                JSONArray array = object.getJSONArray("safe_zones");

                for (int i = 0; i < array.length(); i++) {

                    JSONObject curSC = array.getJSONObject(i);

                    JSONObject deviceList;
                    // "devices" is optional, and a missing entry is stored as an empty JSON object
                    // string.
                    if(curSC.has("devices")) deviceList = curSC.getJSONObject("devices");
                    else deviceList = new JSONObject();

                    List<Boolean> daysList = new ArrayList<>();
                    // Each day becomes true only for the value 1, so [1,0,1] becomes
                    // [true,false,true].
                    JSONArray days = curSC.getJSONArray("days");
                    for (int j = 0; j < days.length(); j++) {
                        if (days.getInt(j) == 1) {
                            daysList.add(true);
                        } else {
                            daysList.add(false);
                        }
                    }

                    // Every key read here is required, and a missing one throws JSONException. The
                    // integer flags count as true only when they equal 1.
                    ZoneItem item = new ZoneItem(curSC.getInt("id"), memberId, curSC.getString("name"), curSC.getInt("enabled") == 1, curSC.getInt("autocheckin") == 1, curSC.getInt("autocheckout") == 1, curSC.getInt("has_schedule") == 1, curSC.getDouble("longitude"), curSC.getDouble("latitude"), curSC.getInt("radius"), deviceList.toString(), daysList, curSC.getInt("h_start"), curSC.getInt("h_end"), curSC.getInt("m_start"), curSC.getInt("m_end"));
                    scList.add(item);
                }

            }catch(JSONException error)
            {
                // Parse errors are only logged, and whatever was parsed is still shown.
                error.printStackTrace();
            }

        }



        TextView noZonesText = (TextView) findViewById(R.id.textView5);
        Button reports = findViewById(R.id.button1);

        // With zones present the FAB sits at the bottom end at normal size. With none, it is
        // centred and doubled in size as the main call to action.
        if(scList.size() > 0) {
            noZonesText.setVisibility(View.GONE);
            reports.setVisibility(View.VISIBLE);

            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) myFab.getLayoutParams();
            params.gravity = Gravity.BOTTOM | Gravity.END;
            myFab.setScaleX(1f);
            myFab.setScaleY(1f);

            // The listener is set again on every resume, which replaces the previous one.
            reports.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GPSZoneActivity.this, GPSZoneReportActivity.class);
                    startActivity(intent);
                }
            });

        } else {
            noZonesText.setVisibility(View.VISIBLE);
            reports.setVisibility(View.GONE);

            // Set the gravity
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) myFab.getLayoutParams();
            params.gravity = Gravity.CENTER;

            myFab.setScaleX(2f);
            myFab.setScaleY(2f);
        }

        //adding adapter
        SafeZoneAdapter myAdapter = new SafeZoneAdapter(GPSZoneActivity.this, scList);
        // A new adapter is built each time because scList has just been replaced.
        recyclerView.setAdapter(myAdapter);


    }

    /**
     * isLoading is set to match the loader's visibility.
     */
    public void showLoader()
    {
        if(loader == null) loader = findViewById(R.id.indeterminateBar);
        loader.setVisibility(View.VISIBLE);
        isLoading = true;
    }

    public void hideLoader()
    {
        isLoading = false;
        loader.setVisibility(View.GONE);
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);

        // The help texts are filled in when the menu is built, so the panel is empty before then.
        TextView title = findViewById(R.id.contextHelpTitle);
        title.setText(R.string.ht15);
        TextView help = findViewById(R.id.contextHelpContent);
        help.setText(R.string.ht16);

        Button button = findViewById(R.id.btn_help_close);
        // The panel is open whenever this button can be pressed, so routing the click through the
        // help case hides the panel and resets the icon together.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing the help panel goes through the same handler as the help menu item
                MenuItem menuItem = menu.findItem(R.id.action_help);
                GPSZoneActivity.this.onOptionsItemSelected(menuItem);
            }
        });

        // Kept so onResume and onBackPressed can reset the icon without the Menu.
        actionHelp = menu.findItem(R.id.action_help);
        final MenuItem menuItemSupport = menu.findItem(R.id.action_support);
        menuItemSupport.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forward clicks on the "Support" action view to the menu handler
                GPSZoneActivity.this.onOptionsItemSelected(menuItemSupport);
            }
        });

        final MenuItem menuItemHelp = menu.findItem(R.id.action_help);
        menuItemHelp.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forward clicks on the "Help" action view to the menu handler
                GPSZoneActivity.this.onOptionsItemSelected(menuItemHelp);
            }
        });

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open help panel. Only a back press with the panel closed leaves the
        // screen.
        if(contextHelp.getVisibility() == View.VISIBLE)
        {
            contextHelp.setVisibility(View.GONE);
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        } else {
            super.onBackPressed();
        }
    }

}
