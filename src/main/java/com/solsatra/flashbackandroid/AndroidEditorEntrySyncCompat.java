/*
 * Syncs the editor camera to tick 0 once per replay, and only when the replay is entered at its
 * start. tickAfterCompat runs the general compat tick first and then this sync. Each sync tick
 * waits until the world and player fields are populated for 12 consecutive ticks. It then looks
 * for a camera keyframe at tick 0 and, if one exists, navigates there, applies the mode fix and
 * clears the preview. The static fields carry this progress across ticks, and they are reset when
 * the replay is left or replaced by a different replay object.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public final class AndroidEditorEntrySyncCompat {
    /**
     * Identity of the replay last seen, compared by reference; a different replay object restarts
     * the per-replay state.
     */
    private static Object lastReplay;
    /**
     * Set once the decision for the current replay is made, whether or not navigation happened; it
     * blocks all further work until the replay changes or is left.
     */
    private static boolean handled;
    /**
     * Counts consecutive world-ready ticks and is cleared by any not-ready tick, so the wait must
     * be uninterrupted.
     */
    private static int readyTicks;

    private AndroidEditorEntrySyncCompat() {}

    public static void tickAfterCompat(Object mc) {
        AndroidCompat.tick(mc);
        try {
            tick();
        } catch (Throwable t) {
            // Exceptions leave handled false, so the whole check is retried on the next tick.
            AndroidCompat.log("Replay entry camera sync pending: " + AndroidCompat.root(t));
        }
    }

    private static void tick() throws Exception {
        if (!AndroidCompat.inReplay()) {
            lastReplay = null;
            handled = false;
            readyTicks = 0;
            return;
        }

        Object replay = AndroidCompat.replay();
        if (replay == null) return;
        if (replay != lastReplay) {
            lastReplay = replay;
            handled = false;
            readyTicks = 0;
        }
        if (handled) return;

        // Only sync when the replay is entered at its start.
        // If there is no 00:00 camera key, leave navigation alone.
        if (AndroidCompat.currentTick() > 1) {
            // A replay entered past tick 1 is marked handled at once and is never synced later,
            // even if scrubbed back to the start.
            handled = true;
            return;
        }

        Object editor = AndroidCompat.editor();
        if (editor == null) return;
        if (!worldReady(AndroidCompat.minecraft())) {
            readyTicks = 0;
            return;
        }

        readyTicks++;
        // The 12th consecutive ready tick is the first one that gets past this check.
        if (readyTicks < 12) return;
        if (!hasCameraKeyAtZero(editor)) {
            handled = true;
            return;
        }

        // Navigation, the mode fix and clearing the preview all target tick 0, in this order.
        AndroidCameraNavigationCompat.navigateToCameraTick(0);
        AndroidCameraNavigationModeFix.afterNavigate(0);
        AndroidCameraNavigationCompat.clearPreview();
        handled = true;
        AndroidCompat.log("Replay entry applied Camera key/mode at 00:00 after world-ready delay");
    }

    /**
     * A group of names counts only if one of its fields exists on the object's class chain; if
     * none exists, that requirement is skipped. Readiness needs a non-null value for each group
     * that was found.
     */
    private static boolean worldReady(Object mc) {
        if (mc == null) return false;
        Object level = null;
        Object player = null;
        boolean sawLevel = false;
        boolean sawPlayer = false;

        // Names are tried in order and the loop stops at the first non-null value.
        for (String name : new String[]{"field_1687", "level", "world"}) {
            Field f = findField(mc.getClass(), name);
            if (f == null) continue;
            sawLevel = true;
            try { f.setAccessible(true); level = f.get(mc); } catch (Throwable ignored) {}
            if (level != null) break;
        }
        for (String name : new String[]{"field_1724", "player"}) {
            Field f = findField(mc.getClass(), name);
            if (f == null) continue;
            sawPlayer = true;
            try { f.setAccessible(true); player = f.get(mc); } catch (Throwable ignored) {}
            if (player != null) break;
        }
        return (!sawLevel || level != null) && (!sawPlayer || player != null);
    }

    /**
     * Holds a read ticket while reading the current scene and uses the private helpers of
     * AndroidEditor26Compat through reflection. It returns true if any camera track's keyframe map
     * contains the boxed Integer key 0, and false for a null scene.
     */
    private static boolean hasCameraKeyAtZero(Object editor) throws Exception {
        long ticket = 0L;
        boolean locked = false;
        try {
            Method acquire = editor.getClass().getMethod("acquireRead");
            ticket = ((Number) acquire.invoke(editor)).longValue();
            locked = true;
            Method currentScene = editor.getClass().getMethod("getCurrentScene", long.class);
            Object scene = currentScene.invoke(editor, ticket);
            if (scene == null) return false;
            Method cameraTypeMethod = AndroidEditor26Compat.class.getDeclaredMethod("cameraType");
            cameraTypeMethod.setAccessible(true);
            Object cameraType = cameraTypeMethod.invoke(null);
            Method tracksMethod = AndroidEditor26Compat.class.getDeclaredMethod("tracks", Object.class);
            tracksMethod.setAccessible(true);
            List<?> tracks = (List<?>) tracksMethod.invoke(null, scene);
            Method isCameraTrack = AndroidEditor26Compat.class.getDeclaredMethod("isCameraTrack", Object.class, Object.class);
            isCameraTrack.setAccessible(true);
            for (Object track : tracks) {
                // A track whose keyframe field is missing or is not a Map is skipped.
                if (Boolean.TRUE.equals(isCameraTrack.invoke(null, track, cameraType))
                        && fieldValue(track, "keyframesByTick", "keyframes") instanceof Map<?, ?> map
                        && map.containsKey(0)) return true;
            }
            return false;
        } finally {
            // locked is set only after acquire succeeded, so release is never called with an
            // unacquired ticket.
            if (locked) {
                try { editor.getClass().getMethod("release", long.class).invoke(editor, ticket); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * The first name that matches a field wins, even if that field holds null; null is returned
     * when no name matches.
     */
    private static Object fieldValue(Object owner, String... names) throws Exception {
        for (String name : names) {
            Field f = findField(owner.getClass(), name);
            if (f != null) { f.setAccessible(true); return f.get(owner); }
        }
        return null;
    }

    /**
     * Walks up the superclass chain, so inherited private fields are also found; returns null once
     * it passes the top of the hierarchy.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try { return current.getDeclaredField(name); }
            catch (NoSuchFieldException ignored) { current = current.getSuperclass(); }
        }
        return null;
    }
}
