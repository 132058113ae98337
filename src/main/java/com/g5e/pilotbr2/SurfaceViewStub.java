/*
 * A GLSurfaceView that passes lifecycle, window focus, touch and frame callbacks on to native
 * calls, and handles frame pacing and the keep-screen-on flag. Static fields hold state shared by
 * the UI thread and the GL render thread, and LockObject guards updateView, touch handling and the
 * frame tick. updateView turns appPause, the focus flags and currentWindowState into a single
 * pause or resume of music, the video view and the renderer; gamePausedNow and gameResumedNow make
 * each change happen once. After each frame the renderer sleeps to keep to the target frame time
 * and passes the measured frame time to the next tick.
 */
package com.g5e.pilotbr2;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SurfaceViewStub extends GLSurfaceView {

    /**
     * Touch bounds, and the size passed to RenderInit in onSurfaceChanged.
     */
    public static int mWidth;
    public static int mHeight;
    /**
     * Height from the last onSurfaceChanged.
     */
    public static int surfaceHeight;
    public static final Object LockObject = new Object();
    /**
     * paused makes onDrawFrame skip frames; appPause follows onPause and onResume; glFocused
     * follows window focus; appFocused is read only in the video or message box branch of
     * updateView.
     */
    public static boolean paused = false;
    public static boolean appPause = false;
    public static boolean appFocused = false;
    public static boolean glFocused = false;
    public static CurrentWindowState currentWindowState = CurrentWindowState.GL;
    public static long lastPress;
    /**
     * Tracks whether the keep-screen-on flag is applied now, so onDrawFrame posts a change only
     * when the state flips.
     */
    private static boolean FLAG_KEEP_SCREEN_ON = true;
    /**
     * Last constructed view; updateView uses it to queue work onto the GL thread, so a view must
     * exist before updateView runs.
     */
    private static SurfaceViewStub instance;

    public SurfaceViewStub(Context context) {
        super(context);
        FLAG_KEEP_SCREEN_ON = true;
        instance = this;


        setRenderer(new PilotsRenderer());
    }

    /**
     * Guards that let each pause and each resume run once; the starting state counts as resumed.
     */
    public static boolean gamePausedNow = false;
    public static boolean gameResumedNow = true;


    @Override
    public void onPause() {
        // The pause is recorded and applied before super.onPause pauses the GL thread, while
        // onResume resumes the GL thread first and then applies the change.
        synchronized (LockObject) {
            appPause = true;

            updateView();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        synchronized (LockObject) {
            appPause = false;

            updateView();

        }
    }


    public enum CurrentWindowState {
        GL,
        Video,
        MessageBox
    }


    public static void updateView() {
        if (!App.exit) {
            if (appPause) {
                // Clearing gameResumedNow lets the next resume run; gamePausedNow makes the music,
                // video and suspend steps run only once per pause.
                gameResumedNow = false;
                paused = true;
                if (!gamePausedNow) {
                    synchronized (SurfaceViewStub.LockObject) {

                        gamePausedNow = true;
                        MusicPlayer.onPause();
                        App.sActivity.videoView.doPause();
                        // The suspend call is queued to run on the GL thread.
                        instance.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                j.NativeCallSurfaceViewStubRenderSuspend();
                            }
                        });

                    }
                }
            } else {
                gamePausedNow = false;
                paused = false;
                if (currentWindowState == CurrentWindowState.GL) {
                    // In GL state a resume needs window focus and must not have run already.
                    if (glFocused && !gameResumedNow) {
                        synchronized (SurfaceViewStub.LockObject) {
                            gameResumedNow = true;
                            paused = false;

                            MusicPlayer.onResume();
                            App.sActivity.videoView.doResume();
                            instance.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    j.NativeCallSurfaceViewStubRenderResume();
                                }
                            });


                        }
                    }

                } else { // video or message box is shown
                    // With video or a message box shown, appFocused decides instead, and the
                    // native resume is called directly on the current thread rather than queued.
                    if (appFocused && !gameResumedNow) {
                        synchronized (SurfaceViewStub.LockObject) {
                            paused = false;
                            gameResumedNow = true;

                            MusicPlayer.onResume();
                            App.sActivity.videoView.doResume();


                            j.NativeCallSurfaceViewStubRenderResume();


                        }
                    }
                }
            }
        }

    }

    /**
     * Empty override, so view focus changes do nothing here; pausing follows window focus only.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {

    }


    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // glFocused is set before updateView so that updateView reads the new value.
        glFocused = hasWindowFocus;

        synchronized (LockObject) {
            updateView();
        }

    }



    /**
     * Target frame time in ms; lastDrawTime starts at it, so the first tick gets 0.066 s.
     */
    private static long currentMaxTimeout = 66; // 15 fps
    private static long lastDrawTime = currentMaxTimeout;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (App.exit)
            return true;

        // While a message box is shown, events go to the default handling; during the splash they
        // are consumed without action.
        if (currentWindowState == CurrentWindowState.MessageBox) { // let host controlls get events if message box active
            return super.onTouchEvent(event);
        }

        if (App.splashG5) {
            return true;
        }

        synchronized (LockObject) {

            return onTouchEventInternal(event);
        }
    }

    private boolean onTouchEventInternal(MotionEvent event) {
        boolean handled = true;

        final int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        // Points outside 0..mWidth by 0..mHeight go to the default handling.
        if (x < 0 || x > mWidth || y < 0 || y > mHeight)
        {
            return super.onTouchEvent(event);
        }

        // Events with more than one pointer return true with no native call. Down, up and move
        // update lastPress, which drives the screen-on timeout; other actions such as cancel
        // return false.
        if (event.getPointerCount() <= 1) {
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    lastPress = System.currentTimeMillis();
                    j.NativeCallSurfaceViewStubOnTouchDown(x, y);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    lastPress = System.currentTimeMillis();
                    j.NativeCallSurfaceViewStubOnTouchUp(x, y);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    lastPress = System.currentTimeMillis();

                    j.NativeCallSurfaceViewStubOnTouchMove(x, y);
                    break;
                }
                default:
                    handled = false;
            }
        }

        return handled;
    }

    public static void showSplash(int splashid) {
        // Only id 1 is handled; splashG5 is set before the UI post, so touches and frames stop at
        // once.
        if (splashid == 1) {
            App.splashG5 = true;

            App.sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    App.sActivity.showSplash1C();

                }
            });
        }
    }

    public static void setFps(int fps) {
        // Example: 30 fps gives 33 ms and 60 fps gives 16 ms, since the cast drops the fraction.
        currentMaxTimeout = (long) (1000f / fps);
    }


    public class PilotsRenderer implements Renderer {


        public PilotsRenderer() {

        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if (App.exit)
                return;

            Utils.traceFreeMemory();

            j.NativeCallSurfaceViewStubRenderCreate();
        }


        @Override
        public void onDrawFrame(GL10 gl) {
            // Returns without drawing or sleeping.
            if (App.exit || paused || App.splashG5)
                return;

            App.onDraw();

            long startDraw = System.currentTimeMillis();

            long lastKeepTime = startDraw - lastPress;
            // After more than 120000 ms with no touch the flag is cleared once; the frame after a
            // new touch adds it again. Both changes are posted to the UI thread.
            if (lastKeepTime > 120000) { // 2 mins
                if (FLAG_KEEP_SCREEN_ON) {
                    FLAG_KEEP_SCREEN_ON = false;
                    App.sActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            App.sActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    });
                }
            } else {
                if (!FLAG_KEEP_SCREEN_ON) {
                    FLAG_KEEP_SCREEN_ON = true;
                    App.sActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            App.sActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    });
                }

            }

            synchronized (LockObject) {
                drawFrame(gl);
            }

            long endDraw = System.currentTimeMillis();

            long deltaSpent = endDraw - startDraw;

            long sleepTime = SurfaceViewStub.currentMaxTimeout - deltaSpent;

            // Example: with a 66 ms target and 20 ms spent drawing, it sleeps 46 ms; at 70 ms
            // spent the 5 ms floor applies.
            sleepTime = Math.max(5, sleepTime); // 5 ms
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {

            }
            long fullTime = System.currentTimeMillis() - startDraw;
            // This time includes the sleep, so the next tick gets the whole frame length, for
            // example 66 ms as 0.066 s.
            lastDrawTime = fullTime;
        }

        private void drawFrame(GL10 gl) {
            j.NativeCallSurfaceViewStubRenderTick(lastDrawTime / 1000f);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            if (App.exit)
                return;

            // Only the height is stored; RenderInit gets the static mWidth and mHeight, not the
            // width and height passed in, and updateView then reapplies the pause state.
            surfaceHeight = height;
            j.NativeCallSurfaceViewStubRenderInit(mWidth, mHeight);
            synchronized (LockObject) {
                updateView();
            }
        }
    }
}
