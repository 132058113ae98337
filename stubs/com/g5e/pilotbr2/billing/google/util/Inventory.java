package com.g5e.pilotbr2.billing.google.util;

import java.util.List;

/**
 * STAND-IN, with IabHelper, for the Google Play billing client: the purchases the store holds.
 */
public class Inventory {
    private final List<Purchase> purchases;

    Inventory(List<Purchase> purchases) {
        this.purchases = purchases;
    }

    public List<Purchase> getAllPurchases() {
        return purchases;
    }
}
