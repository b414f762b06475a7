/*
 * Receives queried SKU details; the list is null when setup fails or the client is unready.
 */
package com.veldatro.plugins.iap;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface RGSKUQueryCompleteListener {
    void onSkuQueryComplete(List<SkuDetails> skuDetailsList, int responseCode);
}
