package com.g5e.pilotbr2;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command, not part of the default test run: launches App under Robolectric
 * and plays the GL thread's part, since Robolectric has no GL surface. Lines tagged j are what
 * reached the game.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<App> controller = Robolectric.buildActivity(App.class).setup().windowFocusChanged(true);
        SurfaceViewStub.PilotsRenderer renderer = controller.get().surfaceView.new PilotsRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, SurfaceViewStub.mWidth, SurfaceViewStub.mHeight);
        System.out.println("splash shows: " + App.splashG5);
        Game.idle(3);
        System.out.println("splash shows: " + App.splashG5);
        for (int i = 0; i < 3; i++) {
            renderer.onDrawFrame(null);
        }
        controller.get().surfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        controller.pause();
        controller.resume();
        Game.calls(); // waits for the GL thread's queue
    }
}
