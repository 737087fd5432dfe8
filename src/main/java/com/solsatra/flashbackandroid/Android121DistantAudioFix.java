/*
 * Offers an exportClientTick hook whose empty body does nothing.
 */
package com.solsatra.flashbackandroid;

/** No-op. */
public final class Android121DistantAudioFix {
    private Android121DistantAudioFix() {}

    public static void exportClientTick() {}
}
