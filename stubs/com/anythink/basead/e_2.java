/*
 * Stand-in for the AnyThink ad SDK (not served): the impression countdown. a() starts or resumes
 * it, b() pauses it keeping the time left, c() stops it; when the time is up the task runs, once.
 */
package com.anythink.basead;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class e_2 {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private long remaining;
    private long startedAt = -1;
    private boolean done = false;

    public e_2(long delayMillis, Runnable task) {
        this.remaining = delayMillis;
        this.task = () -> {
            startedAt = -1;
            done = true;
            task.run();
        };
    }

    public void a() {
        if (done || startedAt >= 0) {
            return;
        }
        startedAt = SystemClock.uptimeMillis();
        handler.postDelayed(task, Math.max(remaining, 0));
    }

    public void b() {
        if (startedAt >= 0) {
            handler.removeCallbacks(task);
            remaining -= SystemClock.uptimeMillis() - startedAt;
            startedAt = -1;
        }
    }

    public void c() {
        handler.removeCallbacks(task);
        startedAt = -1;
        done = true;
    }
}
