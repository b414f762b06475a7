/*
 * Holds a flat copy of a billing Purchase, plus verification results that callers set later. A
 * second constructor keeps only a product id. toString serializes every field, including the
 * attached ProductPurchaseInfo, to JSON through Gson, using the field names as keys.
 */
package com.veldatro.plugins.iap;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.veldatro.plugins.iap.verification.ProductPurchaseInfo;

public class RGPurchaseDetails {

    /**
     * Package-private, so it is written by code in this package; neither constructor sets it.
     */
    boolean isPurchased;

    private String productId;
    private String orderId;
    private String packageName;
    String purchaseToken;
    private String signature;
    private String originalJson;
    private long purchaseTime;
    private boolean isAutoRenewing;

    /**
     * Both flags stay false until their setters are called, including for objects built from a
     * bare product id.
     */
    private boolean isValidPurchase;
    private boolean isSignatureValid;

    private ProductPurchaseInfo purchaseInfo;

    /**
     * Copies each value out of the Purchase at construction, so later verification data is kept
     * beside an unchanged snapshot.
     */
    public RGPurchaseDetails(Purchase purchase){
        orderId = purchase.getOrderId();
        packageName = purchase.getPackageName();
        productId = purchase.getSku();
        purchaseToken = purchase.getPurchaseToken();
        signature = purchase.getSignature();
        originalJson = purchase.getOriginalJson();
        purchaseTime = purchase.getPurchaseTime();
        isAutoRenewing = purchase.isAutoRenewing();
    }

    /**
     * Only productId is set; the strings stay null and the numbers stay zero, and they serialize
     * that way.
     */
    public RGPurchaseDetails(String productId){
        this.productId = productId;
    }

    public String toJsonString(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAutoRenewing() {
        return isAutoRenewing;
    }

    public boolean isValidPurchase() {
        return isValidPurchase;
    }

    public boolean isSignatureValid() {
        return isSignatureValid;
    }

    public void setIsSignatureValid(boolean isSignatureValid) {
        this.isSignatureValid = isSignatureValid;
    }

    public void setValidPurchase(boolean validPurchase) {
        isValidPurchase = validPurchase;
    }

    public void setPurchaseInfo(ProductPurchaseInfo purchaseInfo) {
        this.purchaseInfo = purchaseInfo;
    }

    public ProductPurchaseInfo getPurchaseInfo() {
        return purchaseInfo;
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
