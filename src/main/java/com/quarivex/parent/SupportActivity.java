/*
 * Lets the user send a support message, open the issue screen or open the tutorials page. onCreate
 * wires the submit button and both cards. A valid submit shows the loader and calls
 * sendSupportMessage, whose Retrofit callback hides the loader and reports the outcome in a
 * Snackbar. The isLoading flag is set by showLoader and cleared by hideLoader, and it is the state
 * shared between the click handler and that asynchronous callback. Whether the e-mail field is
 * shown and whether it is required both depend on the stored app status being 2.
 */
package com.quarivex.parent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SupportActivity extends AppCompatActivity {

    /**
     * These views are looked up in onCreate after setContentView and stay null before that; the
     * click handler and sendSupportMessage read their text.
     */
    EditText editTextEmail;
    TextInputLayout editTextEmailWrapper;
    EditText editTextMessage;

    private RelativeLayout loader;
    /**
     * True from showLoader until a callback runs hideLoader, so submit taps in between are
     * ignored.
     */
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs right after the layout is set, so the keyboard is hidden only if some view already
        // has focus at that point.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        final Button button = findViewById(R.id.btn_submit);
        editTextEmail = findViewById(R.id.editTextEmail);
        editTextEmailWrapper = findViewById(R.id.editTextEmailWrapper);
        editTextMessage = findViewById(R.id.editTextMessage);

        // The e-mail field is only shown for app status 2
        if (SharedPrefManager.getInstance(getApplicationContext()).getAppStatus() == 2) {
            editTextEmailWrapper.setVisibility(View.VISIBLE);
        } else {
            editTextEmailWrapper.setVisibility(View.GONE);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops a second request from being queued while one is still pending.
                if (isLoading) {
                    return;
                }
                // The status is read again at click time rather than reused from onCreate. The
                // e-mail check runs before the message check, so at most one field error is raised
                // per tap.
                if (SharedPrefManager.getInstance(getApplicationContext()).getAppStatus() == 2 && editTextEmail.getText().toString().trim().isEmpty()) {
                    editTextEmail.setError(getString(R.string.nn570));
                    editTextEmail.requestFocus();
                } else {
                    if (editTextMessage.getText().toString().trim().isEmpty()) {
                        editTextMessage.setError(getString(R.string.nn569));
                        editTextMessage.requestFocus();
                    } else {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Uses the tapped button's window token, because the keyboard may belong
                        // to either text field.
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        // The loader and flag are set before the call is queued, so isLoading is
                        // already true when the callback can run.
                        showLoader();
                        sendSupportMessage();
                    }
                }
            }
        });

        final RelativeLayout issueCard = findViewById(R.id.issue_card);
        issueCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SupportActivity.this, IssueActivity.class);
                startActivity(intent);
            }
        });

        final RelativeLayout tutorialsCard = findViewById(R.id.tutorials_card);
        tutorialsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://familyapp.example/customer-care/tutorials"));
                startActivity(intent);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The progress view is looked up lazily on first use. hideLoader relies on this having run
     * first, otherwise loader is still null.
     */
    private void showLoader() {
        if (loader == null) {
            loader = findViewById(R.id.indeterminateBar);
        }
        loader.setVisibility(View.VISIBLE);
        isLoading = true;
    }
    private void hideLoader() {
        isLoading = false;
        loader.setVisibility(View.GONE);
    }

    private void sendSupportMessage() {
        // The e-mail and message texts are sent untrimmed along with the stored GUID. The e-mail
        // text is sent even when its field is hidden.
        Call<ResponseBody> call = RetrofitClient
                .getInstance().getApi()
                .support(
                        SharedPrefManager.getInstance(getApplicationContext()).getGUID(),
                        editTextEmail.getText().toString(),
                        editTextMessage.getText().toString()
                );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Runs first in both callbacks, so the button works again whatever the outcome.
                hideLoader();
                // Only HTTP 200 is handled. Any other status just hides the loader and shows
                // nothing.
                switch (response.code()) {
                    case 200:
                        try {
                            String s = response.body().string();
                            if (s != null) {
                                try {
                                    JSONObject obj = new JSONObject(s);
                                    // The body must be JSON with an integer "code". For example,
                                    // {"code":0,"message":"x"} shows "x" and keeps the typed text.
                                    // Any other code fills nn565 with the body's "email" value and
                                    // clears the message box.
                                    if (obj.getInt("code") == 0) {
                                        Snackbar.make(editTextMessage, obj.getString("message"), Snackbar.LENGTH_LONG).show();
                                    } else {
                                        Snackbar.make(editTextMessage, String.format(getString(R.string.nn565), obj.getString("email")), Snackbar.LENGTH_LONG).show();
                                        editTextMessage.setText("");
                                    }

                                } catch (JSONException e) {
                                    // A malformed body or a missing key is only logged, and the
                                    // user sees no Snackbar.
                                    e.printStackTrace();
                                }
                            }

                        } catch (IOException e) {
                            // A failure reading the body shows the same nn374 text that onFailure
                            // uses for network errors.
                            Snackbar.make(editTextMessage, getString(R.string.nn374), Snackbar.LENGTH_LONG).show();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hideLoader();
                Snackbar.make(editTextMessage, getString(R.string.nn374), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow takes the same path as the back key. The switch then
                // falls through to super, whose result is returned.
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
