package com.g5e.pilotbr2;

import android.content.Context;
import android.widget.VideoView;

/**
 * Video view that pauses and resumes with the game: doResume restarts only a video that doPause
 * stopped.
 */
public class VideoViewStub extends VideoView {

    private boolean pausedByApp = false;

    public VideoViewStub(Context context) {
        super(context);
    }

    public void doPause() {
        if (isPlaying()) {
            pausedByApp = true;
            pause();
        }
    }

    public void doResume() {
        if (pausedByApp) {
            pausedByApp = false;
            start();
        }
    }
}
