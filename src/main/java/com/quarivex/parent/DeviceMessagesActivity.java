/*
 * Shows the messages stored for one device of one member and lets the user send a new one. On each
 * resume the screen re-reads the last member and device IDs from SharedPrefManager, rebuilds the
 * list from cached sync JSON and hands that list to DeviceMessagesAdapter. Sending goes through
 * the Retrofit API. On success the text is put at the top of the same list the adapter holds,
 * rather than reloading. A context help panel, toggled from the action bar and the back button,
 * and a five-minute PIN re-check on resume complete the screen.
 */
package com.quarivex.parent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceMessagesActivity extends AppCompatActivity {

    public RecyclerView msgView;
    RelativeLayout contextHelp;
    MenuItem actionHelp;
    private List<DeviceMessage> msgList;
    /**
     * memberId and deviceId are refreshed from preferences in onPostResume before every render.
     * member is resolved from them in renderMessages.
     */
    private int memberId;
    private int deviceId;
    private Member member;
    /**
     * Set by showLoader and cleared by hideLoader. It stops a second send while a request is in
     * flight.
     */
    private boolean isLoading;
    private RelativeLayout loader;
    private EditText editTextName;
    private TextView tvHistory;

    public DeviceMessagesActivity() {
        // Gives msgList a value before the first render. renderMessages replaces it with a fresh
        // list each time.
        msgList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_messages);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        contextHelp = (RelativeLayout) findViewById(R.id.contextHelpLayout);

        tvHistory = findViewById(R.id.tv_history);
        Button btnSend = findViewById(R.id.btn_send);
        editTextName = findViewById(R.id.editTextName);

        // Hides the soft keyboard if some view already has focus when the screen is created.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String messageText = editTextName.getText().toString().trim();

                if (messageText.isEmpty()) {
                    editTextName.setError(getString(R.string.nn421));
                    editTextName.requestFocus();
                    return;
                }

                // The empty-text check runs before the loading check, so an empty field still
                // shows its error while a send is in progress.
                if (isLoading) {
                    return;
                }
                showLoader();
                SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(getApplicationContext());
                // The text is read again from the field rather than taken from messageText, so
                // the untrimmed text is what gets sent.
                RetrofitClient.
                        getInstance().
                        getApi().
                        sendMsg(sharedPrefManager.getGUID(), deviceId, editTextName.getText().toString()).
                        enqueue(new Callback<APIGeneric>() {
                            @Override
                            public void onResponse(Call<APIGeneric> call, Response<APIGeneric> response) {
                                // A reply counts as success only with HTTP 200 and a nonzero body
                                // code. Any other reply just hides the loader, leaving the text in
                                // the field and adding no row.
                                if (response.code() == 200 && response.body().getCode() != 0) {
                                    // The row is built from the field before it is cleared below,
                                    // so this must stay ahead of the setText call. It uses id 0,
                                    // status 0 and 0 minutes, and goes in at index 0 so it shows
                                    // first. msgList is the same list the current adapter holds,
                                    // so notifying that adapter is enough to show it.
                                    msgList.add(0, new DeviceMessage(0, member.getId(), editTextName.getText().toString(), 0, 0));
                                    // The list and its header may have been hidden because there
                                    // were no messages before this one.
                                    msgView.setVisibility(View.VISIBLE);
                                    tvHistory.setVisibility(View.VISIBLE);
                                    msgView.getAdapter().notifyDataSetChanged();
                                    editTextName.setText("");

                                    // Sets the member force-refresh flag in shared preferences
                                    // after the local insert.
                                    SharedPrefManager.getInstance(getApplicationContext()).setMemberForceRefresh(true);

                                    View view = getCurrentFocus();
                                    if (view != null) {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    }
                                }
                                // Runs on every reply, success or not, so the send button is
                                // usable again.
                                hideLoader();
                            }

                            @Override
                            public void onFailure(Call<APIGeneric> call, Throwable t) {
                                hideLoader();
                                Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // renew timer for pinging PIN activity (if active)
        if (SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag() && (!SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals(""))) {
            Date current = new Date();

            long curTS = current.getTime();
            // Adds 300000 ms, which is five minutes, to the stored millisecond stamp. For example,
            // with a stamp of T, resuming at T+300001 opens PINCheckActivity, while resuming at
            // T+299000 only moves the stamp to now.
            long reqTS = SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp() + 300000L;

            if (curTS > reqTS) {
                // call PIN check activity
                Intent intent = new Intent(this, PINCheckActivity.class);
                // Tells PINCheckActivity which screen asked for the check.
                intent.putExtra("callerActivity", this.getClass().getSimpleName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp(new Date().getTime());
            }
        } else {
            SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp(new Date().getTime());
        }

        // The help panel is closed on every resume. The icon is reset too, but only once the menu
        // exists, because actionHelp stays null until onCreateOptionsMenu runs.
        contextHelp.setVisibility(View.GONE);

        if (actionHelp != null) {
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        }

        this.memberId = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();
        this.deviceId = SharedPrefManager.getInstance(getApplicationContext()).getLastDeviceID();

        renderMessages();
    }

    /**
     * Looks for the member first in its own sync cache, where devices sit at the top level under
     * "devices". If that cache is missing, it searches the full sync cache's "members" array,
     * where devices sit inside each member. It then collects the messages of the device matching
     * deviceId into a new list and gives that list to a new adapter.
     */
    private void renderMessages() {
        // load member data from the cached sync data
        String cachedSync = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(this.memberId);

        if (cachedSync != null) {
            try {
                JSONObject Data = new JSONObject(cachedSync);

                JSONObject mem = Data.getJSONObject("member");
                this.member = new Member(
                        mem.getInt("id"),
                        mem.getString("avatar"),
                        mem.getString("name"),
                        mem.getInt("role"),
                        mem.getString("pair_code"),
                        Data.getJSONArray("devices"),
                        mem.getJSONObject("functions")
                );
            } catch (JSONException e) {
                // A parse error is only logged. member keeps whatever value it had before.
                e.printStackTrace();
            }
        } else {
            String jsonSync = SharedPrefManager.getInstance(getApplicationContext()).getSyncCache();

            if (jsonSync != null) {
                try {
                    JSONObject Data = new JSONObject(jsonSync);
                    JSONArray Members = Data.getJSONArray("members");

                    for (int i = 0; i < Members.length(); i++) {
                        JSONObject mem = Members.getJSONObject(i);
                        // The loop has no break, so if two entries share the ID, the last one
                        // wins.
                        if (mem.getInt("id") == this.memberId) {
                            this.member = new Member(
                                    mem.getInt("id"),
                                    mem.getString("avatar"),
                                    mem.getString("name"),
                                    mem.getInt("role"),
                                    mem.getString("pair_code"),
                                    mem.getJSONArray("devices"),
                                    mem.getJSONObject("functions")
                            );
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        msgView = (RecyclerView) findViewById(R.id.msgView);
        // A new list is made on each render, so the send callback always adds to the list of the
        // adapter set below.
        msgList = new ArrayList<>();
        msgView.setHasFixedSize(true);
        msgView.setLayoutManager(new LinearLayoutManager(this));

        // Runs after the RecyclerView is set up but before any adapter is attached. Without a
        // member, the user is sent to DeviceListActivity and no list is built.
        if (this.member == null) {
            Intent intent = new Intent(this, DeviceListActivity.class);
            startActivity(intent);
            return;
        }

        try {
            JSONArray Devices = this.member.getDevices();
            for (int i = 0; i < Devices.length(); i++) {
                JSONObject device = Devices.getJSONObject(i);
                // Only messages of the matching device are read. Messages keep the order they have
                // in the JSON array.
                if (device.getInt("id") == this.deviceId) {
                    JSONArray messages = device.getJSONArray("messages");

                    for (int j = 0; j < messages.length(); j++) {
                        JSONObject msg = messages.getJSONObject(j);
                        msgList.add(new DeviceMessage(
                                msg.getInt("id"),
                                this.member.getId(),
                                msg.getString("content"),
                                msg.getInt("status"),
                                msg.getInt("updated_since")
                        ));
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter gets this member's sync stamp so it can turn each message's updated_since
        // minutes into a time.
        DeviceMessagesAdapter adapter = new DeviceMessagesAdapter(this, msgList, SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncStamp(this.memberId));
        msgView.setAdapter(adapter);

        // With no messages, both the list and its history header are hidden.
        if (msgList.size() == 0) {
            msgView.setVisibility(View.GONE);
            tvHistory.setVisibility(View.GONE);
        } else {
            msgView.setVisibility(View.VISIBLE);
            tvHistory.setVisibility(View.VISIBLE);
        }
    }

    private void showLoader() {
        // The loader view is looked up lazily on first use. hideLoader relies on showLoader having
        // run first to set it.
        if (loader == null) {
            loader = (RelativeLayout) findViewById(R.id.indeterminateBar);
        }
        loader.setVisibility(View.VISIBLE);
        this.isLoading = true;
    }

    private void hideLoader() {
        this.isLoading = false;
        loader.setVisibility(View.GONE);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help, menu);

        // The help panel's title and text are filled here, not in onCreate.
        TextView tvTitle = (TextView) findViewById(R.id.contextHelpTitle);
        tvTitle.setText(R.string.ht05);

        TextView tvContent = (TextView) findViewById(R.id.contextHelpContent);
        tvContent.setText(R.string.ht06);

        Button btnClose = (Button) findViewById(R.id.btn_help_close);
        // Closing the panel reuses the help toggle in onOptionsItemSelected, so the icon is reset
        // too.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuItem item = menu.findItem(R.id.action_help);
                DeviceMessagesActivity.this.onOptionsItemSelected(item);
            }
        });

        // Kept so onPostResume and onBackPressed can reset the help icon.
        actionHelp = menu.findItem(R.id.action_help);

        final MenuItem menuItem = menu.findItem(R.id.action_support);
        // Menu items with an action view do not reach onOptionsItemSelected on their own. Their
        // clicks are forwarded by hand here and below.
        View actionView = menuItem.getActionView();
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceMessagesActivity.this.onOptionsItemSelected(menuItem);
            }
        });

        final MenuItem menuItem2 = menu.findItem(R.id.action_help);
        View actionView2 = menuItem2.getActionView();
        actionView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceMessagesActivity.this.onOptionsItemSelected(menuItem2);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.action_help) {
            // Each press switches between the two states of the panel and swaps the icon to match.
            if (contextHelp.getVisibility() == View.VISIBLE) {
                contextHelp.setVisibility(View.GONE);
                item.setIcon(R.drawable.baseline_help_outline_24);
            } else {
                contextHelp.setVisibility(View.VISIBLE);
                item.setIcon(R.drawable.baseline_close_24);
            }
            return true;
        } else if (id == R.id.action_support) {
            Intent intent = new Intent(this, SupportActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An open help panel is closed first. Only a second back press leaves the screen.
        // actionHelp is assumed set because the panel is opened from the menu.
        if (contextHelp.getVisibility() == View.VISIBLE) {
            contextHelp.setVisibility(View.GONE);
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        } else {
            super.onBackPressed();
        }
    }
}
