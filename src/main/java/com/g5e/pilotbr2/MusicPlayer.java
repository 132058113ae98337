/*
 * Background music runs on the one static player, which createMusicPlayer must create before the
 * other calls do anything. Music calls are serialised on musicLock and effect calls on soundLock,
 * and the stop calls take their lock on a new thread so the caller does not wait. Fades step an
 * integer iVolume between 0 and 100 on a daemon Timer. updateVolume turns each step into a
 * logarithmic gain scaled by soundManager.mMusicVolume. onPause and onResume record in mPaused
 * whether the lifecycle stopped the music, so only that music is restarted.
 */
package com.g5e.pilotbr2;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.util.Timer;
import java.util.TimerTask;

// static access to a single MediaPlayer for background music
// (with fade in/out) plus a SoundManager for sound effects
public class MusicPlayer extends MediaPlayer {
    private static final float FLOAT_VOLUME_MAX = 1.0f;
    private static final float FLOAT_VOLUME_MIN = 0.0f;
    private static final int INT_VOLUME_MAX = 100;
    private static final int INT_VOLUME_MIN = 0;

    /**
     * With 100 volume steps, a 1000 ms fade gives a 10 ms tick.
     */
    private static final int FADE_MS = 1000;

    private static final Object musicLock = new Object();
    private static final Object soundLock = new Object();
    
    public static MusicPlayer sPlayer;
    /**
     * Current fade position, kept between INT_VOLUME_MIN and INT_VOLUME_MAX by updateVolume.
     */
    private int iVolume;

    public static SoundManager soundManager;

    /**
     * At most one fade-in and one fade-out timer exist; each is cancelled before a new fade
     * starts.
     */
    private Timer timerFadeOn = null;
    private Timer timerFadeOff = null;

    /**
     * Set only by onPause, so onResume restarts music only if the pause came from there.
     */
    boolean mPaused;

    /**
     * Creates the player and the SoundManager together, and only when sPlayer is null, so repeated
     * calls keep the existing pair.
     */
    public static void createMusicPlayer() {
        if (sPlayer == null) {
            sPlayer = new MusicPlayer();
            soundManager = new SoundManager();
        }
    }

    /**
     * Needs createMusicPlayer to have run first; there is no null check.
     */
    public static void startLevel(int level) {
        soundManager.startLevel(level);
    }

    public static void releaseMusicPlayer() {
        if (sPlayer != null) {
            // Stops and releases the player before the field is cleared, as later calls read it.
            synchronized (musicLock) {
                sPlayer.pause(0);
                sPlayer.release();
            }
            sPlayer = null;
        }
    }

    /**
     * A null file name or a missing SoundManager makes this a no-op.
     */
    public static void staticPlaySound(String aFileName){
        if (soundManager != null && aFileName != null) {
            synchronized (soundLock) {
                soundManager.playSound(aFileName);
            }
        }
    }

    public static void staticSetSoundVolume(float aVolume){
        if (soundManager != null) {
            soundManager.setSoundVolume(aVolume);
        }
    }

