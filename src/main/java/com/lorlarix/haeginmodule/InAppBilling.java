/*
 * Wraps one shared Play Billing client behind static methods that Unity calls by name, and reports
 * each outcome back as a string message to the LorlarixGoogleIAB game object, mostly JSON built by
 * JSONConvert. Connect must run first: it builds the client once, wired to the shared purchase
 * listener, and starts the connection, and only GetStorefrontCountryCode checks that the client
 * exists and is ready. Products are staged with ClearProducts and AddProduct, then
 * QueryProductDetails sends them and caches each returned ProductDetails by id. LaunchBillingFlow
 * reads that cache, so a product must be queried before it can be bought. Consume and Acknowledge
 * first query owned purchases, then act on the first one whose first product id matches.
 */
package com.lorlarix.haeginmodule;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-App Billing wrapper for Google Play Billing Library.
 * Provides Unity-callable methods for all IAP operations.
 *
 * Unity GameObject Messages:
 * - LorlarixGoogleIAB.OnPurchasesUpdated(JSONObject)
 * - LorlarixGoogleIAB.OnBillingSetupFinished(string responseCode)
 * - LorlarixGoogleIAB.OnBillingServiceDisconnected(string)
 * - LorlarixGoogleIAB.OnGetStorefrontCountryCode(string countryCode)
 * - LorlarixGoogleIAB.OnProductDetailsResponse(JSONObject)
 * - LorlarixGoogleIAB.OnQueryPurchasesResponse(JSONObject)
 * - LorlarixGoogleIAB.OnConsumeResponse(string responseCode)
 * - LorlarixGoogleIAB.OnAcknowledgePurchaseResponse(string responseCode)
 */
