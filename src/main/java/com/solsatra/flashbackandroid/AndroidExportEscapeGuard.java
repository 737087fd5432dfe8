package com.solsatra.flashbackandroid;

/**
 * Optionally swallows Escape key events until the key is released, except while exporting.
 */
public final class AndroidExportEscapeGuard {
    private static final int KEY_ESCAPE = 256;
    private static final int RELEASE = 0;

    private static volatile boolean swallowEscapeUntilRelease;

    private AndroidExportEscapeGuard() {}

    /** Returns whether this key event should be swallowed. */
    public static boolean shouldConsume(int key, int action) {
        if (key != KEY_ESCAPE) return false;
        if (isExporting()) {
            // Escape during an export is never swallowed.
            swallowEscapeUntilRelease = false;
            return false;
        }
        // While the flag is set, presses and repeats are swallowed. The release event (action 0)
        // passes through and clears the flag.
        if (swallowEscapeUntilRelease) {
            if (action == RELEASE) {
                swallowEscapeUntilRelease = false;
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Any reflection failure counts as not exporting.
     */
    private static boolean isExporting() {
        try {
            Class<?> flashback = Class.forName("com.moulberry.flashback.Flashback");
            Object value = flashback.getMethod("isExporting").invoke(null);
            return value instanceof Boolean exporting && exporting;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
