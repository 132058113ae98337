/*
 * Robolectric tests of the Google billing provider, where IabHelper.setOwned decides whether the
 * unlock item counts as owned; tearDown clears that flag so each test starts with the item
 * unowned. Every owned report reaches the game as UpdatePurchase with purchased true and
 * newPurchase false, which marks the item as re-applied rather than newly bought.
 */
package com.g5e.pilotbr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.g5e.pilotbr2.billing.google.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleProviderTest {
    private static final String UPDATE = "UpdatePurchase " + MarketUtils.UnlockString + " true false";

    @After
    public void tearDown() {
        IabHelper.setOwned(MarketUtils.UnlockString, false);
    }

    @Test
    public void aPurchaseAnswersUnpaidAndARestoreWithNothingOwnedFindsNoRecords() throws Exception {
        Game.start();
        App.billingProvider.beginPurchase(MarketUtils.UnlockString);
        Game.idle(1);
        assertEquals(List.of(), Game.calls());
        App.billingProvider.restorePurchases();
        Game.idle(1);
        assertEquals("No records found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownedItemsReachTheGameOnSetupOnAnAlreadyOwnedPurchaseAndOnRestore() throws Exception {
        IabHelper.setOwned(MarketUtils.UnlockString, true);
        // The activity is built without Game.start, because that method clears the log and would
        // drop the update that setup sends for the owned item.
        ActivityController<App> controller = Robolectric.buildActivity(App.class).setup();
        assertEquals(List.of(UPDATE), purchaseUpdates());

        App.billingProvider.beginPurchase(MarketUtils.UnlockString);
        App.billingProvider.beginPurchase(MarketUtils.UnlockString); // dropped while the first runs
        Game.idle(1);
        // The second purchase adds no update, so only one more arrives. A restore then adds a
        // third update and shows no toast.
        assertEquals(List.of(UPDATE, UPDATE), purchaseUpdates());
        App.billingProvider.restorePurchases();
        Game.idle(1);
        assertEquals(List.of(UPDATE, UPDATE, UPDATE), purchaseUpdates());
        assertEquals(0, ShadowToast.shownToastCount());

        // While alive, the provider claims request code 10001 and not 1. After destroy it claims
        // neither, so App would pass such a result on to the Facebook helper.
        assertTrue(App.billingProvider.onActivityResult(10001, Activity.RESULT_OK, null));
        assertFalse(App.billingProvider.onActivityResult(1, Activity.RESULT_OK, null));
        controller.pause().stop().destroy();
        assertFalse(App.billingProvider.onActivityResult(10001, Activity.RESULT_OK, null));
    }

    private static List<String> purchaseUpdates() throws InterruptedException {
        List<String> updates = new ArrayList<>();
        for (String call : Game.calls()) {
            if (call.startsWith("UpdatePurchase")) {
                updates.add(call);
            }
        }
        return updates;
    }
}
