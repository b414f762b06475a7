/*
 * Bridges Unity calls to the billing wrapper RGIAPManager and answers each one with a JSON message
 * sent to Unity's "RGBillingClient" object. For SKU queries it splits product ids by type, queries
 * in-app items and then subscriptions in sequence, collects both into a static map and sends one
 * combined reply. Purchase results become RGPurchaseDetails; when the response is OK or
 * ITEM_ALREADY_OWNED they pass through IAPVerification before being sent. Consume and owned-item
 * lookups follow the same pattern of wrapping the result and sending JSON. The instance from
 * createInstance holds no state; the shared state is the map.
 */
package com.veldatro.plugins.iap;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldatro.plugins.iap.verification.IAPVerification;
import com.veldatro.plugins.iap.verification.RGPurchaseVerificationListener;
import com.veldatro.plugins.utilities.UnityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IAPManagerForUnity {

    private static final String GAME_OBJECT_NAME = "RGBillingClient";
    private static final String FUNCTION_NAME_INITIALIZATION_COMPLETE = "OnInitializationCompleteCallback";
    private static final String FUNCTION_NAME_SKU_QUERY_COMPLETE = "OnQuerySKUDetailsNativeCompleteListener";
    private static final String FUNCTION_NAME_ALREADY_PURCHASE_QUERY_COMPLETE = "OnQueryAlreadyPurchasedItemNativeListener";
    private static final String FUNCTION_NAME_PURCHASE_COMPLETE = "OnPurchaseCompleteNativeListener";
    private static final String FUNCTION_NAME_CONSUME_COMPLETE = "OnConsumeCompleteNativeListener";
    /**
     * Keyed by SKU, so a repeat overwrites; it is never cleared, so every reply lists all products
     * from earlier queries as well.
     */
    private static HashMap<String, RGSkuDetails> skuDetailsMap = new HashMap<>();
    private static IAPManagerForUnity instance;

    /**
     * Context is unused; the lazily made instance carries no fields.
     */
    private static IAPManagerForUnity createInstance(Context context) {
        if (instance == null) {
            instance = new IAPManagerForUnity();
        }
        return instance;
    }

    public static void querySkuDetails(Context context, String skuTypeJson) {
        IAPUtil.printLog("querySkuDetailsSubscriptions()->>Received Json: " + skuTypeJson);
        createInstance(context);
        Gson gson = new Gson();
        // Input maps product id to type, e.g. {"coins":"inapp","vip":"subs"}; a null type value
        // would throw at equalsIgnoreCase.
        HashMap<String,String> itemHasMap = gson.fromJson(skuTypeJson, new TypeToken<HashMap<String,String>>() {}.getType());
        Set<String> productIdSet = itemHasMap.keySet();
        List<String> subItems = new ArrayList<>();
        List<String> inAppItems = new ArrayList<>();
        for (String productId : productIdSet)
        {
            String skuType = itemHasMap.get(productId);
            // Only "subs" in any case counts as a subscription; "inapp" or any other text goes to
            // the in-app list.
            if(skuType.equalsIgnoreCase("subs"))
            {
                subItems.add(productId);
            }
            else
            {
                inAppItems.add(productId);
            }
        }

        // The subscription query starts inside this callback, so the two queries run in order and
        // Unity gets one message after both.
        RGIAPManager.querySKUDetails(context, inAppItems, "inapp", new RGSKUQueryCompleteListener() {
            @Override
            public void onSkuQueryComplete(List<SkuDetails> list, int responseCode) {
                IAPUtil.printLog("onSkuQueryComplete()->>Item Count=" + (list != null ? list.size() : "Null") + ", ResponseCode: " + RGIAPManager.parseBillingResponse(responseCode));

                // A null list from a failed query simply adds nothing.
                if (list != null) {
                    for (SkuDetails skuDetailsTemp : list) {
                        skuDetailsMap.put(skuDetailsTemp.getSku(), new RGSkuDetails(skuDetailsTemp));
                    }
                }
                RGIAPManager.querySKUDetails(context, subItems, "subs", new RGSKUQueryCompleteListener() {
                    @Override
                    public void onSkuQueryComplete(List<SkuDetails> list, int responseCode) {
                        IAPUtil.printLog("onSkuQueryComplete()->>Item Count=" + (list != null ? list.size() : "Null") + ", ResponseCode: " + RGIAPManager.parseBillingResponse(responseCode));

                        if (list != null) {
                            for (SkuDetails skuDetailsTemp : list) {
                                skuDetailsMap.put(skuDetailsTemp.getSku(), new RGSkuDetails(skuDetailsTemp));
                            }
                        }
                        Gson gson = new Gson();
                        String skuDetailsDataJson = gson.toJson(skuDetailsMap.values(), new TypeToken<List<RGSkuDetails>>() {
                        }.getType());

                        Map<String, String> map = new HashMap<>();
                        // The code reported is the subscription query's; the in-app code is only
                        // logged.
                        map.put("responseCode", String.valueOf(responseCode));
                        map.put("responseMessage", RGIAPManager.parseBillingResponse(responseCode));
                        // SKU details are a JSON string nested in a string map, so Unity parses
                        // twice.
                        map.put("skuDetails", skuDetailsDataJson);
                        String dataSendToUnity = gson.toJson(map, new TypeToken<HashMap<String, String>>() {
                        }.getType());
                        IAPUtil.printLog("onSkuQueryComplete()->>DataSendToUnity: " + dataSendToUnity);
                        UnityController.sendMessageToUnity(GAME_OBJECT_NAME, FUNCTION_NAME_SKU_QUERY_COMPLETE, dataSendToUnity);
                    }
                },null);

            }
        },null);


    }

    public static void purchaseItem(Context context, final String productId, final String skuType) {
        // "INAPP" in any case maps to "inapp"; every other value, including typos, becomes "subs".
        final String mainSkyType = skuType.equalsIgnoreCase("INAPP") ? "inapp" : "subs";
        createInstance(context);
        IAPUtil.printLog("purchaseItem()->>Received Data: ProductId" + productId + ", SKUType: " + mainSkyType);
        RGIAPManager.purchaseItem(context, productId, mainSkyType.toLowerCase(), new RGPurchaseCompleteListener() {
            @Override
            public void onPurchaseComplete(List<Purchase> list, int responseCode) {
                onPurchaseCompleteResponse(context,list,responseCode,productId);
            }
        });
    }

    /**
     * Three paths: a null list sends one failed entry built from productId; OK or
     * ITEM_ALREADY_OWNED verifies first and sends from the listener; any other code sends the
     * entries unverified with isPurchased false.
     */
    private static void onPurchaseCompleteResponse(final Context context, List<Purchase> purchaseList, final int responseCode, String productId)
    {
        IAPUtil.printLog("onPurchaseComplete: Calling callback, ResponseCode: " + RGIAPManager.parseBillingResponse(responseCode));
        List<RGPurchaseDetails> purchaseDetailsList = new ArrayList<>();
        if (purchaseList != null) {
            for (Purchase purchase : purchaseList) {
                RGPurchaseDetails rgPurchaseDetails = new RGPurchaseDetails(purchase);
                // Every entry gets the same flag, taken from the response code alone.
                rgPurchaseDetails.isPurchased = (responseCode == BillingClient.BillingResponse.OK || responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED);
                purchaseDetailsList.add(rgPurchaseDetails);
            }
            if (responseCode == BillingClient.BillingResponse.OK || responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED)
            {
                IAPVerification.validatePurchase(context, purchaseDetailsList, new RGPurchaseVerificationListener() {
                    @Override
                    public void onVerificationComplete(List<RGPurchaseDetails> list) {
                        // Sends the list the verifier returns, and only once it calls back.
                        sendPurchaseCompleteDataToUnity(list, responseCode);
                    }
                });
            }
            else
            {
                sendPurchaseCompleteDataToUnity(purchaseDetailsList, responseCode);
            }
        }
        else
        {
            IAPUtil.printLog("onPurchaseCompleteResponse()->>purchases are null");
            RGPurchaseDetails rgPurchaseDetails1 = new RGPurchaseDetails(productId);
            rgPurchaseDetails1.isPurchased = false;
            purchaseDetailsList.add(rgPurchaseDetails1);
            sendPurchaseCompleteDataToUnity(purchaseDetailsList, responseCode);
        }
    }

    private static void sendPurchaseCompleteDataToUnity(List<RGPurchaseDetails> purchaseDetailsList, int responseCode) {
        Gson gson = new Gson();
        String purchaseListDataJson = null;
        if (purchaseDetailsList != null) {
            purchaseListDataJson = gson.toJson(purchaseDetailsList, new TypeToken<List<RGPurchaseDetails>>() {
            }.getType());
        }

        Map<String, String> map = new HashMap<>();
        // Here responseCode carries the same text as responseMessage, while the SKU and consume
        // replies send the numeric code.
        map.put("responseCode", RGIAPManager.parseBillingResponse(responseCode));
        map.put("responseMessage", RGIAPManager.parseBillingResponse(responseCode));
        // A null list is sent as an empty string rather than omitted.
        map.put("purchaseList", purchaseListDataJson != null ? purchaseListDataJson : "");
        String dataSendToUnity = gson.toJson(map, new TypeToken<HashMap<String, String>>() {
        }.getType());
        IAPUtil.printLog("onVerificationComplete()->>DataSendToUnity: " + dataSendToUnity);
        UnityController.sendMessageToUnity(GAME_OBJECT_NAME, FUNCTION_NAME_PURCHASE_COMPLETE, dataSendToUnity);
    }

    public static void consumeProduct(Context context, String productId, String purchaseToken) {
        IAPUtil.printLog("consumeProduct()->>Received Data: ProductId" + productId + ", PurchaseToken: " + (purchaseToken == null ? "Null" : "Not Null"));
        createInstance(context);

        RGIAPManager.consumeItem(productId, purchaseToken, new RGConsumeCompleteListener() {
            @Override
            public void onConsumeComplete(String productId, String purchaseToken, int responseCode) {
                // The reply uses the product id and token the listener hands back.
                RGPurchaseDetails rgPurchaseDetails = new RGPurchaseDetails(productId);
                rgPurchaseDetails.purchaseToken = purchaseToken;

                Map<String, String> map = new HashMap<>();
                map.put("responseCode", String.valueOf(responseCode));
                map.put("responseMessage", RGIAPManager.parseBillingResponse(responseCode));
                map.put("purchaseDetails", rgPurchaseDetails.toJsonString());
                // Consumed is reported true only for OK; every other code, including
                // ITEM_NOT_OWNED, gives "false".
                map.put("isConsumed", responseCode == BillingClient.BillingResponse.OK ? "true" : "false");

                Gson gson = new Gson();
                String dataSendToUnity = gson.toJson(map, new TypeToken<HashMap<String, String>>() {
                }.getType());

                IAPUtil.printLog("onConsumeComplete()->>DataSendToUnity: " + dataSendToUnity);
                UnityController.sendMessageToUnity(GAME_OBJECT_NAME, FUNCTION_NAME_CONSUME_COMPLETE, dataSendToUnity);

            }
        });
    }

    /**
     * A synchronous lookup; the bare RGPurchaseDetails is sent as JSON, with no response code
     * wrapper.
     */
    public static void isItemAlreadyPurchased(String productId, String skuType) {
        String skuTypeString = skuType.equalsIgnoreCase("INAPP") ? "inapp" : "subs";;
        Purchase purchase = RGIAPManager.isItemAlreadyOwned(productId,skuTypeString);
        RGPurchaseDetails rgPurchaseDetails = null;
        if(purchase != null)
        {
            rgPurchaseDetails = new RGPurchaseDetails(purchase);
            rgPurchaseDetails.isPurchased = true;
        }
        else
        {
            // With no matching purchase, an entry holding only the product id is sent, marked not
            // purchased.
            rgPurchaseDetails = new RGPurchaseDetails(productId);
            rgPurchaseDetails.isPurchased = false;
        }
        Gson gson = new Gson();
        String dataSendToUnity = gson.toJson(rgPurchaseDetails);
        UnityController.sendMessageToUnity(GAME_OBJECT_NAME, FUNCTION_NAME_ALREADY_PURCHASE_QUERY_COMPLETE, dataSendToUnity);
    }

    /**
     * Both returns the JSON and sends it; a null purchase list yields an empty string, an empty
     * one yields "[]".
     */
    public static String getAlreadyPurchasedItems(Context context, String skuType) {
        String skuTypeString = skuType.equalsIgnoreCase("INAPP") ? "inapp" : "subs";;
        String dataSendToUnity = "";
        createInstance(context);
        List<Purchase> purchaseList = RGIAPManager.getAlreadyOwnedItem(skuTypeString.toLowerCase());
        if (purchaseList != null) {
            List<RGPurchaseDetails> rgPurchaseDetailsList = new ArrayList<>();
            for (Purchase purchase : purchaseList) {
                rgPurchaseDetailsList.add(new RGPurchaseDetails(purchase));
            }
            Gson gson = new Gson();
            dataSendToUnity = gson.toJson(rgPurchaseDetailsList, new TypeToken<List<RGPurchaseDetails>>() {
            }.getType());
        }

        IAPUtil.printLog("getAlreadyPurchasedItems()->>DataSendToUnity: " + dataSendToUnity);
        // Shares its Unity method with isItemAlreadyPurchased, so Unity gets a single object from
        // one and an array from the other.
        UnityController.sendMessageToUnity(GAME_OBJECT_NAME, FUNCTION_NAME_ALREADY_PURCHASE_QUERY_COMPLETE, dataSendToUnity);
        return dataSendToUnity;
    }
}
