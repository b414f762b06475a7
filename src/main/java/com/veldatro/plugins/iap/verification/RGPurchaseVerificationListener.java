/*
 * Gets the purchase list back once every entry's signature has been checked.
 */
package com.veldatro.plugins.iap.verification;

import com.veldatro.plugins.iap.RGPurchaseDetails;

import java.util.List;

public interface RGPurchaseVerificationListener {
    void onVerificationComplete(List<RGPurchaseDetails> purchaseDetailsList);
}
