// Plays the Play Store app for the BillingClient stand-in: it sells the products of a catalogue
// file and keeps the purchases made.
package com.android.billingclient.api;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

final class PlayStore {
    // Only test code in this package sets it. Nobody can pay here, so by default every purchase
    // flow ends as if the user backed out.
    static boolean paid;

    // By purchase token. Like an account's purchases, they outlive any client and all clients
    // share them.
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();

    // For tests only: nothing owned, nothing paid.
    static synchronized void reset() {
        owned.clear();
        paid = false;
    }

    // Unknown ids and ids asked for as the wrong type are left out, as Play leaves them out.
    static List<ProductDetails> details(List<QueryProductDetailsParams.Product> products) {
        Map<String, ProductDetails> catalogue = catalogue();
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : products) {
            ProductDetails details = catalogue.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        return found;
    }

    static synchronized List<Purchase> owned(String productType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned.values()) {
            if (purchase.productType.equals(productType)) {
                found.add(purchase);
            }
        }
        return found;
    }

    // Buys the flow's first product, or returns null when unpaid.
    static synchronized Purchase buy(String packageName, BillingFlowParams params) {
        if (!paid) {
            return null;
        }
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        try {
            // put() drops a null value, so obfuscatedAccountId is there only when one was set.
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + ThreadLocalRandom.current().nextLong(Long.MAX_VALUE))
                    .put("packageName", packageName)
                    .put("productId", product.getProductId())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0) // purchased; nothing is ever pending here
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("autoRenewing", product.getProductType().equals(BillingClient.ProductType.SUBS))
                    .put("acknowledged", false)
                    .put("obfuscatedAccountId", params.obfuscatedAccountId);
            Purchase purchase = new Purchase(json.toString(), product.getProductType());
            owned.put(purchase.getPurchaseToken(), purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e); // only a null key or a NaN would throw
        }
    }

    static synchronized int consume(String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    // Purchases handed out before keep their record; later queries get the acknowledged one.
    static synchronized int acknowledge(String purchaseToken) {
        Purchase purchase = owned.get(purchaseToken);
        if (purchase == null) {
            return ITEM_NOT_OWNED;
        }
        try {
            JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
            owned.put(purchaseToken, new Purchase(json.toString(), purchase.productType));
        } catch (JSONException e) {
            throw new IllegalStateException(e); // the store wrote this JSON itself
        }
        return OK;
    }

    // Read at every query, so a test may point billing.catalogue at another file at any time.
    private static Map<String, ProductDetails> catalogue() {
        String path = System.getProperty("billing.catalogue");
        try (InputStream in = path != null ? new FileInputStream(path)
                : PlayStore.class.getResourceAsStream("/billing-catalogue.json")) {
            if (in == null) {
                throw new IOException("billing-catalogue.json is not on the class path");
            }
            JSONArray entries = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
            for (int i = 0; i < entries.length(); i++) {
                ProductDetails details = new ProductDetails(entries.getJSONObject(i));
                catalogue.put(details.getProductId(), details);
            }
            return catalogue;
        } catch (IOException | JSONException e) {
            // A broken catalogue is a setup mistake that an empty shop would hide.
            throw new IllegalStateException("cannot read the billing catalogue", e);
        }
    }
}
