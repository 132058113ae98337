package com.g5e.pilotbr2.billing.google.util;

/**
 * STAND-IN, with IabHelper, for the Google Play billing client: the store's answer to one
 * operation; response 0 is success.
 */
public class IabResult {
    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
