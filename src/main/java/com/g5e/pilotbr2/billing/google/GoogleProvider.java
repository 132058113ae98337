/*
 * Connects the app's billing interface to Google Play in-app billing through an IabHelper. The
 * constructor runs create(), which builds the helper and starts setup. Purchases and restores are
 * only attempted after setup succeeds, and a successful setup triggers an inventory query right
 * away. Both finished purchases and inventory results report each SKU through
 * Utils.doUpdatePurchase. The host activity must pass its results to onActivityResult so the
 * helper can complete a purchase.
 */
package com.g5e.pilotbr2.billing.google;

import android.content.Intent;
import android.widget.Toast;

import com.g5e.pilotbr2.App;
import com.g5e.pilotbr2.Utils;
import com.g5e.pilotbr2.billing.BillingProvider;
import com.g5e.pilotbr2.billing.google.util.IabHelper;
import com.g5e.pilotbr2.billing.google.util.IabResult;
import com.g5e.pilotbr2.billing.google.util.Inventory;
import com.g5e.pilotbr2.billing.google.util.Purchase;

import java.util.ArrayList;
import java.util.List;

public class GoogleProvider implements BillingProvider {

	public static final String GoogleBillingEncodedPublicKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
	final static String NAME = "google_play";
	static final int RC_REQUEST = 10001;
	private IabHelper mHelper;
	private boolean inited = false;
	private boolean billingSetuped = false;

	public GoogleProvider() {
		create();
	}

	@Override
	public void beginPurchase(final String SKU) {
		// The request is dropped silently if setup has not succeeded or another helper operation
		// is still running.
		if (billingSetuped
			&& !mHelper.isAsyncInProgress()) {
			mHelper.launchPurchaseFlow(App.sActivity, SKU, RC_REQUEST, mPurchaseFinishedListener);
		}
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				// Clears the helper's busy state so that later purchases and getInfo calls are not
				// skipped.
				mHelper.flagEndAsync();
				// 7: the item is already owned, reload the signed purchases from the inventory
				if (result.getResponse() == 7) {
					getInfo(false);
				}
			} else {
				// Only a fresh purchase sets the third flag; inventory reloads in getInfo pass
				// false.
				Utils.doUpdatePurchase(purchase.getSku(), true, true);
			}
		}
	};

	@Override
	public void restorePurchases() {
		if (billingSetuped) {
			App.sActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getInfo(true);
				}
			});
		}
	}

	@Override
	public void destroy() {
		// Repeated calls do nothing. If dispose throws, the exception is ignored and mHelper keeps
		// its old value.
		if (inited) {
			inited = false;
			try {
				mHelper.dispose();
				mHelper = null;
			} catch (Exception e) {
			}
		}
	}

	public void create() {
		if (!inited) {
			inited = true;

			mHelper = new IabHelper(App.sActivity, GoogleBillingEncodedPublicKey);
			mHelper.enableDebugLogging(true);

			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (result.isSuccess()) {
						billingSetuped = true;
						getInfo(false);
					}
					// Notifies on both success and failure, so any thread waiting on this monitor
					// is released either way.
					synchronized (myMonitorObject) {
						myMonitorObject.notify();
					}
				}
			});
		}
	}

	private void getInfo(final boolean restore) {
		// If an operation is already in progress, the query is skipped and not retried.
		if (!mHelper.isAsyncInProgress()) {
			List<String> additionalSkuList = new ArrayList<String>();
			additionalSkuList.add("com.g5e.pilotbr2.unlock");

			mHelper.queryInventoryAsync(true, additionalSkuList, new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					// A null inventory ends the query with no feedback, even during a restore.
					if (inv == null) {
						return;
					}
					for (Purchase purchase : inv.getAllPurchases()) {
						Utils.doUpdatePurchase(purchase.getSku(), true, false);
					}
					Utils.trace("restore=" + restore
								+ " ,inv.getAllPurchases().size()=" + inv.getAllPurchases().size());
					if (restore) {
						// Only a user-started restore that finds zero purchases shows this
						// message.
						if (inv.getAllPurchases().size() == 0) {
							App.sActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(App.sActivity, "No records found", Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}
			});
		}
	}

	private static final Object myMonitorObject = new Object();

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// After destroy the helper is null, so results are reported as unhandled.
			if (mHelper != null) {
				return mHelper.handleActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
		}
		return false;
	}

}
