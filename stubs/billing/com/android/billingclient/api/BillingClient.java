// Stand-in for the Play Billing Library 1.x's BillingClient: answers from a local catalogue, sells nothing.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class BillingClient {

    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final Set<String> owned = new LinkedHashSet<>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static void recordOwnedProductForTest(String sku) {
        owned.add(sku);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Reports OK on the main looper without binding to any billing service, so
     * onBillingServiceDisconnected is never called here, unlike the library, whose connection to
     * Google Play can be lost.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /**
     * Reads the local catalogue resource instead of querying Google Play; SKUs without a title in
     * it are left out of the list.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        Properties catalogue = new Properties();
        try (InputStream in = BillingClient.class.getResourceAsStream("/billing-catalogue.properties")) {
            catalogue.load(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            String title = catalogue.getProperty(sku + ".title");
            if (title != null) {
                details.add(new SkuDetails(sku, title, catalogue.getProperty(sku + ".description")));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    /**
     * Shows no purchase screen, unlike the library: it reports ITEM_ALREADY_OWNED for SKUs
     * recorded as owned and USER_CANCELED for all others, always with null purchases.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int response = owned.contains(params.skuDetails.sku)
                ? BillingResponse.ITEM_ALREADY_OWNED : BillingResponse.USER_CANCELED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(response, null);
            }
        });
        return BillingResponse.OK;
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener responseListener) {
        final List<Purchase> purchases = new ArrayList<>();
        for (String sku : owned) {
            purchases.add(new Purchase(sku));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onPurchaseHistoryResponse(BillingResponse.OK, purchases);
            }
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(this.listener);
        }
    }
}
