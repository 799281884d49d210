/*
 * Repeats a task on the main thread: the caller sets running and posts runnable to start, and
 * clears running to stop.
 */
package com.talveno.urlwabil;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every interval ms on the main thread while running is set. */
final class BlinkHandler {
    final Handler handler = new Handler(Looper.getMainLooper());
    int interval = 500;
    boolean running;
    final Runnable runnable;

    BlinkHandler(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Checked after each run, so clearing running stops the loop after at most one
                // more run; interval is read on each repost, so a change applies from the next
                // delay.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
