// Stand-in for Play Billing 1.x: the store as it answers a user who has paid nothing. It connects, owns and
// has bought nothing, lists the app's subscriptions with prices, and every purchase flow ends unpaid
// (the user cancels). Answers arrive later on the main thread, as the store's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public interface SkuType {
        String SUBS = "subs";
    }

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    /** The subscriptions on sale: sku, currency, price in micros. */
    private static final Object[][] CATALOGUE = {
            {"ru.zenmerel.dacar.month", "RUB", 99_000_000L},
            {"ru.zenmerel.dacar.sixmonth", "RUB", 449_000_000L},
            {"ru.zenmerel.dacar.year", "RUB", 799_000_000L},
    };

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(BillingResponse.OK);
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        if (SkuType.SUBS.equals(params.skuType)) {
            for (String sku : params.skusList) {
                for (Object[] item : CATALOGUE) {
                    if (item[0].equals(sku)) {
                        details.add(new SkuDetails(sku, (String) item[1], (Long) item[2]));
                    }
                }
            }
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener historyListener) {
        handler.post(() -> historyListener.onPurchaseHistoryResponse(BillingResponse.OK, new ArrayList<Purchase>()));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<Purchase>());
    }

    /** The flow opens and the user leaves it without paying. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
        return BillingResponse.OK;
    }
}
