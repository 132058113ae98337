package com.g5e.pilotbr2.billing;

import android.content.Intent;

/**
 * A store's in-app billing, as App and the game use it. MarketUtils.createBillingProvider picks
 * the store.
 */
public interface BillingProvider {
	void beginPurchase(String SKU);

	void restorePurchases();

	void destroy();

	/**
	 * Returns true when the result belonged to the billing flow, so the caller passes it on only
	 * otherwise.
	 */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