    /**
     * Runs on a new thread so the caller is not blocked while a sound is being played under
     * soundLock.
     */
    public static void staticStopSounds() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                synchronized (soundLock) {
                    if (soundManager != null) {
                        soundManager.stopSounds();
                    }
                }
            }
        });
        t.start();
    }

    // *** instance methods ***

    void playMusic(String aFileName, boolean aLooped, boolean fade) {
        // Cancels both fades first so an old fade-out timer cannot reset the new track. The player
        // is reset to idle before setDataSource, and the descriptor is closed once setDataSource
        // has it. The track then fades in over FADE_MS.
        try {
            if (Utils.isNook()) {
                aFileName = aFileName.replace(".mp3", ".ogg");
            }
            doFadeOffEnd();
            doFadeOnEnd();

            AssetFileDescriptor file = ExpansionHelper.getAssetFileDescriptor(aFileName);
            reset();
            setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            file.close();
            prepare();
            setLooping(aLooped);
            seekTo(0);

            play(FADE_MS);
        } catch (Exception e) {
            Utils.error("Failed playMusic: " + aFileName, e);
        }
    }

    /**
     * The stop runs outside musicLock, and playMusic then cancels the fade-out it may have started
     * and resets the player, so the old track is cut rather than faded.
     */
    public static void staticPlayMusic(String aFileName, boolean aLooped) {
        doStaticStopMusicPlayer();

        if (sPlayer != null) {
            synchronized (musicLock) {
                sPlayer.playMusic(aFileName, aLooped, true);
            }
        }
    }
    
    public static void staticStopMusicPlayer() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                synchronized (musicLock) {
                    doStaticStopMusicPlayer();
                }
            }
        });
        t.start();
    }

    /**
     * A playing track fades out over FADE_MS; a stopped one is reset. Any exception is dropped.
     */
    private static void doStaticStopMusicPlayer() {
        try {
            if (sPlayer != null) {
                if (sPlayer.isPlaying()) {
                    sPlayer.pause(sPlayer.isPlaying() ? FADE_MS : 0);
                } else {
                    sPlayer.reset();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the level as the target for later fade steps and applies it at once.
     */
    public static void staticSetMusicVolume(float aVolume) {
        if (sPlayer != null) {
            soundManager.mMusicVolume = aVolume;
            sPlayer.setVolume(aVolume,aVolume);
        }
    }

    public static void onPause() {
        if (sPlayer != null) {
            if (sPlayer.isPlaying()) {
                sPlayer.mPaused = true;
                sPlayer.pause();
            }
            soundManager.pauseSounds();
        }
    }

    public static void onResume() {
        if (sPlayer != null) {
            if (sPlayer.mPaused) {
                sPlayer.mPaused = false;
                sPlayer.start();
            }
            soundManager.resumeSounds();
        }
    }

// -- custom methods to handle 'gradual' pause/play internally --

    public void play(int fadeDuration) {
        // A positive duration starts from silence; a duration of zero or less sets full level and
        // schedules no timer.
        if (fadeDuration > 0) {
            iVolume = INT_VOLUME_MIN;
        } else {
            iVolume = INT_VOLUME_MAX;
        }
        updateVolume(0);

        // Starts only if the player is not already playing, so a track already playing is not
        // restarted.
        if (!sPlayer.isPlaying()) {
            sPlayer.start();
        }
        if (fadeDuration > 0) {
            timerFadeOn = new Timer(true);
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // One step up per tick; at the top, the exact music volume is set and the
                    // timer stops itself.
                    updateVolume(1);
                    if (iVolume >= INT_VOLUME_MAX) {
                        if (isPlaying()) {
                            MusicPlayer.this.setVolume(soundManager.mMusicVolume, soundManager.mMusicVolume);
                        }
                        MusicPlayer.this.doFadeOnEnd();
                    }
                }
            };
            // For example, 1000 / 100 = 10 ms per step; any fade shorter than 100 ms divides to 0
            // and is raised to 1 ms.
            int delay = fadeDuration / (INT_VOLUME_MAX - INT_VOLUME_MIN);
            if (delay == 0) delay = 1;
            timerFadeOn.schedule(timerTask, delay, delay);
        }
    }

    /**
     * The field is also cleared, so a later call finds no timer to cancel.
     */
    private void doFadeOnEnd() {
        if (timerFadeOn != null) {
            timerFadeOn.cancel();
            timerFadeOn.purge();
        }
        timerFadeOn = null;
    }

    private void doFadeOffEnd() {

        if (timerFadeOff != null) {
            timerFadeOff.cancel();
            timerFadeOff.purge();
        }
        timerFadeOff = null;
    }

    /**
     * Stops both fades. A duration of zero or less resets a playing player at once; a positive one
     * starts at full level and steps down one unit per tick until a playing player is reset at
     * zero.
     */
    public void pause(int fadeDuration) {
        doFadeOnEnd();
        doFadeOffEnd();

        if (fadeDuration > 0) {
            iVolume = INT_VOLUME_MAX;
        } else {
            iVolume = INT_VOLUME_MIN;
            if (sPlayer.isPlaying()) {
                sPlayer.reset();
            }
        }
        updateVolume(0);
        if (fadeDuration > 0) {
            timerFadeOff = new Timer(true);
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    updateVolume(-1);
                    if (iVolume <= INT_VOLUME_MIN) {
                        if (sPlayer.isPlaying()) {
                            sPlayer.reset();
                        }
                        MusicPlayer.this.doFadeOffEnd();
                    }
                }
            };
            int delay = fadeDuration / (INT_VOLUME_MAX - INT_VOLUME_MIN);
            if (delay == 0) delay = 1;
            timerFadeOff.schedule(timerTask, delay, delay);
        }
    }

    /**
     * Moves iVolume by change, clamps it to 0..100, and maps it to gain = 1 - ln(100 - v) /
     * ln(100); for example v=0 gives 0, v=50 gives about 0.15 and v=90 gives 0.5.
     */
    private void updateVolume(int change) {
        iVolume = iVolume + change;

        if (iVolume < INT_VOLUME_MIN) {
            iVolume = INT_VOLUME_MIN;
        } else if (iVolume > INT_VOLUME_MAX) {
            iVolume = INT_VOLUME_MAX;
        }

        float fVolume = 1 - (float) Math.log(INT_VOLUME_MAX - iVolume) / (float) Math.log(INT_VOLUME_MAX);

        // At v=100, ln(0) is negative infinity, so the formula gives positive infinity, which is
        // clamped to 1.
        if (fVolume < FLOAT_VOLUME_MIN) {
            fVolume = FLOAT_VOLUME_MIN;
        } else if (fVolume > FLOAT_VOLUME_MAX) {
            fVolume = FLOAT_VOLUME_MAX;
        }
        // The curve value is multiplied by the stored music volume, so fades never go above the
        // level the user set.
        sPlayer.setVolume(fVolume * soundManager.mMusicVolume, fVolume * soundManager.mMusicVolume);
    }

}
