/*
 * Callback for a query of owned purchases, giving the purchase list and billing response code.
 */
package com.veldatro.plugins.iap;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface RGAlreadyOwnedItemListener {

    public abstract void onQueryAlreadyOwnedItemComplete(List<Purchase> purchaseList, int responseCode);
}
