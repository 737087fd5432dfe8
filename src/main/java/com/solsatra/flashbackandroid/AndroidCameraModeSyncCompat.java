/*
 * Reconciles the camera-mode map held in the KEYS field of AndroidCameraModeCompat with the ticks
 * of the scene's camera keyframe track. Each camera keyframe ends up with a mode, and no mode
 * stays at a tick that has no keyframe. The three public hooks all lead into one synchronized sync
 * routine; beforeRender first lets the session class clear the preview and log the session. The
 * routine reads ticks under the editor's read handle, drops orphaned entries and fills gaps by
 * carrying the previous mode forward, using FREE before any. It saves only when something changed
 * and logs a per-camera summary.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;

/** Keeps the saved camera/free section graph aligned with the real CAMERA keys. */
public final class AndroidCameraModeSyncCompat {
    private AndroidCameraModeSyncCompat() {}

    public static void afterCameraAdded() {
        syncToCameraKeys("camera-added");
    }

    public static void afterCameraDeleted() {
        syncToCameraKeys("camera-deleted");
    }

    public static void beforeRender() {
        AndroidCameraSessionCompat.beforeRender();
        syncToCameraKeys("pre-render");
    }

    /**
     * Does nothing outside replay or when there are no camera keyframes, so an empty track never
     * wipes the saved modes. It is synchronized so two hooks cannot edit KEYS at once, and any
     * failure is logged rather than thrown.
     */
    private static synchronized void syncToCameraKeys(String reason) {
        if (!AndroidCompat.inReplay()) return;
        try {
            TreeSet<Integer> cameraTicks = readCameraTicks();
            if (cameraTicks.isEmpty()) return;
            Class<?> c = AndroidCameraModeCompat.class;
            // Private members of AndroidCameraModeCompat are reached by reflection. ensureSession
            // is called before KEYS is read, and the cast below takes KEYS as a map from tick to
            // mode.
            Method ensure = c.getDeclaredMethod("ensureSession");
            ensure.setAccessible(true);
            ensure.invoke(null);
            Field keysF = c.getDeclaredField("KEYS");
            keysF.setAccessible(true);
            Object keysRaw = keysF.get(null);
            // A KEYS value that is not a TreeMap, including null, ends the sync silently.
            if (!(keysRaw instanceof TreeMap<?, ?>)) return;
            TreeMap<Integer, Object> keys = (TreeMap<Integer, Object>) keysRaw;
            int removed = 0;
            // Iterates over a copy of the key set because removing from the live keySet inside
            // this loop would throw ConcurrentModificationException.
            for (Integer saved : new ArrayList<>(keys.keySet())) {
                if (!cameraTicks.contains(saved)) { keys.remove(saved); removed++; }
            }
            Class<?> modeClass = Class.forName("com.solsatra.flashbackandroid.AndroidCameraModeCompat$Mode");
            Object free = Enum.valueOf(modeClass.asSubclass(Enum.class), "FREE");
            Object carry = null;
            int filled = 0;
            // Walks the ticks in ascending order, carrying the last known mode forward. Example:
            // cameras at 0, 40 and 100 with KEYS {40=POV, 200=FOLLOW}. 200 was removed above, 0
            // gets FREE, 40 keeps POV and 100 inherits POV, so filled=2.
            for (Integer t : cameraTicks) {
                Object found = keys.get(t);
                if (found != null) {
                    carry = found;
                } else {
                    if (carry == null) carry = free;
                    keys.put(t, carry);
                    filled++;
                }
            }
            // Persists only when the map changed, so the no-op sync before each render does not
            // rewrite the saved state.
            if (removed != 0 || filled != 0) {
                Method save = c.getDeclaredMethod("save");
                save.setAccessible(true);
                save.invoke(null);
            }
            StringBuilder summary = new StringBuilder();
            for (Integer t : cameraTicks) {
                Object mode = keys.get(t);
                if (summary.length() > 0) summary.append(", ");
                // t / 20.0 shows ticks as seconds, so tick 100 prints as 5.0s. Locale.ROOT keeps
                // the decimal separator a dot.
                summary.append(String.format(Locale.ROOT, "%.1fs=%s", t / 20.0, mode == null ? "FREE" : String.valueOf(mode)));
            }
            AndroidCompat.log("Camera/mode sync " + reason + " cameras=" + cameraTicks.size() + " removedOrphans=" + removed + " filled=" + filled + " [" + summary + "]");
        } catch (Throwable t) {
            AndroidCompat.log("Camera/mode sync failed " + reason + ": " + AndroidCompat.root(t));
        }
    }

    /**
     * Collects the keyframe ticks of the first track whose type's simple class name contains
     * CameraKeyframeType. It returns an empty set when there is no editor, no scene or no such
     * track.
     */
    private static TreeSet<Integer> readCameraTicks() throws Exception {
        TreeSet<Integer> ticks = new TreeSet<>();
        Object ed = AndroidCompat.editor();
        if (ed == null) return ticks;
        boolean locked = false;
        long handle = 0L;
        try {
            // The handle from acquireRead must be passed back to release. locked records that it
            // was obtained, so the finally block releases only a handle that is held.
            handle = ((Number) ed.getClass().getMethod("acquireRead").invoke(ed)).longValue();
            locked = true;
            Object scene = ed.getClass().getMethod("getCurrentScene", long.class).invoke(ed, handle);
            if (scene == null) return ticks;
            List<?> tracks = (List<?>) scene.getClass().getField("keyframeTracks").get(scene);
            for (Object tr : tracks) {
                Object typeObj = tr.getClass().getField("keyframeType").get(tr);
                if (typeObj == null || !typeObj.getClass().getSimpleName().contains("CameraKeyframeType")) continue;
                Object byTick = tr.getClass().getField("keyframesByTick").get(tr);
                if (byTick instanceof TreeMap<?, ?>) {
                    for (Object tick : ((TreeMap<?, ?>) byTick).keySet()) if (tick instanceof Integer) ticks.add((Integer) tick);
                }
                // Stops after the first camera track, whether or not its keyframe map was a
                // TreeMap.
                break;
            }
        } finally {
            if (locked) try { ed.getClass().getMethod("release", long.class).invoke(ed, handle); } catch (Throwable ignored) {}
        }
        return ticks;
    }
}
