/*
 * Shows a parent's dashboard for one family member. On each resume it reads the member id saved in
 * SharedPrefManager, may re-sync that member from the server, and builds the function cards and
 * the kids drawer from cached sync JSON. syncMember writes the member JSON, package choices and
 * subscription mode into SharedPrefManager, and renderMemberData and getPremium later read those
 * stored values rather than the response itself, so a sync must have stored them first. getPremium
 * matches the stored package ids against product details loaded by BillingManager and opens
 * showBillingDialog, whose cards start a purchase that UpdateListener reports to the server. All
 * network paths share one loader overlay, and each ends by hiding it or by leaving that to
 * syncMember.
 */
package com.quarivex.parent;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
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
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.gson.Gson;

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

/**
 * Dashboard of the member getLastMemberID(): one card per enabled function, a drawer of the
 * family's kids, and the subscription offer.
 */
public class MemberView extends AppCompatActivity {
    /**
     * Log tag for the purchase listener's log line.
     */
    private static final String TAG = "BillingManager";
    /**
     * Created in onCreate only when the stored app status is 1, and handed to BillingManager to
     * receive purchase results.
     */
    private UpdateListener mUpdateListener;
    /**
     * Stays null unless the app status was 1 at onCreate, so getPremium tests it before building
     * the offer.
     */
    private BillingManager mBillingManager;
    /**
     * Looked up on the first showLoader call and kept; until then hideLoader has nothing to hide.
     */
    private RelativeLayout loader;
    /**
     * Id of the member on screen, reread from SharedPrefManager on every onResume and used by each
     * server call and cache lookup here.
     */
    private int memberId;
    /**
     * Last member parsed by renderMemberData, or null when the cache is absent or failed to parse;
     * the edit menu action checks it.
     */
    private Member member;

    /**
     * Formats today's date as year-month-day for the sync and screen-time requests; Locale.US
     * keeps the digits ASCII whatever the device locale.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Help overlay, toggled by the help menu item and closed by back press and by onResume.
     */
    RelativeLayout contextHelp;
    /**
     * Help menu item, set in onCreateOptionsMenu; it is null until the menu exists, which is why
     * onResume checks it.
     */
    MenuItem actionHelp;

