package com.g5e.pilotbr2;

import android.util.Log;

/**
 * STAND-IN for the native game library (its rules and drawing), which is not part of this
 * project. It renders nothing: each entry point only logs its call and arguments under the tag
 * "j", so a run shows what reached the game.
 */
public class j {
    private static final String TAG = "j";

    private static void call(String call) {
        Log.i(TAG, call);
    }

    public static void NativeCallSurfaceViewStubRenderCreate() {
        call("RenderCreate");
    }

    public static void NativeCallSurfaceViewStubRenderInit(int width, int height) {
        call("RenderInit " + width + "x" + height);
    }

    public static void NativeCallSurfaceViewStubRenderTick(float seconds) {
        call("RenderTick " + seconds);
    }

    public static void NativeCallSurfaceViewStubRenderSuspend() {
        call("RenderSuspend");
    }

    public static void NativeCallSurfaceViewStubRenderResume() {
        call("RenderResume");
    }

    public static void NativeCallSurfaceViewStubOnTouchDown(float x, float y) {
        call("OnTouchDown " + x + "," + y);
    }

    public static void NativeCallSurfaceViewStubOnTouchUp(float x, float y) {
        call("OnTouchUp " + x + "," + y);
    }

    public static void NativeCallSurfaceViewStubOnTouchMove(float x, float y) {
        call("OnTouchMove " + x + "," + y);
    }

    public static void NativeCallUtilsRateComplete(String ratingURI) {
        call("RateComplete " + ratingURI);
    }

    public static void NativeCallUtilsUpdatePurchase(String sku, boolean purchased, boolean newPurchase) {
        call("UpdatePurchase " + sku + " " + purchased + " " + newPurchase);
    }
}
