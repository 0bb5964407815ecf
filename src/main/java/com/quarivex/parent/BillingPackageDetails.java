package com.quarivex.parent;

import com.android.billingclient.api.ProductDetails;

/**
 * The subscription offer of the stored package settings (pkgs): the store product ids, the offer
 * flags, the top discount (a percentage) and the product details loaded for each id. An id left
 * empty means that product is not offered.
 */
public class BillingPackageDetails {
    public int topDiscount;
    public boolean offerGift;
    public boolean offer1mo;
    public boolean offer12mo;

    public String m1 = "";
    public String m12 = "";
    public String m1Discounted = "";
    public String m12Discounted = "";

    public ProductDetails m1Details;
    public ProductDetails m12Details;
    public ProductDetails m1DiscountedDetails;
    public ProductDetails m12DiscountedDetails;
}
