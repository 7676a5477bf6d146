/*
 * A repeating timer built on a Handler. start posts one Runnable after the delay, and each run
 * calls the listener and then reposts itself at the interval until stop removes it.
 */
package com.tencent.liteav.basic.util;

import android.os.Handler;
import android.os.Looper;

/** Calls its listener on the given Looper after a delay, then at each interval until stopped. */
public class TimeoutTimer {
    public interface TimeoutListener {
        void onTimeout();
    }

    private final Handler handler;
    private final TimeoutListener listener;
    private int interval;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            listener.onTimeout();
            handler.postDelayed(this, interval);
        }
    };

    public TimeoutTimer(Looper looper, TimeoutListener listener) {
        this.handler = new Handler(looper);
        this.listener = listener;
    }

    public void start(int delay, int interval) {
        // Any pending tick is cancelled first, so a second start replaces the schedule instead of
        // running two.
        stop();
        this.interval = interval;
        handler.postDelayed(tick, delay);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
