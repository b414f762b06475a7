/*
 * Callback for a purchase outcome. The list is null when no purchase was found or billing was not
 * ready, and the code is either a library response or an RGIAPManager custom code.
 */
package com.veldatro.plugins.iap;

import android.support.annotation.Nullable;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface RGPurchaseCompleteListener {
    void onPurchaseComplete(@Nullable List<Purchase> purchases, int responseCode);
}
