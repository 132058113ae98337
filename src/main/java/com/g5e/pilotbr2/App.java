package com.g5e.pilotbr2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.g5e.pilotbr2.billing.BillingProvider;

import java.util.Locale;

/**
 * The launcher activity: lays out the GL view under a splash image, starts music, sounds,
 * Facebook and billing, and hands the activity's lifecycle to them.
 */
public class App extends Activity {
    public static App sActivity;
    public static boolean exit = false;
    /**
     * True while a splash shows; SurfaceViewStub draws no frame and drops touches meanwhile.
     */
    public static boolean splashG5 = false;
    public static BillingProvider billingProvider;

    private static final int SPLASH_MS = 3000;

    SurfaceViewStub surfaceView;
    public VideoViewStub videoView;
    ImageView splash;
    private FacebookHelper facebookHelper;

    private final Runnable hideSplash = new Runnable() {
        @Override
        public void run() {
            splash.setVisibility(View.GONE);
            splashG5 = false;
        }
    };

    /**
     * Called by the renderer on the GL thread before each frame; the game needs nothing from the
     * Java side here.
     */
    public static void onDraw() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        exit = false;

        // The game area is the whole screen; touches outside it go to the view's default.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        SurfaceViewStub.mWidth = metrics.widthPixels;
        SurfaceViewStub.mHeight = metrics.heightPixels;
        SurfaceViewStub.lastPress = System.currentTimeMillis();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout layout = new FrameLayout(this);
        videoView = new VideoViewStub(this);
        surfaceView = new SurfaceViewStub(this);
        splash = new ImageView(this);
        splash.setScaleType(ImageView.ScaleType.FIT_XY);
        layout.addView(videoView);
        layout.addView(surfaceView);
        layout.addView(splash);
        setContentView(layout);

        MusicPlayer.createMusicPlayer();
        SoundManager.currentLocale = Locale.getDefault().getLanguage();
        MusicPlayer.soundManager.init();
        facebookHelper = new FacebookHelper(this, getPreferences(MODE_PRIVATE), savedInstanceState);
        billingProvider = MarketUtils.createBillingProvider();

        showSplash(ResPack.getDrawableSplashG5());
    }

    public void showSplash1C() {
        showSplash(ResPack.getDrawableSplash1cwireless());
    }

    /**
     * Shows the splash over the game; it leaves by itself after SPLASH_MS.
     */
    private void showSplash(int drawable) {
        splashG5 = true;
        splash.setImageResource(drawable);
        splash.setVisibility(View.VISIBLE);
        splash.removeCallbacks(hideSplash);
        splash.postDelayed(hideSplash, SPLASH_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        surfaceView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        surfaceView.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SurfaceViewStub.appFocused = hasFocus;
        synchronized (SurfaceViewStub.LockObject) {
            SurfaceViewStub.updateView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billingProvider.onActivityResult(requestCode, resultCode, data)) {
            facebookHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        exit = true;
        billingProvider.destroy();
        MusicPlayer.releaseMusicPlayer();
        super.onDestroy();
    }
}
