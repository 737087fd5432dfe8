/*
 * Draws up to four lines of replay status text at the top-left, 10 pixels apart: camera mode,
 * nearby camera key, touch-edit state in green or red, and playback speed. Nothing is drawn while
 * the visuals panel is open, when the graphics object is null, when speed display is off, or when
 * the screen size is not yet known. Empty camera lines are skipped so the lines below move up.
 */
package com.solsatra.flashbackandroid;

public final class AndroidCameraTimelineOverlay {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GREEN = 0xFF55FF55;
    private static final int RED = 0xFFFF5555;
    private AndroidCameraTimelineOverlay() {}

    public static void draw(Object g) {
        try {
            if (AndroidVisualsCompat.open || g == null || !AndroidSpeedDisplayCompat.shouldShow()) return;
            if (AndroidCompat.width <= 0 || AndroidCompat.height <= 0) return;

            int x = 5;
            int y = 5;
            String mode = AndroidCameraStatusCompat.currentModeLine();
            if (mode != null && !mode.isEmpty()) { AndroidCompat.draw(g, mode, x, y, WHITE); y += 10; }
            String keys = AndroidCameraStatusCompat.cameraKeyLine();
            if (keys != null && !keys.isEmpty()) { AndroidCompat.draw(g, keys, x, y, WHITE); y += 10; }
            AndroidCompat.draw(g, AndroidCompat.touchEdit ? "TOUCH: ON" : "TOUCH: OFF", x, y, AndroidCompat.touchEdit ? GREEN : RED); y += 10;
            AndroidCompat.draw(g, "SPEED " + AndroidSpeedDisplayCompat.currentSpeedText(), x, y, WHITE);
        } catch (Throwable t) {
            // Only the root cause is logged, and a failure while logging is swallowed so drawing
            // never throws.
            try { AndroidCompat.log("Camera timeline text failed: " + AndroidCompat.root(t)); } catch (Throwable ignored) {}
        }
    }
}
