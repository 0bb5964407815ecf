/*
 * Holds the store client for one screen, connects it as soon as the object is built, and fills the
 * public product list once the connection succeeds. The host is then told through
 * onBillingManagerSetupFinished, but only when it is a DeviceListActivity. The shared state is the
 * connection code and the product list. Because of this order, the product list is only worth
 * reading after that setup call, and initiatePurchaseFlow takes one of its entries. Purchase
 * results arrive at the PurchasesUpdatedListener given to the constructor, and the host can pass a
 * purchase back to acknowledgePurchase.
 */
package com.quarivex.parent;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connects to the store, loads the details of the subscription products named in the stored
 * package settings (pkgs) into mProductDetailsList, and starts and acknowledges purchases.
 * Purchase results go straight to the listener given by the host screen.
 */
public class BillingManager {

    private final Activity mActivity;
    private final BillingClient mBillingClient;
    /** -1 until the store has answered the connection. */
    private int mBillingClientResponseCode = -1;

    /**
     * Only a successful product query writes this list. Each successful answer replaces its whole
     * content, and a failed answer leaves what was there, which is empty before the first answer.
     */
    public final List<ProductDetails> mProductDetailsList = new ArrayList<>();

    public BillingManager(Activity activity, PurchasesUpdatedListener updatesListener) {
        mActivity = activity;
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(updatesListener)
                .enablePendingPurchases()
                .build();

        // The connection starts inside the constructor, so building a BillingManager is enough to
        // begin the product query.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                mBillingClientResponseCode = billingResult.getResponseCode();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Products are queried only after an OK connection. Any other code is stored
                    // in mBillingClientResponseCode and no setup-finished call is made.
                    queryProductDetails();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The code goes back to -1 on a disconnect, and this class does not try to
                // reconnect.
                mBillingClientResponseCode = -1;
            }
        });
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Asks for the subscription products of the stored package settings: 1mo, 12mo, 1mo_discount
     * and 12mo_discount (top_discount is a percentage, not a product). Empty ids are skipped.
     */
    private void queryProductDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        String pkgs = SharedPrefManager.getInstance(mActivity.getApplicationContext()).getPKGS();
        // With no stored settings nothing is added, so the empty-list branch below ends setup
        // without asking the store.
        if (!pkgs.equals("")) {
            try {
                JSONObject packages = new JSONObject(pkgs).getJSONObject("packages");
                String[] keys = {"1mo", "12mo", "1mo_discount", "12mo_discount"};
                for (String key : keys) {
                    // getString throws when a key is absent, and the catch then ends the whole
                    // loop while keeping the ids added so far. For example, settings with "1mo"
                    // but no "12mo" query only the 1mo product.
                    String productId = packages.getString(key);
                    if (!productId.equals("")) {
                        productList.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Even with no products to ask for, the host is still told that setup finished.
        if (productList.isEmpty()) {
            onSetupFinished();
            return;
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        mBillingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Clearing first means a repeated successful answer replaces the entries
                    // instead of adding duplicates.
                    mProductDetailsList.clear();
                    mProductDetailsList.addAll(productDetailsList);
                }
                // This runs whether the query succeeded or not, so the host always hears back once
                // the connection was OK.
                onSetupFinished();
            }
        });
    }

    private void onSetupFinished() {
        // Any other kind of host screen gets no notice.
        if (mActivity instanceof DeviceListActivity) {
            ((DeviceListActivity) mActivity).onBillingManagerSetupFinished();
        }
    }

    /**
     * Opens the store's purchase screen for the product's first subscription offer.
     */
    public void initiatePurchaseFlow(ProductDetails productDetails) {
        // Only the first subscription offer of the product is used, and any further offers are
        // ignored.
        String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerToken)
                .build();
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                .build();
        // The outcome is not returned here. It goes to the PurchasesUpdatedListener passed to the
        // constructor.
        mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
    }

    public void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            }
        });
    }
}
