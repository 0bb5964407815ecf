/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient:billing), because there
 * is no Play Store here to connect to. See BillingClient for how it answers.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
