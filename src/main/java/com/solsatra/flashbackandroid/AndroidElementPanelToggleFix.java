/*
 * Debounces the panel toggle: a request within 175 ms of the last accepted one returns the
 * previously applied state, while the first call, or any later one, is accepted and recorded.
 */
package com.solsatra.flashbackandroid;

public final class AndroidElementPanelToggleFix {
    private static final long DUPLICATE_TOUCH_NS = 175_000_000L;
    private static long lastToggleNs;
    private static boolean lastAppliedState = true;

    private AndroidElementPanelToggleFix() {}

    public static synchronized boolean acceptToggle(boolean requestedState) {
        long now = System.nanoTime();
        if (lastToggleNs != 0L && now - lastToggleNs >= 0L && now - lastToggleNs < DUPLICATE_TOUCH_NS) {
            return lastAppliedState;
        }
        lastToggleNs = now;
        lastAppliedState = requestedState;
        return requestedState;
    }
}
