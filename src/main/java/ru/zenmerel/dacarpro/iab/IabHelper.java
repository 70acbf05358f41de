/*
 * mService is set when the service connects, and mSetupDone is set only when the service reports
 * v3 in-app support. mAsyncInProgress lets only one of queryInventoryAsync or launchPurchaseFlow
 * run at a time and throws IabAsyncInProgressException for a second one. Inventory is read on a
 * new thread and delivered through mHandler. Purchase failures reach the listener on the caller's
 * thread. Both operations use mService, so startSetup must report success first.
 */
package ru.zenmerel.dacarpro.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * Helper for the store's in-app billing service (API 3), managed items only. startSetup binds the
 * service; results come back through the listeners on the main thread. A failed bind, or no
 * service behind it, ends setup with a failure, and nothing is owned or bought.
 */
public class IabHelper {

    /**
     * Store response codes are zero or positive, while the helper's own codes are negative so the
     * two never clash; IabResult counts only 0 as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Bundle keys and the item type of the billing API; only managed ("inapp") items are handled.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String BUY_INTENT = "BUY_INTENT";
    static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";

    private Context mContext;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only after the service answered isBillingSupported with OK; a failed or missing
     * connection leaves it false.
     */
    private boolean mSetupDone = false;
    private boolean mAsyncInProgress = false;
    /**
     * Posts results to the main thread, whichever thread finished the work.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * The key is kept by the callers only; no signature is checked here.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Held for the helper's lifetime and used to bind the service, so the application context
        // is stored rather than the caller's.
        mContext = ctx.getApplicationContext();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // One result covers both ways setup can fail before any call to the service: bindService
        // returning false, or a connection with no binder.
        final IabResult unavailable = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable on device");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IabResult result = unavailable;
                if (service != null) {
                    mService = IInAppBillingService.Stub.asInterface(service);
                    try {
                        // Asks for API version 3 and in-app items. Any non-zero answer, such as 3
                        // for billing unavailable, is passed to the listener unchanged and leaves
                        // setup undone.
                        int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                        result = new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 not supported");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing");
                    }
                }
                // Runs on the main thread, where the system delivers service connections.
                listener.onIabSetupFinished(result);
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // A false return means no connection callback will follow, so the listener is told here,
        // before startSetup returns.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(unavailable);
        }
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * Public so the owner of a purchase flow can clear the flag once the buy screen's result is
     * handled; launchPurchaseFlow leaves it set after opening that screen.
     */
    public void flagEndAsync() {
        mAsyncInProgress = false;
    }

    /**
     * Rejects a second operation while one is running; only flagEndAsync clears the flag.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress)
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another one is in progress.");
        mAsyncInProgress = true;
    }

    /**
     * Reads the owned managed items on a worker thread and reports them on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                // Starts empty, so a RemoteException or a non-OK response still hands the listener
                // an Inventory with no SKUs.
                Inventory inventory = new Inventory(null);
                try {
                    Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt(RESPONSE_CODE);
                    if (response == BILLING_RESPONSE_RESULT_OK)
                        inventory = new Inventory(owned.getStringArrayList(INAPP_PURCHASE_ITEM_LIST));
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while refreshing inventory");
                }
                // Cleared before posting, so the listener may start another operation from its
                // callback.
                flagEndAsync();
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the store for the buy screen of sku and opens it. Without a buy intent the flow ends at
     * once with a failure and no purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            if (response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
                flagEndAsync();
                // An OK response without a buy intent has no store code to report and becomes
                // IABHELPER_UNKNOWN_ERROR (-1008); any other response code is passed through.
                listener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_UNKNOWN_ERROR,
                        "Unable to buy item"), null);
                return;
            }
            // The store's answer comes back to act's onActivityResult under requestCode, and the
            // async flag stays set until flagEndAsync is called.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException | RemoteException e) {
            // A RemoteException from getBuyIntent and a failed intent send both end as
            // IABHELPER_SEND_INTENT_FAILED.
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
        }
    }
}
