/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient:billing), because there
 * is no Play Store here to connect to. See BillingClient for how it answers.
 */
package com.android.billingclient.api;

/** Only named as a type by the app (a field that stays null). */
public class SkuDetails {
    private SkuDetails() {
    }
}
