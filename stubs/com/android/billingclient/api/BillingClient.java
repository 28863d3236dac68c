// Stand-in for Play Billing's BillingClient: it passes each request to PlayStore and calls the
// listener back at once, on the caller's thread.
package com.android.billingclient.api;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private final Context context;
    private PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final BillingClient client;

        private Builder(Context context) {
            client = new BillingClient(context);
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            client.purchasesUpdatedListener = listener;
            return this;
        }

        // The store never leaves a purchase pending, so there is nothing to enable.
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return client;
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        // The store is always installed here, so connecting always succeeds and never drops.
        ready = true;
        listener.onBillingSetupFinished(status());
    }

    public boolean isReady() {
        return ready;
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        // With no Play account to take the storefront from, the device's locale stands in.
        BillingConfig config = !ready ? null
                : new BillingConfig(context.getResources().getConfiguration().getLocales().get(0).getCountry());
        listener.onBillingConfigResponse(status(), config);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = ready ? PlayStore.details(params.products) : new ArrayList<>();
        listener.onProductDetailsResponse(status(), new QueryProductDetailsResult(found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // Empty rather than null when disconnected: the callers iterate it unchecked.
        List<Purchase> owned = ready ? PlayStore.owned(params.productType) : new ArrayList<>();
        listener.onQueryPurchasesResponse(status(), owned);
    }

    // The store shows no UI, so the activity goes unused.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = ready ? PlayStore.buy(context.getPackageName(), params) : null;
        if (purchase != null) {
            purchasesUpdatedListener.onPurchasesUpdated(status(), Collections.singletonList(purchase));
        } else {
            // Not connected, or the user did not pay.
            BillingResult result = new BillingResult(ready ? USER_CANCELED : SERVICE_DISCONNECTED);
            purchasesUpdatedListener.onPurchasesUpdated(result, null);
        }
        return status();
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code = ready ? PlayStore.consume(params.purchaseToken) : SERVICE_DISCONNECTED;
        listener.onConsumeResponse(new BillingResult(code), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = ready ? PlayStore.acknowledge(params.purchaseToken) : SERVICE_DISCONNECTED;
        listener.onAcknowledgePurchaseResponse(new BillingResult(code));
    }

    private BillingResult status() {
        return new BillingResult(ready ? OK : SERVICE_DISCONNECTED);
    }
}
