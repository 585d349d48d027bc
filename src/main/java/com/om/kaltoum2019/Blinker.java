/*
 * Repeats an action on the message loop of the thread that created it: each run of blinkRunnable
 * calls the action, then posts itself again interval milliseconds later while running is true.
 */
package com.om.kaltoum2019;

import android.os.Handler;

/**
 * Runs an action every interval while running is set. The owner starts it by posting
 * blinkRunnable and stops it by removing the callback and clearing running.
 */
final class Blinker {
    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;
    final Runnable blinkRunnable;

    Blinker(final Runnable action) {
        this.blinkRunnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Checked after the action, so clearing running ends the loop at the next run even
                // if the callback was not removed.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
