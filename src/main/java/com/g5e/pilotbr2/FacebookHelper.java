/*
 * Publishes a feed story through the Facebook SDK's WebDialog, using one static instance that the
 * constructor registers and that the static entry points use. fbPublishFeed first runs fbInit
 * once, to find or build the active session. It then fills the description and caption templates
 * and passes a posting Runnable to checkAuthorized. If the session is not open, checkAuthorized
 * opens it for reading, fetches the user's name on a new thread and then posts. facebookActualPost
 * puts the name into the caption and shows the dialog on the UI thread. The constructor must run
 * before any static call, and the activity must pass its results to onActivityResult so that login
 * can finish.
 */
package com.g5e.pilotbr2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FacebookHelper {

    private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    /**
     * Shared by sessions restored from the Bundle and sessions opened from a stored token; it only
     * logs their state changes.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    private static SharedPreferences sharedPrefs;
    private static FacebookHelper instance;
    private Activity activity;
    private Bundle savedInstanceState;

    /**
     * Makes sure fbInit runs only once for this instance; checkCreated checks and sets it.
     */
    private boolean inited = false;

    private static final String[] PERMS = new String[] { "publish_stream" };
    private static final String APP_NAME = "Pilot Brothers 2";
	private static final String PICTURE_LINK = "http://promo.example/pilots2/icon.png";

	/**
	 * These static texts carry state from fbPublishFeed to facebookActualPost; the caption keeps
	 * its "<user>" placeholder until the post is built.
	 */
	private static String descriptionFacebook;
	private static String messageFacebook;
	private static String caption;
    /**
     * Static, so once a name is fetched it is reused by every later post and checkName sends no
     * more requests.
     */
    private static String fbName;
    private static final Object myMonitorObject = new Object();

    /**
     * Stays true while a publish is pending, and fbPublishFeed drops any call made while it is
     * set; checkAuthorized and the posting Runnable clear it.
     */
    private static boolean postProcessed = false;

    /**
     * Replaces any earlier instance as the static target and clears a leftover pending-publish
     * flag.
     */
    public FacebookHelper(Activity activity, SharedPreferences preferences, Bundle savedInstanceState)	{
	    instance = this;

	    this.activity = activity;
	    sharedPrefs = preferences;
        this.savedInstanceState = savedInstanceState;

	    postProcessed = false;
    }

    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChanged(session, state, exception);
        }

    }

    private void onSessionStateChanged(Session session, SessionState state, Exception exception) {
        Utils.trace("onSessionStateChanged, session=" + session + ", state=" + state + ", exception=" + exception);
    }

    /**
     * Runs the me request with executeAndWait, which blocks the calling thread, so checkAuthorized
     * calls it on its own thread; if no user comes back, fbName stays null.
     */
    private void checkName(Session session) {
	    // fetch the user's name synchronously if it is not known yet
	    if (fbName == null) {
		    if (session.isOpened()) {
			    Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
				    @Override
				    public void onCompleted(GraphUser user, Response response) {
					    if (user != null) {
						    fbName = user.getName();
					    }
				    }
			    });
			    request.executeAndWait();
		    }
	    }
    }

    /**
     * Looks for a session in this order: the active one, then one restored from
     * savedInstanceState, then a new one; a new session is opened only when the preferences hold
     * an "access_token", otherwise it stays closed until checkAuthorized opens it.
     */
    public void fbInit() {
        String access_token = sharedPrefs.getString("access_token", null);
        long expires = sharedPrefs.getLong("access_expires", 0);

	    Session session = Session.getActiveSession();
	    Utils.trace("session=" + session);
	    if (session == null) {
		    if (savedInstanceState != null) {
			    session = Session.restoreSession(activity, null, statusCallback, savedInstanceState);
			    Utils.trace("savedInstanceState session=" + session);
		    }

		    if (session == null) {
                Utils.trace("new Session, has access_token=" + (access_token != null));

			    session = new Session(activity);
                if (access_token != null) {
                    // Wraps the stored token string alone; every other argument is passed as null.
                    AccessToken accessToken = AccessToken.createFromExistingAccessToken(access_token, null, null, null, null);
                    session.open(accessToken, statusCallback);
                }
		    }
		    // Makes this the session that every later Session.getActiveSession() call in this
		    // class returns.
		    Session.setActiveSession(session);
	    };
	    Utils.trace("session.isOpened=" + session.isOpened());
    }

	/**
	 * Passes the login activity's result to the active session so that a pending open can
	 * complete.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	/**
	 * Dereferences the static instance, so calling it before the constructor has run throws a
	 * NullPointerException.
	 */
	private static void checkCreated() {
		if (!instance.inited) {
			instance.inited = true;
			instance.fbInit();
		}
	}

	/**
	 * If no name is known, waits on the monitor until it is notified or 10000 ms pass; an
	 * interrupt is logged and the wait ends.
	 */
	private static void checkFbName() {
		if (fbName == null) {
			synchronized (myMonitorObject) {
				try {
					myMonitorObject.wait(10000);
				} catch (InterruptedException e) {
					Utils.error("checkFbName", e);
				}
			}
		}
	}

	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

	/**
	 * The template fills work like this: a message "Get <app> on <device> at App Store" becomes
	 * "Get Pilot Brothers 2 on Android at Google Play"; "<user>" is left for facebookActualPost.
	 */
	public static void fbPublishFeed(String message, String caption_) {
		checkCreated();

		// This branch ignores both arguments and uses fixed texts.
		if ( Utils.isAmazon()) {
			descriptionFacebook = "Learn more, read reviews and download " + APP_NAME + " for Android by Example Games on the Amazon Appstore.";
			caption = "<user> has started the adventure in " + APP_NAME + " on the Android.";
		} else {
			descriptionFacebook = message.replace("<app>", APP_NAME).replace("<device>", "Android").replace("App Store", "Google Play");
			caption = caption_.replace("<app>", APP_NAME).replace("<device>", "Android").replace("App Store", "Google Play");

		}

        if (!postProcessed) {
            postProcessed = true;
            instance.checkAuthorized(new Runnable() {
                public void run() {
                    instance.facebookActualPost();
                    postProcessed = false;
                }
            });
        }
	}

	/**
	 * Returns true when every element of subset is found in superset, so an empty subset gives
	 * true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Runs on the thread checkAuthorized uses, and needs an active session; the name is filled in
	 * here so that a name fetched just before is used.
	 */
	private void facebookActualPost() {
		checkCreated();
        Session session = Session.getActiveSession();
        session.getPermissions();

        if (fbName != null) {
            caption = caption.replace("<user>", fbName);
        }

		final Bundle params = new Bundle();
        params.putString("link", MarketUtils.FB_POST_LINK);
        params.putString("picture", PICTURE_LINK);
        params.putString("name", APP_NAME);
        params.putString("caption", caption);
        params.putString("description", descriptionFacebook);

        // The dialog is built and shown on the UI thread because this method may run on a
        // background thread.
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

		        final WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

				@Override
				public void onComplete(Bundle values, FacebookException error) {
				// Cancelling and other failures each get their own short toast; a successful post
				// shows nothing.
				if (error == null) {
					values.getString("post_id");
				} else if (error instanceof FacebookOperationCanceledException) {
					// User clicked the "x" button
					Toast.makeText(activity .getApplicationContext(),
	                           "Publish cancelled", Toast.LENGTH_SHORT).show();
				} else {
					// Generic, ex: network error
					Toast.makeText(activity .getApplicationContext(),
	                           "Error posting story", Toast.LENGTH_SHORT).show();
				}
		    }

		}).build();
		feedDialog.show();
			}

		});
    }
    /**
     * A session in CLOSED_LOGIN_FAILED is swapped for a fresh active one before opening; the
     * action runs at once if the session is already open, otherwise on a new thread once the open
     * callback sees it open.
     */
    private void checkAuthorized(final Runnable action) {
        try {
            Session session_ = Session.getActiveSession();
            if (session_.getState() == SessionState.CLOSED_LOGIN_FAILED) {
                Utils.error("session.getState() == SessionState.CLOSED_LOGIN_FAILED");
                session_ = new Session(activity);
                Session.setActiveSession(session_);
            }
            // Final copy so the anonymous callback can capture it.
            final Session session = session_;
            if (!session.isOpened()) {
                session.openForRead(new Session.OpenRequest(activity).setCallback(new Session.StatusCallback() {

                    @Override
                    public void call(Session session_, SessionState state, Exception exception) {
                            // Checks the captured session, not the callback argument.
                            if (session.isOpened()) {
                                new Thread(new Runnable() {
                                    public void run() {
                                        checkName(session);
                                        action.run();
                                    }
                                }).start();
                            }
                    }
                }));
            } else {
                action.run();
            }
            // Cleared as soon as login has started or the action has returned, and also when an
            // exception is caught.
            postProcessed = false;
        } catch (Exception e) {
            Utils.error("checkAuthorized failed", e);
            postProcessed = false;
        }
    }
}
