/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient:billing), because there
 * is no Play Store here to connect to. It connects at once, returns the product details of
 * billing-products.json (stubs/, copied onto the class path) for the ids asked, and a purchase flow
 * ends as cancelled by the user: it answers unpaid.
 *
 * testPurchase is the one switch to paid, and only test code sets it: while it is true, a purchase
 * flow ends with a purchase of the chosen product.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    /** Set by test code only: a purchase flow then ends with a purchase instead of a cancel. */
    public static boolean testPurchase = false;

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    /** Answers with the details of the asked ids that billing-products.json holds. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        JSONArray products = loadProducts();
        List<ProductDetails> result = new ArrayList<>();
        try {
            for (QueryProductDetailsParams.Product asked : params.getProductList()) {
                for (int i = 0; i < products.length(); i++) {
                    JSONObject p = products.getJSONObject(i);
                    if (p.getString("productId").equals(asked.getProductId())) {
                        result.add(new ProductDetails(p.getString("productId"), p.getString("formattedPrice"),
                                p.getLong("priceAmountMicros"), p.getString("priceCurrencyCode")));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("billing-products.json", e);
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), result);
    }

    /** Ends as cancelled by the user, or with a purchase while testPurchase is set. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (testPurchase) {
            String productId = params.getProductDetails().getProductId();
            Purchase purchase = new Purchase("GPA.test-" + productId, productId,
                    System.currentTimeMillis(), "test-token-" + productId);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
        } else {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    private static JSONArray loadProducts() {
        try (InputStream in = BillingClient.class.getResourceAsStream("/billing-products.json")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(text).getJSONArray("products");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("billing-products.json", e);
        }
    }
}
