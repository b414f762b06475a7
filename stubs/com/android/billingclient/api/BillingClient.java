/*
 * Stand-in for the Play billing client library, whose service can't run here.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play billing client, whose service can't run here. It answers unpaid: the
 * store is the in-memory catalogue and owned purchases below, both empty, and a billing flow that
 * it launches ends with USER_CANCELED, since nobody pays. Only a test adds to them.
 */
public class BillingClient {

    /** Products that the store sells. */
    public static final List<SkuDetails> catalogue = new ArrayList<>();
    /** Purchases that the user owns; each is of its catalogue product's type. */
    public static final List<Purchase> owned = new ArrayList<>();

    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean isReady;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here; the library keeps it to bind to the Play billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Unlike the library, which binds to the service and reports setup later, this stub is ready
     * at once and calls onBillingSetupFinished with OK before returning. It never calls
     * onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener listener) {
        isReady = true;
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public boolean isReady() {
        return isReady;
    }

    /**
     * The listener runs before this method returns, whereas the library answers later from its
     * service.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails skuDetails : catalogue) {
            if (params.getSkusList().contains(skuDetails.getSku()) && skuDetails.getType().equals(params.getSkuType())) {
                found.add(skuDetails);
            }
        }
        listener.onSkuDetailsResponse(BillingResponse.OK, found);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (findProduct(params.getSku()) == null) {
            return BillingResponse.ITEM_UNAVAILABLE;
        }
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(params.getSku())) {
                return BillingResponse.ITEM_ALREADY_OWNED;
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, ownedOfType(skuType));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        listener.onPurchaseHistoryResponse(BillingResponse.OK, ownedOfType(skuType));
    }

    /**
     * Like the query above, this answers before returning rather than later.
     */
    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                owned.remove(purchase);
                listener.onConsumeResponse(BillingResponse.OK, purchaseToken);
                return;
            }
        }
        listener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken);
    }

    private static List<Purchase> ownedOfType(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : owned) {
            SkuDetails product = findProduct(purchase.getSku());
            if (product != null && product.getType().equals(skuType)) {
                purchases.add(purchase);
            }
        }
        return purchases;
    }

    private static SkuDetails findProduct(String sku) {
        for (SkuDetails skuDetails : catalogue) {
            if (skuDetails.getSku().equals(sku)) {
                return skuDetails;
            }
        }
        return null;
    }
}
