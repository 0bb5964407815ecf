/*
 * Runs a special-offer screen that appears only while a gift offer is active, and sells a monthly
 * or yearly subscription from a price dialog. Each resume parses the stored package settings JSON
 * to decide whether to stay on screen and to show the hours left in a 48-hour window. It also
 * starts a repeating timer that recomputes the yearly saving percentage. The purchase button and
 * the timer task both rebuild the shared mBillingPackageDetails from the same JSON and from the
 * billing manager's product list. A completed purchase is acknowledged and reported to the server,
 * whose reply decides whether the screen closes.
 */
package com.quarivex.parent;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GiftActivity extends AppCompatActivity {
    private static final String TAG = "BillingManager";
    private static final String DIALOG_TAG = "dialog";
    private RelativeLayout loader;
    private boolean isLoading;
    private final List<SkuDetails> skuDetails = null;
    /**
     * Created once in onCreate around mUpdateListener, so store purchase updates arrive in
     * UpdateListener; its response code gates both price paths and its mProductDetailsList
     * supplies prices.
     */
    private BillingManager mBillingManager;
    private UpdateListener mUpdateListener;
    private JSONObject pSettings;
    /**
     * Replaced with a fresh instance by every getPremium call and every timer tick; both run on
     * the main thread, so one never sees the other half-built.
     */
    private BillingPackageDetails mBillingPackageDetails = null;
    private Timer mTimer = null;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so posted work can touch views.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The listener must exist before the billing manager is built because it is passed into
        // its constructor.
        mUpdateListener = new UpdateListener();
        mBillingManager = new BillingManager(this, mUpdateListener);

        Button btnGetPremium = (Button) findViewById(R.id.btn_submit);
        btnGetPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPremium();
            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        boolean cancelActivity = true;

        String pkgs = SharedPrefManager.getInstance(getApplicationContext()).getPKGS();
        // An empty stored string skips parsing entirely, which keeps cancelActivity true and
        // closes the screen below.
        if (!pkgs.equals("")) {
            try {
                pSettings = new JSONObject(pkgs);

                appMode mode = AppSubscription.getAppMode(this);

                if (pSettings.getInt("offer_gift") == 1 && mode.getMode() == 0) {
                    JSONObject packages = pSettings.getJSONObject("packages");
                    String m12Discounted = packages.getString("12mo_discount");

                    if (!m12Discounted.equals("")) {
                        cancelActivity = false;

                        Long now = Calendar.getInstance().getTimeInMillis();
                        // The stored stamp is in seconds, so it is scaled to milliseconds to match
                        // the Calendar time.
                        Long createStamp = pSettings.getLong("welcome_start_stamp") * 1000;

                        // Long division by 3,600,000 already truncates, so 30 h 59 min elapsed
                        // gives 30 and leaves 18 hours.
                        int diffInHours = (int) Math.floor((now - createStamp) / (3600L * 1000L));
                        int specialHours = 48;

                        // Hours remaining of the special offer window, clamped to [0, 48]
                        int hoursLeft = specialHours - diffInHours;
                        // For example, 50 hours elapsed gives -2, shown as 0; a start stamp in the
                        // future gives more than 48, capped by the next check.
                        if (hoursLeft < 0) hoursLeft = 0;

                        if (hoursLeft > specialHours) hoursLeft = specialHours;

                        TextView specialText = findViewById(R.id.specialText);
                        // Fills the integer hour count into the nn538 format string.
                        specialText.setText(String.format(getString(R.string.nn538), hoursLeft));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Leaves through the default back handling; the code below still runs, so the timer is
        // scheduled even then.
        if (cancelActivity) super.onBackPressed();

        if (mTimer == null) {
            mTimer = new Timer();
        }
        // First run is immediate, then every 10,000 ms on the Timer's own thread; each call of
        // onPostResume adds one more task to the same timer.
        mTimer.scheduleAtFixedRate(new CalculateRealDiscount(), 0, 10000);
    }

    private void showLoader() {
        // The loader view is looked up on first use, so hideLoader expects showLoader to have run
        // at least once before it.
        if (loader == null) loader = (RelativeLayout) this.findViewById(R.id.indeterminateBar);

        loader.setVisibility(View.VISIBLE);
        isLoading = true;
    }

    private void hideLoader() {
        isLoading = false;
        loader.setVisibility(View.GONE);
    }

    public void getPremium() {
        int appStatus = SharedPrefManager.getInstance(getApplicationContext()).getAppStatus();
        // App status 2 shows the nn354 message and opens no dialog.
        if (appStatus == 2) {
            Toast.makeText(getApplicationContext(), getString(R.string.nn354), Toast.LENGTH_LONG).show();
        } else {
            // Only a billing response code of zero or above lets the dialog open; otherwise the
            // tap does nothing.
            if (mBillingManager != null && mBillingManager.getBillingClientResponseCode() > -1) {
                showLoader();

                List<String> skuList = new ArrayList<>();

                String pkgs = SharedPrefManager.getInstance(getApplicationContext()).getPKGS();
                if (!pkgs.equals("")) {
                    try {
                        JSONObject pkgsJson = new JSONObject(pkgs);
                        JSONObject packages = pkgsJson.getJSONObject("packages");
                        // Top-level JSON holds the three offer flags and packages holds
                        // top_discount and the four product ids; a JSONException leaves every
                        // later field at its default.
                        mBillingPackageDetails = new BillingPackageDetails();
                        mBillingPackageDetails.topDiscount = packages.getInt("top_discount");
                        mBillingPackageDetails.offerGift = pkgsJson.getInt("offer_gift") == 1;
                        mBillingPackageDetails.offer1mo = pkgsJson.getInt("offer_1mo") == 1;
                        mBillingPackageDetails.offer12mo = pkgsJson.getInt("offer_12mo") == 1;

                        String m1 = packages.getString("1mo");
                        // Empty product ids are skipped, so the matching field keeps its default
                        // value.
                        if (!m1.equals("")) {
                            skuList.add(m1);
                            mBillingPackageDetails.m1 = m1;
                        }
                        String m12 = packages.getString("12mo");
                        if (!m12.equals("")) {
                            skuList.add(m12);
                            mBillingPackageDetails.m12 = m12;
                        }
                        String m1Discounted = packages.getString("1mo_discount");
                        if (!m1Discounted.equals("")) {
                            skuList.add(m1Discounted);
                            mBillingPackageDetails.m1Discounted = m1Discounted;
                        }
                        String m12Discounted = packages.getString("12mo_discount");
                        if (!m12Discounted.equals("")) {
                            skuList.add(m12Discounted);
                            mBillingPackageDetails.m12Discounted = m12Discounted;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Each of the four slots is filled by comparing product ids, and a later match
                // overwrites an earlier one.
                for (ProductDetails item : mBillingManager.mProductDetailsList) {
                    if (item.getProductId().equals(mBillingPackageDetails.m1))
                        mBillingPackageDetails.m1Details = item;
                    if (item.getProductId().equals(mBillingPackageDetails.m12))
                        mBillingPackageDetails.m12Details = item;
                    if (item.getProductId().equals(mBillingPackageDetails.m1Discounted))
                        mBillingPackageDetails.m1DiscountedDetails = item;
                    if (item.getProductId().equals(mBillingPackageDetails.m12Discounted))
                        mBillingPackageDetails.m12DiscountedDetails = item;
                }
                // The dialog is built synchronously, so the loader is shown only for the length of
                // this method.
                showBillingDialog();

                hideLoader();
            }
        }
    }

    /**
     * Reads the first pricing phase of the first subscription offer of each product, so m1Details
     * and m12Details must be set before this runs.
     */
    private void showBillingDialog() {
        final Dialog dialog = new Dialog(this);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dialogView = layoutInflater.inflate(R.layout.dialog_billing, null);

        TextView price1 = dialogView.findViewById(R.id.price1);
        TextView price2 = dialogView.findViewById(R.id.price2);
        TextView price1disc = dialogView.findViewById(R.id.price1_disc);
        TextView price2disc = dialogView.findViewById(R.id.price2_disc);
        RelativeLayout subButton1 = dialogView.findViewById(R.id.card1);
        RelativeLayout subButton2 = dialogView.findViewById(R.id.card2);

        // Strike-through marks these two views as the reference prices next to the prices actually
        // charged.
        price1disc.setPaintFlags(price1disc.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        price2disc.setPaintFlags(price2disc.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // The formatter keeps the default locale but takes the currency code of the monthly plan,
        // so derived prices print in the store's currency.
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        Currency currency = Currency.getInstance(
                ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m1Details.getSubscriptionOfferDetails()
                        .get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode());
        nf.setCurrency(currency);

        String priceMo = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m1Details.getSubscriptionOfferDetails()
                .get(0)).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        Long costMo = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m1Details.getSubscriptionOfferDetails()
                .get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
        ProductDetails productDetailsMo = mBillingPackageDetails.m1Details;

        Long costMoDiscounted;
        String priceMoDiscounted;

        // The discounted monthly product replaces the regular one only when offer1mo is set and
        // its id is non-empty; productDetailsMo follows it, so the card buys that product.
        if (mBillingPackageDetails.offer1mo && !mBillingPackageDetails.m1Discounted.equals("")) {
            priceMoDiscounted = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m1DiscountedDetails.getSubscriptionOfferDetails()
                    .get(0)).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
            costMoDiscounted = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m1DiscountedDetails.getSubscriptionOfferDetails()
                    .get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
            productDetailsMo = mBillingPackageDetails.m1DiscountedDetails;
        } else {
            priceMoDiscounted = priceMo;
            costMoDiscounted = costMo;
        }

        // The regular price, raised by the top discount, is shown struck through next to the price paid
        if (mBillingPackageDetails.topDiscount > 0) {
            // With topDiscount 25, the multiplier is 1.25 and 4,990,000 micros become 6,237,500,
            // formatted from 6.2375 with the currency's decimal digits; the check caps the result
            // at Long.MAX_VALUE.
            double multiplier = (100 + (double) mBillingPackageDetails.topDiscount) / 100;
            costMo = (double) costMo * multiplier > Long.MAX_VALUE ? Long.MAX_VALUE : (long) ((double) costMo * multiplier);
            priceMo = nf.format((double) costMo / 1000000);
        }

        price1.setText(priceMoDiscounted);
        // The struck price appears only when it exceeds the charged one; with topDiscount 0 and no
        // monthly discount, both are equal and the view is hidden.
        if (costMo > costMoDiscounted) {
            price1disc.setVisibility(View.VISIBLE);
            price1disc.setText(priceMo);
        } else {
            price1disc.setVisibility(View.GONE);
        }

        // The lambda needs an effectively final copy of the chosen product.
        ProductDetails finalProductDetailsMo = productDetailsMo;
        subButton1.setOnClickListener(v -> {
            mBillingManager.initiatePurchaseFlow(finalProductDetailsMo);
            dialog.dismiss();
        });

        String priceYr = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m12Details.getSubscriptionOfferDetails()
                .get(0)).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        Long costYr = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m12Details.getSubscriptionOfferDetails()
                .get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
        ProductDetails productDetailsYr = mBillingPackageDetails.m12Details;

        // Twelve monthly payments serve as the reference price of the yearly plan
        long originalCostYr = 12L * ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m1Details.getSubscriptionOfferDetails()
                .get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
        // For example, a monthly price of 4,990,000 micros gives 59,880,000 micros, formatted from
        // 59.88.
        String originalPriceYr = nf.format((double) originalCostYr / 1000000);

        // The discounted yearly product is used when either the yearly offer or the gift offer is
        // set and its id is non-empty.
        if ((mBillingPackageDetails.offer12mo || mBillingPackageDetails.offerGift)
                && !mBillingPackageDetails.m12Discounted.equals("")) {
            priceYr = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m12DiscountedDetails.getSubscriptionOfferDetails()
                    .get(0)).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
            costYr = ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m12DiscountedDetails.getSubscriptionOfferDetails()
                    .get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
            productDetailsYr = mBillingPackageDetails.m12DiscountedDetails;
        }

        // Only the reference yearly price is raised; costYr, the amount charged, is left as the
        // store reports it.
        if (mBillingPackageDetails.topDiscount > 0) {
            double multiplier = (100 + (double) mBillingPackageDetails.topDiscount) / 100;
            originalCostYr = (double) originalCostYr * multiplier > Long.MAX_VALUE
                    ? Long.MAX_VALUE
                    : (long) ((double) originalCostYr * multiplier);
            originalPriceYr = nf.format((double) originalCostYr / 1000000);
        }

        price2.setText(priceYr);
        // When twelve monthly payments, after any raise, do not exceed the yearly price, no struck
        // price is shown.
        if (originalCostYr > costYr) {
            price2disc.setVisibility(View.VISIBLE);
            price2disc.setText(originalPriceYr);
        } else {
            price2disc.setVisibility(View.GONE);
        }

        ProductDetails finalProductDetailsYr = productDetailsYr;
        // Both cards dismiss the dialog right after starting the store purchase flow; the outcome
        // arrives later in UpdateListener.
        subButton2.setOnClickListener(v -> {
            mBillingManager.initiatePurchaseFlow(finalProductDetailsYr);
            dialog.dismiss();
        });

        dialog.setContentView(dialogView);

        // The dialog is not shown once the activity is finishing, for example after the back call
        // in onPostResume.
        if (!isFinishing()) dialog.show();
    }

    /**
     * The billingResult is not inspected; any non-empty purchase list starts processing, and only
     * its first purchase is used.
     */
    private class UpdateListener implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult,
                                       List<Purchase> purchaseList) {
            if (purchaseList != null && purchaseList.size() > 0) {
                Purchase purchase = purchaseList.get(0);

                showLoader();

                // The acknowledgement is requested before the server report is queued.
                mBillingManager.acknowledgePurchase(purchase);

                // Sends the stored GUID, order id, first product id, purchase time in milliseconds
                // as a string, a literal "0", and the purchase token.
                Call<ResponseBody> apicall = RetrofitClient
                        .getInstance()
                        .getApi()
                        .purchase(
                                SharedPrefManager.getInstance(getApplicationContext()).getGUID(),
                                purchase.getOrderId(),
                                purchase.getProducts().get(0),
                                String.valueOf(purchase.getPurchaseTime()),
                                "0",
                                purchase.getPurchaseToken()
                        );

                // Retrofit on Android delivers these callbacks on the main thread, which is why
                // they can show toasts and change views directly.
                apicall.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Only HTTP 200 is parsed; the suffixes (0) to (5) on the shared nn353
                        // message tell the failure points apart.
                        if (response.code() == 200) {
                            try {
                                // Reads the whole body into a string, which throws IOException on
                                // a read failure and leads to suffix (3).
                                String s = response.body().string();

                                if (s != null) {
                                    try {
                                        JSONObject rs = new JSONObject(s);

                                        // A code of 0 keeps the screen open for another attempt,
                                        // while any other code closes it; a missing code or rcode
                                        // key ends in the (1) branch instead.
                                        if (rs.getInt("code") == 0) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.nn353) + " (0)", Toast.LENGTH_LONG).show();
                                            hideLoader();
                                        } else {
                                            // rcode 1 only adds the nn352 toast; the screen closes
                                            // either way.
                                            if (rs.getInt("rcode") == 1) {
                                                Toast.makeText(getApplicationContext(), getString(R.string.nn352), Toast.LENGTH_LONG).show();
                                            }
                                            finish();
                                        }
                                    } catch (JSONException e) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.nn353) + " (1)", Toast.LENGTH_LONG).show();
                                        hideLoader();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.nn353) + " (2)", Toast.LENGTH_LONG).show();
                                    hideLoader();
                                }
                            } catch (IOException e) {
                                Toast.makeText(getApplicationContext(), getString(R.string.nn353) + " (3)", Toast.LENGTH_LONG).show();
                                hideLoader();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.nn353) + " (4)", Toast.LENGTH_LONG).show();
                            hideLoader();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Network or conversion failures leave the activity open with the loader
                        // hidden.
                        Toast.makeText(getApplicationContext(), getString(R.string.nn353) + " (5)", Toast.LENGTH_LONG).show();
                        hideLoader();
                    }
                });
            }
        }
    }

    /**
     * The Timer thread only posts the work to mHandler, so every JSON read, field write and view
     * update happens on the main thread.
     */
    class CalculateRealDiscount extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Ticks that run before the billing manager is ready do nothing and are tried
                    // again 10 seconds later.
                    if (mBillingManager != null && mBillingManager.getBillingClientResponseCode() > -1) {
                        List<String> skuList = new ArrayList<String>();

                        String pkgs = SharedPrefManager.getInstance(getApplicationContext()).getPKGS();
                        if (!pkgs.equals("")) {
                            try {
                                JSONObject pkgsJson = new JSONObject(pkgs);
                                JSONObject packages = pkgsJson.getJSONObject("packages");
                                // Replaces the object getPremium built, but an open dialog is
                                // unaffected because its card listeners captured their products as
                                // locals.
                                mBillingPackageDetails = new BillingPackageDetails();
                                mBillingPackageDetails.topDiscount = packages.getInt("top_discount");
                                mBillingPackageDetails.offerGift = pkgsJson.getInt("offer_gift") == 1;
                                mBillingPackageDetails.offer1mo = pkgsJson.getInt("offer_1mo") == 1;
                                mBillingPackageDetails.offer12mo = pkgsJson.getInt("offer_12mo") == 1;

                                String m1 = packages.getString("1mo");
                                if (!m1.equals("")) {
                                    skuList.add(m1);
                                    mBillingPackageDetails.m1 = m1;
                                }
                                String m12 = packages.getString("12mo");
                                if (!m12.equals("")) {
                                    skuList.add(m12);
                                    mBillingPackageDetails.m12 = m12;
                                }
                                String m1Discounted = packages.getString("1mo_discount");
                                if (!m1Discounted.equals("")) {
                                    skuList.add(m1Discounted);
                                    mBillingPackageDetails.m1Discounted = m1Discounted;
                                }
                                String m12Discounted = packages.getString("12mo_discount");
                                if (!m12Discounted.equals("")) {
                                    skuList.add(m12Discounted);
                                    mBillingPackageDetails.m12Discounted = m12Discounted;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Same matching as in getPremium; the formula below needs both
                        // m12DiscountedDetails and m1Details.
                        for (ProductDetails item : mBillingManager.mProductDetailsList) {
                            if (item.getProductId().equals(mBillingPackageDetails.m1))
                                mBillingPackageDetails.m1Details = item;
                            if (item.getProductId().equals(mBillingPackageDetails.m12))
                                mBillingPackageDetails.m12Details = item;
                            if (item.getProductId().equals(mBillingPackageDetails.m1Discounted))
                                mBillingPackageDetails.m1DiscountedDetails = item;
                            if (item.getProductId().equals(mBillingPackageDetails.m12Discounted))
                                mBillingPackageDetails.m12DiscountedDetails = item;
                        }

                        // Percentage saved by the discounted yearly plan against twelve undiscounted monthly payments
                        int realDiscount =
                                (int) (100 - 100 * ((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m12DiscountedDetails.getSubscriptionOfferDetails()
                                        .get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros()
                                        / (12 * (((ProductDetails.SubscriptionOfferDetails) mBillingPackageDetails.m1Details.getSubscriptionOfferDetails()
                                        .get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros()
                                        * 100 / (100 - mBillingPackageDetails.topDiscount))));

                        // The formula uses long integer division, which truncates: a discounted
                        // year of 29,990,000 micros and a month of 4,990,000 with topDiscount 0
                        // give 100 - 2,999,000,000 / 59,880,000 = 100 - 50 = 50; with topDiscount
                        // 20, the month counts as 6,237,500, the year as 74,850,000, and the
                        // result is 100 - 40 = 60.
                        TextView specialInfo = (TextView) findViewById(R.id.specialInfo);
                        // The percent sign is appended as text, and the result fills the nn577
                        // format string.
                        specialInfo.setText(String.format(getString(R.string.nn577), realDiscount + "%"));
                    }
                }
            });
        }
    }
}
