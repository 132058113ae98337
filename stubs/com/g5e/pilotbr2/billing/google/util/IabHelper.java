package com.g5e.pilotbr2.billing.google.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * STAND-IN for the Google Play billing client and its store, which are not part of this project.
 * It answers unpaid: setup succeeds, the inventory holds no purchase and a purchase flow ends in a
 * failure with no purchase. Only a test's own call to setOwned marks an item owned; a purchase of
 * it then answers response 7 (already owned) and the inventory holds it. Answers come later on
 * the main thread, and one operation runs at a time, as isAsyncInProgress tells.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_UNPAID = 1;
    private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    private static final Set<String> ownedSkus = new HashSet<String>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging = false;
    private boolean asyncInProgress = false;
    private int purchaseRequestCode = -1;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the store then holds the item as bought. */
    public static void setOwned(String sku, boolean owned) {
        if (owned) {
            ownedSkus.add(sku);
        } else {
            ownedSkus.remove(sku);
        }
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(RESPONSE_OK));
            }
        });
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    public void flagEndAsync() {
        asyncInProgress = false;
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener) {
        purchaseRequestCode = requestCode;
        final IabResult result = new IabResult(ownedSkus.contains(sku)
                ? RESPONSE_ITEM_ALREADY_OWNED : RESPONSE_UNPAID);
        startAsync("launchPurchaseFlow " + sku, new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final List<Purchase> purchases = new ArrayList<Purchase>();
        for (String sku : ownedSkus) {
            purchases.add(new Purchase(sku));
        }
        startAsync("queryInventory", new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK), new Inventory(purchases));
            }
        });
    }

    /** Returns true for the result of the purchase flow's request. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == purchaseRequestCode;
    }

    public void dispose() {
        handler.removeCallbacksAndMessages(null);
        asyncInProgress = false;
    }

    /** Marks the operation running until its answer, which ends it first, arrives. */
    private void startAsync(String operation, final Runnable answer) {
        if (debugLogging) {
            Log.d(TAG, operation);
        }
        asyncInProgress = true;
        handler.post(new Runnable() {
            public void run() {
                asyncInProgress = false;
                answer.run();
            }
        });
    }
}