class InAppBilling {
    // ========== Purchase Handling ==========
    private static PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        // Registered with the client in Connect, so it receives the outcome of each flow started
        // by LaunchBillingFlow, whatever the response code.
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Log.d("Unity", "Native  onPurchasesUpdated " + billingResult.getResponseCode());
            // All three branches send the same message shape; they differ only in that a null list
            // becomes an empty one so JSONConvert can loop over it.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                UnityPlayer.UnitySendMessage("LorlarixGoogleIAB", "OnPurchasesUpdated", JSONConvert.getJSONObject(billingResult.getResponseCode(), purchases).toString());
            } else if (purchases == null) {
                // Example: a flow that ends with no purchases list reaches Unity as its response
                // code with an empty "Arrays" array.
                purchases = new ArrayList<>();
                UnityPlayer.UnitySendMessage("LorlarixGoogleIAB", "OnPurchasesUpdated", JSONConvert.getJSONObject(billingResult.getResponseCode(), purchases).toString());
            } else {
                // A non-OK code with a non-null list still forwards the purchases, so Unity must
                // check BillingResult before trusting them.
                UnityPlayer.UnitySendMessage("LorlarixGoogleIAB", "OnPurchasesUpdated", JSONConvert.getJSONObject(billingResult.getResponseCode(), purchases).toString());
            }
        }
    };

    // ========== Billing Client State ==========
    private static BillingClient billingClient = null;
    
    /**
     * Staged products for the next QueryProductDetails; entries stay until ClearProducts and
     * duplicates are not filtered out.
     */
    private static ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
    
    // Product details cache for purchase flow
    private static Map<String, ProductDetails> productDetailsMap = new HashMap<>();

    /**
     * Clears the list of products to query.
     * Called from Unity to reset before adding new products.
     */
    public static void ClearProducts() {
        // Clears only the staging list; productDetailsMap keeps its entries, so products queried
        // earlier can still be launched.
        products.clear();        
    }

    /**
     * Adds a product to the query list.
     * Must be called before QueryProductDetails().
     *
     * @param productId Product ID from Google Play Console
     * @param productType Product type ("inapp" or "subs")
     */
    public static void AddProduct(String productId, String productType) {
        // The type string goes to the builder as given and must match a BillingClient.ProductType
        // value.
        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build());        
    }

    /**
     * Initializes and connects to Google Play Billing service.
     * Sends result to Unity via OnBillingSetupFinished and OnBillingServiceDisconnected.
     */
    public static void Connect() {
        // The client is built once and reused, so calling Connect again only restarts the
        // connection on the same client and listener.
        if(null == billingClient){
            // Enabling pending one-time purchases means the listener can report purchases that are
            // not yet completed.
            billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
                    .build();
        }
        
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The response code is sent as a decimal string, for example OK arrives as "0".
                UnityPlayer.UnitySendMessage("LorlarixGoogleIAB", "OnBillingSetupFinished", ""+billingResult.getResponseCode());
            }
            
            @Override
            public void onBillingServiceDisconnected() {
                // Disconnection is always reported as SERVICE_DISCONNECTED. Reconnecting is left to
                // Unity calling Connect again.
                UnityPlayer.UnitySendMessage("LorlarixGoogleIAB", "OnBillingServiceDisconnected", ""+BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            }
        });
    }

    /**
     * Gets the Play Store country code for this app/account.
     * Sends an empty string when the client is not ready or no code is available.
     */
    public static void GetStorefrontCountryCode() {
        // Returning early here still gives Unity a reply, so a call made before Connect has
        // finished gets an empty string rather than nothing.
        if (billingClient == null || !billingClient.isReady()) {
            UnityPlayer.UnitySendMessage("LorlarixGoogleIAB", "OnGetStorefrontCountryCode", "");
            return;
        }

        GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
        billingClient.getBillingConfigAsync(params, new BillingConfigResponseListener() {
            @Override
            public void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig) {
                String countryCode = "";

                // Any non-OK result, missing config or missing code leaves countryCode empty, so
                // Unity always gets a single string back.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && billingConfig != null && billingConfig.getCountryCode() != null) {
                    countryCode = billingConfig.getCountryCode();
                }

                UnityPlayer.UnitySendMessage("LorlarixGoogleIAB", "OnGetStorefrontCountryCode", countryCode);
            }
        });
    }

    /**
     * Queries product details from Google Play.
     * Must call AddProduct() first for each product to query.
     * Sends results to Unity via OnProductDetailsResponse.
     */
    public static void QueryProductDetails() {
        Log.d("Unity", "Native  QueryProductDetails");
        ProductDetailsResponseListener productDetailsResponseListener =
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult query) {
                        List<ProductDetails> productDetailsList = query.getProductDetailsList();
                        // The first ProductDetails cached for an id is kept; a later query for the
                        // same id sends fresh details to Unity but LaunchBillingFlow still uses
                        // the earlier object.
                        for(int i = 0; i < productDetailsList.size(); i++) {
                            if (productDetailsMap.containsKey(productDetailsList.get(i).getProductId()) == false) {
                                productDetailsMap.put(productDetailsList.get(i).getProductId(), productDetailsList.get(i));
                            }
                        }
                        // Unity gets every product this query returned, including ones already
                        // cached; the billing response code is not part of this JSON.
                        UnityPlayer.UnitySendMessage("LorlarixGoogleIAB", "OnProductDetailsResponse", JSONConvert.getJSONArrayProductDetails(productDetailsList).toString());
                    }
                };

        // Uses the products list as it stands at call time, so AddProduct calls after this point
        // apply only to the next query.
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        // Relies on Connect having already created billingClient.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    /**
     * Queries active purchases and subscriptions.
     *
     * @param productType Product type ("inapp" or "subs")
     */
    public static void QueryPurchases(String productType) {
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // Same JSON shape as OnPurchasesUpdated: the response code under BillingResult and
                // the purchases under Arrays.
                UnityPlayer.UnitySendMessage("LorlarixGoogleIAB", "OnQueryPurchasesResponse", JSONConvert.getJSONObject(billingResult.getResponseCode(), purchases).toString());
            }
        };

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build();

        // The type string is passed through unchanged, so one call covers either one-time products
        // or subscriptions, not both.
        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
    }
    
    /**
     * Launches the purchase flow for a product.
     * Presents billing UI to user. Results sent via OnPurchasesUpdated.
     *
     * @param productId Product ID to purchase
     * @param obfuscatedAccountId Account identifier
     * @param obfuscatedProfileId Profile identifier (not used)
     */
    public static void LaunchBillingFlow(String productId, String obfuscatedAccountId, String obfuscatedProfileId) {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();        
        // Looks the product up in the cache filled by QueryProductDetails, so this id must have
        // come back from an earlier query.
        ProductDetails details = productDetailsMap.get(productId);
        if (details.getProductType().equals(BillingClient.ProductType.INAPP)) {
            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetailsMap.get(productId)).build());
        } else {
            // Subscriptions need an offer token; the first offer in the list is always chosen, so
            // any other offers for that subscription cannot be picked here.
            String offerToken = details.getSubscriptionOfferDetails().get(0).getOfferToken();
            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetailsMap.get(productId)).setOfferToken(offerToken).build());
        }
        // The account id argument is attached to the purchase; the profile id argument is not
        // passed to the builder.
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(obfuscatedAccountId)
                .setProductDetailsParamsList(productDetailsParamsList)
                .setIsOfferPersonalized(true);
        
        BillingFlowParams billingFlowParams = builder.build();
        // The launch result is not sent to Unity here; the purchase outcome arrives later on
        // purchasesUpdatedListener.
        billingClient.launchBillingFlow(UnityPlayer.currentActivity, billingFlowParams);
    }

    /**
     * Consumes a purchased product, making it available for purchase again.
     * Only for consumable products. Result sent via OnConsumeResponse.
     *
     * @param productId Product ID to consume
     */
    public static void Consume(String productId) {
        // Consuming needs a purchase token, so owned purchases are queried first and the token is
        // taken from the match.
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                boolean success = false;
                for (int i = 0; i < purchases.size(); ++i) {
                    // Only the first product id of each purchase is compared, and the loop stops
                    // at the first match, so at most one purchase is consumed per call.
                    if (purchases.get(i).getProducts().get(0).equals(productId)) {
                        ConsumeResponseListener consumeResponseListener =
                                new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(BillingResult consumeResult,  String purchaseToken) {

                                        // Unity gets exactly one OnConsumeResponse per Consume
                                        // call, either from this callback or from the
                                        // ITEM_NOT_OWNED branch below.
                                        UnityPlayer.UnitySendMessage("LorlarixGoogleIAB", "OnConsumeResponse", ""+consumeResult.getResponseCode());
                                    }
                                };

                        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                .setPurchaseToken(purchases.get(i).getPurchaseToken())
                                .build();

                        billingClient.consumeAsync(consumeParams, consumeResponseListener);   
                        success = true;         
                        break;
                    }
                }
                if (!success) {
                    // ITEM_NOT_OWNED is sent when no owned one-time purchase has this product id;
                    // consumeAsync is not called in that case.
                    UnityPlayer.UnitySendMessage("LorlarixGoogleIAB", "OnConsumeResponse", ""+BillingClient.BillingResponseCode.ITEM_NOT_OWNED);
                }
                
            }
        };

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP            )
                .build();

        // Only one-time purchases are queried, so a subscription id never matches and always
        // yields ITEM_NOT_OWNED.
        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
    }

    /**
     * Acknowledges a subscription purchase.
     * Result sent via OnAcknowledgePurchaseResponse.
     *
     * @param productId Subscription product ID to acknowledge
     */
    public static void Acknowledge(String productId) {
        // Acknowledging needs a purchase token, so owned subscriptions are queried first and the
        // token is taken from the matching purchase.
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                boolean success = false;
                for (int i = 0; i < purchases.size(); ++i) {
                    // Matches on the first product id of each purchase and stops at the first
                    // match, so at most one purchase is acknowledged per call.
                    if (purchases.get(i).getProducts().get(0).equals(productId)) {
                        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener =
                                new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult acknowledgeResponse) {
                                        UnityPlayer.UnitySendMessage("LorlarixGoogleIAB", "OnAcknowledgePurchaseResponse", ""+acknowledgeResponse.getResponseCode());
                                    }
                                };

                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchases.get(i).getPurchaseToken())
                                        .build();
                        // The code does not check whether the matched purchase was already
                        // acknowledged; the library's response code is passed to Unity as is.
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                        success = true;
                        break;
                    }
                }
                
                if (!success) {
                    // ITEM_NOT_OWNED is sent when no owned subscription has this product id.
                    UnityPlayer.UnitySendMessage("LorlarixGoogleIAB", "OnAcknowledgePurchaseResponse", ""+BillingClient.BillingResponseCode.ITEM_NOT_OWNED);
                }                
            }
        };

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        // Only subscriptions are queried, so a one-time product id always yields ITEM_NOT_OWNED
        // from this method.
        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
    }
}
