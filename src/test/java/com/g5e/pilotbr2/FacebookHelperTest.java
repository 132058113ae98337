/*
 * Robolectric tests of the Facebook feed post that FacebookHelper.fbPublishFeed starts. With a
 * stored access token the session opens and a feed dialog loads its URL in a WebView; without one,
 * a login activity starts for a result. Each call posts its work to the main looper, so every test
 * runs Game.idle(1) before it looks at the dialog, the login intent or the toasts.
 */
package com.g5e.pilotbr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookHelperTest {
    private App app;

    @Before
    public void setUp() throws Exception {
        if (Session.getActiveSession() != null) { // the SDK keeps it, and its cached token, across tests
            Session.getActiveSession().closeAndClearTokenInformation();
            Session.setActiveSession(null);
        }
        app = Game.start().get();
    }

    @Test
    public void aStoredTokenOpensTheSessionAndTheFeedDialogCarriesThePost() {
        // A token stored under access_token in the activity's private preferences lets the session
        // open without a login.
        app.getPreferences(Activity.MODE_PRIVATE).edit().putString("access_token", "token").commit();
        FacebookHelper.fbPublishFeed("Get <app> for <device> on the App Store", "<user> flies in <app>");
        Game.idle(1);
        // The dialog's query carries the post. The message becomes the description, with <app> and
        // <device> filled in and the store name swapped. The caption keeps <user> and fills in
        // only <app>.
        Uri feed = Uri.parse(shadowOf(webView(ShadowDialog.getLatestDialog())).getLastLoadedUrl());
        assertEquals("token", feed.getQueryParameter("access_token"));
        assertEquals(MarketUtils.FB_POST_LINK, feed.getQueryParameter("link"));
        assertEquals("http://promo.example/pilots2/icon.png", feed.getQueryParameter("picture"));
        assertEquals("Pilot Brothers 2", feed.getQueryParameter("name"));
        assertEquals("<user> flies in Pilot Brothers 2", feed.getQueryParameter("caption"));
        assertEquals("Get Pilot Brothers 2 for Android on the Google Play", feed.getQueryParameter("description"));
    }

    @Test
    public void theDialogsCancelAndErrorShowTheirToasts() {
        app.getPreferences(Activity.MODE_PRIVATE).edit().putString("access_token", "token").commit();
        FacebookHelper.fbPublishFeed("message", "caption");
        Game.idle(1);
        // Cancelling the dialog and a WebView load error each leave their own toast, and the
        // second post opens a new dialog.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals("Publish cancelled", ShadowToast.getTextOfLatestToast());

        FacebookHelper.fbPublishFeed("message", "caption");
        Game.idle(1);
        WebView webView = webView(ShadowDialog.getLatestDialog());
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", "https://m.facebook.com/");
        assertEquals("Error posting story", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutATokenALoginStartsAndACancelledOneLetsTheNextCallLogInAgain() {
        FacebookHelper.fbPublishFeed("message", "caption");
        Game.idle(1);
        ShadowActivity.IntentForResult login = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        Session first = Session.getActiveSession();
        // A cancelled login shows no dialog. The next post then starts a fresh login with a new
        // session instead of reusing the cancelled one.
        shadowOf(app).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        Game.idle(1);
        assertNull(ShadowDialog.getLatestDialog());

        FacebookHelper.fbPublishFeed("message", "caption");
        Game.idle(1);
        login = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertNotSame(first, Session.getActiveSession());
    }

    private static WebView webView(Dialog dialog) {
        return webView(dialog.getWindow().getDecorView());
    }

    /**
     * Searches depth first, so a WebView inside a group wins over the group itself, and returns
     * null when there is none.
     */
    private static WebView webView(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }
}
