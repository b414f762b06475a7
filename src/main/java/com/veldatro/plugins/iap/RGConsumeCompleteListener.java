/*
 * Receives a consume result; consumeProduct turns it into Unity's reply.
 */
package com.veldatro.plugins.iap;

public interface RGConsumeCompleteListener {

    public void onConsumeComplete(String productId, String purchaseToken,int responseCode);
}
