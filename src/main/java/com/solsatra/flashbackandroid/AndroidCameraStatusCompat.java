/*
 * Builds two HUD text lines about the replay camera: the camera mode in force at the current tick
 * with its transition style, and the position of a camera keyframe near the current tick. Camera
 * keyframe ticks are read by reflection from the editor's current scene while a read handle is
 * held. They are cached in a sorted list, together with the identity hash of the editor they came
 * from. The cache is rebuilt when that identity changes or on an editor action, and cleared
 * whenever shouldShow finds the HUD off or no replay running. Mode data comes reflectively from
 * private static state of AndroidCameraModeCompat, and failures fall back to default text.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class AndroidCameraStatusCompat {
    /**
     * Ascending camera keyframe ticks; the list also serves as the lock for initialized and
     * editorIdentity.
     */
    private static final List<Integer> CAMERA_TICKS = new ArrayList<>();
    private static boolean initialized;
    /**
     * Identity hash of the editor the cached ticks were read from, or 0 once cleared.
     */
    private static int editorIdentity;
    private AndroidCameraStatusCompat() {}

    /**
     * Hiding also resets the cache, so the next visible call reloads keys from scratch.
     */
    public static boolean shouldShow() {
        if (AndroidCompat.hud && AndroidCompat.inReplay()) return true;
        synchronized (CAMERA_TICKS) {
            CAMERA_TICKS.clear();
            initialized = false;
            editorIdentity = 0;
        }
        return false;
    }

    /**
     * Reloads even when the editor identity is unchanged, so keyframe edits show up at once.
     */
    public static void onEditorAction() {
        if (!AndroidCompat.inReplay()) return;
        refreshCameraKeys();
    }

    public static String currentModeLine() {
        if (!shouldShow()) return "";
        try {
            TreeMap<Integer, ?> modes = modeKeys();
            int tick = AndroidCompat.currentTick();
            // The latest mode key at or before the tick wins; with keys at 0 and 200 and tick 150,
            // the mode at 0 applies, and with no earlier key the text is FREE.
            Map.Entry<Integer, ?> entry = modes.floorEntry(tick);
            Object mode = entry == null ? null : entry.getValue();
            String text = mode == null ? "FREE" : enumName(mode);
            return "CAM " + text + " | " + (smoothTransitions() ? "SMOOTH" : "CUT");
        } catch (Throwable ignored) {
            return "CAM FREE";
        }
    }

    public static String cameraKeyLine() {
        if (!shouldShow()) return "";
        ensureInitializedOnce();
        List<Integer> ticks;
        synchronized (CAMERA_TICKS) {
            if (CAMERA_TICKS.isEmpty()) return "NO CAM KEYS";
            // Copied so the search below runs without holding the lock.
            ticks = new ArrayList<>(CAMERA_TICKS);
        }
        // Returns an empty line when no key lies within 2 ticks, so the overlay skips it.
        Integer match = exactOrNear(ticks, AndroidCompat.currentTick(), 2);
        if (match == null) return "";
        // One-based position; the ticks are map keys, so indexOf finds the only match.
        int index = ticks.indexOf(match) + 1;
        String mode = modeAtCameraTick(match);
        return "CAM " + index + "/" + ticks.size() + " @ " + time(match) + " | " + mode;
    }

    private static void ensureInitializedOnce() {
        try {
            Object editor = AndroidCompat.editor();
            int id = editor == null ? 0 : System.identityHashCode(editor);
            synchronized (CAMERA_TICKS) {
                if (initialized && id == editorIdentity) return;
            }
            // Runs outside the lock because it makes reflective calls into the editor.
            refreshCameraKeys();
        } catch (Throwable ignored) {
        }
    }

    private static void refreshCameraKeys() {
        Object editor = AndroidCompat.editor(); if (editor == null) return;
        boolean acquired = false; long handle = 0L;
        List<Integer> values = new ArrayList<>();
        try {
            // The handle must be passed back to release; acquired makes sure release is attempted
            // only after a successful acquire.
            handle = ((Number) editor.getClass().getMethod("acquireRead").invoke(editor)).longValue();
            acquired = true;
            Object scene = editor.getClass().getMethod("getCurrentScene", long.class).invoke(editor, handle);
            if (scene != null) {
                List<?> tracks = (List<?>) scene.getClass().getField("keyframeTracks").get(scene);
                // Only the first camera track is read.
                for (Object track : tracks) {
                    Object type = track.getClass().getField("keyframeType").get(track);
                    if (type == null || !type.getClass().getSimpleName().contains("CameraKeyframeType")) continue;
                    Object byTick = track.getClass().getField("keyframesByTick").get(track);
                    // A map of any other type adds no ticks, but the loop still ends at this
                    // track.
                    if (byTick instanceof TreeMap<?, ?> raw) {
                        for (Object key : raw.keySet()) {
                            if (key instanceof Integer tick) values.add(tick);
                        }
                    }
                    break;
                }
            }
        } catch (Throwable ignored) {
            // On failure the cache stays as it was and initialized stays unset if it was never
            // set, so the next cameraKeyLine call retries; the finally block still releases.
            return;
        } finally {
            if (acquired) {
                try { editor.getClass().getMethod("release", long.class).invoke(editor, handle); } catch (Throwable ignored) {}
            }
        }
        Collections.sort(values);
        synchronized (CAMERA_TICKS) {
            CAMERA_TICKS.clear();
            CAMERA_TICKS.addAll(values);
            initialized = true;
            editorIdentity = System.identityHashCode(editor);
        }
    }

    /**
     * An exact mode key gives its plain name, otherwise the latest earlier key is marked
     * inherited; a camera key at 150 with a mode key only at 100 gives the name of the mode at 100
     * plus " (inherited)".
     */
    private static String modeAtCameraTick(int tick) {
        try {
            TreeMap<Integer, ?> modes = modeKeys();
            Object exact = modes.get(tick);
            if (exact != null) return enumName(exact);
            Map.Entry<Integer, ?> entry = modes.floorEntry(tick);
            if (entry != null && entry.getValue() != null) return enumName(entry.getValue()) + " (inherited)";
            return "FREE (inherited)";
        } catch (Throwable ignored) {
            return "FREE";
        }
    }

    /**
     * Scans ascending ticks and keeps the smallest distance; only a strictly smaller distance
     * replaces the best, so ties keep the earlier tick. Once a tick past the target is farther
     * than the best, later ticks are only farther. For ticks 100, 198, 205 and target 200, the
     * distances are 100, 2 and 5, the scan stops at 205, and 198 is returned because 2 is within
     * tolerance.
     */
    private static Integer exactOrNear(List<Integer> ticks, int tick, int tolerance) {
        Integer best = null; int bestDelta = Integer.MAX_VALUE;
        for (Integer value : ticks) {
            int delta = Math.abs(value - tick);
            if (delta < bestDelta) {
                bestDelta = delta;
                best = value;
            }
            if (value > tick && delta > bestDelta) break;
        }
        return bestDelta <= tolerance ? best : null;
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<Integer, ?> modeKeys() throws Exception {
        try {
            // ensureSession is invoked first so KEYS matches the current session; if it fails,
            // KEYS is read anyway.
            Method m = AndroidCameraModeCompat.class.getDeclaredMethod("ensureSession");
            m.setAccessible(true);
            m.invoke(null);
        } catch (Throwable ignored) {}
        Field f = AndroidCameraModeCompat.class.getDeclaredField("KEYS");
        f.setAccessible(true);
        Object o = f.get(null);
        // Any non-TreeMap value yields an empty map, which callers render as FREE.
        return o instanceof TreeMap<?, ?> ? (TreeMap<Integer, ?>) o : new TreeMap<>();
    }

    private static boolean smoothTransitions() {
        try {
            Field f = AndroidCameraModeCompat.class.getDeclaredField("smoothTransitions");
            f.setAccessible(true);
            // A missing field or any error reads as false and is shown as CUT.
            return f.getBoolean(null);
        } catch (Throwable ignored) { return false; }
    }

    private static String enumName(Object value) { return value instanceof Enum<?> e ? e.name() : String.valueOf(value).toUpperCase(Locale.ROOT); }
    /**
     * Converts ticks at 20 per second, printing whole seconds without a decimal: 40 gives "2s" and
     * 30 gives "1.5s".
     */
    private static String time(int tick) { double s = tick / 20.0; return Math.abs(s - Math.rint(s)) < 0.0001 ? String.format(Locale.ROOT, "%.0fs", s) : String.format(Locale.ROOT, "%.1fs", s); }
}
