/*
 * Drops render presses that arrive while a dispatch is running or within 1.5 seconds of the last
 * accepted one; synchronized makes the check and update atomic.
 */
package com.solsatra.flashbackandroid;

/** Prevents duplicate render jobs from one button tap. */
public final class AndroidRenderDispatchGuard {
    private static long lastRenderRequestNanos;
    private static boolean dispatching;

    private AndroidRenderDispatchGuard() {}

    public static synchronized void quickRenderMp4Once() {
        long now = System.nanoTime();
        if (dispatching || lastRenderRequestNanos != 0L && now - lastRenderRequestNanos < 1_500_000_000L) {
            AndroidCompat.log("Duplicate render press ignored");
            return;
        }
        // The timestamp is recorded before the render call, so even a failed attempt starts the
        // 1.5 second window.
        lastRenderRequestNanos = now;
        dispatching = true;
        try {
            AndroidCompat.quickRenderMp4();
        } finally {
            dispatching = false;
        }
    }
}
