/*
 * Application object that sets up shared process state at startup and manages subscription
 * billing. One billing client is created lazily by startBillingOperation, which runs the given
 * work at once if the client is ready, or after a successful connection; queries, the purchase
 * dialog and purchase flows all go through it. Details for the three subscription SKUs are cached
 * by queryPurchaseDetails, and showSubscriptions needs all three before it shows anything.
 * Purchase results arrive in onPurchasesUpdated, update hasPurchaseSubs and are reported to the
 * registered BillingOperationCallback. A nested receiver can open the splash screen when autostart
 * is enabled.
 */
package ru.zenmerel.dacarpro;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import ru.zenmerel.dacarpro.activities.SplashActivity;

public class TheApp extends MultiDexApplication implements PurchasesUpdatedListener {
    private static final String TAG = "TheApp";

    /**
     * findPurchase counts a purchase of any one of these three IDs as an active subscription, and
     * each ID selects which cached SkuDetails field a response fills.
     */
    public static final String SUBS_SKU_MONTH = "ru.zenmerel.dacar.month";
    public static final String SUBS_SKU_SIXMONTH = "ru.zenmerel.dacar.sixmonth";
    public static final String SUBS_SKU_YEAR = "ru.zenmerel.dacar.year";
    public static final String YANDEX_API_KEY = "YOUR_YANDEX_API_KEY";

    /**
     * Static settings; km is reloaded in onCreate from pref_metric_system, which defaults to true.
     */
    public static int theme = 1;
    public static boolean km = true;

    private BillingClient mBillingClient;
    /**
     * Result of the last findPurchase scan; it stays false until a purchase list has been
     * examined, and it is the value the callbacks receive.
     */
    private boolean hasPurchaseSubs = false;

    /**
     * Filled asynchronously by queryPurchaseDetails(String); a null field means that SKU has not
     * been fetched yet.
     */
    private SkuDetails monthSkuDetail;
    private SkuDetails sixmonthsSkuDetail;
    private SkuDetails yearSkuDetail;

    protected String userAgent;
    /**
     * Set in onCreate, so getContext returns null before that runs.
     */
    private static Context mContext;

    /**
     * Only one callback is held, and a new registration replaces the previous one.
     */
    private BillingOperationCallback billingOperationCallback = null;

    public static Context getContext() {
        return mContext;
    }


