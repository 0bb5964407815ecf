/*
 * Lets the user create or edit a geofence zone and save it to the server. The zone is built with
 * defaults when the intent has no "member" extra, or read from that extra's JSON. A two-page pager
 * (form page 0, map page 1) edits it, and on each pager update the form inputs are copied into the
 * shared zone item. Save checks the position and name, posts the zone as JSON through Retrofit,
 * and on success returns the saved zone as JSON and finishes. The zone item, device list and the
 * markerSet and edited flags are the state that the save and back paths read.
 */
package com.quarivex.parent;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.tabs.TabLayout;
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

public class GPSZoneAddActivity extends AppCompatActivity {
    MenuItem actionHelp;
    ViewPager viewPager;
    RelativeLayout contextHelp;
    /**
     * Zone being edited; the title and markerSet logic treat getId() == 0 as a zone not yet saved.
     */
    ZoneItem sc;
    /**
     * Created empty in onCreate; syncSC0 and the save path pick only entries whose getGPSEnabled()
     * is 1, and saveFlag changes those flags.
     */
    List<Device> deviceList;
    /**
     * True while a save request is pending, so a second save tap sends nothing; set by showLoader
     * and cleared by hideLoader.
     */
    private boolean isLoading;
    private RelativeLayout loader;
    /**
     * Save refuses to send while this is false; it starts true only when an existing zone is
     * opened.
     */
    public Boolean markerSet = false;
    /**
     * Once true, leaving the screen asks for confirmation; set by a name change or a changed
     * device.
     */
    public Boolean edited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gpszone_add);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        contextHelp = (RelativeLayout)findViewById(R.id.contextHelpLayout);

        // Hides the soft keyboard if some view already holds focus when the screen opens.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        deviceList = new ArrayList<Device>();
        // Setup view pager and his adapter

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter must be set before setupWithViewPager, because the tabs take their labels
        // from the adapter's page titles.
        setupViewPager(viewPager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // The "member" extra carries a zone as JSON; without it a new zone is built with default
        // values.
        String sz_json = getIntent().getStringExtra("member");
        if (sz_json == null) {
            // One entry per weekday, all on; index i is Calendar.DAY_OF_WEEK minus 1, as syncSC0
            // uses, so index 0 is Sunday.
            List<Boolean> days = new ArrayList<>();
            days.add(true);
            days.add(true);
            days.add(true);
            days.add(true);
            days.add(true);
            days.add(true);
            days.add(true);

            // The new zone belongs to the member last stored in preferences.
            int member_id = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();
            sc = new ZoneItem(0, member_id,"",true,
                false,
                false,
                false,
                0.0, 0.0, 50, null, days, 8, 14, 0, 0);
        } else {
            sc = new Gson().fromJson(sz_json, ZoneItem.class);
        }

        // A zone with an id already has a saved position, so its marker counts as set and save
        // won't demand a new one.
        if (sc.getId() == 0) {
            actionBar.setTitle(getString(R.string.nn277));
        } else {
            actionBar.setTitle(getString(R.string.nn278));
            markerSet = true;
        }
    }

    /**
     * Page order fixes the indices that save and back handling use: the form is page 0 and the map
     * is page 1.
     */
    private void setupViewPager(ViewPager viewPager) {
        GPSZoneAddAdapter adapter = new GPSZoneAddAdapter(getSupportFragmentManager());
        adapter.addFragment(new GPSZoneAddFragment(), getString(R.string.nn069));
        adapter.addFragment(new GPSZoneAddMapFragment(), getString(R.string.nn070));
        viewPager.setAdapter(adapter);
    }

    /**
     * Serves a fixed list of fragments and titles; position n returns the n-th fragment passed to
     * addFragment.
     */
    class GPSZoneAddAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        GPSZoneAddAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        /**
         * The ViewPager calls this at the start of each update pass, so the form's inputs are
         * copied into the zone whenever pages are set up or changed.
         */
        @Override
        public void startUpdate(ViewGroup container) {
            syncSC0(container);
        }

        // Copies the inputs of the first page into the zone item
        void syncSC0(ViewGroup container) {
            // Returns without touching the zone when the name field isn't found under container,
            // for example when the form page's view is not present.
            EditText editTextName = (EditText)container.findViewById(R.id.editTextName);
            if (editTextName == null) {
                return;
            }
            // Save SC0 data IN. A name that differs from the one held marks the zone as edited.
            if (!sc.getName().equals(editTextName.getText().toString())) edited = true;
            sc.setName(editTextName.getText().toString());
            // Setting week days
            List<Boolean> bDays = new ArrayList<>();
            // Seven entries so that set() below can address any index 0 to 6; days without a
            // checked button stay false.
            bDays.add(false);bDays.add(false);bDays.add(false);bDays.add(false);bDays.add(false);bDays.add(false);bDays.add(false);
            int DoW;
            Calendar cal = Calendar.getInstance();
            // Moves the calendar to the locale's first weekday, which toggleButton1 stands for.
            // With a Monday-first locale: DAY_OF_WEEK 2 gives index 1 for toggleButton1, and
            // toggleButton7 lands on Sunday, index 0. With a Sunday-first locale toggleButton1
            // maps to index 0.
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

            // Looked up on the activity, not on container; each later button maps to the next
            // calendar day.
            MaterialButtonToggleGroup toggleButton = findViewById(R.id.toggleButton);
            List<Integer> btnIds = toggleButton.getCheckedButtonIds();
            DoW = cal.get(Calendar.DAY_OF_WEEK) - 1;
            bDays.set(DoW, btnIds.contains(R.id.toggleButton1));
            cal.add(Calendar.DATE, 1);
            DoW = cal.get(Calendar.DAY_OF_WEEK) - 1;
            bDays.set(DoW, btnIds.contains(R.id.toggleButton2));
            cal.add(Calendar.DATE, 1);
            DoW = cal.get(Calendar.DAY_OF_WEEK) - 1;
            bDays.set(DoW, btnIds.contains(R.id.toggleButton3));
            cal.add(Calendar.DATE, 1);
            DoW = cal.get(Calendar.DAY_OF_WEEK) - 1;
            bDays.set(DoW, btnIds.contains(R.id.toggleButton4));
            cal.add(Calendar.DATE, 1);
            DoW = cal.get(Calendar.DAY_OF_WEEK) - 1;
            bDays.set(DoW, btnIds.contains(R.id.toggleButton5));
            cal.add(Calendar.DATE, 1);
            DoW = cal.get(Calendar.DAY_OF_WEEK) - 1;
            bDays.set(DoW, btnIds.contains(R.id.toggleButton6));
            cal.add(Calendar.DATE, 1);
            DoW = cal.get(Calendar.DAY_OF_WEEK) - 1;
            bDays.set(DoW, btnIds.contains(R.id.toggleButton7));
            sc.setDays(bDays);
            // Devices with GPS enabled
            // Only GPS-enabled devices are added, as "dev<id>": true. With none, the stored value
            // is "{}".
            JSONObject js = new JSONObject();
            try {
                for (int i = 0; i < deviceList.size(); i++) {
                    if (deviceList.get(i).getGPSEnabled() == 1) {
                        js.put("dev" + deviceList.get(i).getId(), true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sc.setDevices(js.toString());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        // The help panel's title and text are filled here, once the menu exists.
        TextView cTitle = (TextView)findViewById(R.id.contextHelpTitle);
        cTitle.setText(R.string.ht41);
        TextView cContent = (TextView)findViewById(R.id.contextHelpContent);
        cContent.setText(R.string.ht42);
        Button closeHelp = (Button)findViewById(R.id.btn_help_close);
        // The panel's close button goes through the same menu handler as the help item, so the
        // panel and the item's icon stay in step.
        closeHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View listeningView) {
                MenuItem helpItem = menu.findItem(R.id.action_help);
                onOptionsItemSelected(helpItem);
            }
        });

        actionHelp = menu.findItem(R.id.action_help);

        MenuItem supportMenuItem = menu.findItem(R.id.action_support);

        // These items use action views, so their clicks are passed on to onOptionsItemSelected by
        // hand.
        supportMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ev) {
                onOptionsItemSelected(supportMenuItem);
            }
        });

        MenuItem helpMenuItem = menu.findItem(R.id.action_help);

        helpMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ev) {
                onOptionsItemSelected(helpMenuItem);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                handleBackButton();

                return true;

            case R.id.action_help:
                // Action on context sentitive help
                if (contextHelp.getVisibility() == View.VISIBLE) {
                    contextHelp.setVisibility(View.GONE);
                    item.setIcon(R.drawable.baseline_help_outline_24);
                } else {
                    contextHelp.setVisibility(View.VISIBLE);
                    item.setIcon(R.drawable.baseline_close_24);
                }

                return true;

            case R.id.action_settings:
                // Save the zone
                GPSZoneAddAdapter gpsZoneAddAdapter = (GPSZoneAddAdapter) viewPager.getAdapter();

                // When the form page is showing, its inputs are copied into the zone first; the
                // pager's root view is searched so the name field can be found.
                if (viewPager.getCurrentItem() == 0) {
                    gpsZoneAddAdapter.syncSC0((ViewGroup) viewPager.getRootView());
                }
                // Position is checked before the name; a zero latitude or an unset marker switches
                // to the map page, shows a message and sends nothing.
                if (sc.getStrLatitude() == 0.0 || !markerSet) {
                    if (viewPager.getCurrentItem() != 1) {
                        viewPager.setCurrentItem(1, true);
                    }
                    Toast.makeText(getApplicationContext(),getString(R.string.nn071), Toast.LENGTH_LONG).show();
                    return false;
                }

                JSONObject js = new JSONObject();
                try {
                    // An empty name switches to the form page, marks the field with an error and
                    // stops the save.
                    if (sc.getName().equals("")) {
                        if (viewPager.getCurrentItem() != 0) {
                            viewPager.setCurrentItem(0, true);
                        }
                        EditText et = (EditText)findViewById(R.id.editTextName);
                        et.setError(getString(R.string.nn072));
                        et.requestFocus();
                        return false;
                    }
                    js.put("name", sc.getName());
                    js.put("h_start", sc.gethStart());
                    js.put("m_start", sc.getmStart());
                    JSONArray passDays = new JSONArray();
                    // Days go out as 1 or 0 per index, Sunday first; for example only Monday on
                    // gives [0,1,0,0,0,0,0].
                    for (int i = 0; i < sc.getDays().size(); i++) {
                        passDays.put(i, sc.getDays().get(i) ? 1 : 0);
                    }
                    js.put("days", passDays);
                    JSONArray deviceIds = new JSONArray();

                    // The server receives a plain array of GPS-enabled device ids, not the
                    // "dev<id>" object that syncSC0 stores in the zone.
                    for (int i = 0; i < deviceList.size(); i++) {
                        if (deviceList.get(i).getGPSEnabled() == 1) {
                            deviceIds.put(deviceList.get(i).getId());
                        }
                    }
                    js.put("devices", deviceIds);
                    js.put("h_end", sc.gethEnd());
                    js.put("m_end", sc.getmEnd());
                    js.put("autocheckin", sc.getAutocheckin() ? 1 : 0);
                    js.put("autocheckout", sc.getAutocheckout() ? 1 : 0);
                    js.put("has_schedule", sc.getHas_schedule() ? 1 : 0);
                    // Coordinates are sent as strings, while the radius is sent as it is held.
                    js.put("longitude", Double.toString(sc.getStrLongitude()));
                    js.put("latitude", Double.toString(sc.getStrLatitude()));
                    js.put("radius", sc.getRadius());
                    // Stored as longitude, "x", latitude; for example 2.35 and 48.85 give
                    // "2.35x48.85".
                    SharedPrefManager.getInstance(getApplicationContext()).setLastGeofence(sc.getStrLongitude()+"x"+sc.getStrLatitude());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The JSON is built before this check, but nothing is sent while a request is
                // pending.
                if (isLoading) return false;
                showLoader();

                // Today's date as yyyy-MM-dd; Locale.US keeps the digits ASCII in any device
                // language.
                String dt = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());

                RetrofitClient.getInstance()
                        .getApi()
                        .szSave(SharedPrefManager.getInstance(getApplicationContext()).getGUID(), sc.getMemberId(),sc.getId(), js.toString(),dt)
                        .enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                hideLoader();
                                // A status other than 200 only hides the loader; no message is
                                // shown.
                                if (response.code() == 200) {
                                try {
                                    String apiResponse = response.body().string();
                                    if (apiResponse != null) {
                                        try {
                                            JSONObject obj = new JSONObject(apiResponse);
                                            // A "code" of 0 means the server refused and its
                                            // message is shown. Any other value caches
                                            // "sync_member" for the member, takes the new id from
                                            // "rcode" and returns the zone under "safe_zone" with
                                            // RESULT_OK.
                                            int success = obj.getInt("code");
                                            if (success == 0) {
                                                Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                                            } else {
                                                SharedPrefManager.getInstance(getApplicationContext()).setMemberSyncCache(sc.getMemberId(),obj.getJSONObject("sync_member").toString());
                                                sc.setId(obj.getInt("rcode"));
                                                Intent returnIntent = new Intent();
                                                returnIntent.putExtra("safe_zone", new Gson().toJson(sc));
                                                setResult(Activity.RESULT_OK, returnIntent);
                                                finish();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (IOException e) {
                                    // A body that can't be read shows the same message as a
                                    // network failure.
                                    Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
                                } }
                            }

                            @Override
                            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                                hideLoader();
                                Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
                            }
                        });
                // Leaves the switch, so the item also reaches the superclass handler.
                break;

            case R.id.action_support:
                // Open the support screen
                startActivity(new Intent(this, SupportActivity.class));
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the GPS flag on every device whose id matches; with no match, nothing changes.
     */
    public void saveFlag(int id, int flag) {
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).getId() == id) {
                Device device = deviceList.get(i);
                device.setGps_enabled(flag);
                deviceList.set(i, device);
            }
        }
    }
    /**
     * The loader view is looked up on first use and kept afterwards.
     */
    private void showLoader() {
        // init the loading bar widget
        if (loader == null) {
            loader = (RelativeLayout) findViewById(R.id.indeterminateBar);
        }
        loader.setVisibility(View.VISIBLE);
        isLoading = true;
    }

    /**
     * Only called from the save callbacks, which run after showLoader has set loader.
     */
    private void hideLoader() {
        isLoading = false;
        loader.setVisibility(View.GONE);
    }

    /**
     * The back key and the Up button share handleBackButton.
     */
    @Override
    public void onBackPressed() {
        handleBackButton();
    }
    //Override handle Back Pressed behaviour
    public void handleBackButton() {
        // Close the context help first when it is displayed
        if (contextHelp.getVisibility() == View.VISIBLE) {
            contextHelp.setVisibility(View.GONE);
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
            return;
        }

        // Any device marked as changed counts as an edit, even when the name is unchanged.
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).getChanged()) {
                edited = true;
            }
        }

        // With no edit found yet, the pager returns to the form page and the name field is
        // compared with the zone's name.
        if (!edited) {
            if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0, true);
            }

            TextView editTextName = (TextView) findViewById(R.id.editTextName);
            if (!sc.getName().equals(editTextName.getText().toString())) {
                edited = true;
            }
        }

        // With edits, a dialog asks before leaving; "no" keeps the screen open, and "yes" leaves
        // without saving.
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
    /**
     * Calls the superclass directly so leaving does not pass through the onBackPressed override
     * and handleBackButton again.
     */
    public void applyBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ask for the PIN again when the last check is older than five minutes
        if (SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag() &&
                !SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals("") &&
                (new Date().getTime() > (SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp()+300000))) {
            Intent checkPinIntent = new Intent(this, PINCheckActivity.class);
            checkPinIntent.putExtra("callerActivity",this.getClass().getSimpleName());
            // NO_HISTORY keeps the PIN screen out of the back stack once it is left.
            checkPinIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(checkPinIntent);
        } else {
            SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp(new Date().getTime());
        }
        // The help panel is closed on every resume; the icon is reset only once the menu has been
        // created, since actionHelp is null before that.
        contextHelp.setVisibility(View.GONE);

        if (actionHelp != null) {
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        }
    }
}
