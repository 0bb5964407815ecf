/*
 * Edits the stored PIN and three switches (isAuth, isKid, isAuthBiometric), sends the PIN with the
 * first two flags to the server, and on success writes all of them to SharedPrefManager. onResume
 * reloads the fields and switches from preferences each time. The switch listeners copy user
 * changes into the fields and raise edited, which handleBackButton uses to ask before discarding
 * changes. Biometric depends on isAuth: it is disabled and cleared whenever isAuth is off, and
 * hidden below Android 9. While a save request runs, isLoading, set by showLoader and cleared by
 * hideLoader, makes further save taps do nothing.
 */
package com.quarivex.parent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.snackbar.Snackbar;

import java.util.Date;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PINActivity extends AppCompatActivity {

    MenuItem actionHelp;
    RelativeLayout contextHelp;

    /**
     * Mirror the switch states; onResume reloads them from preferences, and the save request reads
     * isAuth and isKid.
     */
    private boolean isAuth;
    private boolean isKid;
    private boolean isAuthBiometric;

    private TextView PIN;
    private MaterialSwitch PINAuth;
    private MaterialSwitch PINKid;
    private MaterialSwitch PINAuthBiometric;

    /**
     * Raised by any listener when a switch moves away from its mirrored field; it is reset only
     * after a successful save.
     */
    private boolean edited = false;
    private RelativeLayout loader;
    /**
     * True between showLoader and hideLoader, so a second save tap while a request is running is
     * ignored.
     */
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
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

        // The fields start false here, but onResume overwrites them from preferences before the
        // screen is shown.
        isAuth = false;
        isKid = false;

        PIN = findViewById(R.id.editText);
        PINAuth = findViewById(R.id.switch1);
        PINKid = findViewById(R.id.switch2);
        PINAuthBiometric = findViewById(R.id.switch3);

        PINAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The field is compared before it is updated, so a programmatic setChecked with
                // the value already stored does not mark the screen as edited.
                if(isAuth != isChecked) edited = true;
                isAuth = isChecked;
                // Turning auth off also unchecks biometric, which fires that switch's listener and
                // can raise edited as well.
                if(isChecked){
                    PINAuthBiometric.setEnabled(true);
                } else {
                    PINAuthBiometric.setEnabled(false);
                    PINAuthBiometric.setChecked(false);
                }
            }
        });

        PINKid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isKid != isChecked) edited = true;
                isKid = isChecked;
            }
        });

        PINAuthBiometric.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isAuthBiometric != isChecked) edited = true;
                isAuthBiometric = isChecked;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        ((TextView)findViewById(R.id.contextHelpTitle)).setText(R.string.nn478);
        ((TextView)findViewById(R.id.contextHelpContent)).setText(R.string.ht47);

        findViewById(R.id.btn_help_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuItem menuItemHelp= menu.findItem(R.id.action_help);
                onOptionsItemSelected(menuItemHelp);
            }
        });

        actionHelp = menu.findItem(R.id.action_help);

        final MenuItem menuItemSupport= menu.findItem(R.id.action_support);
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
            // The toolbar up arrow goes through the same unsaved-changes check as the back key.
            case android.R.id.home:
                handleBackButton();
                return true;
            case R.id.action_help:
                if(contextHelp.getVisibility() == View.VISIBLE){
                    contextHelp.setVisibility(View.GONE);
                    item.setIcon(R.drawable.baseline_help_outline_24);
                } else {
                    contextHelp.setVisibility(View.VISIBLE);
                    item.setIcon(R.drawable.baseline_close_24);
                }
                return true;
            case R.id.action_settings:
                // A PIN is required only when auth or kid is on. With either one enabled, a PIN of
                // 3 or 5 characters is rejected, while an empty PIN with both off is sent as it
                // is.
                if(PIN.getText().length() != 4 && (isAuth || isKid)) {
                    PIN.setError(getString(R.string.nn482));
                    PIN.requestFocus();
                    return false;
                }
                // Checked after validation, so a bad PIN still shows its error even while a
                // request is running.
                if(isLoading) return true;
                showLoader();
                // Only the PIN and the auth and kid flags, encoded as 1 or 0, go to the server;
                // the biometric choice is stored only locally after success.
                Call<APIGeneric> call = RetrofitClient
                        .getInstance()
                        .getApi()
                        .PINSave(SharedPrefManager.getInstance(getApplicationContext()).getGUID(),
                                PIN.getText().toString(),
                                isAuth ? 1 : 0,
                                isKid ? 1 : 0);
                call.enqueue(new Callback<APIGeneric>() {
                    @Override
                    public void onResponse(Call<APIGeneric> call, Response<APIGeneric> response) {
                        hideLoader();
                        // Any other HTTP status just hides the loader, leaving preferences and
                        // edited unchanged and showing no message.
                        if(response.code() == 200) {
                            // A nonzero body code is treated as success. Only then are the PIN and
                            // flags written to preferences, and back no longer asks.
                            if(response.body().getCode() != 0) {
                                edited = false;

                                SharedPrefManager.getInstance(getApplicationContext()).setCurrentPIN(PIN.getText().toString());
                                // Stamping the time here keeps the five-minute PIN check in
                                // onResume from firing right after the user sets a new PIN.
                                SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp((new Date()).getTime());
                                SharedPrefManager.getInstance(getApplicationContext()).setPINAuthFlag(isAuth);
                                SharedPrefManager.getInstance(getApplicationContext()).setPINKidFlag(isKid);
                                SharedPrefManager.getInstance(getApplicationContext()).setBiometricAllowed(isAuthBiometric);

                                Snackbar snackbar = Snackbar
                                        .make(PIN,
                                                R.string.nn481,
                                                Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }

                        }
                    }

                    @Override
                    public void onFailure(Call<APIGeneric> call, Throwable t) {

                        // A network failure leaves edited set, so leaving the screen still asks
                        // for confirmation.
                        hideLoader();

                        Snackbar snackbar = Snackbar
                                .make(PIN,
                                        R.string.nn374,
                                        Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                });
                return true;
            case R.id.action_support:
                // Starts SupportActivity and then falls through to the superclass handler.
                Intent intent = new Intent(this, SupportActivity.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The progress bar is looked up on first use and kept in loader for hideLoader.
     */
    private void showLoader() {
        if(loader == null) loader = findViewById(R.id.indeterminateBar);
        loader.setVisibility(View.VISIBLE);
        isLoading = true;
    }

    private void hideLoader() {
        isLoading = false;
        loader.setVisibility(View.GONE);
    }


    @Override
    public void onBackPressed() {
        handleBackButton();
    }

    public void handleBackButton() {
        // An open help panel is closed first, and that uses up the back action.
        if(contextHelp.getVisibility() == View.VISIBLE){
            contextHelp.setVisibility(View.GONE);
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
            return;
        }
        // With unsaved changes a dialog asks first; only the positive button leaves the screen,
        // and the negative button just closes the dialog.
        if(edited) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.nn340))
                    .setMessage(getString(R.string.nn341))
                    .setIcon(R.drawable.baseline_warning_24)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            applyBackPressed();
                        }})
                    .setNegativeButton(android.R.string.no, null).show();
        } else {
            applyBackPressed();
        }
    }

    /**
     * Calls the superclass directly, because onBackPressed here would route back into
     * handleBackButton and open the dialog again.
     */
    public void applyBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Same timeout rule as in Notifications: with auth on and a stored PIN, more than five
        // minutes since the last stamp opens PINCheckActivity; otherwise the stamp moves to now.
        if(SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag() && !SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals("") && (new Date()).getTime() > SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp() + 1000*60*5) {
            Intent intent = new Intent(this, PINCheckActivity.class);
            intent.putExtra("callerActivity", this.getClass().getSimpleName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp((new Date()).getTime());
        }

        contextHelp.setVisibility(View.GONE);

        if(actionHelp != null) {actionHelp.setIcon(R.drawable.baseline_help_outline_24);}

        PIN.setText(SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN());
        // The fields are set before the switches, so each listener finds its field already equal
        // to isChecked and leaves edited alone.
        isAuth = SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag();
        isKid = SharedPrefManager.getInstance(getApplicationContext()).getPINKidFlag();
        isAuthBiometric = SharedPrefManager.getInstance(getApplicationContext()).getBiometricAllowed();
        PINAuth.setChecked(isAuth);
        PINKid.setChecked(isKid);
        PINAuthBiometric.setChecked(isAuthBiometric);
        // If preferences hold biometric on while auth is off, the uncheck below changes the switch
        // state, so its listener flips isAuthBiometric to false and raises edited.
        if(isAuth) {
            PINAuthBiometric.setEnabled(true);
        } else {
            PINAuthBiometric.setEnabled(false);
            PINAuthBiometric.setChecked(false);
        }
        // Biometric is offered only on Android 9 (API 28) and newer; on older devices the switch
        // is hidden and unchecked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PINAuthBiometric.setVisibility(View.VISIBLE);
        } else {
            PINAuthBiometric.setVisibility(View.GONE);
            PINAuthBiometric.setChecked(false);
        }
    }
}
