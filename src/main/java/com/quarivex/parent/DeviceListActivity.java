/*
 * Shows the paired devices of one family member and lets the parent buy a subscription through
 * Play Billing. On each resume it reads the current member id from SharedPrefManager, may redirect
 * to the PIN screen, and draws devices from a cached sync JSON while a server sync can refresh
 * that cache in the background. syncMember stores the server reply and calls renderMemberData
 * again, so the list is drawn once from the cache and once more after a successful response.
 * getPremium fills mBillingPackageDetails from the stored package choices and the billing
 * manager's product list, and showBillingDialog reads it. Purchases come back through
 * UpdateListener, which reports them to the server and then re-syncs.
 */
package com.quarivex.parent;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceListActivity extends AppCompatActivity {
    /**
     * Used as the log tag by UpdateListener.
     */
    private static final String TAG = "BillingManager";
    /**
     * Created together with mBillingManager only when the app status is 1; otherwise both stay
     * null, and getPremium checks mBillingManager for null before using it.
     */
    private UpdateListener mUpdateListener;
    /**
     * Looked up lazily by showLoader; until showLoader has run once, hideLoader does nothing.
     */
    private RelativeLayout loader;
    private BillingManager mBillingManager;
    private FloatingActionButton myFab;
    /**
     * Set by renderMemberData; when a parse fails or no cached entry matches memberId, the value
     * from the previous render is kept.
     */
    private Member member;
    /**
     * Reloaded from preferences on every resume; it keys the member sync cache and sync stamp and
     * is passed to the add wizard.
     */
    private int memberId;

    private JSONObject pSettings;

    /**
     * Formats only the calendar date sent with each sync; Locale.US keeps the pattern's output
     * independent of the device language.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private final List<SkuDetails> skuDetails = null;

    /**
     * Help panel toggled by the help action, closed on every resume and closed first by the back
     * button.
     */
    RelativeLayout contextHelp;
    /**
     * Null until onCreateOptionsMenu runs, which is why onPostResume checks it before resetting
     * the icon.
     */
    MenuItem actionHelp;

    public RecyclerView devicesView;

    /**
     * Static, so one reference is shared by all instances of this activity, and each onCreate
     * points it at the newest layout's view.
     */
    private static PrefixRttv timestampView;

    private SwipeRefreshLayout mySwipeRefreshLayout;

    /**
     * Refreshed at the start of each renderMemberData; its mode is handed to the device adapter.
     */
    private appMode mAppMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contextHelp = findViewById(R.id.contextHelpLayout);

        // Retrieve the SwipeRefreshLayout
        mySwipeRefreshLayout = findViewById(R.id.swiperefresh);

        // Sets the colors used in the refresh animation
        mySwipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(android.R.color.holo_blue_dark),
                getResources().getColor(android.R.color.holo_blue_light),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_green_dark)
        );

        // A pull to refresh syncs with explicit set to false, so no success toast appears; the
        // spinner is stopped in the sync callbacks.
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        syncMember(false);
                    }
                }
        );
        // Shows the time elapsed since the member's last sync; its reference time is set on resume
        // and again after each successful sync.
        timestampView = findViewById(R.id.timestamp);

        if (SharedPrefManager.getInstance(getApplicationContext()).getAppStatus() == 1) {
            //billing
            mUpdateListener = new UpdateListener();
            mBillingManager = new BillingManager(this, mUpdateListener);
        }

       myFab = findViewById(R.id.fab);
       // memberId is read when the button is tapped, so the wizard gets the id loaded by the
       // latest onPostResume rather than the one at creation time.
       myFab.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               Intent intent = new Intent(DeviceListActivity.this, AddWizard2Activity.class);
               intent.putExtra("member_id", memberId);
               intent.putExtra("hasMembers", 1);
               startActivity(intent);
           }
       });

        // onPostResume clears this flag after syncing, so the automatic sync happens once per
        // creation rather than on every resume.
        SharedPrefManager.getInstance(getApplicationContext()).setMemberForceRefresh(true);

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        //PIN authentication check
        if ((SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag()) && (!SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals("")) && (new Date().getTime() > (SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp() + 5 * 60 * 1000L))) {
            //Go to PIN Authentication page
            Intent intent = new Intent(DeviceListActivity.this, PINCheckActivity.class);
            // Tells the PIN screen which activity sent it there, by simple class name.
            intent.putExtra("callerActivity", getClass().getSimpleName());
            // NO_HISTORY keeps the PIN screen out of the back stack once it is left, and CLEAR_TOP
            // removes activities above an existing instance of it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp(new Date().getTime());

        // Any help panel left open is closed, and the icon is reset to the help outline to match.
        contextHelp.setVisibility(View.GONE);
        if (actionHelp != null)
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);

        // Must be read before the sync and the render below, because both look up data by this id.
        memberId = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();

        // The sync is asynchronous, so the render below first draws whatever is cached and the
        // sync callback draws again when fresh data arrives.
        if (SharedPrefManager.getInstance(getApplicationContext()).getMemberForceRefresh()) {
            syncMember(false);
            SharedPrefManager.getInstance(getApplicationContext()).setMemberForceRefresh(false);
        }
        // The displayed age is taken from the member's stored stamp even before any sync finishes.
        timestampView.setReferenceTime(SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncStamp(memberId));
        renderMemberData();

    }


    /**
     * Sends the GUID, memberId, today's date, the token and the fixed value 156. Only a 200 reply
     * whose "code" is nonzero updates the stored GUID, package choices and member cache. In every
     * outcome of onResponse and onFailure the refresh spinner stops and the loader hides. explicit
     * only controls the success toast.
     */
    public void syncMember(boolean explicit) {
            Calendar calendar = Calendar.getInstance();
            RetrofitClient.getInstance().getApi().
                    syncMember(SharedPrefManager.getInstance(getApplicationContext()).getGUID(),memberId,format.format(calendar.getTime()),SharedPrefManager.getInstance(getApplicationContext()).getToken(), 156).
                    enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // Other status codes are ignored without a message, but the spinner
                            // and loader are still cleared below.
                            if (response.code() == 200) {
                                try {
                                    // Reading the body can throw IOException, which shows the
                                    // error toast; the spinner is still cleared afterwards.
                                    String resultBodyString = response.body().string();
                                    if (resultBodyString != null) {
                                        try {
                                            JSONObject obj = new JSONObject(resultBodyString);
                                            // A nonzero code is the success path here; a code of 0
                                            // leaves all caches and the display untouched.
                                            if (obj.getInt("code") != 0) {
                                                //stash GUID if new
                                                if (SharedPrefManager.getInstance(getApplicationContext()).getGUID() == null)
                                                    SharedPrefManager.getInstance(getApplicationContext()).setGUID(obj.getString("guid"));
                                                //stash subscriber choices
                                                SharedPrefManager.getInstance(getApplicationContext()).setPKGS(obj.getJSONObject("new_pkg").toString());
                                                // renderMemberData prefers this per-member cache
                                                // over the account-wide cache, so after a successful
                                                // sync it becomes the source of the list.
                                                SharedPrefManager.getInstance(getApplicationContext()).setMemberSyncCache(memberId,obj.getJSONObject("sync").toString());
                                                // The timestamp is reread after the cache write, so
                                                // the label measures from this sync.
                                                timestampView.setReferenceTime((SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncStamp(memberId)));
                                                if (explicit)
                                                    Toast.makeText(getApplicationContext(), getString(R.string.nn324), Toast.LENGTH_LONG).show();
                                                // Redraws the list from the cache just stored.
                                                renderMemberData();
                                            }
                                        } catch (JSONException e) {
                                            // A malformed reply is only logged; the spinner and
                                            // loader are still cleared below.
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (IOException e) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
                                }
                            } // status of 200
                            // Runs for every response, including non-200 statuses and parse
                            // errors.
                            mySwipeRefreshLayout.setRefreshing(false);
                            hideLoader();
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            mySwipeRefreshLayout.setRefreshing(false);
                            hideLoader();
                            // A network failure always shows the error toast, whatever the
                            // explicit flag.
                            Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
                        }
                    });


    }



    /**
     * Builds the Member and its Device list, then installs a new adapter on each call. The
     * per-member cache holds "member" and a top-level "devices" array, for example
     * {"member":{...},"devices":[...]}. In the account-wide cache each entry of "members" carries
     * its own "devices". The account-wide cache is searched only when the per-member cache is
     * null.
     */
    private void renderMemberData() {
        String syncCache = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(memberId);
        // Read on every render, so a change in subscription mode shows up on the next redraw.
        mAppMode = AppSubscription.getAppMode(this);
        if (syncCache != null) {
            try {
                JSONObject obj = new JSONObject(syncCache);
                JSONObject rcMember = obj.getJSONObject("member");
                member = new Member(
                        rcMember.getInt("id"),
                        rcMember.getString("avatar"),
                        rcMember.getString("name"),
                        rcMember.getInt("role"),
                        rcMember.getString("pair_code"),
                        obj.getJSONArray("devices"),
                        rcMember.getJSONObject("functions")
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            syncCache = SharedPrefManager.getInstance(getApplicationContext()).getSyncCache();
            if (syncCache != null) {
                try {
                    JSONObject obj = new JSONObject(syncCache);
                    JSONArray rcMembers = obj.getJSONArray("members");
                    // The loop does not stop at a match, so when ids repeat, the last matching
                    // entry wins.
                    for (int i = 0; i < rcMembers.length(); i++) {
                        JSONObject rcMember = rcMembers.getJSONObject(i);
                        if (rcMember.getInt("id") == memberId) {
                            member = new Member(
                                    rcMember.getInt("id"),
                                    rcMember.getString("avatar"),
                                    rcMember.getString("name"),
                                    rcMember.getInt("role"),
                                    rcMember.getString("pair_code"),
                                    rcMember.getJSONArray("devices"),
                                    rcMember.getJSONObject("functions")
                            );
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        // With no member in either cache yet, nothing is drawn until the sync stores one.
        if (member == null) return;

        // The layout manager and adapter are set again on each render; the new adapter replaces
        // the old one.
        devicesView = (RecyclerView) findViewById(R.id.devicesView);
        List<Device> devices = new ArrayList<Device>();
        devicesView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        devicesView.setLayoutManager(layoutManager);
        try {
            // A JSONException on any device ends the loop, and the devices parsed before it are
            // still shown.
            JSONArray jsonArray = member.getDevices();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                // The fourth argument is always 0, each state_ flag becomes true only when it
                // equals 1, and the two version fields default to 0 when the server omits them.
                devices.add(new Device(
                        jsonObj.getInt("id"),
                        member.getId(),
                        jsonObj.getString("name"),
                        0,
                        jsonObj.getInt("state_timeout"),
                        jsonObj.getInt("state_gps") == 1,
                        jsonObj.getInt("state_overlay") == 1,
                        jsonObj.getInt("state_admin") == 1,
                        jsonObj.getInt("state_battery"),
                        jsonObj.getInt("state_ring"),
                        jsonObj.getInt("state_notify"),
                        jsonObj.getInt("state_gps_timeout"),
                        jsonObj.getInt("state_gps_accuracy"),
                        jsonObj.getInt("state_as") == 1,
                        jsonObj.getInt("state_notifications") == 1,
                        (jsonObj.has("app_version")) ? jsonObj.getInt("app_version") : 0,
                        (jsonObj.has("last_notified_version")) ? jsonObj.getInt("last_notified_version") : 0
                ));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The adapter gets the app status, the member's sync stamp and the subscription mode along
        // with the devices.
        DeviceListAdapter adapter = new DeviceListAdapter(this, devices,
                SharedPrefManager.getInstance(getApplicationContext()).getAppStatus(),SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncStamp(memberId),
                mAppMode.getMode());
        devicesView.setAdapter(adapter);
        // An empty device list hides the RecyclerView entirely instead of showing an empty list.
        if (devices.size() == 0)
            devicesView.setVisibility(View.GONE);
        else
            devicesView.setVisibility(View.VISIBLE);

    }


    /**
     * Looks up the progress overlay on first use and keeps it for later calls.
     */
    private void showLoader() {
        if (loader == null) {
            loader = (RelativeLayout) findViewById(R.id.indeterminateBar);
        }
        loader.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing before the first showLoader, since the view has not been looked up yet.
     */
    private void hideLoader() {
        if (loader == null) {
            return;
        }
        loader.setVisibility(View.GONE);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Besides inflating the menu, it fills the help panel's title and text and wires its close
        // button to the same toggle as the help icon, so the panel state and icon never disagree.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        ((TextView) findViewById(R.id.contextHelpTitle)).setText(R.string.ht03);
        ((TextView) findViewById(R.id.contextHelpContent)).setText(R.string.ht04);
        ((Button) findViewById(R.id.btn_help_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuItem item = menu.findItem(R.id.action_help);
                onOptionsItemSelected(item);
            }
        });
        actionHelp = menu.findItem(R.id.action_help);
        MenuItem action_support = menu.findItem(R.id.action_support);
        // Items with a custom action view do not dispatch their own clicks, so each view forwards
        // taps to onOptionsItemSelected with its item.
        action_support.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(action_support);
            }
        });
        // The same item as actionHelp, looked up again for this listener.
        MenuItem action_help = menu.findItem(R.id.action_help);
        action_help.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(action_help);
            }
        });
        return true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar menu items
        switch (item.getItemId()) {
            case R.id.action_help:
                if (contextHelp.getVisibility() == View.VISIBLE) {
                    contextHelp.setVisibility(View.GONE);
                    item.setIcon(R.drawable.baseline_help_outline_24);
                } else {
                    contextHelp.setVisibility(View.VISIBLE);
                    item.setIcon(R.drawable.baseline_close_24);
                }
                return true;
            case R.id.action_support:
                Intent intent = new Intent(this, SupportActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (contextHelp.getVisibility() == View.VISIBLE) {
            contextHelp.setVisibility(View.GONE);
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        } else
            super.onBackPressed();
    }

    void onBillingManagerSetupFinished() {
    }

    /**
     * Handles only the first purchase in the list. It acknowledges the purchase, then sends the
     * GUID, order id, first product id, purchase time, a fixed "0" and the token to the server.
     * Each failure path shows the same message with its own suffix from 6 to 11, so the branch can
     * be told apart. On success it may re-sync the member.
     */
    private class UpdateListener implements PurchasesUpdatedListener {
        @SuppressLint("LongLogTag")
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            Log.i(TAG, "Adding sku: " + "INIT");
            // The list is null when the purchase flow was cancelled or failed
            if (purchases != null && purchases.size() > 0) {
                // Any later entries in the list are not processed here.
                Purchase purchase = purchases.get(0);
                showLoader();
                //acknowledge purchase
                mBillingManager.acknowledgePurchase(purchase);
                RetrofitClient.getInstance().getApi().
                        purchase(
                                SharedPrefManager.getInstance(getApplicationContext()).getGUID(),
                                purchase.getOrderId(),
                                purchase.getProducts().get(0),
                                String.valueOf(purchase.getPurchaseTime()),
                                "0",
                                purchase.getPurchaseToken())
                        .enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (response.code() == 200) {
                                    try {
                                        String resultBodyString = response.body().string();
                                        if (resultBodyString != null) {
                                            try {
                                                JSONObject obj = new JSONObject(resultBodyString);
                                                // A code of 0 means the server did not accept the
                                                // purchase.
                                                if (obj.getInt("code") == 0)
                                                {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.nn353) + " (6)", Toast.LENGTH_LONG).show();
                                                    hideLoader();
                                                } else {
                                                    // An rcode of 1 adds an extra message on top of the
                                                    // success handling.
                                                    if (obj.getInt("rcode") == 1)
                                                    {
                                                        Toast.makeText(getApplicationContext(), getString(R.string.nn352), Toast.LENGTH_LONG).show();
                                                    }
                                                    // The re-sync hides the loader in its own callbacks
                                                    // when it finishes.
                                                    if (AppSubscription.getAppMode(getApplicationContext()).getMode() != 1) {
                                                        syncMember(false);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                Toast.makeText(getApplicationContext(), getString(R.string.nn353) + " (7)", Toast.LENGTH_LONG).show();
                                                hideLoader();
                                            }
                                        } else {
                                            Toast.makeText(getApplicationContext(), getString(R.string.nn353) + " (8)", Toast.LENGTH_LONG).show();
                                            hideLoader();
                                        }
                                    } catch (IOException e) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.nn353) + " (9)", Toast.LENGTH_LONG).show();
                                        hideLoader();
                                    }
                                } // status of 200
                                else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.nn353) + " (10)", Toast.LENGTH_LONG).show();
                                    hideLoader();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Toast.makeText(getApplicationContext(), getString(R.string.nn353) + " (11)", Toast.LENGTH_LONG).show();
                                hideLoader();
                            }
                        });
            }
        }
    }

    /**
     * Filled by getPremium and read by showBillingDialog, so the dialog must only be shown after
     * getPremium has built it.
     */
    private BillingPackageDetails mBillingPackageDetails = null;

    /**
     * Status 2 only shows a message. Otherwise it needs a billing manager and a client response
     * code above -1. It parses the stored package choices, where the top-level object holds the
     * offer flags and "packages" holds top_discount plus up to four product ids. It then matches
     * those ids against the billing manager's loaded products and opens the dialog.
     */
    public void getPremium() {
        if (SharedPrefManager.getInstance(getApplicationContext()).getAppStatus() == 2) {
              Toast.makeText(getApplicationContext(), getString(R.string.nn354), Toast.LENGTH_LONG).show();
        } else {
            if ((mBillingManager != null) && (mBillingManager.getBillingClientResponseCode() > -1)) {
                showLoader();
                List<String> skuList = new ArrayList<>();
                String packageChoices =
                        SharedPrefManager.getInstance(getApplicationContext()).getPKGS();
                // Only a non-empty string is parsed.
                if (!packageChoices.equals("")) {
                    try {
                        JSONObject obj = new JSONObject(packageChoices);
                        JSONObject p = obj.getJSONObject("packages");
                        mBillingPackageDetails = new BillingPackageDetails();
                        mBillingPackageDetails.topDiscount = p.getInt("top_discount");
                        mBillingPackageDetails.offerGift = obj.getInt("offer_gift") == 1;
                        mBillingPackageDetails.offer1mo = obj.getInt("offer_1mo") == 1;
                        mBillingPackageDetails.offer12mo = obj.getInt("offer_12mo") == 1;
                        // An empty id leaves that slot of the package details unset, so the
                        // matching below can't fill it.
                        String sku = p.getString("1mo");
                        if (!sku.equals("")) {
                            skuList.add(sku);
                            mBillingPackageDetails.m1 = sku;
                        }
                        sku = p.getString("12mo");
                        if (!sku.equals("")) {
                            skuList.add(sku);
                            mBillingPackageDetails.m12 = sku;
                        }
                        sku = p.getString("1mo_discount");
                        if (!sku.equals("")) {
                            skuList.add(sku);
                            mBillingPackageDetails.m1Discounted = sku;
                        }
                        sku = p.getString("12mo_discount");
                        if (!sku.equals("")) {
                            skuList.add(sku);
                            mBillingPackageDetails.m12Discounted = sku;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Each loaded product is compared with all four ids, so a product whose id appears
                // in two slots fills both.
                for (ProductDetails sku : mBillingManager.mProductDetailsList) {
                    if (sku.getProductId().equals(mBillingPackageDetails.m1)) {
                        mBillingPackageDetails.m1Details = sku;
                    }
                    if (sku.getProductId().equals(mBillingPackageDetails.m12)) {
                        mBillingPackageDetails.m12Details = sku;
                    }
                    if (sku.getProductId().equals(mBillingPackageDetails.m1Discounted)) {
                        mBillingPackageDetails.m1DiscountedDetails = sku;
                    }
                    if (sku.getProductId().equals(mBillingPackageDetails.m12Discounted)) {
                        mBillingPackageDetails.m12DiscountedDetails = sku;
                    }
                }

                // The loader shown above is hidden right after the dialog is built, since all the
                // work here happens synchronously.
                showBillingDialog();
                hideLoader();
            }
        }
    }

    /**
     * Each card's price comes from the first pricing phase of the first subscription offer. The
     * large text shows the price actually charged. The struck-through text shows a reference price
     * raised by topDiscount percent, and it appears only when that price is higher. Tapping a card
     * starts the purchase of the product it priced and closes the dialog.
     */
    private void showBillingDialog() {
        final Dialog dialog = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.dialog_billing, null);

        TextView price1View = (TextView) dialogLayout.findViewById(R.id.price1);
        TextView price2View = (TextView) dialogLayout.findViewById(R.id.price2);
        TextView price1DiscView = (TextView) dialogLayout.findViewById(R.id.price1_disc);
        TextView price2DiscView = (TextView) dialogLayout.findViewById(R.id.price2_disc);

        RelativeLayout m1Layout = (RelativeLayout) dialogLayout.findViewById(R.id.card1);
        RelativeLayout m12Layout = (RelativeLayout) dialogLayout.findViewById(R.id.card2);

        // Uses the device's default locale for grouping and symbol placement; the currency itself
        // is replaced with the monthly product's currency below.
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();

        // OR-ing in the strike-through flag keeps the text views' existing paint flags.
        price1DiscView.setPaintFlags(price1DiscView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        price2DiscView.setPaintFlags(price2DiscView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        String price1 = "";
        Long price1UnitLong = Long.valueOf(0);
        Long price1DiscLong = Long.valueOf(0);

        // The monthly product's currency is also used to format the yearly reference price further
        // down.
        currencyFormat.setCurrency(Currency.getInstance(((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m1Details.getSubscriptionOfferDetails().
                get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode()));
        // Full monthly price, shown struck through when an offer is cheaper
        price1 = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m1Details.getSubscriptionOfferDetails().
                get(0)).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        price1UnitLong = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m1Details.getSubscriptionOfferDetails().
                get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
        ProductDetails sku1 = mBillingPackageDetails.m1Details;
        // Monthly price actually charged
        String price1Offer;
        // The discounted monthly product is used only when offer1mo is set and its id is
        // non-empty; the card then buys that product instead of the full one.
        if (mBillingPackageDetails.offer1mo && !mBillingPackageDetails.m1Discounted.equals("")) {
            price1Offer = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m1DiscountedDetails.getSubscriptionOfferDetails().
                    get(0)).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
            price1DiscLong = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m1DiscountedDetails.getSubscriptionOfferDetails().
                    get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
            sku1 = mBillingPackageDetails.m1DiscountedDetails;
        } else {
            price1Offer = price1;
            price1DiscLong = price1UnitLong;
        }
        // This runs after price1DiscLong is captured, so topDiscount raises only the
        // struck-through reference, never the price charged.
        if (mBillingPackageDetails.topDiscount > 0) {
            // Example: 4,990,000 micros with topDiscount 20 gives 1.2 × 4,990,000 = 5,988,000
            // micros, formatted as 5.988 units of the currency.
            price1UnitLong = (long) ((100 + mBillingPackageDetails.topDiscount) / 100.0 * price1UnitLong.longValue());
            price1 = currencyFormat.format(price1UnitLong.longValue() / 1000000.0);
        }

        price1View.setText(price1Offer);

        // With no offer and topDiscount 0, both values are equal, so the strike-through is hidden.
        if (price1UnitLong > price1DiscLong)
        {
            price1DiscView.setVisibility(View.VISIBLE);
            price1DiscView.setText(price1);
        } else price1DiscView.setVisibility(View.GONE);

        // Local copies for the click listeners, which need effectively final variables.
        ProductDetails finalSku1 = sku1;
        final Dialog finalDialog = dialog;
        m1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The purchase outcome arrives later in UpdateListener.onPurchasesUpdated.
                mBillingManager.initiatePurchaseFlow(finalSku1);
                finalDialog.dismiss();
            }
        });

        ProductDetails sku12 = null;
        String price2 = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m12Details.getSubscriptionOfferDetails().
                get(0)).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        Long price2UnitLong = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m12Details.getSubscriptionOfferDetails().
                get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
        sku12 = mBillingPackageDetails.m12Details;
        // The yearly reference is twelve times the full monthly price, taken straight from the
        // monthly product rather than from the already inflated price1UnitLong, so topDiscount is
        // applied to it only once, below.
        Long yearlyFullPrice = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m1Details.getSubscriptionOfferDetails().
                get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros() * 12L;
        String yearlyFull = currencyFormat.format(yearlyFullPrice / 1000000.0);
        // The discounted yearly product is used when either offer12mo or offerGift is set and its
        // id is non-empty.
        if ((mBillingPackageDetails.offer12mo || mBillingPackageDetails.offerGift) && (!mBillingPackageDetails.m12Discounted.equals(""))) {
            price2 = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m12DiscountedDetails.getSubscriptionOfferDetails().
                    get(0)).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
            price2UnitLong = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m12DiscountedDetails.getSubscriptionOfferDetails().
                    get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
            sku12 = mBillingPackageDetails.m12DiscountedDetails;
        }
        if (mBillingPackageDetails.topDiscount > 0) {
            // Example: 4,990,000 × 12 = 59,880,000 micros, and with topDiscount 20 this becomes
            // 71,856,000 micros.
            yearlyFullPrice = (long) ((100 + mBillingPackageDetails.topDiscount) / 100.0 * yearlyFullPrice.longValue());
            yearlyFull = currencyFormat.format(yearlyFullPrice / 1000000.0);
        }
        price2View.setText(price2);

        // Example: a yearly price of 39,990,000 micros is below a 59,880,000 micros reference, so
        // the struck-through amount is shown.
        if (yearlyFullPrice > price2UnitLong)
        {
            price2DiscView.setVisibility(View.VISIBLE);
            price2DiscView.setText(yearlyFull);
        } else price2DiscView.setVisibility(View.GONE);

        ProductDetails finalSku12 = sku12;
        m12Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBillingManager.initiatePurchaseFlow(finalSku12);
                finalDialog.dismiss();
            }
        });


        dialog.setContentView(dialogLayout);
        // Avoids showing a dialog on an activity that is already closing.
        if (!this.isFinishing())
            dialog.show();
    }


}
