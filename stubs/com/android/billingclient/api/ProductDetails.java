// Stand-in for Play Billing's ProductDetails, read from an entry of the store's catalogue.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Play Billing's class, this one has no getName(), only the title and description.
 */
public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(JSONObject entry) throws JSONException {
        productId = entry.getString("id");
        productType = entry.getString("type");
        title = entry.getString("title");
        description = entry.getString("description");
        // As in Play, a one-time product has no offer list and a subscription no one-time price:
        // the other getter returns null.
        if (productType.equals(BillingClient.ProductType.INAPP)) {
            oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(entry.getJSONObject("price"));
            subscriptionOfferDetails = null;
        } else {
            JSONArray offers = entry.getJSONArray("offers");
            List<SubscriptionOfferDetails> list = new ArrayList<>();
            for (int i = 0; i < offers.length(); i++) {
                list.add(new SubscriptionOfferDetails(offers.getJSONObject(i)));
            }
            oneTimePurchaseOfferDetails = null;
            subscriptionOfferDetails = list;
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    /**
     * Has only the offer token and phases; Play Billing's class also gives the base plan id, offer
     * id and offer tags, which this one lacks.
     */
    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(JSONObject offer) throws JSONException {
            offerToken = offer.getString("offerToken");
            pricingPhases = new PricingPhases(offer.getJSONArray("pricingPhases"));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList = new ArrayList<>();

        PricingPhases(JSONArray phases) throws JSONException {
            for (int i = 0; i < phases.length(); i++) {
                pricingPhaseList.add(new PricingPhase(phases.getJSONObject(i)));
            }
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    // A one-time offer and a subscription's pricing phase carry the same three price fields.
    abstract static class Price {
        private final String formattedPrice;
        private final String priceCurrencyCode;
        private final long priceAmountMicros;

        Price(JSONObject price) throws JSONException {
            formattedPrice = price.getString("formattedPrice");
            priceCurrencyCode = price.getString("priceCurrencyCode");
            priceAmountMicros = price.getLong("priceAmountMicros");
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(JSONObject price) throws JSONException {
            super(price);
        }
    }

    /**
     * Only the three price fields; Play Billing's pricing phase also reports billing period, cycle
     * count and recurrence mode.
     */
    public static final class PricingPhase extends Price {
        PricingPhase(JSONObject phase) throws JSONException {
            super(phase);
        }
    }
}
