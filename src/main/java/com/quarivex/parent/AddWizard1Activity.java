/*
 * First step of adding a family member: it checks that a name was typed, sends a new member to
 * parent/member_save with every feature flag on, and stores the returned sync data. On success it
 * opens AddWizard2Activity with the new member id. The hasMembers intent extra controls whether
 * the user may leave the step. A value of 0 hides the action bar and blocks Back. The isLoading
 * flag, set by showLoader and cleared by hideLoader, stops a second tap from sending a duplicate
 * request while one is in flight.
 */
package com.quarivex.parent;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddWizard1Activity extends AppCompatActivity {

    private Button continueButton;
    private boolean isLoading;
    private RelativeLayout loader;
    /**
     * Copied from the intent extra (default 0) and passed on to AddWizard2Activity so the next
     * step applies the same leave rules.
     */
    private int hasMembers;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_wizard1);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        hasMembers = getIntent().getIntExtra("hasMembers", 0);
        if(hasMembers == 0) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.hide();
        }
        else{
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        continueButton = findViewById(R.id.btn_parent);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText et = findViewById(R.id.editTextName);
                // A name of only spaces counts as empty, because the text is trimmed before the
                // check. The error is shown on the field and no request is sent.
                if(et.getText().toString().trim().isEmpty())
                {
                    et.setError(getString(R.string.nn098));
                    et.requestFocus();
                    return;
                }
                // The check runs after validation, so a blank name still shows its error even
                // while a request is pending.
                if(isLoading) return;
                showLoader();

                RequestBody guid = RequestBody.create(MultipartBody.FORM, SharedPrefManager.getInstance(getApplicationContext()).getGUID());
                RequestBody name = RequestBody.create(MultipartBody.FORM, et.getText().toString().trim());
                // Both role and id are sent as the text "0" for this new-member request.
                RequestBody role = RequestBody.create(MultipartBody.FORM, "0");
                RequestBody id = RequestBody.create(MultipartBody.FORM, "0");
                // Builds the device's current date as year-month-day with US digits, so the server
                // gets the same form under any locale.
                @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                RequestBody date = RequestBody.create(MultipartBody.FORM, dateFormat.format(Calendar.getInstance().getTime()));

                //Set all family features enabled
                JSONObject functions = new JSONObject();
                // put can only throw here for a null key or a non-finite number. Neither can
                // happen, so the catch only logs.
                try {
                    functions.put("fnc_app_blocker", 1);
                    functions.put("fnc_st_limit", 1);
                    functions.put("fnc_schedules", 1);
                    functions.put("fnc_geolocation", 1);
                    functions.put("fnc_usage", 1);
                    functions.put("fnc_sos", 1);
                    functions.put("fnc_remind", 1);
                    functions.put("fnc_web", 1);
                    functions.put("fnc_mode", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestBody functionData = RequestBody.create(MultipartBody.FORM, functions.toString());

                // Passes null for the avatar, so the multipart request carries no image part.
                Call<ResponseBody> call = RetrofitClient.getInstance().getApi().memberSave(guid, id, name, role, functionData, date, null);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        hideLoader();
                        // A non-200 status falls through to hideLoader with no message, leaving
                        // the user on this screen.
                        if (response.code() == 200) {
                            String responseString = null;
                            try {
                                responseString = response.body().string();
                                if (responseString != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(responseString);
                                        // code 0 marks a failed save. rcode 100 gets a fixed
                                        // string resource, and any other rcode shows the server's
                                        // own message.
                                        if(jsonObject.getInt("code") == 0)
                                        {
                                            if(jsonObject.getInt("rcode") == 100)
                                            {
                                                Snackbar.make(et,R.string.nn355, Snackbar.LENGTH_LONG).show();
                                            }
                                            else
                                            {
                                                Snackbar.make(et, jsonObject.getString("message"), Snackbar.LENGTH_LONG).show();
                                            }
                                        }
                                        else
                                        {
                                            // On success the "sync" object and the member's
                                            // "sync_member" object are cached before moving on.
                                            // AddWizard2Activity reads both caches back in
                                            // onPostResume to find the pair code and the device
                                            // count.
                                            SharedPrefManager.getInstance(getApplicationContext()).setSyncCache(jsonObject.getJSONObject("sync").toString());
                                            SharedPrefManager.getInstance(getApplicationContext()).setMemberSyncCache(jsonObject.getInt("rcode"), jsonObject.getJSONObject("sync_member").toString());
                                            // rcode holds the new member's id. It is saved as the
                                            // last member id, because the next activity reads that
                                            // stored value rather than relying only on the extra.
                                            SharedPrefManager.getInstance(getApplicationContext()).setLastMemberID(jsonObject.getInt("rcode"));
                                            Intent i = new Intent(AddWizard1Activity.this, AddWizard2Activity.class);
                                            i.putExtra("member_id", jsonObject.getInt("rcode"));
                                            i.putExtra("hasMembers", hasMembers);
                                            startActivity(i);
                                        }
                                    } catch (JSONException jsonException) {
                                        jsonException.printStackTrace();
                                    }
                                }
                            } catch (IOException e) {
                                // Reached when the body cannot be read. A malformed JSON body is
                                // only logged, by the inner catch.
                                Snackbar.make(continueButton,R.string.nn374, Snackbar.LENGTH_LONG).show();
                            }
                        }
                        hideLoader();
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        hideLoader();
                        Snackbar.make(continueButton,R.string.nn374, Snackbar.LENGTH_LONG).show();
                    }
                });

            }
        });
    }

    /**
     * The loader view is looked up on first use and kept in the field.
     */
    private void showLoader(){
        if(loader == null)
        {
            loader = (RelativeLayout) findViewById(R.id.indeterminateBar);
        }
        loader.setVisibility(View.VISIBLE);
        isLoading = true;
    }

    private void hideLoader(){
        isLoading = false;
        loader.setVisibility(View.GONE);
    }

    /**
     * With no members yet, Back is swallowed, so a first-run user cannot leave the wizard before a
     * member exists.
     */
    @Override
    public void onBackPressed() {
        if(hasMembers != 0) {
            super.onBackPressed();
        }
    }
}
