/*
 * Wraps one shared Play Billing client in static state, so a single connection, purchase listener
 * and in-progress product id serve every caller. querySKUDetails connects lazily through
 * initializeIAP on first use, then caches the returned SkuDetails in a set that the lookup helpers
 * scan. purchaseItem records the product id and listener, checks ownership and launches the
 * billing flow. The result arrives in the purchases-updated callback, which picks the matching
 * purchase and hands it to verifyAndCallPurchaseCompleteListener, which also clears the
 * in-progress id. Consume, history and owned-item queries report RESPONSE_BILLING_NOT_INITIALIZE
 * to their listener when the client is null or not ready.
 */
package com.veldatro.plugins.iap;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class RGIAPManager {

    /**
     * Custom codes sent to listeners in place of a library response code; parseBillingResponse
     * maps both of them to readable names.
     */
    public static final int RESPONSE_SKU_LIST_EMPTY = -2000;
    public static final int RESPONSE_BILLING_NOT_INITIALIZE = -2001;

    /**
     * Set by purchaseItem and read by the purchases-updated callback to choose the matching
     * purchase, case-insensitively. It is reset to null after every dispatch through
     * verifyAndCallPurchaseCompleteListener.
     */
    private static String productIdPurchaseInProgress;
    /**
     * Null until initializeIAP builds it, and set back to null on disconnect before a new client
     * is built. Most methods check both null and isReady before using it.
     */
    private static BillingClient billingClient;       // this the instance that is use for all API calls
    /**
     * Replaced by both initializeIAP and purchaseItem, so the listener passed by the most recent
     * of those calls receives every purchase result.
     */
    private static RGPurchaseCompleteListener purchaseCompleteListener; // Global Purchase Complete Listener
    /**
     * Grows with each SKU query that returns a list and is never cleared here; duplicates collapse
     * according to SkuDetails equality.
     */
    private static HashSet<SkuDetails> globalSkuHashSet = new HashSet<>(); // All the SKUs are Added here & then used when required.

    /**
     * Initialize this Billing Wrapper.
     *
     * @param context     Cannot be NULL
     * @param skuList     List of SKUs you want to Query
     * @param skuType     Type of the SKUs
     * @param listener    after SKU query finish you will listen the callback here
     * @param iapListener after the purchase you will listen the callback here
     */
    private static void initializeIAP(final Context context, final List<String> skuList, final String skuType, final RGSKUQueryCompleteListener listener,
                                      final RGPurchaseCompleteListener iapListener) {
        // Stored before the connection starts, so purchase results that arrive through the
        // client's listener reach this caller.
        purchaseCompleteListener = iapListener;
        // Receives the outcome of launchBillingFlow and reduces it to at most one purchase, the
        // one for productIdPurchaseInProgress.
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                IAPUtil.printLog("onPurchasesUpdated, Response Code:" + parseBillingResponse(responseCode));
                IAPUtil.printLog("onPurchasesUpdated, productIdPurchaseInProgress: " + productIdPurchaseInProgress + ", PurchasesAreNull: " + (purchases == null));
                Purchase purchase = null;
                // With no list from the library, the owned purchases are queried, first INAPP and
                // then SUBS, so an outcome such as ITEM_ALREADY_OWNED can still carry the
                // purchase.
                if (purchases == null) {

                    purchase = isItemAlreadyOwned(productIdPurchaseInProgress, BillingClient.SkuType.INAPP);
                    if (purchase == null) {
                        purchase = isItemAlreadyOwned(productIdPurchaseInProgress, BillingClient.SkuType.SUBS);
                    }
                } else {
                    // There is no break, so the last entry whose sku matches wins. A null
                    // in-progress id matches nothing, because equalsIgnoreCase(null) is false.
                    for (Purchase purchaseObject : purchases) {
                        if (purchaseObject.getSku().equalsIgnoreCase(productIdPurchaseInProgress)) {
                            purchase = purchaseObject;
                        }
                    }
                }
                // Dispatched even when no purchase matched; the listener then gets a null list
                // together with the library's response code.
                verifyAndCallPurchaseCompleteListener(context, purchase, responseCode);
            }
        };

        // The updated-purchases listener must be set at build time, because the billing flow
        // reports its result only through it.
        billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).build();
        BillingClientStateListener stateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int resultCode) {
                IAPUtil.printLog("onBillingSetupFinished, ResultCode: " + resultCode);
                // A SKU query runs only when a non-empty type was given. After a reconnect the
                // type is "" and the list is empty but non-null, so the else branch runs. The
                // listener then gets a null list and the setup code, for example (null, OK).
                if (billingClient.isReady() && skuList != null && skuType != null && !skuType.isEmpty()) {
                    // The client is ready at this point, so querySKUDetails takes its query branch
                    // instead of initializing again.
                    querySKUDetails(context, skuList, skuType, listener, iapListener);
                } else {
                    if (listener != null && skuList != null) {
                        listener.onSkuQueryComplete(null, resultCode);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                IAPUtil.printLog("onBillingServiceDisconnected called");
                // The dead client is dropped and a new one is connected with an empty SKU list and
                // type, keeping the same listeners.
                billingClient = null;
                initializeIAP(context, new ArrayList<String>(), "", listener, iapListener);
            }
        };
        // Setup is asynchronous. Until onBillingSetupFinished runs, isReady is false, so calls
        // such as consumeItem report RESPONSE_BILLING_NOT_INITIALIZE.
        billingClient.startConnection(stateListener);
    }


    /**
     * Query SKU Details
     *
     * @param skuList     List of SKUs you want to Query
     * @param skuType     Type of the SKUs
     * @param listener    after SKU query finish you will listen the callback here
     * @param iapListener after the purchase you will listen the callback here
     */
    public static void querySKUDetails(final Context context, final List<String> skuList, final String skuType, final RGSKUQueryCompleteListener listener,
                                       RGPurchaseCompleteListener iapListener) {

        // On first use there is no client, so the query is deferred. onBillingSetupFinished calls
        // back into this method once connected.
        if (billingClient == null) {
            IAPUtil.printLog("querySKUDetails, Initializing IAP ");
            initializeIAP(context, skuList, skuType, listener, iapListener);
        } else {
            if (billingClient.isReady()) {
                IAPUtil.printLog("querySKUDetails, Querying items: SKUList Size: " + ((skuList == null ? "null" : skuList.size())) + ", SKUType: " + skuType);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                // skuList and skuType go to the library as given; they are not checked for null or
                // emptiness here.
                params.setSkusList(skuList).setType(skuType);
                billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                IAPUtil.printLog("querySKUDetails, onSkuDetailsResponse, Response Code:" + parseBillingResponse(responseCode));
                                // Results are cached whenever a list comes back, whatever the
                                // response code, so later getSku and getSkuType calls can see
                                // them.
                                if (skuDetailsList != null) {
                                    globalSkuHashSet.addAll(skuDetailsList);
                                    IAPUtil.printLog("onSkuDetailsResponse, Added SKU Count: " + skuDetailsList.size() + ", Total SKU in Set Count:" + globalSkuHashSet.size());
                                }
                                if (listener != null) {
                                    listener.onSkuQueryComplete(skuDetailsList, responseCode);
                                }
                            }
                        });
            } else {
                // The client exists but is not connected yet, or a reconnect is still in progress;
                // the query is not retried.
                if (listener != null) {
                    listener.onSkuQueryComplete(null, RESPONSE_BILLING_NOT_INITIALIZE);
                } else {
                    IAPUtil.printLog("querySKUDetails, listenet is null");
                }
            }
        }
    }

    /**
     * Purchase Item
     *
     * @param activity               To Show GooglePlay Payment UI
     * @param productIdPurchase      ProductIdPurchase
     * @param skuType                Type of the SKUs
     * @param purchaseCompleteListener used here inside & outside if require
     */
    public static void purchaseItem(final Context activity, final String productIdPurchase, final String skuType, RGPurchaseCompleteListener purchaseCompleteListener) {
        IAPUtil.printLog("purchaseItem, ItemId :" + productIdPurchase);
        // Both are stored before any check, so the purchases-updated callback can match the result
        // and reach this listener.
        productIdPurchaseInProgress = productIdPurchase;
        RGIAPManager.purchaseCompleteListener = purchaseCompleteListener;
        // With a null client nothing is launched and no listener is called, and
        // productIdPurchaseInProgress stays set.
        if (billingClient != null) {
            // The ownership check looks only at the given skuType; it is a synchronous local
            // query.
            Purchase purchase = isItemAlreadyOwned(productIdPurchase, skuType);
            if (purchase != null) {
                // An owned item is reported as ITEM_ALREADY_OWNED without opening the payment UI.
                verifyAndCallPurchaseCompleteListener(activity, purchase, BillingClient.BillingResponse.ITEM_ALREADY_OWNED);
            } else {
                purchaseIAP(activity, productIdPurchase, skuType, purchaseCompleteListener);
            }
        } else {
            IAPUtil.printLog("purchaseItem: Billing Client is Null");
        }
    }

    /**
     * Purchase handler
     *
     * @param context           Activity that is used to launch the billing flow
     * @param productId         Product that is being purchase
     * @param skuType           Type of the SKUs
     * @param purchaseInProcess Purchase Listener
     */
    private static void purchaseIAP(final Context context, final String productId, final String skuType, final RGPurchaseCompleteListener purchaseInProcess) {
        if (billingClient.isReady()) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSku(productId)
                    .setType(skuType)
                    .build();
            // Precondition: context must be an Activity, or this cast throws ClassCastException.
            int responseCode = billingClient.launchBillingFlow((Activity) context, flowParams);
            IAPUtil.printLog("purchaseItem, Billing Flow Response Code:" + parseBillingResponse(responseCode));

            // The owned purchases of this type are then sent to the shared
            // purchaseCompleteListener, which purchaseItem has just set to this same listener.
            if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                queryAlreadyOwnedItems(context, skuType, purchaseInProcess);
            } else if (responseCode != BillingClient.BillingResponse.OK && purchaseInProcess != null) {
                purchaseInProcess.onPurchaseComplete(null, responseCode);
            }
        } else {
            IAPUtil.printLog("purchaseItem, billing client is not initialized");
            if (purchaseInProcess != null) {
                purchaseInProcess.onPurchaseComplete(null, RESPONSE_BILLING_NOT_INITIALIZE);
            }
        }
    }

    /**
     * Query Already Owned Items
     *
     * @param context                   Activity context
     * @param alreadyOwnedItemsListener Called when billing is not ready
     */
    public static void queryAlreadyOwnedItems(final Context context, String skuType, RGPurchaseCompleteListener alreadyOwnedItemsListener) {
        if (billingClient != null && billingClient.isReady()) {
            // queryPurchases is synchronous and returns every owned purchase of this type, not
            // just one product.
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(skuType);
            // The result goes to the shared purchaseCompleteListener. The listener passed in is
            // used only when billing is not ready.
            verifyAndCallPurchaseCompleteListener(context, purchasesResult.getPurchasesList(), purchasesResult.getResponseCode());
        } else {
            if (alreadyOwnedItemsListener != null) {
                alreadyOwnedItemsListener.onPurchaseComplete(null, RESPONSE_BILLING_NOT_INITIALIZE);
            }
        }
    }

    /**
     * Purchase Item History
     *
     * @param skuType  Type of the SKUs
     * @param listener After the complete the PurchaseHistory response will be returned here
     */
    public static void getPurchaseHistory(String skuType, final RGPurchaseHistoryResponseListener listener) {
        if (billingClient != null && billingClient.isReady()) {
            // The list and code are passed through unchanged when the asynchronous history query
            // returns.
            billingClient.queryPurchaseHistoryAsync(skuType, new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
                    if (listener != null) {
                        listener.onPurchaseHistoryResponse(purchasesList, responseCode);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onPurchaseHistoryResponse(null, RESPONSE_BILLING_NOT_INITIALIZE);
            }
        }
    }

    /**
     * Consume an item
     *
     * @param listener after the complete, you will get the callback here
     */
    public static void consumeItem(final String productId, String purchaseToken, final RGConsumeCompleteListener listener) {
        if (billingClient != null && billingClient.isReady()) {
            // Consumption is keyed by the purchase token only; productId is just echoed back to
            // the listener.
            billingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(int responseCode, String purchaseToken) {
                    IAPUtil.printLog("onConsumeResponse, Result Code:" + parseBillingResponse(responseCode));
                    if (listener != null) {
                        listener.onConsumeComplete(productId, purchaseToken, responseCode);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onConsumeComplete(productId, purchaseToken, RESPONSE_BILLING_NOT_INITIALIZE);
            }
        }
    }

    // Verification Handlers

    /**
     * Wraps a single purchase in a list and passes it to the purchase complete listener
     *
     * @param context  activity context
     * @param purchase purchased item, may be null
     */
    private static void verifyAndCallPurchaseCompleteListener(final Context context,
                                                              @Nullable Purchase purchase, int responseCode) {

        // A missing purchase becomes a null list, not an empty one, so listeners must check for
        // null.
        List<Purchase> purchases = null;
        if (purchase != null) {
            purchases = new ArrayList<>();
            purchases.add(purchase);
        }
        verifyAndCallPurchaseCompleteListener(context, purchases, responseCode);
    }

    /**
     * Passes the purchases to the purchase complete listener and clears the in-progress product
     *
     * @param context   activity context
     * @param purchases purchased items, may be null
     */
    private static void verifyAndCallPurchaseCompleteListener(final Context context, @Nullable List<Purchase> purchases, int responseCode) {
        if (purchaseCompleteListener != null) {
            purchaseCompleteListener.onPurchaseComplete(purchases, responseCode);
        } else {
            IAPUtil.printLog("purchaseCompleteListener is Null");
        }
        // Cleared after every dispatch, even when no listener is set, so a stale id cannot match a
        // later purchase result.
        productIdPurchaseInProgress = null;
    }

    // Utilities Methods

    public static String getSkuType(final String skuId) {
        // Returns "UNKNOWN" when the id is not in the cache; no network query is made.
        String skuType = "UNKNOWN";
        for (SkuDetails skuDetails : globalSkuHashSet) {
            if (skuDetails.getSku().equalsIgnoreCase(skuId)) {
                skuType = skuDetails.getType();
                break;
            }
        }
        return skuType;
    }

    public static SkuDetails getSkuByPriceAndDescription(final String skuPriceAndDescription) {

        for (SkuDetails skuDetails : globalSkuHashSet) {
            // Matches when the string contains both the price and the description. For example,
            // "$0.99 - 100 coins" matches a SKU priced "$0.99" whose description is "100 coins".
            // When several match, the first in HashSet order wins, and that order is unspecified.
            if (skuPriceAndDescription.contains(skuDetails.getPrice()) && skuPriceAndDescription.contains(skuDetails.getDescription())) {
                return skuDetails;
            }
        }
        return null;
    }

    public static SkuDetails getSku(final String skuId) {

        // Looks only in the cache filled by querySKUDetails, comparing ids case-insensitively.
        for (SkuDetails skuDetails : globalSkuHashSet) {
            if (skuDetails.getSku().equalsIgnoreCase(skuId)) {
                return skuDetails;
            }
        }
        return null;
    }

    public static boolean isSkuExistInGlobalList(final String skuId) {

        for (SkuDetails skuDetails : globalSkuHashSet) {
            if (skuDetails.getSku().equalsIgnoreCase(skuId)) {
                return true;
            }
        }
        return false;
    }

    public static Purchase isItemAlreadyOwned(String skuId, String skuType) {
        // Returns null both when the client is not ready and when the item is not owned; callers
        // cannot tell those cases apart.
        if (billingClient != null && billingClient.isReady()) {
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(skuType);
            if (purchasesResult != null && purchasesResult.getPurchasesList() != null) {
                for (Purchase purchase : purchasesResult.getPurchasesList()) {
                    if (purchase.getSku().equalsIgnoreCase(skuId)) {
                        return purchase;
                    }
                }
            }
        }
        return null;
    }

    public static List<Purchase> getAlreadyOwnedItem(String skuType) {
        // Returns null when billing is not ready; otherwise it returns the library's list, which
        // may itself be null.
        if (billingClient != null && billingClient.isReady()) {
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(skuType);
            if (purchasesResult != null) {
                return purchasesResult.getPurchasesList();
            }
        }
        return null;
    }

    public static String parseBillingResponse(int responseCode) {
        // Any code not listed maps to "UNKNOWN". For example, parseBillingResponse(-2001) returns
        // "BILLING_NOT_INITIALIZE".
        String responseStr = "UNKNOWN";
        switch (responseCode) {
            case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                responseStr = "ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponse.ERROR:
                responseStr = "ERROR";
                break;
            case BillingClient.BillingResponse.DEVELOPER_ERROR:
                responseStr = "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponse.ITEM_NOT_OWNED:
                responseStr = "ITEM_NOT_OWNED";
                break;
            case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
                responseStr = "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                responseStr = "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
                responseStr = "SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponse.USER_CANCELED:
                responseStr = "USER_CANCELED";
                break;
            case BillingClient.BillingResponse.OK:
                responseStr = "OK";
                break;
            case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
                responseStr = "FEATURE_NOT_SUPPORTED";
                break;
            case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                responseStr = "SERVICE_DISCONNECTED";
                break;
            case RESPONSE_SKU_LIST_EMPTY:
                responseStr = "SKU_LIST_EMPTY";
                break;
            case RESPONSE_BILLING_NOT_INITIALIZE:
                responseStr = "BILLING_NOT_INITIALIZE";
                break;
        }
        return responseStr;
    }
}
