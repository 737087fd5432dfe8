/*
 * Lets a touch in a thin band above the bottom edge scrub the replay. A press inside the band
 * starts a drag and seeks. Later moves seek by x alone, wherever y is, until release clears both
 * this flag and AndroidCompat.drag.
 */
package com.solsatra.flashbackandroid;

/** Touch scrubbing for the fixed bottom timeline lane. */
final class AndroidTimelineTouch26 {
    private static volatile boolean dragging;

    private AndroidTimelineTouch26() {
    }

    static boolean onPress(double x, double y) {
        if (!AndroidCompat.hud || !AndroidCompat.touchEdit) {
            dragging = false;
            return false;
        }
        int width = AndroidCompat.width;
        int height = AndroidCompat.height;
        if (width <= 1 || height <= 1) {
            dragging = false;
            return false;
        }

        // Only touches inside the fixed lane near the bottom edge start a scrub.
        if (y < height - 50.0D || y > height - 31.0D) {
            dragging = false;
            return false;
        }

        dragging = true;
        AndroidCompat.drag = true;
        AndroidCompat.log("Timeline touch drag start x=" + Math.round(x) + " y=" + Math.round(y));
        scrub(x);
        return true;
    }

    static void onMove(double x, double y) {
        if (!dragging || !AndroidCompat.hud || !AndroidCompat.touchEdit) return;
        scrub(x);
    }

    static void onRelease() {
        dragging = false;
        AndroidCompat.drag = false;
    }

    static boolean isDragging() {
        return dragging;
    }

    /**
     * Maps x across the span 18 units in from each edge onto 0..maxTick, clamped at both ends.
     * With width 1000, maxTick 600 and x 509, 491/964 ≈ 0.509 gives tick 306. right stays at least
     * left + 1, so the divisor is never zero or negative.
     */
    private static void scrub(double x) {
        int w = Math.max(1, AndroidCompat.width);
        int maxTick = Math.max(1, AndroidCompat.maxTick());
        double left = 18.0D;
        double right = Math.max(left + 1.0D, w - 18.0D);
        double fraction = Math.max(0.0D, Math.min(1.0D, (x - left) / (right - left)));
        AndroidCompat.setTick((int) Math.round(fraction * maxTick));
    }
}