    /**
     * Wraps the HTTP factory in a DefaultDataSourceFactory so the sources can also read local and
     * content URIs, with both sharing one bandwidth meter.
     */
    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(this, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));
    }


    public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }

    public boolean useExtensionRenderers() {
        return "withExtensions".equals("");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the other startup steps so static getContext works for the code that
        // runs after it.
        this.mContext = this;
        userAgent = Util.getUserAgent(this, "ExoPlayerDemo");
        Utils.createAllFolders();
        TheApp.km = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_metric_system", true);
        Log.v("APP", "Metric system" + TheApp.km);
    }

    /**
     * Application has no onDestroy, so this runs only when called explicitly. The client reference
     * is cleared even if endConnection throws, so the next startBillingOperation builds a fresh
     * client.
     */
    public void onDestroy() {
        if (mBillingClient != null) {
            try {
                mBillingClient.endConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mBillingClient = null;
    }

    public void setBillingOperationCallback(BillingOperationCallback callback) {
        billingOperationCallback = callback;
    }

    public void removeBillingOperationCallback() {
        billingOperationCallback = null;
    }

    public interface BillingOperationCallback {
        void onComplete(boolean hasPurchaseSubs);
    }

    /**
     * Sets hasPurchaseSubs to true if any purchase has one of the three subscription SKUs and to
     * false otherwise; an empty list yields false, and the scan stops at the first match. Callers
     * check the list for null first.
     */
    private void findPurchase(List<Purchase> purchasesList) {
        boolean find = false;
        for (Purchase purchase : purchasesList) {
            if (SUBS_SKU_MONTH.equals(purchase.getSku()) || SUBS_SKU_SIXMONTH.equals(purchase.getSku()) || SUBS_SKU_YEAR.equals(purchase.getSku())) {
                find = true;
                break;
            }
        }
        if (find) {
            hasPurchaseSubs = true;
        } else {
            hasPurchaseSubs = false;
            Log.v(TAG, "findPurchase not find");
        }

    }

    /**
     * Does not query billing again, so the callback sees whatever the last findPurchase left in
     * hasPurchaseSubs.
     */
    private void doActivateSubs() {
        Log.v(TAG, "doActivateSubs " + billingOperationCallback);
        if (billingOperationCallback != null) {
            billingOperationCallback.onComplete(hasPurchaseSubs);
        }
    }

    public void queryPurchaseDetails() {
        Log.v(TAG, "querySkuDetailsAsync FULL");
        // Requests details only for SKUs not cached yet, each as a separate async query once the
        // client is connected. For example, with only the year details cached, two queries are
        // sent: month and six months.
        startBillingOperation(new Runnable() {
            @Override
            public void run() {
                if (monthSkuDetail == null)
                    queryPurchaseDetails(SUBS_SKU_MONTH);
                if (sixmonthsSkuDetail == null)
                    queryPurchaseDetails(SUBS_SKU_SIXMONTH);
                if (yearSkuDetail == null)
                    queryPurchaseDetails(SUBS_SKU_YEAR);
            }
        });
    }

    /**
     * If the client has not been created, this does nothing; it does not connect by itself, which
     * is why queryPurchaseDetails() calls it from inside startBillingOperation.
     */
    public void queryPurchaseDetails(String sku) {
        Log.v(TAG, "querySkuDetailsAsync " + sku);
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS);

        if (mBillingClient != null) {
            mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                    Log.v(TAG, "onSkuDetailsResponse " + responseCode + " " + skuDetailsList);
                    // Failed responses and null lists leave the field null, so a later
                    // queryPurchaseDetails() asks for that SKU again.
                    if (responseCode == BillingClient.BillingResponse.OK
                            && skuDetailsList != null) {
                        for (SkuDetails skuDetail : skuDetailsList) {
                            if (SUBS_SKU_MONTH.equals(skuDetail.getSku()))
                                monthSkuDetail = skuDetail;
                            else if (SUBS_SKU_SIXMONTH.equals(skuDetail.getSku()))
                                sixmonthsSkuDetail = skuDetail;
                            else if (SUBS_SKU_YEAR.equals(skuDetail.getSku()))
                                yearSkuDetail = skuDetail;
                        }
                    }
                }
            });
        }
    }

    /**
     * Once the history response arrives, callback gets hasPurchaseSubs whether or not the query
     * succeeded; on failure that is the previous value. If the connection never succeeds, callback
     * is not called.
     */
    public void queryPurchaseHistoryAsync(final BillingOperationCallback callback) {
        Log.v(TAG, "queryPurchaseHistoryAsync");
        startBillingOperation(new Runnable() {
            @Override
            public void run() {
                if (mBillingClient != null) {
                    mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(int billingResponse, List<Purchase> purchasesList) {
                            // onDestroy may have cleared the client while the query was running.
                            if (mBillingClient != null) {
                                if (billingResponse == BillingClient.BillingResponse.OK && purchasesList != null) {
                                    // The history response only gates this step; the check itself
                                    // scans the currently owned subscriptions returned by
                                    // queryPurchases.
                                    Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                                    if (purchasesResult != null && purchasesResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                                        findPurchase(purchasesResult.getPurchasesList());
                                    }
                                }
                            }
                            if (callback != null) {
                                callback.onComplete(hasPurchaseSubs);
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Returns without showing anything until all three SkuDetails are cached, so
     * queryPurchaseDetails() must have completed first. Each button starts the purchase flow for
     * one SKU and closes the dialog; cancelling the dialog reports the unchanged subscription
     * state through the callback.
     */
    public void showSubscriptions(final Activity activity) {
        if (monthSkuDetail == null || sixmonthsSkuDetail == null || yearSkuDetail == null)
            return;
        // Prices are reported in micro-units of the currency
        final BigDecimal MICROS = new BigDecimal(1000000);
        Log.v(TAG, "showSubscriptions");

        final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
        dialog.setContentView(R.layout.purchase_dialog);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                doActivateSubs();
            }
        });


        // Slot 1 is the monthly plan, slot 2 the yearly plan and slot 3 the six-month plan; the
        // button listeners below use the same mapping.
        final TextView tvPricePerMonth1 = (TextView) dialog.findViewById(R.id.tvPricePerMonth1);
        final TextView tvPrice1 = (TextView) dialog.findViewById(R.id.tvPrice1);
        final View purchaseButton1 = dialog.findViewById(R.id.purchaseButton1);

        final TextView tvPricePerMonth2 = (TextView) dialog.findViewById(R.id.tvPricePerMonth2);
        final TextView tvPrice2 = (TextView) dialog.findViewById(R.id.tvPrice2);
        final View purchaseButton2 = dialog.findViewById(R.id.purchaseButton2);

        final TextView tvPricePerMonth3 = (TextView) dialog.findViewById(R.id.tvPricePerMonth3);
        final TextView tvPrice3 = (TextView) dialog.findViewById(R.id.tvPrice3);
        final View purchaseButton3 = dialog.findViewById(R.id.purchaseButton3);

        final NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        // With no fraction digits, a price of 299.99 is displayed as 300.
        format.setMaximumFractionDigits(0);
        BigDecimal price = null;

        if (monthSkuDetail != null) {
            format.setCurrency(Currency.getInstance(monthSkuDetail.getPriceCurrencyCode()));
            // For example, 299990000 micros divided by 1000000 gives 299.99.
            price = new BigDecimal(monthSkuDetail.getPriceAmountMicros()).divide(MICROS, 2, RoundingMode.HALF_EVEN);
        } else {
            price = new BigDecimal(0);
        }
        tvPricePerMonth1.setText(String.format(Locale.getDefault(), getString(R.string.price_month), format.format(price.doubleValue())));
        tvPrice1.setText(String.format(Locale.getDefault(), getString(R.string.to_pay), format.format(price.doubleValue())));

        if (yearSkuDetail != null) {
            format.setCurrency(Currency.getInstance(yearSkuDetail.getPriceCurrencyCode()));
            // The micros are divided by 12 as a long first, dropping any remainder. For example,
            // 1990000000 / 12 = 165833333 micros, which becomes 165.83 and is shown as 166.
            price = new BigDecimal(yearSkuDetail.getPriceAmountMicros() / 12).divide(MICROS, 2, RoundingMode.HALF_EVEN);
        } else {
            price = new BigDecimal(0);
        }
        tvPricePerMonth2.setText(String.format(Locale.getDefault(), getString(R.string.price_month), format.format(price.doubleValue())));

        if (yearSkuDetail != null) {
            // Full yearly price for the amount-to-pay label; the year plan's currency set above
            // stays in effect.
            price = new BigDecimal(yearSkuDetail.getPriceAmountMicros()).divide(MICROS, 2, RoundingMode.HALF_EVEN);
        }
        tvPrice2.setText(String.format(Locale.getDefault(), getString(R.string.to_pay), format.format(price.doubleValue())));

        if (sixmonthsSkuDetail != null) {
            format.setCurrency(Currency.getInstance(sixmonthsSkuDetail.getPriceCurrencyCode()));
            // Same per-month split over six months: 1190000000 / 6 = 198333333 micros, which
            // becomes 198.33 and is shown as 198.
            price = new BigDecimal(sixmonthsSkuDetail.getPriceAmountMicros() / 6).divide(MICROS, 2, RoundingMode.HALF_EVEN);
        } else {
            price = new BigDecimal(0);
        }
        tvPricePerMonth3.setText(String.format(Locale.getDefault(), getString(R.string.price_month), format.format(price.doubleValue())));

        if (sixmonthsSkuDetail != null) {
            price = new BigDecimal(sixmonthsSkuDetail.getPriceAmountMicros()).divide(MICROS, 2, RoundingMode.HALF_EVEN);
        }
        tvPrice3.setText(String.format(Locale.getDefault(), getString(R.string.to_pay), format.format(price.doubleValue())));

        purchaseButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flow starts once the client is ready, but the dialog is dismissed at once;
                // dismiss does not fire the cancel listener, so the outcome reaches the callback
                // only through onPurchasesUpdated.
                startBillingOperation(new Runnable() {
                    @Override
                    public void run() {
                        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(monthSkuDetail);
                        if (mBillingClient != null) {
                            mBillingClient.launchBillingFlow(activity, builder.build());
                        }

                    }
                });

                dialog.dismiss();
            }
        });

        purchaseButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startBillingOperation(new Runnable() {
                    @Override
                    public void run() {
                        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(yearSkuDetail);
                        if (mBillingClient != null) {
                            mBillingClient.launchBillingFlow(activity, builder.build());
                        }

                    }
                });
                dialog.dismiss();
            }
        });

        purchaseButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startBillingOperation(new Runnable() {
                    @Override
                    public void run() {
                        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(sixmonthsSkuDetail);
                        if (mBillingClient != null) {
                            mBillingClient.launchBillingFlow(activity, builder.build());
                        }

                    }
                });
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        if (window != null) {
            // Fills the screen, and the transparent window background leaves only the layout's own
            // drawing visible.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        // show throws BadTokenException if the activity's window is no longer valid, for example
        // after it has finished; the dialog is then simply not shown.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs executeOnSuccess immediately on a ready client; otherwise it starts a connection and
     * runs the work only if setup returns OK. On any other result or a disconnect, the work is
     * dropped. The client is built once, with this object as the purchase listener, and reused
     * until onDestroy clears it.
     */
    public void startBillingOperation(final Runnable executeOnSuccess) {
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(getBaseContext()).setListener(this).build();
        }

        if (mBillingClient.isReady()) {
            if (executeOnSuccess != null) {
                executeOnSuccess.run();
            }
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int billingResponse) {
                    Log.v(TAG, "onBillingSetupFinished billingResponse " + billingResponse);
                    if (billingResponse == BillingClient.BillingResponse.OK) {
                        if (executeOnSuccess != null) {
                            executeOnSuccess.run();
                        }
                    }
                }


                @Override
                public void onBillingServiceDisconnected() {
                    Log.w(TAG, "onBillingServiceDisconnected()");
                }
            });
        }
    }


    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        Log.v(TAG, "onPurchasesUpdated " + responseCode + " " + purchases);
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            findPurchase(purchases);
            doActivateSubs();
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            doActivateSubs();
        } else {
            doActivateSubs();
        }
    }

    /**
     * Opens the splash screen on any broadcast it receives when pref_autostart is on (default
     * off). FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a non-activity context;
     * any exception is only logged.
     */
    public static class BootReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                boolean isAutostart = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_autostart", false);
                if (isAutostart) {
                    Intent myIntent = new Intent(context, SplashActivity.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(myIntent);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

}
