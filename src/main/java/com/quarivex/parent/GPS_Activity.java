/*
 * Shows per-device GPS switches for the last selected member and sends switch changes to the
 * server. The switches are built from a JSON sync record cached in shared preferences. onCreate
 * sets up the toolbar and the RecyclerView. onResume asks for the PIN again after five idle
 * minutes, parses the cache into jsonObject and Device items, and toggles between the list and an
 * empty-state text. saveFlag edits that parsed jsonObject, calls the API, and writes the edited
 * JSON back to the cache on success, so it relies on onResume having run first.
 */
package com.quarivex.parent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class GPS_Activity extends AppCompatActivity {
    private RecyclerView devicesView;
    private List<Device> deviceList;
    private List<ZoneItem> zoneList;
    private Integer memberId;
    /**
     * Parsed member cache: onResume assigns it and saveFlag mutates and persists it.
     */
    private JSONObject jsonObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gps);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View focusedView = this.getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        // Used both as the cache key and as the member argument of the API call.
        memberId = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();
        zoneList = new ArrayList<>();
        devicesView = (RecyclerView) findViewById(R.id.scView);
        devicesView.setHasFixedSize(true);
        devicesView.setLayoutManager(new LinearLayoutManager(this));
    }

    public void saveFlag(int deviceID, int gps)
    {
        JSONObject gpsObj;
        JSONArray deviceListObj;
        JSONObject deviceObj;

        try {
            // A deviceID of 0 targets the member-level "gps" section rather than a device, e.g.
            // saveFlag(0, 1) sets gps.enabled to 1.
            if (deviceID==0) {
                gpsObj = jsonObject.getJSONObject("gps");
                gpsObj.put("enabled", gps);
                jsonObject.put("gps", gpsObj);
            }
            else {
                deviceListObj = jsonObject.getJSONArray("devices");
                // The loop does not stop at the first match, so every entry with this id gets the
                // new flag.
                for (int j=0; j<deviceListObj.length();j++) {                                   // Go through devices
                    deviceObj = deviceListObj.getJSONObject(j);
                    if (deviceObj.getInt("id")==deviceID) {
                        deviceObj.put("gps_enabled", gps);
                        deviceListObj.put(j,deviceObj);
                    }
                }
                jsonObject.put("devices", deviceListObj);
            }
        }
        catch (JSONException ex)
        {
            // A JSON error is only logged; the API request below is still sent.
            ex.printStackTrace();
        }

        RetrofitClient.getInstance().getApi()
                .gpsEnable(SharedPrefManager.getInstance(getApplicationContext()).getGUID(),memberId,deviceID,gps)
                .enqueue(new Callback<APIGeneric>() {
                    @Override
                    public void onResponse(Call<APIGeneric> call, Response<APIGeneric> response) {
                        if (response.code() == 200) {
                            // The cache is rewritten only on HTTP 200 with a non-zero body code.
                            // Otherwise only the in-memory jsonObject holds the change, and the
                            // next onResume reloads the old cache.
                            if (response.body().getCode() != 0) {
                                SharedPrefManager.getInstance(getApplicationContext()).setMemberSyncCache(memberId, jsonObject.toString());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<APIGeneric> call, Throwable t) {
                        // On network failure only a toast is shown; jsonObject keeps the edit.
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        //region Check lastActivity
        Date now = new Date();
        // The PIN screen opens only when PIN auth is on, a PIN is set, and more than 300000 ms (5
        // * 60 * 1000) have passed since the stamp. For example, a resume 300001 ms after the
        // stamp prompts.
        if (SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag()
                && !SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals("")
                && now.getTime() > SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp() + (5 * 60 * 1000))
        {
            Intent intent = new Intent(this,PINCheckActivity.class);
            // PINCheckActivity gets the simple class name "GPS_Activity" as its caller.
            intent.putExtra("callerActivity",this.getClass().getSimpleName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else {
            // Each resume inside the window refreshes the stamp, so the five minutes count from
            // the last resume.
            SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp(new Date().getTime());
        }
        //endregion

        String memberCache = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(memberId);

        // The list is rebuilt on every resume from the cache, not kept across resumes.
        deviceList = new ArrayList<>();

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear_layout);

        JSONArray deviceListObj;
        JSONObject deviceObj;

        if (memberCache != null) {
            try {
                jsonObject = new JSONObject(memberCache);
                // The cache must contain a "gps" section
                jsonObject.getJSONObject("gps");
                deviceListObj = jsonObject.getJSONArray("devices");
                for (int j=0; j<deviceListObj.length();j++) {                                   // Go through devices
                    deviceObj = deviceListObj.getJSONObject(j);
                    // Each device needs "id", "name" and "gps_enabled"; a missing key throws and
                    // ends the parse.
                    deviceList.add(new Device(deviceObj.getInt("id"),memberId,deviceObj.getString("name"),deviceObj.getInt("gps_enabled")));
                }
                // The adapter is replaced only when the whole devices array parses.
                DeviceGPSAdapter gpsAdapter= new DeviceGPSAdapter(this, deviceList);
                devicesView.setAdapter(gpsAdapter);
            }
            catch (
                    JSONException e) {
                e.printStackTrace();
            }
        }
        TextView tv = (TextView)findViewById(R.id.textView4);
        // An empty list, from a null cache or a failure before any device is added, hides the
        // layout and shows textView4.
        if (deviceList.size()==0) {
            linearLayout.setVisibility(View.GONE);
            tv.setVisibility(View.VISIBLE);
        }
        else
        {
            linearLayout.setVisibility(View.VISIBLE);
            tv.setVisibility(View.GONE);
        }
    }
}
