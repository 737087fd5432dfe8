/*
 * Reports whether the `menuOpen` static flag in `AndroidElementTimelineCompat` is set, reading it
 * through a reflected `Field` that is looked up once and cached.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;

public final class ElementMenuRenderGuard {
    private static volatile Field menuOpenField;
    /**
     * Set before the lookup runs, so a failed lookup is never retried and every later call returns
     * false.
     */
    private static volatile boolean lookupAttempted;

    private ElementMenuRenderGuard() {}

    public static boolean isElementMenuOpen() {
        try {
            Field field = menuOpenField;
            // Both fields are volatile, so once the `Field` is cached, callers skip the lock
            // entirely.
            if (field == null && !lookupAttempted) {
                synchronized (ElementMenuRenderGuard.class) {
                    field = menuOpenField;
                    if (field == null && !lookupAttempted) {
                        lookupAttempted = true;
                        field = AndroidElementTimelineCompat.class.getDeclaredField("menuOpen");
                        field.setAccessible(true);
                        menuOpenField = field;
                    }
                }
            }
            // A null field or a read error yields false, so a lookup problem never blocks drawing.
            return field != null && field.getBoolean(null);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
