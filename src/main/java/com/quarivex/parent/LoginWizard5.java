/*
 * Runs two independent flows that both end by storing a guid and an app status and then finishing.
 * Login signs in with email and password. It then either finishes at once for an already activated
 * app, or chains getGUID and createFamily and stores the guid, the email and status 1. Join sends
 * the pair code through pairDevice and stores the guid from the reply and status 2. The loader is
 * shown before each network chain and hidden on each of its outcomes. onResume also applies the
 * timed PIN check and resets the help overlay.
 */
package com.quarivex.parent;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import java.io.IOException;
import java.util.Date;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sign in and create a family (app status 1), or join a family as a second parent with a parent's
 * pair code (app status 2). Either way it finishes, and MainActivity routes on resume. An
 * activated app whose sign-in lapsed only signs in again and keeps its family.
 */
public class LoginWizard5 extends AppCompatActivity {

    private RelativeLayout loader;
    private EditText etEmail, etPassword, etCode;

    RelativeLayout contextHelp;
    MenuItem actionHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_wizard5);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(toolbar);

        contextHelp = findViewById(R.id.contextHelpLayout);

        etEmail = findViewById(R.id.et_email);
        etPassword = findViewById(R.id.et_password);
        etCode = findViewById(R.id.et_code);

        Button btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = etEmail.getText().toString().trim();
                String password = etPassword.getText().toString();
                // The email is trimmed but the password is not, so spaces typed in the password
                // are sent as they are.
                if (email.isEmpty() || password.isEmpty()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.nn801), Toast.LENGTH_LONG).show();
                    return;
                }
                // From here on, every exit of the sign-in and createFamily chain hides this loader
                // again.
                showLoader();
                FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                        .addOnCompleteListener(LoginWizard5.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    // A lapsed sign-in of an activated app keeps its guid and
                                    // family; MainActivity syncs on resume.
                                    if (SharedPrefManager.getInstance(getApplicationContext()).getAppStatus() == 1 && SharedPrefManager.getInstance(getApplicationContext()).getGUID() != null) {
                                        // Only status 1 together with a stored guid skips
                                        // creation. Any other status, or a missing guid, goes on
                                        // to createFamily.
                                        hideLoader();
                                        finish();
                                    } else
                                        createFamily();
                                } else {
                                    // The typed fields are kept, so the user can correct them and
                                    // try again.
                                    hideLoader();
                                    Toast.makeText(getApplicationContext(), getString(R.string.nn802), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }
        });

        Button btnJoin = findViewById(R.id.btn_join);
        btnJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = etCode.getText().toString().trim();
                if (code.isEmpty()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.nn803), Toast.LENGTH_LONG).show();
                    return;
                }
                // Joining does not need the Firebase sign-in above. It sends whatever guid is
                // stored now, and that is replaced by the one the server returns.
                pairDevice(code);
            }
        });
    }

    /**
     * Joins manufacturer, model and OS release with spaces. For example, "Acme", "X1" and "13"
     * give "Acme X1 13".
     */
    private String getDeviceData() {
        return Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE;
    }

    private void createFamily() {
        final String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        // The guid is fetched first but stored only after createFamily succeeds, so a failure at
        // either step leaves the saved guid and status as they were.
        RetrofitClient.getInstance().getApi().getGUID(SharedPrefManager.getInstance(getApplicationContext()).getToken()).enqueue(new Callback<APIGeneric>() {
            @Override
            public void onResponse(Call<APIGeneric> call, Response<APIGeneric> response) {
                // A non-200 status, a missing body and a body code of 0 are all treated alike: the
                // loader is hidden and a generic error is shown.
                if (response.code() != 200 || response.body() == null || response.body().getCode() == 0) {
                    hideLoader();
                    Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
                    return;
                }
                final String guid = response.body().getGuid();
                // The display name is the text before the first '@' of the account email, so "a@b"
                // gives "a".
                RetrofitClient.getInstance().getApi().createFamily(guid, email, email.split("@")[0], getDeviceData()).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        hideLoader();
                        if (response.code() == 200) {
                            try {
                                JSONObject obj = new JSONObject(response.body().string());
                                // A body code of 0 is a refusal, and the server's own message is
                                // shown. Any other code counts as success.
                                if (obj.getInt("code") == 0) {
                                    Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                                } else {
                                    SharedPrefManager.getInstance(getApplicationContext()).setGUID(guid);
                                    SharedPrefManager.getInstance(getApplicationContext()).setUserEmail(email);
                                    SharedPrefManager.getInstance(getApplicationContext()).setAppStatus(1);
                                    // MainActivity routes on resume by the new status.
                                    finish();
                                }
                                // Returning here skips the generic error below, which is reached
                                // only for non-200 replies or a body that cannot be read or
                                // parsed.
                                return;
                            } catch (IOException | JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        hideLoader();
                        Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFailure(Call<APIGeneric> call, Throwable t) {
                hideLoader();
                Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void pairDevice(String code) {
        showLoader();
        // Unlike createFamily, the reply here is parsed by hand from the raw body, and the guid
        // comes from its "guid" field.
        RetrofitClient.getInstance().getApi().pairDevice(
                SharedPrefManager.getInstance(getApplicationContext()).getGUID(),
                code,
                1,
                Build.MODEL,
                getDeviceData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                hideLoader();
                if (response.code() == 200) {
                    try {
                        JSONObject obj = new JSONObject(response.body().string());
                        if (obj.getInt("code") == 0) {
                            Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                        } else {
                            // The returned guid overwrites any stored one, and status 2 marks this
                            // app as a joined parent. In DeviceAdapter, status 2 hides rename and
                            // remove.
                            SharedPrefManager.getInstance(getApplicationContext()).setGUID(obj.getString("guid"));
                            SharedPrefManager.getInstance(getApplicationContext()).setAppStatus(2);
                            // MainActivity routes on resume by the new status.
                            finish();
                        }
                        return;
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only for non-200 replies or an unreadable body. A refusal with code 0
                // returns above with the server's message instead.
                Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hideLoader();
                Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // PIN check, if needed
        if (SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag() && !SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals("") && (new Date()).getTime() > (SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp() + 300000)) {
            // The PIN screen opens only when PIN auth is on, a PIN is set and more than 300000 ms
            // (5 minutes) have passed since the stamp. For example, a resume 4 minutes after the
            // stamp takes the else branch instead.
            Intent intent = new Intent(this, PINCheckActivity.class);
            // The PIN screen is told which screen called it by its simple class name, here
            // "LoginWizard5".
            intent.putExtra("callerActivity", this.getClass().getSimpleName());
            // NO_HISTORY keeps the PIN screen out of the back stack once the user leaves it.
            intent.addFlags (Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // Every resume that does not open the PIN screen moves the stamp forward, so the 5
            // minutes count from the last such resume.
            SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp((new Date()).getTime());
        }

        // The help overlay is closed on every resume, and the icon is reset to match when the menu
        // already exists.
        contextHelp.setVisibility(View.GONE);
        if (actionHelp != null)
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
    }

    /**
     * The loader view is looked up on first use. Until showLoader has run once, hideLoader does
     * nothing.
     */
    private void showLoader() {
        if (loader == null)
            loader = findViewById(R.id.indeterminateBar);
        loader.setVisibility(View.VISIBLE);
    }

    private void hideLoader() {
        if (loader == null)
            return;
        loader.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The help texts and the close button are set up together with the menu. Closing goes
        // through the same toggle as the help item.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        ((TextView) findViewById(R.id.contextHelpTitle)).setText(R.string.ht48);
        ((TextView) findViewById(R.id.contextHelpContent)).setText(R.string.ht49);
        ((Button) findViewById(R.id.btn_help_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menu.findItem(R.id.action_help));
            }
        });
        actionHelp = menu.findItem(R.id.action_help);
        final MenuItem menuItem = menu.findItem(R.id.action_support);
        // Menu items with an action view do not call onOptionsItemSelected by themselves, so their
        // clicks are forwarded by hand.
        menuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onOptionsItemSelected(menuItem);
            }
        });
        final MenuItem menuItem2 = menu.findItem(R.id.action_help);
        menuItem2.getActionView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onOptionsItemSelected(menuItem2);
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_support:
                // Support uses break rather than return, so after starting SupportActivity the
                // item is also passed to super.
                startActivity(new Intent(this, SupportActivity.class));
                break;
            case R.id.action_help:
                // The help item toggles the overlay and switches its icon between help and close
                // to match.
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
        // Back closes an open help overlay first and only leaves the screen when it is already
        // hidden.
        if (contextHelp.getVisibility() == View.VISIBLE) {
            contextHelp.setVisibility(View.GONE);
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        } else {
            super.onBackPressed();
        }
    }
}
