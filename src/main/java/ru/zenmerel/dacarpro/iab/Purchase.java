package ru.zenmerel.dacarpro.iab;

/**
 * A purchased item, as handed to OnIabPurchaseFinishedListener.
 */
public class Purchase {

    private String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
