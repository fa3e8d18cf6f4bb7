/*
 * start posts the loop once with a 500 ms delay. The loop runs the tick and then posts itself
 * again, so ticks continue until stop removes the pending loop. The handler is created on the
 * first start and reused after that.
 */
package net.calsazo.AlHussaryMujawed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main looper while started.
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Runnable tick;
    private Handler handler;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // A second start while running is ignored, so at most one loop is ever posted.
        if (running)
            return;
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
        running = true;
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        if (handler != null)
            handler.removeCallbacks(loop);
    }
}
