package com.veldatro.plugins.iap.verification;

/**
 * The purchase data that the store signed, read from the purchase's original JSON.
 */
public class ProductPurchaseInfo {

    private String orderId;
    private String packageName;
    private String productId;
    private long purchaseTime;
    private int purchaseState;
    private String purchaseToken;

    public int getPurchaseState() {
        return purchaseState;
    }
}
