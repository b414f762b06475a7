/*
 * Stand-in for the Play billing client library (not served in the version that the plug-in calls);
 * see BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(@BillingClient.BillingResponse int responseCode, List<Purchase> purchasesList);
}
