/*
 * Shows the SOS log for the member whose ID was stored last, read from that member's cached sync
 * JSON, and offers a help panel that can be toggled from the toolbar. On every resume the screen
 * may first send the user to PIN entry. It then rebuilds the list from the cache and clears the
 * unread-SOS flag. The help menu item toggles the panel and its icon through
 * onOptionsItemSelected, and the back button closes an open panel before leaving the screen.
 */
package com.quarivex.parent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class SOS_Activity extends AppCompatActivity {

    /**
     * Help overlay; the help action, the close button, onResume and onBackPressed all show or hide
     * it.
     */
    RelativeLayout contextHelp;
    private List<SOS> SOSList;
    private Integer memberId;
    /**
     * Kept so onResume and onBackPressed can reset the help icon; it is null until
     * onCreateOptionsMenu has run, which is why onResume checks it.
     */
    MenuItem actionHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos_activty);

        Toolbar my_toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        my_toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(my_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contextHelp = findViewById(R.id.contextHelpLayout);
        // Hides the soft keyboard only when some view already has focus, because the token comes
        // from that view.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Ask for the PIN again after 5 minutes without activity
        if ((SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag())&&
                (!SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals(""))&&
                (new Date().getTime() - SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp() > 300000)) {
            // 300000 ms is five minutes. For example, with a stamp of 1,000,000 and a current time
            // of 1,400,000 the gap is 400,000, so the PIN screen opens and gets this class's
            // simple name as its caller. If PIN auth is off, no PIN is set, or the gap is within
            // the limit, the stamp is refreshed instead, so each resume restarts the five-minute
            // window.
            Intent pinIntent = new Intent(this, PINCheckActivity.class);
            pinIntent.putExtra("callerActivity", this.getClass().getSimpleName());
            pinIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(pinIntent);
        }else{
            SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp(new Date().getTime());
        }

        // Each resume starts with the help panel closed; the icon is reset to match only if the
        // menu exists already.
        contextHelp.setVisibility(View.GONE);

        if (actionHelp!=null) actionHelp.setIcon(R.drawable.baseline_help_outline_24);

        memberId = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();
        // A fresh list on every resume, so returning to the screen does not add the entries twice.
        SOSList = new ArrayList<>();
        // A null cache leaves both the list and the no-data text at their layout defaults.
        String jsonString = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(memberId);

        final TextView tvNoData = findViewById(R.id.textView5);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.callsList);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (jsonString != null){
            try {
                JSONObject jsonMember;
                JSONObject jsonSOS;

                // The JSON must hold a "sos" object and a "member" object; if either is missing, a
                // JSONException is thrown, the error is printed and the views stay as they were.
                jsonMember = new JSONObject(jsonString);
                jsonSOS = jsonMember.getJSONObject("sos");
                // Fails the parse when the cache holds no member object
                jsonMember.getJSONObject("member");

                if (jsonSOS.has("log")){
                    JSONArray jsonArray = jsonSOS.getJSONArray("log");
                    for (int j=0; j<jsonArray.length();j++){
                        JSONObject object = jsonArray.getJSONObject(j);
                        // Each entry gets ID 0. If any field is missing in any entry, the catch
                        // ends the whole loop and the adapter is never set.
                        int id = 0;
                        int pId = object.getInt("member_id");
                        int gId = object.getInt("guid_id");
                        long time = object.getLong("time_sent");
                        double lng = object.getDouble("longitude");
                        double lat = object.getDouble("latitude");
                        int acc = object.getInt("accuracy");
                        String dName = object.getString("device_name");
                        SOS item = new SOS(id, pId, gId, time, lng, lat, acc, dName);
                        SOSList.add(item);
                    }
                    // The adapter is attached only after every entry has parsed. An empty "log"
                    // array still takes this branch and shows an empty list, not the no-data text.
                    recyclerView.setAdapter(new SOSCallsAdapter(this, SOSList));
                    recyclerView.setVisibility(View.VISIBLE);
                    tvNoData.setVisibility(View.GONE);
                }else{
                    recyclerView.setVisibility(View.GONE);
                    tvNoData.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs whatever the parse result was, so opening the screen always marks SOS alerts as
        // read.
        SharedPrefManager.getInstance(getApplicationContext()).setUnreadSOS(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_help, menu);

        // The help panel text is set here, which assumes the panel views already exist from
        // onCreate.
        TextView helpTitle = findViewById(R.id.contextHelpTitle);
        helpTitle.setText(R.string.ht17);

        TextView helpContent = findViewById(R.id.contextHelpContent);
        helpContent.setText(R.string.ht18);

        Button helpClose = findViewById(R.id.btn_help_close);
        helpClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing goes through onOptionsItemSelected, so the panel and the help icon
                // change together.
                MenuItem item = menu.findItem(R.id.action_help);
                onOptionsItemSelected(item);
            }
        });

        actionHelp = menu.findItem(R.id.action_help);
        MenuItem actionSupport = menu.findItem(R.id.action_support);
        // Items with a custom action view do not reach onOptionsItemSelected when clicked, so each
        // one passes its click on by hand.
        actionSupport.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(actionSupport);
            }
        });

        // This local refers to the same menu item as the field set above.
        MenuItem actionHelp = menu.findItem(R.id.action_help);
        actionHelp.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(actionHelp);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Help toggles the panel and swaps the icon between the question and close icons, and the
        // event counts as handled.
        if (id == R.id.action_help) {
            if (contextHelp.getVisibility()==View.VISIBLE){
                contextHelp.setVisibility(View.GONE);
                item.setIcon(R.drawable.baseline_help_outline_24);
            }
            else {
                contextHelp.setVisibility(View.VISIBLE);
                item.setIcon(R.drawable.baseline_close_24);
            }
            return true;
        }
        // Support opens the support screen and then still returns the superclass result.
        if (id == R.id.action_support){
            Intent intent = new Intent(this, SupportActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With the panel open, back only closes it and resets the icon; otherwise the usual back
        // handling runs.
        if (contextHelp.getVisibility()==View.VISIBLE){
            contextHelp.setVisibility(View.GONE);
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        }else{
            super.onBackPressed();
        }
    }
}
