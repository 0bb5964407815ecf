/*
 * Guards the return to another screen of this app behind the stored PIN, or behind a biometric
 * check on API 28 and newer when the stored preference allows it. onCreate reads which screen to
 * return to and wires both the submit button and the keyboard Done action to one PIN check.
 * onResume reloads the stored PIN and may show the biometric prompt. On success, either route
 * records the check time, resets the failed-attempt count and starts the caller screen. Wrong PINs
 * add to a count kept in SharedPrefManager, which can trigger a five-minute lockout.
 */
package com.quarivex.parent;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PINCheckActivity extends AppCompatActivity {
    private TextView tvPIN;
    private Button btnSubmit;
    /**
     * Simple class name of the screen to open after a successful check; the package prefix is
     * added when the class is looked up.
     */
    private String callerActivity;
    /**
     * Local copy of the failed-attempt count. The persisted value in SharedPrefManager is the one
     * that decides lockout, since it is reread before each increment.
     */
    private Integer PINCheckCounter = 0;
    private Long checkStamp0;
    private Long checkStamp1;
    private Long checkStamp2;

    /**
     * Reloaded in every onResume, which runs after onCreate and before the user can press submit,
     * so the click handler compares against the value read at the last resume.
     */
    private String currentPIN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pincheck);

        Intent returnIntent = getIntent();
        // Falls back to MemberView only when the launching intent carries no extras at all.
        callerActivity = "MemberView";
        if (returnIntent.getExtras() != null) {
            callerActivity = returnIntent.getStringExtra("callerActivity");
        }

        btnSubmit = findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long timeNow = new Date().getTime();
                // Lockout expiry is the last lockout stamp plus 300000 ms, which is five minutes.
                // For example, a stamp of 1000000 gives 1300000, and any submit at or before that
                // time only shows the nn486 error without comparing the PIN.
                long PINStampExp = SharedPrefManager.getInstance(getApplicationContext()).getPINCheckLoginStamp() + 300000;
                if (timeNow > PINStampExp) {
                    if(currentPIN.equals(tvPIN.getText().toString())){
                        // Success stores the time of this check and clears the failure count, so
                        // the next mistake counts again from one.
                        SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp(timeNow);
                        SharedPrefManager.getInstance(getApplicationContext()).setPINCheckLoginTimes(0);
                        Class<?> callerClass;
                        try {
                            checkStamp0 = null;
                            checkStamp1 = null;
                            checkStamp2 = null;
                            // Rebuilds the target class from its simple name, e.g. MemberView
                            // becomes com.quarivex.parent.MemberView, so only classes in this
                            // package can be targets.
                            String classPath = "com.quarivex.parent." + callerActivity;
                            callerClass = Class.forName(classPath);
                            Intent intent = new Intent(PINCheckActivity.this, callerClass);
                            // CLEAR_TOP drops everything above an existing instance of the target,
                            // this screen included, and SINGLE_TOP brings that instance itself
                            // back with its extras. NO_HISTORY keeps the target out of the back
                            // stack once left.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        } catch (ClassNotFoundException e) {}

                    }else{
                        // On the failure path the persisted count is reread, incremented and
                        // saved, so attempts add up even if this screen is closed and reopened.
                        PINCheckCounter = SharedPrefManager.getInstance(getApplicationContext()).getPINCheckLoginTimes();
                        PINCheckCounter++;
                        SharedPrefManager.getInstance(getApplicationContext()).setPINCheckLoginTimes(PINCheckCounter);
                        // The third failure in a row (count 3) stamps the lockout. The count is
                        // reset only on success, so once the five minutes pass, one more wrong PIN
                        // (count 4) stamps a new lockout straight away.
                        if (PINCheckCounter > 2) {
                            SharedPrefManager.getInstance(getApplicationContext()).setPINCheckLoginStamp(timeNow);
                        }
                        tvPIN.setError(getString(R.string.nn484));
                        // Keeps focus in the PIN field so the user can retype at once.
                        tvPIN.requestFocus();
                    }
                } else {
                    tvPIN.setError(getString(R.string.nn486));
                }
            }
        });

        tvPIN = findViewById(R.id.editText);
        tvPIN.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done on the soft keyboard goes through the same click handler, so the lockout
                // and counting rules apply to it too. Returning true consumes the action, and
                // other actions are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btnSubmit.performClick();
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        currentPIN = SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN();
        // Without API 28 or the stored permission, the PIN field is the only way through this
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (SharedPrefManager.getInstance(getApplicationContext()).getBiometricAllowed()) {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                // BiometricPrompt delivers these callbacks on the single-thread executor created
                // just above, not on the main thread.
                BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);

                        // Repeats the success steps of a correct PIN: stamp the check, reset
                        // failures and open the caller. The lockout stamp is not consulted on this
                        // path.
                        long timeNow = new Date().getTime();
                        SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp(timeNow);
                        SharedPrefManager.getInstance(getApplicationContext()).setPINCheckLoginTimes(0);
                        Class<?> callerClass;
                        try {
                            checkStamp0 = null;
                            checkStamp1 = null;
                            checkStamp2 = null;
                            String classPath = "com.quarivex.parent." + callerActivity;
                            callerClass = Class.forName(classPath);
                            Intent intent = new Intent(PINCheckActivity.this, callerClass);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        } catch (ClassNotFoundException e) {}
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                    }
                });
                // The negative button closes the prompt and leaves the PIN field in place; its
                // label is upper-cased with the default locale.
                BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle("Teen Time")
                        .setSubtitle("Log into the app")
                        .setNegativeButtonText("Use PIN code".toUpperCase())
                        .build();
                biometricPrompt.authenticate(promptInfo);
            }
        }
    }

    /**
     * Back is consumed without any action, so this screen cannot be dismissed with the Back key.
     */
    @Override
    public void onBackPressed() {
    }
}
