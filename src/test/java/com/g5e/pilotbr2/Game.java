package com.g5e.pilotbr2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts App as Android would and reads what reached the native game. */
final class Game {

    /** Launches App with window focus, with no call logged yet; the start splash still shows. */
    static ActivityController<App> start() throws InterruptedException {
        ActivityController<App> controller = Robolectric.buildActivity(App.class).setup().windowFocusChanged(true);
        calls();
        ShadowLog.clear();
        return controller;
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The calls that reached the native game, in order, once the GL thread ran its queue. */
    static List<String> calls() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        App.sActivity.surfaceView.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("j")) {
            calls.add(item.msg);
        }
        return calls;
    }
}
