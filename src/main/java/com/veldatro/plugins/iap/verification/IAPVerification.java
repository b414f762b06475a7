/*
 * Marks each purchase in the list with whether the store's signature over its original JSON holds
 * for the app's public key and, when it does, with the parsed purchase data and whether its state
 * is purchased. validatePurchase reads the key once, runs verifySignature for each entry, changes
 * the entries in place and then hands the same list to the listener once, on the calling thread,
 * also when the list is empty.
 */
package com.veldatro.plugins.iap.verification;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import com.google.gson.Gson;
import com.veldatro.plugins.iap.IAPUtil;
import com.veldatro.plugins.iap.RGPurchaseDetails;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * Checks the store's signature of each purchase with the app's base64 public key, read from the
 * manifest meta-data rg_iap_public_key. Without that key every purchase is invalid.
 */
public class IAPVerification {

    private static final String KEY_PUBLIC_KEY = "rg_iap_public_key";
    /**
     * Only this purchaseState counts as purchased; any other state leaves validPurchase false.
     */
    private static final int PURCHASE_STATE_PURCHASED = 0;

    public static void validatePurchase(Context context, List<RGPurchaseDetails> purchaseDetailsList, RGPurchaseVerificationListener listener) {
        String publicKey = getPublicKey(context);
        for (RGPurchaseDetails purchaseDetails : purchaseDetailsList) {
            boolean isSignatureValid = verifySignature(publicKey, purchaseDetails.getOriginalJson(), purchaseDetails.getSignature());
            purchaseDetails.setIsSignatureValid(isSignatureValid);
            // A purchase whose signature fails keeps whatever purchase info and validity it
            // already had, and its JSON is not parsed here.
            if (isSignatureValid) {
                ProductPurchaseInfo purchaseInfo = new Gson().fromJson(purchaseDetails.getOriginalJson(), ProductPurchaseInfo.class);
                purchaseDetails.setPurchaseInfo(purchaseInfo);
                purchaseDetails.setValidPurchase(purchaseInfo.getPurchaseState() == PURCHASE_STATE_PURCHASED);
            }
            IAPUtil.printLog("validatePurchase()->>" + purchaseDetails.getProductId() + ", SignatureValid: " + isSignatureValid);
        }
        listener.onVerificationComplete(purchaseDetailsList);
    }

    /**
     * Returns false on any null input and on any failure to decode the key or signature, so
     * callers only need the result.
     */
    private static boolean verifySignature(String publicKey, String signedData, String signature) {
        if (publicKey == null || signedData == null || signature == null) {
            return false;
        }
        try {
            // The key is rebuilt from its base64 X.509 bytes for each purchase, and the check is
            // SHA1withRSA over the UTF-8 bytes of the JSON exactly as the store sent it.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            IAPUtil.printLog("verifySignature()->>Failed: " + e);
            return false;
        }
    }

    /**
     * Null when the package isn't found or has no meta-data, which verifySignature then turns into
     * false.
     */
    private static String getPublicKey(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(KEY_PUBLIC_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
