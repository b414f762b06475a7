/*
 * Copies the fields of a SkuDetails into plain fields so that Gson can serialize them, and
 * toString returns that JSON. The price is kept in three forms: the library's formatted string,
 * the raw micros value, and a whole-unit string derived from the micros.
 */
package com.veldatro.plugins.iap;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;

public class RGSkuDetails {

    private String productId;
    private String type;
    private String price;
    private String title;
    private String description;
    private long priceAmountMicros;
    private String priceCurrencyCode;
    private String subscriptionPeriod;
    private String freeTrialPeriod;
    private String introductoryPrice;
    private String introductoryPricePeriod;
    private String introductoryPriceCycles;
    private String introductoryPriceAmountMicros;
    private String priceWithLocalCurrencySymbol;

    public RGSkuDetails(SkuDetails skuDetails) {
        productId = skuDetails.getSku();
        title = skuDetails.getTitle();
        description = skuDetails.getDescription();
        type = skuDetails.getType();
        // Integer division drops the fraction, so 990000 micros gives "0" and 1990000 gives "1".
        // The exact amount stays in priceAmountMicros.
        price = String.valueOf(skuDetails.getPriceAmountMicros() / 1000000);
        priceCurrencyCode = skuDetails.getPriceCurrencyCode();
        priceAmountMicros = skuDetails.getPriceAmountMicros();
        subscriptionPeriod = skuDetails.getSubscriptionPeriod();
        freeTrialPeriod = skuDetails.getFreeTrialPeriod();
        introductoryPrice = skuDetails.getIntroductoryPrice();
        introductoryPricePeriod = skuDetails.getIntroductoryPricePeriod();
        introductoryPriceCycles = skuDetails.getIntroductoryPriceCycles();
        introductoryPriceAmountMicros = skuDetails.getIntroductoryPriceAmountMicros();
        // The formatted price string from the library, kept separately from the truncated numeric
        // price above.
        priceWithLocalCurrencySymbol = skuDetails.getPrice();
    }

    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
