// Stand-in for the Play Billing Library 1.x's SkuDetails.
package com.android.billingclient.api;

public class SkuDetails {
    final String sku;
    private final String title;
    private final String description;

    /**
     * Unlike the library's SkuDetails, which is built from a JSON string, this one takes its three
     * fields directly.
     */
    SkuDetails(String sku, String title, String description) {
        this.sku = sku;
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }
}
