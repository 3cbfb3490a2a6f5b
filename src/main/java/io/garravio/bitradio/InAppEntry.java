package io.garravio.bitradio;

import com.android.billingclient.api.SkuDetails;

/**
 * Wraps a billing SkuDetails as a More-list row. The row's text and description are the product's
 * title and description, and the product stays reachable through getSkuDetails.
 */
public class InAppEntry extends MoreParentEntry {

    private final SkuDetails skuDetails;

    public InAppEntry(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public String getText() {
        return skuDetails.getTitle();
    }

    public String getDescription() {
        return skuDetails.getDescription();
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }
}
