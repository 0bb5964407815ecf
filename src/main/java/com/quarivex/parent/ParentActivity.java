package com.quarivex.parent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The family's parents (role 1) with their devices, and a button to add a parent.
 */
public class ParentActivity extends AppCompatActivity {

    private RelativeLayout loader;
    private RecyclerView membersView;

    RelativeLayout contextHelp;
    MenuItem actionHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contextHelp = findViewById(R.id.contextHelpLayout);

        membersView = findViewById(R.id.membersView);
        membersView.setLayoutManager(new LinearLayoutManager(this));

        FloatingActionButton myFab = findViewById(R.id.fab);
        myFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ParentActivity.this, MemberAdd.class);
                intent.putExtra("returnDestionation", "list");
                startActivity(intent);
            }
        });

        showLoader();
        syncData(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // PIN check, if needed
        if (SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag() && !SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals("") && (new Date()).getTime() > (SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp() + 300000)) {
            Intent intent = new Intent(this, PINCheckActivity.class);
            intent.putExtra("callerActivity", this.getClass().getSimpleName());
            intent.addFlags (Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp((new Date()).getTime());
        }

        contextHelp.setVisibility(View.GONE);
        if (actionHelp != null)
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);

        renderMembers();
    }

    /**
     * Fetches the family sync, stores it and shows it again. explicit adds a toast on success.
     */
    public void syncData(boolean explicit) {
        RetrofitClient.getInstance().getApi().sync(
                SharedPrefManager.getInstance(getApplicationContext()).getGUID(),
                SharedPrefManager.getInstance(getApplicationContext()).getToken(),
                TimeZone.getDefault().getID(),
                Calendar.getInstance().getFirstDayOfWeek()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    try {
                        JSONObject result = new JSONObject(response.body().string());
                        int code = result.getInt("code");
                        // 0 (no kids) and 100 (unknown guid) carry no family sync.
                        if (code != 0 && code != 100) {
                            SharedPrefManager.getInstance(getApplicationContext()).setSyncCache(result.getJSONObject("sync").toString());
                            if (explicit)
                                Toast.makeText(getApplicationContext(), getString(R.string.nn324), Toast.LENGTH_LONG).show();
                            renderMembers();
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
                hideLoader();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hideLoader();
                Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void renderMembers() {
        List<Member> parents = Member.withRole(SharedPrefManager.getInstance(getApplicationContext()).getSyncCache(), 1);
        membersView.setAdapter(new MemberAdapter(this, parents, SharedPrefManager.getInstance(getApplicationContext()).getAppStatus()));
    }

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
        getMenuInflater().inflate(R.menu.menu_help, menu);
        ((TextView) findViewById(R.id.contextHelpTitle)).setText(R.string.ht37);
        ((TextView) findViewById(R.id.contextHelpContent)).setText(R.string.ht38);
        ((Button) findViewById(R.id.btn_help_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menu.findItem(R.id.action_help));
            }
        });
        actionHelp = menu.findItem(R.id.action_help);
        final MenuItem menuItem = menu.findItem(R.id.action_support);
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
                startActivity(new Intent(this, SupportActivity.class));
                break;
            case R.id.action_help:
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
        if (contextHelp.getVisibility() == View.VISIBLE) {
            contextHelp.setVisibility(View.GONE);
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        } else {
            super.onBackPressed();
        }
    }
}