    private DrawerLayout drawerLayout;
    private RecyclerView cardsView;
    private RecyclerView kidsView;
    /**
     * Its spinner is stopped at the end of every sync, whether or not the sync came from a pull.
     */
    private SwipeRefreshLayout mySwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_view);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's navigation icon to the drawer that holds the kids list;
        // syncState draws the icon for the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.nn810, R.string.nn811);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        contextHelp = findViewById(R.id.contextHelpLayout);

        mySwipeRefreshLayout = findViewById(R.id.swiperefresh);
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull passes explicit=true, so a successful sync ends with a
                        // confirmation toast.
                        syncMember(true);
                    }
                }
        );

        cardsView = findViewById(R.id.cardsView);
        // Both lists are vertical; their adapters are replaced on each render rather than updated
        // in place.
        cardsView.setLayoutManager(new LinearLayoutManager(this));
        kidsView = findViewById(R.id.kidsView);
        kidsView.setLayoutManager(new LinearLayoutManager(this));

        // With any status other than 1 no billing manager is made, and getPremium then opens no
        // dialog.
        if (SharedPrefManager.getInstance(getApplicationContext()).getAppStatus() == 1) {
            //billing
            mUpdateListener = new UpdateListener();
            mBillingManager = new BillingManager(this, mUpdateListener);
        }

        // Each open (from MainActivity, a push or another screen) syncs the kid once.
        SharedPrefManager.getInstance(getApplicationContext()).setMemberForceRefresh(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // PIN check, if needed
        if (SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag() && !SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals("") && (new Date()).getTime() > (SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp() + 300000)) {
            // The PIN screen opens only when PIN auth is on, a PIN is stored and more than 300,000
            // ms (five minutes) have passed since the stamp; a stamp at t and a resume at
            // t+300,001 ms asks for the PIN.
            Intent intent = new Intent(this, PINCheckActivity.class);
            // The caller's simple class name, MemberView, goes along under callerActivity.
            intent.putExtra("callerActivity", this.getClass().getSimpleName());
            intent.addFlags (Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // Every resume that does not ask for the PIN restarts the five-minute window.
            SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp((new Date()).getTime());
        }

        // Each resume starts with the help overlay closed and its icon reset to match.
        contextHelp.setVisibility(View.GONE);
        if (actionHelp != null)
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);

        // Reread on every resume, so a member id stored elsewhere while this screen was paused
        // takes effect here.
        memberId = SharedPrefManager.getInstance(getApplicationContext()).getLastMemberID();

        // Sync when asked to (each open sets the flag), and when this member has no cache yet.
        if (SharedPrefManager.getInstance(getApplicationContext()).getMemberForceRefresh() || SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(memberId) == null) {
            // The loader is shown before syncing; the sync's callbacks hide it when the request
            // ends either way.
            showLoader();
            syncMember(false);
            // The flag is cleared once the request is queued, not when it answers, so later
            // resumes render from cache until onCreate or other code sets the flag again.
            SharedPrefManager.getInstance(getApplicationContext()).setMemberForceRefresh(false);
        }
        // Both renders run at once from whatever is cached; if a sync was started,
        // renderMemberData runs again when it succeeds.
        renderKids();
        renderMemberData();

        // Runs on every resume, and again after a successful sync with the newly stored mode.
        AppSubscription.appLunch(this);
    }

    /**
     * Fetches the member's data for today's date and, for a nonzero code, stores it and
     * re-renders; every outcome clears the swipe spinner and the loader.
     */
    public void syncMember(boolean explicit) {
        Calendar calendar = Calendar.getInstance();
        // When no GUID is saved yet, the handler below stores the one the response carries.
        RetrofitClient.getInstance().getApi().
                syncMember(SharedPrefManager.getInstance(getApplicationContext()).getGUID(), memberId, format.format(calendar.getTime()), SharedPrefManager.getInstance(getApplicationContext()).getToken(), 156).
                enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Only status 200 is parsed; other statuses go straight to the cleanup
                        // below with no message.
                        if (response.code() == 200) {
                            try {
                                // string() reads the whole body and can throw IOException, which
                                // is caught below and leaves the screen as it was apart from the
                                // indicators.
                                String resultBodyString = response.body().string();
                                if (resultBodyString != null) {
                                    try {
                                        JSONObject obj = new JSONObject(resultBodyString);
                                        // Data is stored only for a nonzero code; with code 0
                                        // nothing changes. A missing key throws JSONException and
                                        // skips the remaining writes, so GUID and package choices
                                        // can be updated while the cache or mode is not.
                                        if (obj.getInt("code") != 0) {
                                            //stash GUID if new
                                            if (SharedPrefManager.getInstance(getApplicationContext()).getGUID() == null)
                                                SharedPrefManager.getInstance(getApplicationContext()).setGUID(obj.getString("guid"));
                                            //stash subscriber choices
                                            SharedPrefManager.getInstance(getApplicationContext()).setPKGS(obj.getJSONObject("new_pkg").toString());
                                            // Keyed by memberId; renderMemberData and the onResume
                                            // null check read this same entry.
                                            SharedPrefManager.getInstance(getApplicationContext()).setMemberSyncCache(memberId, obj.getJSONObject("sync").toString());
                                            //subscription state
                                            SharedPrefManager.getInstance(getApplicationContext()).setLaunchMode(obj.getInt("app_mode"));
                                            SharedPrefManager.getInstance(getApplicationContext()).setAppModeDaysLeft(obj.getInt("app_mode_days_left"));
                                            // The end-of-trial dialogs follow the state just stored.
                                            if (!isFinishing())
                                                AppSubscription.appLunch(MemberView.this);
                                            // The success toast appears only for a pull, since
                                            // onResume passes false.
                                            if (explicit)
                                                Toast.makeText(getApplicationContext(), getString(R.string.nn324), Toast.LENGTH_LONG).show();
                                            // Re-renders from the cache just written so the cards
                                            // show the new data.
                                            renderMemberData();
                                        }
                                    } catch (JSONException e) {
                                        // A malformed body is only printed; the cleanup after the
                                        // try still runs.
                                        e.printStackTrace();
                                    }
                                }
                            } catch (IOException e) {
                            }
                        } // status of 200
                        // Reached after every response, 200 or not, including parse and read
                        // failures.
                        mySwipeRefreshLayout.setRefreshing(false);
                        hideLoader();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A network failure keeps the cached data on screen and shows the generic
                        // error toast.
                        mySwipeRefreshLayout.setRefreshing(false);
                        hideLoader();
                        Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Rebuilds the card list from the cached sync JSON for memberId. If the cache is absent or
     * unparsable, the edit action finds no member and the adapter gets the card types added so
     * far, possibly none, with a null or partly read cache object.
     */
    private void renderMemberData() {
        List<Integer> cardTypes = new ArrayList<>();
        JSONObject memberCache = null;
        // Reset before parsing so a member from an earlier render does not survive a missing
        // cache.
        member = null;
        String syncCache = SharedPrefManager.getInstance(getApplicationContext()).getMemberSyncCache(memberId);
        if (syncCache != null) {
            try {
                memberCache = new JSONObject(syncCache);
                // The cache holds a member object and a top-level devices array, and the Member is
                // built from both.
                JSONObject rcMember = memberCache.getJSONObject("member");
                member = new Member(
                        rcMember.getInt("id"),
                        rcMember.getString("avatar"),
                        rcMember.getString("name"),
                        rcMember.getInt("role"),
                        rcMember.getString("pair_code"),
                        memberCache.getJSONArray("devices"),
                        rcMember.getJSONObject("functions")
                );
                getSupportActionBar().setTitle(member.getName());
                // One card per enabled function; the number is the card type of MemberCardAdapter.
                if (member.getFunctionValue("fnc_app_blocker")) cardTypes.add(1);
                if (member.getFunctionValue("fnc_st_limit")) cardTypes.add(2);
                if (member.getFunctionValue("fnc_schedules")) cardTypes.add(3);
                // Geolocation adds two card types, 4 then 11; for example app blocker, geolocation
                // and usage enabled give [1, 4, 11, 8].
                if (member.getFunctionValue("fnc_geolocation")) {
                    cardTypes.add(4);
                    cardTypes.add(11);
                }
                if (member.getFunctionValue("fnc_mode")) cardTypes.add(5);
                if (member.getFunctionValue("fnc_web")) cardTypes.add(7);
                if (member.getFunctionValue("fnc_usage")) cardTypes.add(8);
                if (member.getFunctionValue("fnc_sos")) cardTypes.add(10);
                if (member.getFunctionValue("fnc_remind")) cardTypes.add(12);
            } catch (JSONException e) {
                // A JSON error keeps the card types added before it, and the adapter is still set
                // below.
                e.printStackTrace();
            }
        }
        // A new adapter is set on every render, with the current app mode from AppSubscription.
        cardsView.setAdapter(new MemberCardAdapter(memberId, this, cardTypes, memberCache, AppSubscription.getAppMode(this).getMode()));
    }

    private void renderKids() {
        // The drawer lists members with role 0 from the family-wide sync cache, which is a
        // separate store from the per-member cache read above.
        kidsView.setAdapter(new NavigatorKidAdapter(this, Member.withRole(SharedPrefManager.getInstance(getApplicationContext()).getSyncCache(), 0)));
    }

    /**
     * Sends a screen-time change for the current member with today's date; a nonzero code re-syncs
     * so the cards show the new limit, while code 0 shows the server's message.
     */
    public void adjustScreenTimeLimit(int value) {
        showLoader();
        RetrofitClient.getInstance().getApi().adjustST(
                SharedPrefManager.getInstance(getApplicationContext()).getGUID(),
                memberId,
                value,
                format.format(Calendar.getInstance().getTime())).enqueue(new Callback<APIGeneric>() {
            @Override
            public void onResponse(Call<APIGeneric> call, Response<APIGeneric> response) {
                // A 200 with no body is handled like any other failed status.
                if (response.code() == 200 && response.body() != null) {
                    if (response.body().getCode() != 0) {
                        // The sync hides the loader when it answers.
                        syncMember(false);
                        return;
                    }
                    // Code 0 shows the server's own message instead of syncing.
                    Toast.makeText(getApplicationContext(), response.body().getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
                }
                hideLoader();
            }

            @Override
            public void onFailure(Call<APIGeneric> call, Throwable t) {
                // Network failure hides the loader and shows the generic error toast.
                hideLoader();
                Toast.makeText(getApplicationContext(), getString(R.string.nn374), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Finds the overlay on first use and keeps the reference for later calls.
     */
    private void showLoader() {
        if (loader == null) {
            loader = (RelativeLayout) findViewById(R.id.indeterminateBar);
        }
        loader.setVisibility(View.VISIBLE);
    }

    /**
     * Returns quietly when the overlay was never looked up, since nothing can be showing then.
     */
    private void hideLoader() {
        if (loader == null) {
            return;
        }
        loader.setVisibility(View.GONE);
    }

    /**
     * Inflates two menu resources into one menu and fills the help overlay's text. Help and
     * support use action views, which do not pass their clicks to onOptionsItemSelected on their
     * own, so their clicks are forwarded to it by hand.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        getMenuInflater().inflate(R.menu.menu_member_view, menu);
        ((TextView) findViewById(R.id.contextHelpTitle)).setText(R.string.ht35);
        ((TextView) findViewById(R.id.contextHelpContent)).setText(R.string.ht36);
        ((Button) findViewById(R.id.btn_help_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay's close button reuses the help item's toggle, so the icon flips back
                // as well.
                MenuItem item = menu.findItem(R.id.action_help);
                onOptionsItemSelected(item);
            }
        });
        // Kept so onResume and onBackPressed can reset the icon.
        actionHelp = menu.findItem(R.id.action_help);
        MenuItem action_support = menu.findItem(R.id.action_support);
        action_support.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(action_support);
            }
        });
        MenuItem action_help = menu.findItem(R.id.action_help);
        action_help.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(action_help);
            }
        });
        // Returning true displays the menu.
        return true;
    }

    /**
     * Help toggles the overlay and returns true at once. Every other id, known or not, ends at the
     * superclass call after any screen it opens.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_help:
                // The icon tracks the overlay: a close icon while it is shown, the help outline
                // while hidden.
                if (contextHelp.getVisibility() == View.VISIBLE) {
                    contextHelp.setVisibility(View.GONE);
                    item.setIcon(R.drawable.baseline_help_outline_24);
                } else {
                    contextHelp.setVisibility(View.VISIBLE);
                    item.setIcon(R.drawable.baseline_close_24);
                }
                return true;
            case R.id.action_support:
                startActivity(new Intent(this, SupportActivity.class));
                break;
            case R.id.action_family:
                startActivity(new Intent(this, ParentActivity.class));
                break;
            case R.id.action_devices:
                startActivity(new Intent(this, DeviceListActivity.class));
                break;
            case R.id.action_notifications:
                startActivity(new Intent(this, Notifications.class));
                break;
            case R.id.action_pin:
                startActivity(new Intent(this, PINActivity.class));
                break;
            case R.id.action_tutorial:
                // The tutorial receives the device's API level as an extra.
                startActivity(new Intent(this, TutorialActivity.class).putExtra("apiLevel", Build.VERSION.SDK_INT));
                break;
            case R.id.action_gift:
                startActivity(new Intent(this, GiftActivity.class));
                break;
            case R.id.action_add_kid:
                // The add wizard's first step receives hasMembers=1.
                startActivity(new Intent(this, AddWizard1Activity.class).putExtra("hasMembers", 1));
                break;
            // Editing needs a parsed member; with none this item opens nothing but still reaches
            // the superclass call.
            case R.id.action_edit_kid:
                // Any destination other than "list" edits a kid (role 0) and returns here.
                if (member != null)
                    startActivity(new Intent(this, MemberAdd.class)
                            .putExtra("member", new Gson().toJson(member))
                            .putExtra("returnDestionation", "view"));
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back closes the open drawer first, then the help overlay, and only then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (contextHelp.getVisibility() == View.VISIBLE) {
            contextHelp.setVisibility(View.GONE);
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        } else
            super.onBackPressed();
    }

    /**
     * Handles purchase results from BillingManager. For a non-empty list it acknowledges the first
     * purchase and reports its order id, first product, purchase time and token to the server, and
     * the reply decides between a resync and a numbered error toast.
     */
    private class UpdateListener implements PurchasesUpdatedListener {
        @SuppressLint("LongLogTag")
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            Log.i(TAG, "Adding sku: " + "INIT");
            // The list is null when the purchase flow was cancelled or failed
            if (purchases != null && purchases.size() > 0) {
                // Only the first purchase of the list is reported.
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
                                                // The numbers added to nn353 (6 to 11) tell the
                                                // failure points apart in what the user reports.
                                                if (obj.getInt("code") == 0)
                                                {
                                                    // Code 0 ends with error (6) and hides the loader.
                                                    Toast.makeText(getApplicationContext(), getString(R.string.nn353) + " (6)", Toast.LENGTH_LONG).show();
                                                    hideLoader();
                                                } else {
                                                    // rcode 1 adds its own message; the app mode then
                                                    // decides whether a sync follows.
                                                    if (obj.getInt("rcode") == 1)
                                                    {
                                                        Toast.makeText(getApplicationContext(), getString(R.string.nn352), Toast.LENGTH_LONG).show();
                                                    }
                                                    // When syncMember runs, its callback hides the
                                                    // loader.
                                                    if (AppSubscription.getAppMode(getApplicationContext()).getMode() != 1) {
                                                        // Any mode other than 1 refreshes the member data
                                                        // and the stored subscription state.
                                                        syncMember(false);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                // (7): the body was not valid JSON or lacked a key
                                                // read here.
                                                Toast.makeText(getApplicationContext(), getString(R.string.nn353) + " (7)", Toast.LENGTH_LONG).show();
                                                hideLoader();
                                            }
                                        } else {
                                            Toast.makeText(getApplicationContext(), getString(R.string.nn353) + " (8)", Toast.LENGTH_LONG).show();
                                            hideLoader();
                                        }
                                    } catch (IOException e) {
                                        // (9): reading the body failed.
                                        Toast.makeText(getApplicationContext(), getString(R.string.nn353) + " (9)", Toast.LENGTH_LONG).show();
                                        hideLoader();
                                    }
                                } // status of 200
                                else {
                                    // (10): any status other than 200.
                                    Toast.makeText(getApplicationContext(), getString(R.string.nn353) + " (10)", Toast.LENGTH_LONG).show();
                                    hideLoader();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                // (11): the request got no response at all.
                                Toast.makeText(getApplicationContext(), getString(R.string.nn353) + " (11)", Toast.LENGTH_LONG).show();
                                hideLoader();
                            }
                        });
            }
        }
    }

    /**
     * Set by getPremium and read by showBillingDialog; when the stored choices are empty it keeps
     * its earlier value, which may be null.
     */
    private BillingPackageDetails mBillingPackageDetails = null;

    /**
     * Builds the offer from the stored package choices, attaches the product details that
     * BillingManager loaded to each configured id, and opens the dialog only when the base monthly
     * and yearly products both have details. The loader is shown and hidden within this call.
     */
    public void getPremium() {
        // Status 2 gets only a message. Otherwise the dialog needs a billing manager, which exists
        // only when status was 1 in onCreate, and a response code of at least 0.
        if (SharedPrefManager.getInstance(getApplicationContext()).getAppStatus() == 2) {
              Toast.makeText(getApplicationContext(), getString(R.string.nn354), Toast.LENGTH_LONG).show();
        } else {
            // A billing client response code above -1 is the readiness test used here.
            if ((mBillingManager != null) && (mBillingManager.getBillingClientResponseCode() > -1)) {
                showLoader();
                List<String> skuList = new ArrayList<>();
                String packageChoices =
                        SharedPrefManager.getInstance(getApplicationContext()).getPKGS();
                // Package choices come from the last member sync (setPKGS). An empty string skips
                // parsing.
                if (!packageChoices.equals("")) {
                    try {
                        JSONObject obj = new JSONObject(packageChoices);
                        JSONObject p = obj.getJSONObject("packages");
                        mBillingPackageDetails = new BillingPackageDetails();
                        // top_discount is a percentage that showBillingDialog uses to raise the
                        // struck-through reference prices.
                        mBillingPackageDetails.topDiscount = p.getInt("top_discount");
                        // Each offer flag is on only when the server sends exactly 1 for it.
                        mBillingPackageDetails.offerGift = obj.getInt("offer_gift") == 1;
                        mBillingPackageDetails.offer1mo = obj.getInt("offer_1mo") == 1;
                        mBillingPackageDetails.offer12mo = obj.getInt("offer_12mo") == 1;
                        // Four product ids follow: base and discounted, monthly and yearly.
                        String sku = p.getString("1mo");
                        // An empty product id leaves that field unset, so no product details are
                        // matched to it below.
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
                // Links each configured product id to the details BillingManager loaded. One
                // details entry can fill more than one slot if ids repeat.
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

                // The products load when the billing manager starts, from the package settings
                // stored then; a first start before any sync (pkgs empty) has none to show.
                if (mBillingPackageDetails != null && mBillingPackageDetails.m1Details != null && mBillingPackageDetails.m12Details != null)
                    showBillingDialog();
                // Runs whether or not the dialog opened.
                hideLoader();
            }
        }
    }

    /**
     * Fills a monthly and a yearly card, each with the price to be charged and, when higher, a
     * struck-through reference price, and ties each card to the product it prices. Each price
     * comes from the first pricing phase of the first subscription offer, and both base details
     * must be set, as getPremium checks.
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

        // Currency formatter in the device's default locale; its currency is set from the store
        // data below.
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();

        // Both "was" price views are drawn struck through.
        price1DiscView.setPaintFlags(price1DiscView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        price2DiscView.setPaintFlags(price2DiscView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        String price1 = "";
        Long price1UnitLong = Long.valueOf(0);
        Long price1DiscLong = Long.valueOf(0);

        // The formatter takes the currency of the monthly product's first offer and first phase.
        // Both computed "was" prices are formatted in it, using the device locale.
        currencyFormat.setCurrency(Currency.getInstance(((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m1Details.getSubscriptionOfferDetails().
                get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode()));
        // Full monthly price, shown struck through when an offer is cheaper
        price1 = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m1Details.getSubscriptionOfferDetails().
                get(0)).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        price1UnitLong = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m1Details.getSubscriptionOfferDetails().
                get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
        // Starts as the base monthly product and is switched to the discounted one when the offer
        // applies.
        ProductDetails sku1 = mBillingPackageDetails.m1Details;
        // Monthly price actually charged
        String price1Offer;
        // The discounted monthly product is used only when the server sets offer_1mo and gives a
        // non-empty id. The card then shows and buys that product.
        if (mBillingPackageDetails.offer1mo && !mBillingPackageDetails.m1Discounted.equals("")) {
            price1Offer = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m1DiscountedDetails.getSubscriptionOfferDetails().
                    get(0)).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
            price1DiscLong = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m1DiscountedDetails.getSubscriptionOfferDetails().
                    get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
            sku1 = mBillingPackageDetails.m1DiscountedDetails;
        } else {
            // Without an offer the charged price equals the base price, so the strike-through
            // appears only if topDiscount raises the base below.
            price1Offer = price1;
            price1DiscLong = price1UnitLong;
        }
        if (mBillingPackageDetails.topDiscount > 0) {
            // topDiscount raises the reference price rather than lowering the charged one. Amounts
            // are micros (millionths of a currency unit): with 25 and 4,990,000, (125 / 100.0) *
            // 4,990,000 = 6,237,500, shown as about 6.24.
            price1UnitLong = (long) ((100 + mBillingPackageDetails.topDiscount) / 100.0 * price1UnitLong.longValue());
            price1 = currencyFormat.format(price1UnitLong.longValue() / 1000000.0);
        }

        // The charged price is the store's formatted string, not a computed one.
        price1View.setText(price1Offer);

        // The struck "was" price is shown only when it is above the price charged; equal prices
        // hide it.
        if (price1UnitLong > price1DiscLong)
        {
            price1DiscView.setVisibility(View.VISIBLE);
            // For example, a base of 4,990,000 against an offer of 3,990,000 micros shows the base
            // struck through.
            price1DiscView.setText(price1);
        } else price1DiscView.setVisibility(View.GONE);

        // The card buys the same product whose price it shows.
        ProductDetails finalSku1 = sku1;
        // Both card handlers dismiss this dialog after starting a purchase.
        final Dialog finalDialog = dialog;
        m1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The purchase result arrives later through UpdateListener.
                mBillingManager.initiatePurchaseFlow(finalSku1);
                finalDialog.dismiss();
            }
        });

        ProductDetails sku12 = null;
        // The yearly card starts from the base yearly product's first phase.
        String price2 = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m12Details.getSubscriptionOfferDetails().
                get(0)).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        Long price2UnitLong = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m12Details.getSubscriptionOfferDetails().
                get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
        sku12 = mBillingPackageDetails.m12Details;
        // The yearly reference is twelve times the full monthly price, not the 12-month product's
        // own price. For example 4,990,000 * 12 = 59,880,000 micros, or 59.88.
        Long yearlyFullPrice = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m1Details.getSubscriptionOfferDetails().
                get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros() * 12L;
        String yearlyFull = currencyFormat.format(yearlyFullPrice / 1000000.0);
        // The discounted yearly product is used for either the 12-month offer or the gift offer,
        // but only with a non-empty id.
        if ((mBillingPackageDetails.offer12mo || mBillingPackageDetails.offerGift) && (!mBillingPackageDetails.m12Discounted.equals(""))) {
            price2 = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m12DiscountedDetails.getSubscriptionOfferDetails().
                    get(0)).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
            price2UnitLong = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m12DiscountedDetails.getSubscriptionOfferDetails().
                    get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
            // The card then charges and buys the discounted yearly product.
            sku12 = mBillingPackageDetails.m12DiscountedDetails;
        }
        if (mBillingPackageDetails.topDiscount > 0) {
            // The same markup as the monthly card: with topDiscount 25, 59,880,000 becomes
            // 74,850,000 micros (74.85).
            yearlyFullPrice = (long) ((100 + mBillingPackageDetails.topDiscount) / 100.0 * yearlyFullPrice.longValue());
            yearlyFull = currencyFormat.format(yearlyFullPrice / 1000000.0);
        }
        // As on the monthly card, the charged price shown is the store's formatted text.
        price2View.setText(price2);

        // The yearly strike-through compares twelve full months against the yearly price actually
        // charged.
        if (yearlyFullPrice > price2UnitLong)
        {
            // For example, 59,880,000 against a yearly charge of 39,990,000 micros shows the 59.88
            // reference struck through.
            price2DiscView.setVisibility(View.VISIBLE);
            price2DiscView.setText(yearlyFull);
        } else price2DiscView.setVisibility(View.GONE);

        ProductDetails finalSku12 = sku12;
        m12Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The yearly card buys whichever yearly product supplied price2.
                mBillingManager.initiatePurchaseFlow(finalSku12);
                finalDialog.dismiss();
            }
        });


        dialog.setContentView(dialogLayout);
        // The dialog is not shown if the activity is already finishing, since a dialog cannot
        // attach a window to an activity on its way out.
        if (!this.isFinishing())
            dialog.show();
    }


}
