// Stand-in for Play Billing's Purchase: its getters read the store's JSON record of it.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String originalJson;
    private final JSONObject json;
    // Not part of the record; the store keeps it to answer queries by product type.
    final String productType;

    Purchase(String originalJson, String productType) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
        this.productType = productType;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    // The store sells one product per purchase.
    public List<String> getProducts() {
        return Collections.singletonList(json.optString("productId"));
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing");
    }
}
