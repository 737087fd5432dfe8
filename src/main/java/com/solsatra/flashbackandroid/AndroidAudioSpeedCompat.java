/*
 * Render-speed audio hooks: the per-tick hook does nothing, while finish hands off to the pitch
 * policy's reset.
 */
package com.solsatra.flashbackandroid;

public final class AndroidAudioSpeedCompat {
    private AndroidAudioSpeedCompat() {}

    public static void tick() {
        // Intentionally does nothing.
    }

    public static void finish() {
        AndroidAudioPitchPolicy.reset();
    }

    private static final class SourcePitch {
        float base;
        float applied;

        SourcePitch(float base, float applied) {
            this.base = base;
            this.applied = applied;
        }
    }

    private record Node(Object value, int depth) {}
}
