package com.g5e.pilotbr2;

import android.util.Log;

/**
 * Logging, store checks and the reports that go back to the native game through j.
 */
public class Utils {
    private static final String TAG = "Pilots";

    public static void trace(String message) {
        if (MarketUtils.TRACE) {
            Log.d(TAG, message);
        }
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    public static void traceFreeMemory() {
        Runtime runtime = Runtime.getRuntime();
        trace("free memory: " + runtime.freeMemory() + " of " + runtime.totalMemory());
    }

    public static boolean isAmazon() {
        return MarketUtils.MARKET_NAME.equals("Amazon");
    }

    public static boolean isNook() {
        return MarketUtils.MARKET_NAME.equals("Nook");
    }

    public static void rateComplete(String ratingURI) {
        j.NativeCallUtilsRateComplete(ratingURI);
    }

    /**
     * newPurchase is true for a purchase just made, false for one re-applied from the inventory.
     */
    public static void doUpdatePurchase(String sku, boolean purchased, boolean newPurchase) {
        j.NativeCallUtilsUpdatePurchase(sku, purchased, newPurchase);
    }
}
