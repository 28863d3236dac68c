/*
 * Drives the static InAppBilling API under Robolectric and checks the messages it sends to the
 * game, read back with Game.last under the LorlarixGoogleIAB prefix. Before each test, reflection
 * empties InAppBilling's static product list and details map and nulls its client, then TestStore
 * is reset and the activity started. Calling TestStore.pay() before connecting makes a launched
 * purchase succeed. The tests keep one order: Connect, register products, QueryProductDetails,
 * then LaunchBillingFlow, and only after that QueryPurchases, Consume or Acknowledge.
 */
package com.lorlarix.haeginmodule;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.TestStore;
import com.unity3d.player.Game;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
    /**
     * Game.last matches messages that start with "object.method: ", so every key is this prefix
     * plus the name of the callback method.
     */
    private static final String IAB = "LorlarixGoogleIAB.";

    @Before
    public void startWithNoClientAndAnEmptyStore() throws Exception {
        // Collections and maps are emptied in place, which also works on a final field. Any other
        // value, here the client, is set to null, so a test starts disconnected, as
        // connectThenReadTheStorefront needs.
        for (String name : new String[] {"billingClient", "products", "productDetailsMap"}) {
            Field field = InAppBilling.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else {
                field.set(null, null);
            }
        }
        // Store state and a new game activity come last, after the bridge's static fields are
        // cleared.
        TestStore.reset();
        Game.start();
    }

    private static JSONArray arrays(String method) throws Exception {
        // Parses the last message for the method as an object and returns its Arrays list. It
        // fails if no such message was sent, because Game.last then gives null.
        return new JSONObject(Game.last(IAB + method)).getJSONArray("Arrays");
    }

    /** Connects and queries the one-time product and the subscription. */
    private static JSONArray connectAndQuery() throws Exception {
        InAppBilling.Connect();
        InAppBilling.ClearProducts();
        InAppBilling.AddProduct("gem_pack_small", "inapp");
        InAppBilling.AddProduct("vip_pass_monthly", "subs");
        // The unknown id is added on purpose. The response still holds only two entries, in the
        // order added, so ids the store does not know are dropped rather than reported.
        InAppBilling.AddProduct("no_such_product", "inapp");
        InAppBilling.QueryProductDetails();
        return arrays("OnProductDetailsResponse");
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void connectThenReadTheStorefront() {
        InAppBilling.GetStorefrontCountryCode();
        // With no client yet, the country code comes back as an empty string, not null.
        assertEquals("", Game.last(IAB + "OnGetStorefrontCountryCode"));

        InAppBilling.Connect();
        assertEquals("0", Game.last(IAB + "OnBillingSetupFinished"));
        InAppBilling.GetStorefrontCountryCode();
        // Under the ko-rKR qualifier the storefront code reported after Connect is KR.
        assertEquals("KR", Game.last(IAB + "OnGetStorefrontCountryCode"));
    }

    @Test
    public void productDetailsOfBothTypes() throws Exception {
        JSONArray products = connectAndQuery();
        assertEquals(2, products.length());
        // A one-time product is serialised with every price field, and 990000 micros is $0.99
        // times one million.
        assertEquals("{\"Sku\":\"gem_pack_small\",\"Title\":\"Small Gem Pack\",\"Description\":\"A pouch of 100 gems.\","
                + "\"Price\":\"$0.99\",\"PriceCurrencyCode\":\"USD\",\"PriceAmountMicros\":990000,\"Type\":\"inapp\"}",
                products.getString(0));
        JSONObject subscription = products.getJSONObject(1);
        assertEquals("vip_pass_monthly", subscription.getString("Sku"));
        // For the subscription the Price field reads Free rather than an amount.
        assertEquals("Free", subscription.getString("Price"));
        assertEquals("subs", subscription.getString("Type"));
    }

    @Test
    public void anUnpaidPurchaseIsCanceledAndNothingIsOwned() throws Exception {
        connectAndQuery();
        InAppBilling.LaunchBillingFlow("gem_pack_small", "account-1", "profile-1");
        // Without TestStore.pay the flow ends with BillingResult 1 and no purchases, which the
        // test treats as a canceled purchase.
        assertEquals("{\"BillingResult\":1,\"Arrays\":[]}", Game.last(IAB + "OnPurchasesUpdated"));

        InAppBilling.QueryPurchases("inapp");
        assertEquals("{\"BillingResult\":0,\"Arrays\":[]}", Game.last(IAB + "OnQueryPurchasesResponse"));
        InAppBilling.Consume("gem_pack_small");
        // Consume and Acknowledge on an item that is not owned both report 8.
        assertEquals("8", Game.last(IAB + "OnConsumeResponse"));
        InAppBilling.Acknowledge("vip_pass_monthly");
        assertEquals("8", Game.last(IAB + "OnAcknowledgePurchaseResponse"));
    }

    @Test
    public void aPaidPurchaseIsOwnedUntilConsumed() throws Exception {
        TestStore.pay();
        connectAndQuery();
        InAppBilling.LaunchBillingFlow("gem_pack_small", "account-1", "profile-1");
        JSONObject purchase = arrays("OnPurchasesUpdated").getJSONObject(0);
        assertEquals("gem_pack_small", purchase.getString("ProductId"));
        // PackageName is the id of the app the tests run as.
        assertEquals("com.lorlarix.playtogether", purchase.getString("PackageName"));
        assertEquals(false, purchase.getBoolean("IsAutoRenewing"));
        JSONObject original = new JSONObject(purchase.getString("OriginalJson"));
        // OriginalJson is the raw purchase, and its lowercase fields must match the values copied
        // out of it.
        assertEquals(purchase.getString("OrderId"), original.getString("orderId"));
        assertEquals(purchase.getString("PurchaseToken"), original.getString("purchaseToken"));

        InAppBilling.QueryPurchases("inapp");
        // QueryPurchases must return the same serialised purchase, field for field.
        assertEquals(purchase.toString(), arrays("OnQueryPurchasesResponse").getString(0));
        InAppBilling.Consume("gem_pack_small");
        assertEquals("0", Game.last(IAB + "OnConsumeResponse"));
        // A second Consume reports 8, because the first one removed the purchase.
        InAppBilling.Consume("gem_pack_small");
        assertEquals("8", Game.last(IAB + "OnConsumeResponse"));
    }

    @Test
    public void aPaidSubscriptionRenewsAndIsAcknowledged() throws Exception {
        TestStore.pay();
        connectAndQuery();
        InAppBilling.LaunchBillingFlow("vip_pass_monthly", "account-1", "profile-1");
        // The subscription is auto-renewing, while the gem pack above reported false.
        assertEquals(true, arrays("OnPurchasesUpdated").getJSONObject(0).getBoolean("IsAutoRenewing"));
        InAppBilling.Acknowledge("vip_pass_monthly");
        assertEquals("0", Game.last(IAB + "OnAcknowledgePurchaseResponse"));
    }
}
