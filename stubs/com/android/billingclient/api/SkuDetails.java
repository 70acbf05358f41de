// Stand-in for Play Billing 1.x: a product as the store lists it (price in millionths of the currency unit).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String priceCurrencyCode;
    private final long priceAmountMicros;

    SkuDetails(String sku, String priceCurrencyCode, long priceAmountMicros) {
        this.sku = sku;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getSku() {
        return sku;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
