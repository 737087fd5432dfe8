/*
 * Gives the HUD the replay speed, kept within 0.125x..8x, and a short label for it.
 */
package com.solsatra.flashbackandroid;

import java.util.Locale;

/** Compact replay-speed label for the Android HUD. */
public final class AndroidSpeedDisplayCompat {
    private AndroidSpeedDisplayCompat() {
    }

    public static double currentSpeed() {
        double value = AndroidCompat.speed;
        // NaN, infinities, zero and negatives read as 1x.
        if (!Double.isFinite(value) || value <= 0.0D) value = 1.0D;
        return Math.max(0.125D, Math.min(8.0D, value));
    }

    public static boolean shouldShow() {
        return AndroidCompat.hud && AndroidCompat.inReplay();
    }

    /**
     * Whole speeds print as "2x". Otherwise three decimals lose trailing zeros and a bare point,
     * so 1.0002 becomes "1.000", then "1", then "1x".
     */
    public static String currentSpeedText() {
        double speed = currentSpeed();
        if (Math.abs(speed - Math.rint(speed)) < 0.0001D) {
            return String.format(Locale.ROOT, "%.0fx", speed);
        }
        String text = String.format(Locale.ROOT, "%.3f", speed);
        while (text.endsWith("0")) text = text.substring(0, text.length() - 1);
        if (text.endsWith(".")) text = text.substring(0, text.length() - 1);
        return text + "x";
    }
}
