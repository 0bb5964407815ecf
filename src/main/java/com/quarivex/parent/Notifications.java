/*
 * Shows the current member's notifications from the locally cached sync JSON and tells the server
 * they were read. onCreate only wires the toolbar, resolves memberId and prepares the
 * RecyclerView. onResume runs the PIN timeout check, then rebuilds the whole list from the cache
 * each time the screen returns, so changes in the cache appear without restarting. A context help
 * panel is toggled from the menu, from its close button and by the back key, and all three keep
 * the panel and the icon in actionHelp in step.
 */
package com.quarivex.parent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Notifications extends AppCompatActivity {

    /**
     * Set only in onCreateOptionsMenu, so it stays null until the menu exists; onResume checks for
     * that.
     */
    MenuItem actionHelp;
    RelativeLayout contextHelp;

    /**
     * Replaced with a new list on every onResume and handed to a new adapter, so no old items
     * carry over.
     */
    private List<NotificationItem> scList;
    private RecyclerView recyclerView;
    private RelativeLayout loader;
    private Integer memberId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        contextHelp = findViewById(R.id.contextHelpLayout);

        View view = this.getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Read once here; onResume uses this value for the cache lookup, for each item's memberId
        // and for the read call.
        memberId = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();

        recyclerView = findViewById(R.id.scView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks for the PIN only when PIN auth is on, a PIN is stored and more than five minutes
        // (1000*60*5 ms) have passed since the last stamp. Otherwise the stamp is refreshed, so
        // each resume inside the window extends it. With a stamp of 10:00, a resume at 10:04 only
        // moves the stamp to 10:04, while a resume at 10:06 with none in between opens
        // PINCheckActivity.
        if(SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag() && !SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals("") && (new Date()).getTime() > SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp() + 1000*60*5) {
            Intent intent = new Intent(this, PINCheckActivity.class);
            intent.putExtra("callerActivity", this.getClass().getSimpleName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp((new Date()).getTime());
        }

        contextHelp.setVisibility(View.GONE);

        if(actionHelp != null) actionHelp.setIcon(R.drawable.baseline_help_outline_24);

        scList = new ArrayList<>();
        HashMap<Integer, String> dMap = new HashMap<>();

        String jsonStr = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(memberId);

        if(jsonStr != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                JSONArray ja = jsonObj.getJSONArray("devices");
                // The first pass maps each device id to its name, so that notifications can be
                // filtered against it; the adapter receives the same map.
                for(int i = 0; i < ja.length(); i++){
                    JSONObject jo = ja.getJSONObject(i);
                    dMap.put(jo.getInt("id"), jo.getString("name"));
                }
                ja = jsonObj.getJSONArray("notifications");
                for(int i = 0; i < ja.length(); i++){
                    JSONObject jo = ja.getJSONObject(i);
                    // Drops entries tied to a device missing from the map but keeps guid_id 0. For
                    // example, with devices {7}, entries with guid_id 7 and 0 are listed and an
                    // entry with 3 is skipped.
                    if(dMap.get(jo.getInt("guid_id")) == null && jo.getInt("guid_id") != 0) continue;
                    scList.add(new NotificationItem(jo.getInt("id"),
                            memberId,
                            jo.getInt("guid_id"),
                            jo.getLong("time_added"),
                            jo.getInt("msg_type"),
                            jo.getString("msg_title"),
                            jo.getString("msg_body"),
                            jo.getInt("show_mark"),
                            jo.getString("msg_title_args")));
                }
            } catch (JSONException e) {
                // Both loops run inside one try, so a malformed entry stops parsing at that point
                // while the items already added stay in scList.
                e.printStackTrace();
            }
        }

        NotificationAdapter adapter = new NotificationAdapter(this, scList, dMap);

        recyclerView.setAdapter(adapter);

        TextView emptyText = findViewById(R.id.textView5);
        // The read call is sent only when at least one item is listed. Both callbacks ignore the
        // outcome, so a failed call changes nothing on screen.
        if(scList.size() > 0) {
            emptyText.setVisibility(View.GONE);

            Call<APIGeneric> call = RetrofitClient
                    .getInstance()
                    .getApi()
                    .notificationsRead(SharedPrefManager.getInstance(getApplicationContext()).getGUID(), memberId);
            call.enqueue(new Callback<APIGeneric>() {
                @Override
                public void onResponse(Call<APIGeneric> call, Response<APIGeneric> response) {
                }

                @Override
                public void onFailure(Call<APIGeneric> call, Throwable t) {
                }
            });
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    public void showLoader() {
        // The progress bar is looked up on the first showLoader call and kept in loader.
        if(loader == null) loader = findViewById(R.id.indeterminateBar);
        loader.setVisibility(View.VISIBLE);
    }

    public void hideLoader() {
        loader.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        ((TextView)findViewById(R.id.contextHelpTitle)).setText(R.string.ht45);
        ((TextView)findViewById(R.id.contextHelpContent)).setText(R.string.ht46);

        // The panel's close button reuses the help menu path, so the panel and the icon change
        // together.
        findViewById(R.id.btn_help_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuItem menuItemHelp= menu.findItem(R.id.action_help);
                onOptionsItemSelected(menuItemHelp);
            }
        });

        actionHelp = menu.findItem(R.id.action_help);

        final MenuItem menuItemSupport= menu.findItem(R.id.action_support);
        // Items with an action view do not pass their own clicks to onOptionsItemSelected, so each
        // one forwards them by hand.
        menuItemSupport.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItemSupport);
            }
        });

        final MenuItem menuItemHelp= menu.findItem(R.id.action_help);
        menuItemHelp.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItemHelp);
            }
        });
        return true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_support:
                Intent intent = new Intent(this, SupportActivity.class);
                startActivity(intent);
                // After starting SupportActivity, the break falls through to the superclass
                // handler.
                break;
            case R.id.action_help:
                // Toggles the panel and swaps the icon to match; returning true keeps the event
                // from reaching the superclass.
                if(contextHelp.getVisibility() == View.VISIBLE){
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
        // Back first closes an open help panel and leaves the screen only when the panel is
        // already hidden.
        if(contextHelp.getVisibility() == View.VISIBLE){
            contextHelp.setVisibility(View.GONE);
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        } else {
            super.onBackPressed();
        }
    }
}
