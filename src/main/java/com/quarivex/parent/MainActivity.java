/*
 * Entry screen that stores the Firebase Cloud Messaging token through SharedPrefManager, lets the
 * user continue to LoginWizard5 only once the agreement switch is on, and on each resume decides
 * whether to sync with the server. onPostResume reads the stored app status. Status 1 with no
 * signed-in Firebase user opens LoginWizard5. Status 1 with a user, or status 2, shows the loader
 * and calls syncData. syncData sends the stored GUID and token, then routes by the reply's code to
 * AddWizard1Activity, AddWizard2Activity or MemberView, storing GUID, packages, sync cache and
 * last member ID on the way.
 */
package com.quarivex.parent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {
    /**
     * Also the anchor view for every error Snackbar raised in syncData's callback; it is set in
     * onCreate, which runs before onPostResume can start a sync.
     */
    private Button mParentButton;
    /**
     * Looked up lazily by showLoader, so it stays null until the first showLoader call.
     */
    private RelativeLayout loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_wizard1);

        // Get new FCM registration token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // A failed token fetch is dropped silently, and storeToken is not called
                        // in that case.
                        if (!task.isSuccessful()) {
                            return;
                        }

                        String token = task.getResult();

                        // Store token
                        SharedPrefManager.getInstance(getApplicationContext()).storeToken(token);
                    }
                });


        // Final so the click listener can read the switch's checked state at click time.
        final MaterialSwitch swAgree = (MaterialSwitch) findViewById(R.id.switch2);
        mParentButton = (Button) findViewById(R.id.btn_parent);
        mParentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the switch off, only a short Snackbar shows. With it on, LoginWizard5 opens
                // on top, and this screen stays in the back stack.
                if (!swAgree.isChecked())
                    Snackbar.make(v, R.string.nn344, Snackbar.LENGTH_SHORT).show();
                else {
                    Intent i = new Intent(MainActivity.this, LoginWizard5.class);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Caches the loader view on first use, so later calls skip findViewById.
     */
    private void showLoader() {
        if (loader == null) {
            loader = findViewById(R.id.indeterminateBar);
        }

        loader.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing if showLoader never ran, since the view is only looked up there.
     */
    private void hideLoader() {
        if (loader == null)
            return;

        loader.setVisibility(View.GONE);
    }

    /**
     * Sends the stored GUID and FCM token plus the default time zone ID and the locale's first day
     * of week (for example Calendar.SUNDAY, which is 1). The reply is handled asynchronously in
     * the Retrofit callback.
     */
    public void syncData() {
        TimeZone tz = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance();
        RetrofitClient.getInstance().getApi().sync(
                SharedPrefManager.getInstance(getApplicationContext()).getGUID(),
                SharedPrefManager.getInstance(getApplicationContext()).getToken(),
                tz.getID(),
                calendar.getFirstDayOfWeek()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only HTTP 200 is parsed. Any other status shows the generic error Snackbar, then
                // falls through to the shared hideLoader below.
                if (response.code() == 200) {
                    try {
                        // An IOException while reading the body goes to the outer catch, which
                        // shows the same error Snackbar.
                        String s = response.body().string();
                        try {
                            JSONObject result = new JSONObject(s);
                            // Codes 0, 100 and anything else are three separate outcomes. A
                            // missing "code" key throws JSONException and shows the error
                            // Snackbar.
                            int code = result.getInt("code");
                            if (code == 0) {
                                // On code 0, the server's guid overwrites any stored one. Status 1
                                // then opens AddWizard1Activity and finishes this screen. Any
                                // other status only gets a long Toast, and the loader is hidden
                                // below.
                                SharedPrefManager.getInstance(getApplicationContext()).setGUID(result.getString("guid"));
                                if (SharedPrefManager.getInstance(getApplicationContext()).getAppStatus() == 1) {
                                    Intent i = new Intent(MainActivity.this, AddWizard1Activity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.nn356), Toast.LENGTH_LONG).show();
                                }
                            } else if (code == 100) { // invalid guid
                                // Code 100 resets the status to 0 and drops the sync cache, then
                                // returns after hiding the loader. With status 0, later resumes
                                // start no sync.
                                SharedPrefManager.getInstance(getApplicationContext()).setAppStatus(0);
                                SharedPrefManager.getInstance(getApplicationContext()).setSyncCache(null);
                                hideLoader();
                                return;
                            } else { //member found
                                // Any other code: the server's guid is stored only when no GUID is
                                // held yet, so an existing one is kept.
                                if (SharedPrefManager.getInstance(getApplicationContext()).getGUID() == null) {
                                    SharedPrefManager.getInstance(getApplicationContext()).setGUID(result.getString("guid"));
                                }

                                // The new_pkg and sync objects are stored as JSON strings. A
                                // missing key throws before the member scan, and the error
                                // Snackbar shows.
                                SharedPrefManager.getInstance(getApplicationContext()).setPKGS(result.getJSONObject("new_pkg").toString());
                                SharedPrefManager.getInstance(getApplicationContext()).setSyncCache(result.getJSONObject("sync").toString());
                                int lastID = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();
                                JSONArray members = result.getJSONObject("sync").getJSONArray("members");
                                // First pass: checks whether the remembered last member ID still
                                // names a role-0 member in this sync.
                                boolean lastExists = false;
                                for (int i = 0; i < members.length(); i++) {
                                    JSONObject member = members.getJSONObject(i);
                                    int role = member.getInt("role");
                                    if (role == 0) {
                                        if (member.getInt("id") == lastID) {
                                            lastExists = true;
                                        }
                                    }
                                }

                                // If it does not, lastID resets to 0, so the second pass picks the
                                // first role-0 member in list order. Example: stored 7 with role-0
                                // IDs [3, 9] gives lastID 3.
                                if (!lastExists) lastID = 0;
                                boolean anyKidHasDevice = false;
                                for (int i = 0; i < members.length(); i++) {
                                    JSONObject member = members.getJSONObject(i);
                                    int role = member.getInt("role");
                                    if (role == 0) {
                                        // Once one role-0 member with a non-empty devices array is
                                        // found, later members' devices arrays are not read.
                                        if (!anyKidHasDevice) {
                                            JSONArray devices = member.getJSONArray("devices");
                                            if (devices.length() > 0) anyKidHasDevice = true;
                                        }

                                        if (lastID == 0) lastID = member.getInt("id");
                                    }
                                }

                                // lastID is 0 here when no role-0 member gave a non-zero id.
                                // AddWizard1Activity then opens, and no last member ID is saved.
                                if (lastID == 0) { // no role 0 members
                                    Intent i = new Intent(MainActivity.this, AddWizard1Activity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                } else {
                                    SharedPrefManager.getInstance(getApplicationContext()).setLastMemberID(lastID);
                                    // With a member chosen, a device on any role-0 member opens
                                    // MemberView. Otherwise AddWizard2Activity opens.
                                    if (anyKidHasDevice) {
                                        Intent i = new Intent(MainActivity.this, MemberView.class);
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(i);
                                    } else {
                                        Intent i = new Intent(MainActivity.this, AddWizard2Activity.class);
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(i);
                                    }
                                }
                                // Returning skips the shared hideLoader, so the loader stays
                                // visible while the next screen starts. Finishing keeps this
                                // screen out of the back stack, so back there leaves the app.
                                finish();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Snackbar.make(mParentButton, R.string.nn140, Snackbar.LENGTH_SHORT).show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Snackbar.make(mParentButton, R.string.nn140, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    Snackbar.make(mParentButton, R.string.nn140, Snackbar.LENGTH_SHORT).show();
                }

                // Reached by the code-0 branch and by every error path; the code-100 and member
                // branches return before it.
                hideLoader();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network or conversion failure: the loader is hidden and the generic error
                // Snackbar shown.
                hideLoader();
                Snackbar.make(mParentButton, R.string.nn140, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Runs on every return to this screen, so each resume with status 2, or status 1 with a
        // signed-in user, starts a fresh sync.
        boolean toUpdate = false;
        int appStatus = SharedPrefManager.getInstance(getApplicationContext()).getAppStatus();
        if (appStatus == 1) { // activated
            // Status 1 without a Firebase user opens LoginWizard5 instead of syncing.
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                Intent i = new Intent(MainActivity.this, LoginWizard5.class);
                startActivity(i);
                return;
            } else {
                toUpdate = true;
            }
        }

        // Status is read again here. Any value other than 1 or 2 starts nothing, leaving the
        // agreement screen in place.
        if (SharedPrefManager.getInstance(getApplicationContext()).getAppStatus() == 2 || toUpdate) {
            showLoader();
            syncData();
            return;
        }
    }
}
