/*
 * Holds store constants and hooks for the Google Play build. callRateGame opens the rating page
 * through a VIEW intent on App.sActivity and then reports the URI to Utils.rateComplete.
 * createBillingProvider supplies a GoogleProvider. Errors while launching the intent are logged
 * and not thrown.
 */
package com.g5e.pilotbr2;

import android.content.Intent;
import android.net.Uri;

import com.g5e.pilotbr2.billing.BillingProvider;
import com.g5e.pilotbr2.billing.google.GoogleProvider;

public class MarketUtils {
	public static final boolean LoadResFromApk = false;
    public static final boolean TRACE = false;

    public static final String MARKET_NAME = "Google Play";
    public static final String UnlockString = "com.g5e.pilotbr2.unlock";
    public static final String RATE_LINK_GOOGLE = "market://details?id=com.g5e.pilotbr2";
    /**
     * Link placed in the Facebook feed post by FacebookHelper.
     */
    public static final String FB_POST_LINK = "http://play.google.com/store/apps/details?id=com.g5e.pilotbr2";

    public static void callRateGame() {
        try {
	        String ratingURI = RATE_LINK_GOOGLE;
            Intent iRate = new Intent(Intent.ACTION_VIEW);
            iRate.setData(Uri.parse(ratingURI));
            App.sActivity.startActivity(iRate);
	        // Reached only if startActivity did not throw, for example when nothing can handle the
	        // market URI.
	        Utils.rateComplete(ratingURI);
        } catch (Exception e) {
            Utils.error("callRateGame exception: " + e);
        }
    }

	public static BillingProvider createBillingProvider() {
		return new GoogleProvider();
	}
}
