package com.g5e.pilotbr2.billing.google.util;

/**
 * STAND-IN, with IabHelper, for the Google Play billing client: one owned item.
 */
public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
