/*
 * Reposts itself on a Handler of the constructing thread every 500 ms while running is true. start
 * clears any pending post before scheduling, and stop clears both the flag and the queue.
 */
package com.ixritia.maha;

import android.os.Handler;

/**
 * Runs a Runnable again and again, every half second, between start() and stop(). It must be
 * built on the main thread, where the runs happen.
 */
final class ProgressTicker implements Runnable {
    /**
     * Delay between runs in milliseconds, giving two runs per second.
     */
    private static final long INTERVAL_MILLIS = 500;

    /**
     * A Handler made with new Handler() uses the constructing thread's Looper, so every run
     * happens on that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable task;
    private boolean running;

    ProgressTicker(Runnable task) {
        this.task = task;
    }

    /**
     * The first run comes one interval after start. Starting a running ticker starts it over.
     */
    final void start() {
        handler.removeCallbacks(this);
        running = true;
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    final void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public final void run() {
        // If the task calls stop during its run, this run still posts once more; the flag makes
        // that next run do nothing, which ends the chain.
        if (running) {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }
}
