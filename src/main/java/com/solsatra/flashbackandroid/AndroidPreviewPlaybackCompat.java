/*
 * Sets the preview replay's tick rate to 20 ticks per second times the selected speed, with the
 * speed clamped to between 0.125 and 8.
 */
package com.solsatra.flashbackandroid;

import java.util.Locale;

public final class AndroidPreviewPlaybackCompat {
    private AndroidPreviewPlaybackCompat() {}

    static void applySelectedSpeed() {
        try {
            Object replay = AndroidCompat.replay();
            if (replay == null) return;
            // Example: a speed of 10 clamps to 8, giving 160 ticks/s, while 0.5 gives 10 ticks/s.
            double selected = Math.max(0.125d, Math.min(8.0d, AndroidCompat.speed));
            replay.getClass().getMethod("setDesiredTickRate", float.class, boolean.class).invoke(replay, (float)(20.0d * selected), Boolean.TRUE);
            AndroidCompat.log(String.format(Locale.ROOT, "Preview playback using selected render speed %.3gx", selected));
        } catch (Throwable t) {
            AndroidCompat.log("Preview playback speed apply failed: " + t);
        }
    }
}
