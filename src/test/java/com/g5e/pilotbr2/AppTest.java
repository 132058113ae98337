/*
 * Robolectric tests that launch App through Game.start and then drive its pieces by hand: the
 * activity lifecycle, a renderer the test calls itself, touches sent to the surface view, the
 * splash timer, config records, rating and resource ids. Native calls are checked through
 * Game.calls, which lists them in order once the GL thread has run its queue. Game.start clears
 * that list, so each test sees only its own calls. Tests that expect the game to react first run
 * the main looper for three seconds with Game.idle(3), past the 3000 ms start splash, because
 * frames and touches are dropped while it shows.
 */
package com.g5e.pilotbr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.g5e.pilotbr2.billing.google.GoogleProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private ActivityController<App> controller;
    private App app;
    private SurfaceViewStub.PilotsRenderer renderer;

    @Before
    public void setUp() throws Exception {
        controller = Game.start();
        app = controller.get();
        // A renderer bound to the activity's view that the tests call on their own thread, so a
        // frame happens only when a test asks for one.
        renderer = app.surfaceView.new PilotsRenderer();
        // A fast pace keeps each hand-driven frame short: at 200 fps the budget is 5 ms, by the
        // same rule that gives 50 ms at 20 fps.
        SurfaceViewStub.setFps(200);
    }

    @Test
    public void startJoinsThePartsAndTheGamePausesAndResumesWithTheActivity() throws Exception {
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        assertSame(app, App.sActivity);
        assertEquals(screen.widthPixels, SurfaceViewStub.mWidth);
        assertEquals(screen.heightPixels, SurfaceViewStub.mHeight);
        assertNotNull(app.surfaceView.getParent());
        assertNotNull(app.videoView.getParent());
        assertNotNull(MusicPlayer.sPlayer);
        assertEquals(Locale.getDefault().getLanguage(), SoundManager.currentLocale);
        assertTrue(App.billingProvider instanceof GoogleProvider);
        assertTrue(App.splashG5);
        // No idle has run yet, so the start splash is still up with the splash_g5 image.
        assertEquals(R.drawable.splash_g5, shadowOf(app.splash.getDrawable()).getCreatedFromResId());

        app.videoView.start();
        controller.pause();
        // The test applies the paused state to the video itself through updateView before it
        // checks the video.
        SurfaceViewStub.updateView();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(app.videoView).getCurrentVideoState());
        controller.resume();
        SurfaceViewStub.updateView();
        assertEquals(ShadowVideoView.START, shadowOf(app.videoView).getCurrentVideoState());
        // Pausing and resuming reach the game as exactly one suspend call and one resume call.
        assertEquals(List.of("RenderSuspend", "RenderResume"), Game.calls());

        // Destroying sets exit and releases the music player, which leaves sPlayer null.
        controller.pause().stop().destroy();
        assertTrue(App.exit);
        assertNull(MusicPlayer.sPlayer);
    }

    @Test
    public void framesReachTheGamePacedOnlyWhileItRunsAndKeepTheScreenOnAfterATouch() throws Exception {
        // The splash must be gone first, or the frames below would draw nothing.
        Game.idle(3);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1, 1);
        SurfaceViewStub.setFps(20);
        long start = System.currentTimeMillis();
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        assertTrue(System.currentTimeMillis() - start >= 95); // two 50 ms frame budgets, give or take a clock tick
        controller.pause();
        // This frame comes while the activity is paused and must not reach the game; the check on
        // the calls from index 4 onward shows that.
        renderer.onDrawFrame(null);
        controller.resume();
        List<String> calls = Game.calls();
        // Indexes 0 and 1 come from surface creation and the size change, which reports the screen
        // size taken in onCreate rather than the 1x1 passed in.
        assertEquals(List.of("RenderCreate", "RenderInit " + SurfaceViewStub.mWidth + "x" + SurfaceViewStub.mHeight),
                calls.subList(0, 2));
        // Index 3 is the second frame's tick in seconds, about 0.05 after a 50 ms wait, so 0.045
        // leaves room for clock slack.
        assertTrue(Float.parseFloat(calls.get(3).substring("RenderTick ".length())) >= 0.045f);
        assertEquals(List.of("RenderSuspend", "RenderResume"), calls.subList(4, calls.size()));

        SurfaceViewStub.setFps(200);
        // A last touch more than two minutes back lets the next frame clear the keep-screen-on
        // flag, and a fresh touch sets it again on the frame after.
        SurfaceViewStub.lastPress = System.currentTimeMillis() - 120001;
        renderer.onDrawFrame(null);
        assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        touch(MotionEvent.ACTION_DOWN, 10, 20);
        renderer.onDrawFrame(null);
        assertNotEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void touchesInsideTheGameAreaReachTheGame() throws Exception {
        Game.idle(3);
        // A press inside the game area is consumed. The press beyond mWidth reaches nothing, and
        // the cancel returns false and reaches nothing either.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 10, 20));
        touch(MotionEvent.ACTION_MOVE, 11, 21);
        touch(MotionEvent.ACTION_UP, 12, 22);
        touch(MotionEvent.ACTION_DOWN, SurfaceViewStub.mWidth + 1, 20);
        assertFalse(touch(MotionEvent.ACTION_CANCEL, 10, 20));
        assertEquals(List.of("OnTouchDown 10.0,20.0", "OnTouchMove 11.0,21.0", "OnTouchUp 12.0,22.0"), Game.calls());
    }

    @Test
    public void touchesAreDroppedUnderASplashPassedOnUnderAMessageBoxAndMultiTouchIsConsumed() throws Exception {
        // Under the start splash a touch is still consumed, but the empty call list at the end
        // shows it never reaches the game.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 10, 20));
        Game.idle(3);
        SurfaceViewStub.currentWindowState = SurfaceViewStub.CurrentWindowState.MessageBox;
        // Under a message box the surface declines the touch, so the views above it can take it.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 10, 20));
        SurfaceViewStub.currentWindowState = SurfaceViewStub.CurrentWindowState.GL;
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pointers[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // A move with two pointers is consumed yet sends nothing to the game.
        assertTrue(app.surfaceView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0)));
        assertEquals(List.of(), Game.calls());
    }

    @Test
    public void theSecondSplashShowsThenLeavesAndTheGameGoesOn() throws Exception {
        Game.idle(3);
        assertFalse(App.splashG5);
        // Index 1 selects the second splash image, and while it shows the next frame draws
        // nothing.
        SurfaceViewStub.showSplash(1);
        assertTrue(App.splashG5);
        assertEquals(R.drawable.splash_1cwireless, shadowOf(app.splash.getDrawable()).getCreatedFromResId());
        renderer.onDrawFrame(null);
        Game.idle(3);
        assertFalse(App.splashG5);
        assertEquals(View.GONE, app.splash.getVisibility());
        renderer.onDrawFrame(null);
        // Only the frame after the splash has left reaches the game, which gives exactly one call.
        assertEquals(1, Game.calls().size());
    }

    @Test
    public void configRecordsAreAddedUpdatedAndRead() {
        // A second add for the same key keeps the first value, 5. Update returns 1 for a key that
        // is present and 0 for one that is absent, addOrUpdate handles both cases, and an absent
        // key reads as 0.
        SQLHelper.addRecord(1, 5);
        SQLHelper.addRecord(1, 6);
        assertEquals(5, SQLHelper.readRecord(1));
        assertEquals(1, SQLHelper.updateRecord(1, 7));
        assertEquals(0, SQLHelper.updateRecord(2, 7));
        assertEquals(7, SQLHelper.readRecord(1));
        SQLHelper.addOrUpdateRecord(2, 3);
        SQLHelper.addOrUpdateRecord(2, 4);
        assertEquals(4, SQLHelper.readRecord(2));
        assertEquals(0, SQLHelper.readRecord(3));
    }

    @Test
    public void rateOpensTheMarketPageAndReportsOrLogsWhenNothingHandlesIt() throws Exception {
        MarketUtils.callRateGame();
        assertEquals(Uri.parse(MarketUtils.RATE_LINK_GOOGLE), shadowOf(app).getNextStartedActivity().getData());
        // Once Robolectric resolves intents, nothing handles the market link and the start fails.
        // The one-entry call list shows that only this failing call reports RateComplete, and it
        // also logs the exception.
        shadowOf(app.getApplication()).checkActivities(true);
        MarketUtils.callRateGame();
        assertEquals(List.of("RateComplete " + MarketUtils.RATE_LINK_GOOGLE), Game.calls());
        assertTrue(ShadowLog.getLogsForTag("Pilots").get(0).msg.startsWith("callRateGame exception"));
    }

    @Test
    public void resPackGivesTheCrashHandlerLayout() {
        // The ResPack getters resolve to the crash-handler layout and its three buttons.
        View crashHandler = LayoutInflater.from(app).inflate(ResPack.getLayoutCrashhandler(), null);
        assertEquals("Report", ((TextView) crashHandler.findViewById(ResPack.getIdReport())).getText().toString());
        assertEquals("Close", ((TextView) crashHandler.findViewById(ResPack.getIdClose())).getText().toString());
        assertEquals("Forget", ((TextView) crashHandler.findViewById(ResPack.getIdForget())).getText().toString());
    }

    private boolean touch(int action, float x, float y) {
        // Builds a single-pointer event with down time and event time 0, and returns whether the
        // surface view consumed it.
        return app.surfaceView.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }
}
