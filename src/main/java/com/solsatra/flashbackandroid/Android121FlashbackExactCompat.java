/*
 * Reads the Flashback editor state by reflection for two jobs: stepping the replay to the
 * neighbouring camera keyframe, and fetching the editor's audio camera with the recorded player as
 * its source. Navigation holds the editor's read lock only while it scans keyframe tracks. It
 * releases the lock in a finally block and makes the jump afterwards, outside the lock. The audio
 * lookup swaps the editor's audioSourceEntity for the player's UUID, reads the camera and restores
 * the old value in a finally block. Two volatile flags stop the success and failure log lines from
 * repeating on every call.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

public final class Android121FlashbackExactCompat {
    private Android121FlashbackExactCompat() {}

    private static volatile boolean farAudioLogged;
    private static volatile boolean farAudioFailureLogged;

    /**
     * Uses the first enabled camera track, or else the first disabled non-empty one, and takes the
     * key strictly after or before the current tick, wrapping at the ends. Example: keys 20, 100
     * and 300 at tick 100 give 300 forward and 20 backward. At tick 300, forward wraps to 20.
     */
    public static void navigateCameraKeyframe(boolean forward) {
        Object editor = AndroidCompat.editor();
        if (editor == null) { AndroidCompat.msg("No Flashback editor state"); return; }
        // acquired records whether release must be called, and read keeps the value from
        // acquireRead so it can be handed back to release.
        long read = 0; boolean acquired = false;
        Integer target = null;
        try {
            read = ((Number) editor.getClass().getMethod("acquireRead").invoke(editor)).longValue(); acquired = true;
            Object scene = editor.getClass().getMethod("getCurrentScene", long.class).invoke(editor, read);
            if (scene == null) return;
            Object camera = Class.forName("com.moulberry.flashback.keyframe.types.CameraKeyframeType").getField("INSTANCE").get(null);
            @SuppressWarnings("unchecked") List<Object> tracks = (List<Object>) scene.getClass().getField("keyframeTracks").get(scene);
            TreeMap<Integer,Object> selected = null, fallback = null;
            for (Object track : tracks) {
                if (track == null) continue;
                Object type = track.getClass().getField("keyframeType").get(track);
                // Compares by identity first, then by equals, so an equal but distinct type
                // instance still counts as the camera type.
                if (type != camera && !camera.equals(type)) continue;
                // Skips tracks whose keyframesByTick is null, is not a TreeMap, or is empty.
                if (!(track.getClass().getField("keyframesByTick").get(track) instanceof TreeMap<?,?> map) || map.isEmpty()) continue;
                @SuppressWarnings("unchecked") TreeMap<Integer,Object> keyframes = (TreeMap<Integer,Object>) map;
                boolean enabled = true;
                // A track without a readable enabled field is treated as enabled.
                try { enabled = track.getClass().getField("enabled").getBoolean(track); } catch (Throwable ignored) {}
                if (enabled) { selected = keyframes; break; }
                if (fallback == null) fallback = keyframes;
            }
            selected = selected != null ? selected : fallback;
            if (selected == null || selected.isEmpty()) { AndroidCompat.msg("No camera keyframes"); return; }
            int tick = AndroidCompat.currentTick();
            target = forward ? selected.higherKey(tick) : selected.lowerKey(tick);
            if (target == null) target = forward ? selected.firstKey() : selected.lastKey();
        } catch (Throwable error) {
            AndroidCompat.log("1.21 camera navigation failed: " + AndroidCompat.root(error));
        } finally {
            // Runs on every exit after acquiring, including the early returns for a null scene or
            // no keyframes, so the lock is never left held.
            if (acquired) try { editor.getClass().getMethod("release", long.class).invoke(editor, read); } catch (Throwable ignored) {}
        }
        // Any failure above leaves target null, so nothing moves and only the log line appears.
        if (target != null) {
            AndroidCameraNavigationCompat.navigateToCameraTick(target);
            // The tick is divided by 20.0 before formatting, so tick 300 is reported as 15.0.
            AndroidCompat.msg((forward ? "Next" : "Previous") + " camera keyframe: " + AndroidCompat.format(target / 20.0));
        }
    }

    /**
     * Returns null when there is no editor, no resolved target, a target without a UUID, or any
     * reflective failure. Otherwise it returns whatever getAudioCamera gives while the target's
     * UUID is the audio source.
     */
    public static Object distantAudioCamera(Object editor) {
        if (editor == null) return null;
        try {
            // getDeclaredMethod with setAccessible reaches the non-public static helpers of
            // AndroidCameraModeCompat.
            Method resolve = AndroidCameraModeCompat.class.getDeclaredMethod("resolveTarget");
            resolve.setAccessible(true); Object target = resolve.invoke(null);
            if (target == null) return null;
            Method uuid = AndroidCameraModeCompat.class.getDeclaredMethod("entityUuid", Object.class);
            uuid.setAccessible(true); if (!(uuid.invoke(null, target) instanceof UUID id)) return null;
            Field source = editor.getClass().getField("audioSourceEntity");
            Object previous = source.get(editor);
            // Temporarily point the audio source at the recorded player to obtain its camera.
            try {
                // The previous source is written back in the finally block even when
                // getAudioCamera throws, so the editor's setting is not left changed.
                source.set(editor, id); Object camera = editor.getClass().getMethod("getAudioCamera").invoke(editor);
                if (camera != null && !farAudioLogged) { farAudioLogged = true; farAudioFailureLogged = false; AndroidCompat.log("1.21 Distant Audio using Flashback 0.39.10 native player audio camera " + id); }
                return camera;
            }
            finally { source.set(editor, previous); }
        } catch (Throwable error) {
            // Logged once per failure streak. A first logged success clears this flag, so one
            // later failure is reported again.
            if (!farAudioFailureLogged) { farAudioFailureLogged = true; AndroidCompat.log("1.21 native Distant Audio camera failed: " + AndroidCompat.root(error)); }
            return null;
        }
    }
}
