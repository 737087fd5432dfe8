/*
 * Once per replay, while playback is still at tick 0 or 1, this waits until the client has both a
 * world and a player for REQUIRED_READY_TICKS consecutive ticks. It then navigates to the camera
 * keyframe at tick 0 if one exists. Three static fields carry state between ticks: the replay last
 * seen, whether its entry is handled, and the count of consecutive ready ticks. A tick where the
 * world is not ready, or where anything throws, resets the count so the wait restarts. Leaving
 * replay clears all three fields.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * Late entry guard: applies Camera keyframe navigation/mode only after the
 * replay world has been ready for a number of ticks.
 */
public final class Android121EditorEntrySync {
    private static Object lastReplay;
    private static boolean entryHandled;
    private static int readyTicks;

    private Android121EditorEntrySync() {}

    /** Runs the compat tick, then the entry sync. */
    public static void tickAfterCompat(Object client) {
        AndroidCompat.tick(client);
        tick(client);
    }

    public static void tick() {
        tick(AndroidCompat.minecraft());
    }

    private static void tick(Object client) {
        try {
            if (!AndroidCompat.inReplay()) { reset(); return; }
            Object replay = AndroidCompat.replay();
            if (replay == null) { readyTicks = 0; return; }
            // A different replay object restarts entry handling, so each replay gets its own sync.
            if (replay != lastReplay) { lastReplay = replay; entryHandled = false; readyTicks = 0; }
            if (entryHandled) return;
            // Past tick 1 the entry moment is over, so the replay is marked handled without moving
            // the camera.
            if (AndroidCompat.currentTick() > 1) { entryHandled = true; readyTicks = 0; return; }
            if (!clientWorldReady(client)) { readyTicks = 0; return; }
            // Pre-increment means the editor step first runs on the twelfth consecutive ready
            // tick; counts 1 through 11 return early.
            if (++readyTicks < REQUIRED_READY_TICKS) return;
            Object editor = AndroidCompat.editor();
            // A null editor keeps readyTicks, so the next tick retries immediately at count 13.
            if (editor == null) return;
            if (!hasCameraKeyAt(editor, 0)) { entryHandled = true; readyTicks = 0; return; }
            AndroidCameraNavigationCompat.navigateToCameraTick(0);
            entryHandled = true; readyTicks = 0;
            AndroidCompat.log("1.21 replay entry applied Camera key/mode at 00:00 after world-ready delay");
        } catch (Throwable t) {
            readyTicks = 0;
            AndroidCompat.log("1.21 replay entry camera sync pending: " + AndroidCompat.root(t));
        }
    }

    private static void reset() { lastReplay = null; entryHandled = false; readyTicks = 0; }

    private static final int REQUIRED_READY_TICKS = 12;

    private static boolean clientWorldReady(Object client) {
        if (client == null) return false;
        try {
            Object level = readField(client, "field_1687", "level", "world");
            Object player = readField(client, "field_1724", "player");
            return level != null && player != null;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Names are tried in order and the first declared field found wins even if its value is null.
     * getDeclaredField searches only the runtime class, not its superclasses.
     */
    private static Object readField(Object owner, String... names) throws Exception {
        Class<?> type = owner.getClass();
        for (String name : names) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldException(String.join("/", names));
    }

    private static boolean hasCameraKeyAt(Object editor, int tick) throws Exception {
        boolean locked = false;
        long stamp = 0;
        try {
            // The read stamp is needed by getCurrentScene and by release. locked is set only after
            // acquireRead succeeds, so finally never releases a stamp that was not taken.
            stamp = ((Number) editor.getClass().getMethod("acquireRead").invoke(editor)).longValue();
            locked = true;
            Object scene = editor.getClass().getMethod("getCurrentScene", long.class).invoke(editor, stamp);
            if (scene == null) return false;
            Object tracksValue = scene.getClass().getField("keyframeTracks").get(scene);
            if (!(tracksValue instanceof List<?> tracks)) return false;
            Object cameraType = Class.forName("com.moulberry.flashback.keyframe.types.CameraKeyframeType").getField("INSTANCE").get(null);
            for (Object track : tracks) {
                if (track == null) continue;
                Object type = track.getClass().getField("keyframeType").get(track);
                if (type != cameraType && !cameraType.equals(type)) continue;
                Object keysValue = track.getClass().getField("keyframesByTick").get(track);
                // Only the first camera track is checked. containsKey boxes tick to an Integer.
                return keysValue instanceof Map<?, ?> keys && keys.containsKey(tick);
            }
            return false;
        } finally {
            if (locked) {
                try { editor.getClass().getMethod("release", long.class).invoke(editor, stamp); } catch (Throwable ignored) {}
            }
        }
    }
}
