package com.lorlarix.haeginmodule;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion utilities for In-App Billing data.
 * Converts Google Play Billing objects to JSON for Unity communication.
 */
public class JSONConvert {
    
    /**
     * Converts ProductDetails to JSON object.
     * Includes product ID, title, description, price, currency, and type.
     *
     * @param obj ProductDetails from Google Play
     * @return JSONObject with product information
     */
    public static JSONObject getJSONObject(ProductDetails obj)
    {
        // If any getter or put throws, the exception is logged and the partial object built so far
        // is returned.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Sku", obj.getProductId());
            jsonObject.put("Title", obj.getTitle());
            jsonObject.put("Description", obj.getDescription());
            // One-time products take their price from their single offer. Every other type is
            // priced from the first pricing phase of the first subscription offer.
            if (obj.getProductType().equals(BillingClient.ProductType.INAPP)) {
                jsonObject.put("Price", obj.getOneTimePurchaseOfferDetails().getFormattedPrice());
                jsonObject.put("PriceCurrencyCode", obj.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                // Price in millionths of the currency unit: 1990000 means 1.99.
                jsonObject.put("PriceAmountMicros", obj.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
            } else {
                // This reads offer index 0 before any price is put. An empty offer list throws, is
                // caught, and leaves only Sku, Title and Description.
                Log.d("Unity", "getSubscriptionOfferDetails.size() = " + obj.getSubscriptionOfferDetails().size() + ", " + obj.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().size());
                // The first phase listed is not necessarily the recurring price.
                jsonObject.put("Price", obj.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                jsonObject.put("PriceCurrencyCode", obj.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode());
                jsonObject.put("PriceAmountMicros", obj.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros());
            }
            jsonObject.put("Type", obj.getProductType());
        } catch(Exception e) {
            Log.d("Unity", e.toString());
        }        
        return jsonObject;
    }

    /**
     * Converts list of ProductDetails to JSON array.
     *
     * @param productDetailsList List of products from query
     * @return JSONObject wrapping array of product JSONObjects
     */
    public static JSONObject getJSONArrayProductDetails(List<ProductDetails> productDetailsList)
    {
        JSONObject jsonRootObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            // Each product converts on its own, so a product that fails still appears as a partial
            // object.
            for (int i = 0; i < productDetailsList.size(); ++i) {
                jsonArray.put(getJSONObject(productDetailsList.get(i)));
            }
            jsonRootObject.put("Arrays", jsonArray);                
        } catch(JSONException e) {
            Log.d("Unity", e.toString());
        }        
        return jsonRootObject;
    }

    /**
     * Converts single Purchase to JSON object.
     * Includes order ID, product ID, purchase token, auto-renewing status.
     *
     * @param obj Purchase from Google Play
     * @return JSONObject with purchase information
     */
    public static JSONObject getJSONObject(Purchase obj) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("OriginalJson", obj.getOriginalJson());
            jsonObject.put("PackageName", obj.getPackageName());
            jsonObject.put("OrderId", obj.getOrderId());
            // Only the first product id of a purchase is exported.
            jsonObject.put("ProductId", obj.getProducts().get(0));
            jsonObject.put("PurchaseToken", obj.getPurchaseToken());
            jsonObject.put("IsAutoRenewing", obj.isAutoRenewing());

        } catch(JSONException e) {
            Log.d("Unity", e.toString());
        }
        return jsonObject;
    }

    /**
     * Converts BillingResult and purchase list to JSON object.
     * Used for OnPurchasesUpdated and OnQueryPurchasesResponse.
     *
     * @param responseCode BillingClient.BillingResponseCode value
     * @param purchases List of purchases
     * @return JSONObject with response code and purchases array
     */
    public static JSONObject getJSONObject(int responseCode, List<Purchase> purchases)
    {
        JSONObject jsonObject = new JSONObject();
        
        try {
            JSONArray jsonArray = new JSONArray();
            // purchases must not be null; the purchase listener substitutes an empty list before
            // calling this.
            for (int i = 0; i < purchases.size(); ++i) {
                jsonArray.put(getJSONObject(purchases.get(i)));
            }
            // "BillingResult" holds the integer code. "Arrays" is the same key used for product
            // lists.
            jsonObject.put("BillingResult", responseCode);
            jsonObject.put("Arrays", jsonArray);            
        } catch(JSONException e) {
            Log.d("Unity", e.toString());
        }
        return jsonObject;
    }
}
