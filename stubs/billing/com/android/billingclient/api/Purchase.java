// Stand-in for the Play Billing Library 1.x's Purchase.
package com.android.billingclient.api;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return this.sku;
    }
}
