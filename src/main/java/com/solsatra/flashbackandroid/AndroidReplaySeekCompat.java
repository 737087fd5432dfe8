/*
 * Reflection helpers that read and set the replay position and free the mouse on a screen. Each
 * tries a public method first and a field second, and swallows every failure, so the caller gets a
 * default value or no effect.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;

final class AndroidReplaySeekCompat {
    private AndroidReplaySeekCompat() {
    }

    /**
     * Acts only in touch mode during a replay. mouseHandler is looked up first as a public field,
     * inherited ones included, then as a field declared on the screen's own class. If
     * isMouseGrabbed cannot be read, the mouse is taken as grabbed and releaseMouse is still
     * tried.
     */
    static void tickTouchMode(boolean touchMode, boolean inReplay, Object screen) {
        if (!touchMode || !inReplay || screen == null) return;
        try {
            Object handler;
            try {
                handler = screen.getClass().getField("mouseHandler").get(screen);
            } catch (Throwable publicFailure) {
                Field field = screen.getClass().getDeclaredField("mouseHandler");
                field.setAccessible(true);
                handler = field.get(screen);
            }
            if (handler == null) return;
            boolean grabbed = true;
            try {
                Object value = handler.getClass().getMethod("isMouseGrabbed").invoke(handler);
                if (value instanceof Boolean bool) grabbed = bool;
            } catch (Throwable ignored) {
            }
            if (grabbed) handler.getClass().getMethod("releaseMouse").invoke(handler);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Never below 0, and 0 when both getReplayTick and the currentTick field fail.
     */
    static int currentTick(Object replay) {
        if (replay == null) return 0;
        try {
            Object value = replay.getClass().getMethod("getReplayTick").invoke(replay);
            if (value instanceof Number number) return Math.max(0, number.intValue());
        } catch (Throwable ignored) {
        }
        try {
            Field field = replay.getClass().getDeclaredField("currentTick");
            field.setAccessible(true);
            return Math.max(0, field.getInt(replay));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Never below 1, with 1 as the last resort, so callers can divide by the result.
     */
    static int maxTick(Object replay, Object replayTracks) {
        if (replay != null) {
            try {
                Object value = replay.getClass().getMethod("getTotalReplayTicks").invoke(replay);
                if (value instanceof Number number) return Math.max(1, number.intValue());
            } catch (Throwable ignored) {
            }
        }
        if (replayTracks != null) {
            try {
                Object range = replayTracks.getClass().getMethod("getFirstAndLastTicksInTracks").invoke(replayTracks);
                Object value = range.getClass().getMethod("end").invoke(range);
                if (value instanceof Number number) return Math.max(1, number.intValue());
            } catch (Throwable ignored) {
            }
        }
        return 1;
    }

    static void setTick(Object replay, int max, int requested) {
        if (replay == null) return;
        // Clamps into 0..max. A request of -5 gives 0, and 900 with max 600 gives 600.
        int value = Math.max(0, Math.min(Math.max(0, requested), max));
        try {
            replay.getClass().getMethod("goToReplayTick", int.class).invoke(replay, value);
            return;
        } catch (Throwable ignored) {
        }
        // Reached only when goToReplayTick is missing or throws.
        try {
            replay.getClass().getField("jumpToTick").setInt(replay, value);
        } catch (Throwable ignored) {
        }
    }
}
