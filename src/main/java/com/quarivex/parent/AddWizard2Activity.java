/*
 * Second step of adding a member: it shows the member's pair code as text, as a shareable message
 * and as a QR code on three tabs. Its "check" button fetches the member's sync data to see whether
 * a device has been paired since. onCreate saves the incoming member id to SharedPrefManager.
 * onPostResume then reads it back and fills the views from the cached sync data written by
 * AddWizard1Activity, also setting deviceCount. The check compares the freshly fetched device list
 * against that count and opens MemberView once it has grown.
 */
package com.quarivex.parent;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddWizard2Activity extends AppCompatActivity {

    private int memberID;
    /**
     * The device count known before pairing. It is reset and recomputed on every resume, and a
     * larger count in a new sync means a device was added.
     */
    private int deviceCount = 0;
    private ImageView qrCodeIV;
    private Button mShareButton;
    private int hasMembers;
    private boolean isLoading;
    private RelativeLayout loader;
    /**
     * Kept as a field and used only on the main thread for the sync request date, formatted as
     * year-month-day with US digits.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_wizard2);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.nn368);
        actionBar.setDisplayHomeAsUpEnabled(true);
        Intent i = getIntent();
        this.memberID = i.getIntExtra("member_id", 0);
        // Only a nonzero extra overwrites the stored id. Without one, onPostResume falls back to
        // whatever member id was saved last.
        if(this.memberID != 0) {
            SharedPrefManager.getInstance(getApplicationContext()).setLastMemberID(this.memberID);
        }
        this.hasMembers = i.getIntExtra("hasMembers", 0);

        Button skipButton = findViewById(R.id.btn_skip);
        // Skip is offered only when other members already exist; it jumps straight to the device
        // list.
        if(hasMembers == 0) {
            skipButton.setVisibility(View.GONE);
        }
        else{
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(AddWizard2Activity.this, DeviceListActivity.class);
                    startActivity(i);
                }
            });
        }
        Button mCodeButton = findViewById(R.id.btn_parent);
        mCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoader();
                //Download member sync data to check for newly paired devices
                Calendar calendar = Calendar.getInstance();
                // The fixed 156 is sent as the app_version query value. memberID is read when the
                // button is tapped, so it uses the value onPostResume last loaded.
                Call<ResponseBody> call = RetrofitClient.getInstance().getApi().syncMember(
                        SharedPrefManager.getInstance(getApplicationContext()).getGUID(),
                        memberID,
                        dateFormat.format(calendar.getTime()),
                        SharedPrefManager.getInstance(getApplicationContext()).getToken(),
                        156 );
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if(response.code() == 200) {
                            String responseString = null;
                            try {
                                responseString = response.body().string();
                                if(responseString != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(responseString);
                                        // A nonzero code means success here. With code 0 nothing
                                        // is shown and only the loader is hidden.
                                        if (jsonObject.getInt("code") != 0) {
                                            // The new_pkg object and the sync object are both
                                            // stored before the count check, so the cache stays
                                            // current even when no new device has appeared.
                                            SharedPrefManager.getInstance(getApplicationContext()).setPKGS(jsonObject.getJSONObject("new_pkg").toString());
                                            SharedPrefManager.getInstance(getApplicationContext()).setMemberSyncCache(memberID, jsonObject.getJSONObject("sync").toString());
                                            int newDeviceCount = jsonObject.getJSONObject("sync").getJSONArray("devices").length();
                                            // For example, 0 devices cached before and 1 in the
                                            // fresh reply opens MemberView. Equal counts show a
                                            // string resource message instead, and the user stays
                                            // on this screen.
                                            if (newDeviceCount > deviceCount) {
                                                Intent i = new Intent(AddWizard2Activity.this, MemberView.class);
                                                startActivity(i);
                                            } else {
                                                Snackbar.make(mCodeButton,R.string.nn360, Snackbar.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (JSONException jsonException) {
                                        jsonException.printStackTrace();
                                    }
                                }
                            } catch (IOException e) {
                                Snackbar.make(mCodeButton,R.string.nn374, Snackbar.LENGTH_LONG).show();
                            }
                        }
                        hideLoader();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        hideLoader();
                        Snackbar.make(mCodeButton,R.string.nn374, Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        });

        mShareButton = (Button) findViewById(R.id.btn_share);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Reads the id back from preferences rather than the intent, so it matches what onCreate
        // or the previous step saved.
        memberID = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();
        deviceCount = 0;

        TextView codeTabPairCode = (TextView) findViewById(R.id.textView4);
        TextView shareTabPairCode = (TextView) findViewById(R.id.textView1);

        // The member's own cached sync gives the first device count. If it is missing or gives 0,
        // the members list entry below supplies the count.
        String memberSyncJson = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(memberID);
        if(memberSyncJson != null)
        {
            try {
                JSONObject object = new JSONObject(memberSyncJson);
                deviceCount = object.getJSONArray("devices").length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final String json = SharedPrefManager.getInstance(getApplicationContext()).getSyncCache();
        if(json != null)
        {
            try {
                JSONObject object = new JSONObject(json);
                JSONArray members = object.getJSONArray("members");
                for (int i = 0; i < members.length(); i++) {
                    JSONObject member = members.getJSONObject(i);
                    // Only the entry whose id matches memberID fills the views. If no entry
                    // matches, the pair code text, share tag and QR image are left unset.
                    if (member.getInt("id") == memberID) {
                        codeTabPairCode.setText(member.getString("pair_code"));
                        shareTabPairCode.setText(member.getString("pair_code"));
                        // The share button's tag holds the pair code with spaces removed. Its
                        // click handler formats that tag into the share text.
                        mShareButton.setTag(member.getString("pair_code").replace(" ", ""));
                        if(deviceCount == 0) deviceCount = member.getJSONArray("devices").length();

                        //QR Code
                        qrCodeIV = (ImageView) findViewById(R.id.idIVQrcode);
                        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
                        Display display = manager.getDefaultDisplay();
                        Point point = new Point();
                        display.getSize(point);
                        int width = point.x;
                        int height = point.y;
                        // Sizes the QR at three quarters of the shorter screen side. Multiplying
                        // before dividing keeps integer precision: 1080 by 2340 gives 1080 * 3 / 4
                        // = 810 pixels.
                        int smallerDimension = Math.min(width, height);
                        smallerDimension = smallerDimension * 3 / 4;

                        // Encodes a pairing URL that ends with the space-free pair code, so
                        // scanning it carries the same code as the text tabs.
                        QRGEncoder qrgEncoder = new QRGEncoder("https://pairing.example/redirect/pair/kid/"+member.getString("pair_code").replace(" ", ""), null, "TEXT_TYPE", smallerDimension);
                        // The encoder's black is set to white and its white to black, so the code
                        // is drawn light on a dark background.
                        qrgEncoder.setColorBlack(Color.parseColor("#FFFFFF"));
                        qrgEncoder.setColorWhite(Color.parseColor("#000000"));
                        Bitmap qrBits = qrgEncoder.getBitmap();
                        qrCodeIV.setImageBitmap(qrBits);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The share text is built from the tag at click time, so it uses the pair code set during
        // this resume.
        mShareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.nn305), v.getTag()));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.nn102)));
            }
        });
        final TabLayout tabLayout = (TabLayout)findViewById(R.id.tab_layout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Shows the container whose index matches the selected tab (0, 1 or 2) and hides
                // the other two.
                int selT = tabLayout.getSelectedTabPosition();
                (findViewById(R.id.tab0)).setVisibility(selT == 0?View.VISIBLE:View.GONE);
                (findViewById(R.id.tab1)).setVisibility(selT == 1?View.VISIBLE:View.GONE);
                (findViewById(R.id.tab2)).setVisibility(selT == 2?View.VISIBLE:View.GONE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * The loader is looked up once and cached. The check button calls it without consulting
     * isLoading, unlike AddWizard1Activity.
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
}
