/*
 * Doubles or halves the shared speed within 0.125x..8x, passes 20 ticks per second times that
 * speed to the replay, and shows the new value.
 */
package com.solsatra.flashbackandroid;

import java.util.Locale;

/** Shared replay-speed logic. */
public final class AndroidReplaySpeedCompat {
    private AndroidReplaySpeedCompat() {
    }

    public static void adjustSpeed(boolean faster) {
        double next = faster ? AndroidCompat.speed * 2.0D : AndroidCompat.speed / 2.0D;
        // 8x made faster gives 16, clamped to 8. The stored speed changes even if the reflective
        // update below fails.
        double clamped = Math.max(0.125D, Math.min(8.0D, next));
        AndroidCompat.speed = clamped;
        try {
            Object replay = AndroidCompat.replay();
            if (replay != null) {
                replay.getClass().getMethod("setDesiredTickRate", float.class, boolean.class)
                        .invoke(replay, (float) (20.0D * clamped), true);
            }
        } catch (Throwable throwable) {
            AndroidCompat.log("Replay speed update failed: " + throwable);
        }
        AndroidCompat.msg(String.format(Locale.ROOT, "Replay speed %.3gx", clamped));
    }
}
