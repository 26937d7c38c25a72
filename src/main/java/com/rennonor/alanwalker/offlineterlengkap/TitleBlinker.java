/*
 * Repeats a caller's Runnable on the main looper until stopped, by having loop run the tick and
 * then post itself again INTERVAL_MILLIS later. running keeps start from posting a second loop,
 * which would double the tick rate; stop clears it and removes the pending post.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start and stop; the player screens use it
 * to blink the elapsed time while paused.
 */
public class TitleBlinker {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public TitleBlinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing when already started. */
    public void start() {
        if (!running) {
            running = true;
            // The first tick runs at the next pass of the main looper, not after a full interval.
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
