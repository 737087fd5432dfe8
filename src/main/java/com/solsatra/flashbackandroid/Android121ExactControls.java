/*
 * Adds and deletes keyframes by reflecting into the editor state from AndroidCompat.editor(), and
 * passes navigation on to Android121FlashbackExactCompat. Each edit takes a stamp from
 * acquireWrite and reads the current scene with it. It records the change either by setKeyframe on
 * an existing camera track or by a history entry pushed to the scene, then calls markDirty. The
 * stamp is released in finally. Follow-up camera-mode and status hooks run only after release and
 * only when the edit succeeded. Deletion reads and clears selection state held in
 * AndroidElementTimelineCompat's private static fields.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * Camera keyframe controls for 1.21.x, working directly on Flashback's editor state.
 */
public final class Android121ExactControls {
    private Android121ExactControls() {}

    /**
     * Any throwable is logged and swallowed, so a navigation failure does not reach the caller.
     */
    public static void navigateCameraKeyframe(boolean forward) {
        try {
            Android121FlashbackExactCompat.navigateCameraKeyframe(forward);
        } catch (Throwable failure) {
            AndroidCompat.log("1.21 exact camera navigation failed: " + AndroidCompat.root(failure));
        }
    }

    /**
     * Builds the camera keyframe with CameraKeyframeType.createDirect on the shared INSTANCE and
     * places it at the current playhead tick.
     */
    public static void addCameraKeyframe() {
        Object editor = AndroidCompat.editor();
        if (editor == null) { AndroidCompat.msg("No Flashback editor state"); return; }
        boolean locked = false; long stamp = 0; boolean changed = false;
        try {
            // The write stamp is needed by getCurrentScene and release. locked is set only after
            // acquireWrite succeeds, so finally does not release a stamp never taken.
            stamp = ((Number) editor.getClass().getMethod("acquireWrite").invoke(editor)).longValue(); locked = true;
            Object scene = editor.getClass().getMethod("getCurrentScene", long.class).invoke(editor, stamp);
            if (scene == null) throw new IllegalStateException("No current editor scene");
            Class<?> cameraTypeClass = Class.forName("com.moulberry.flashback.keyframe.types.CameraKeyframeType");
            Object cameraType = cameraTypeClass.getField("INSTANCE").get(null);
            Object cameraKey = cameraTypeClass.getMethod("createDirect").invoke(cameraType);
            if (cameraKey == null) throw new IllegalStateException("Flashback could not create CameraKeyframe");
            List<Object> tracks = (List<Object>) scene.getClass().getField("keyframeTracks").get(scene);
            // An existing camera track gets the key through setKeyframe. Otherwise a new track is
            // appended at index tracks.size(), for example index 3 when three tracks exist.
            int track = findTrack(tracks, cameraType); int tick = AndroidCompat.currentTick();
            if (track >= 0) {
                Class<?> keyClass = Class.forName("com.moulberry.flashback.keyframe.Keyframe");
                scene.getClass().getMethod("setKeyframe", int.class, int.class, keyClass).invoke(scene, track, tick, cameraKey);
            } else {
                track = tracks.size(); pushNewTrackWithKey(scene, cameraType, track, tick, cameraKey);
            }
            editor.getClass().getMethod("markDirty").invoke(editor); changed = true;
            // tick / 20.0 converts ticks to seconds at 20 ticks per second, so tick 50 shows as
            // 2.5.
            AndroidCompat.msg("Camera keyframe @ " + AndroidCompat.format(tick / 20.0));
            AndroidCompat.log("1.21 exact camera keyframe added tick=" + tick + " track=" + track);
        } catch (Throwable failure) {
            AndroidCompat.log("1.21 exact camera add failed: " + AndroidCompat.root(failure)); AndroidCompat.msg("Camera keyframe add failed");
        } finally { if (locked) release(editor, stamp); }
        // The hooks run after the lock is released. Each is wrapped separately so one failing does
        // not skip the other.
        if (changed) { try { AndroidCameraModeSyncCompat.afterCameraAdded(); } catch (Throwable ignored) {} try { AndroidCameraStatusCompat.onEditorAction(); } catch (Throwable ignored) {} }
    }

    /**
     * Chooses the key in this order: the selected element key if its track holds it, then the
     * camera track at the playhead, then the selected element track at the playhead, then the
     * first track with any key at the playhead.
     */
    public static void deleteKeyframe() {
        Object editor = AndroidCompat.editor();
        if (editor == null) { AndroidCompat.msg("No Flashback editor state"); return; }
        boolean locked = false; long stamp = 0; boolean changed = false; boolean camera = false; int deletedTick = -1;
        try {
            stamp = ((Number) editor.getClass().getMethod("acquireWrite").invoke(editor)).longValue(); locked = true;
            Object scene = editor.getClass().getMethod("getCurrentScene", long.class).invoke(editor, stamp);
            if (scene == null) throw new IllegalStateException("No current editor scene");
            List<Object> tracks = (List<Object>) scene.getClass().getField("keyframeTracks").get(scene);
            // Early returns inside try still pass through finally, so the stamp is released.
            if (tracks.isEmpty()) { AndroidCompat.msg("No keyframe to delete"); return; }
            int foundTrack = -1; int foundTick = -1;
            int[] selectedKey = selectedElementKey();
            // The bounds checks keep stale or out-of-range selection indices away from tracks.get.
            if (selectedKey[0] >= 0 && selectedKey[0] < tracks.size() && selectedKey[1] >= 0
                && hasKey(tracks.get(selectedKey[0]), selectedKey[1])) {
                foundTrack = selectedKey[0]; foundTick = selectedKey[1];
            } else {
                int tick = AndroidCompat.currentTick();
                Class<?> cameraTypeClass = Class.forName("com.moulberry.flashback.keyframe.types.CameraKeyframeType");
                Object cameraType = cameraTypeClass.getField("INSTANCE").get(null);
                int cameraTrack = findTrack(tracks, cameraType);
                if (cameraTrack >= 0 && hasKey(tracks.get(cameraTrack), tick)) {
                    foundTrack = cameraTrack; foundTick = tick;
                } else {
                    int selectedElementTrack = selectedElementTrack();
                    if (selectedElementTrack >= 0 && selectedElementTrack < tracks.size()
                        && hasKey(tracks.get(selectedElementTrack), tick)) {
                        foundTrack = selectedElementTrack; foundTick = tick;
                    } else {
                        for (int i = 0; i < tracks.size(); i++) {
                            if (hasKey(tracks.get(i), tick)) { foundTrack = i; foundTick = tick; break; }
                        }
                    }
                }
            }
            if (foundTrack < 0 || foundTick < 0) { AndroidCompat.msg("No keyframe at playhead"); return; }
            Object track = tracks.get(foundTrack);
            Object keyframeType = track.getClass().getField("keyframeType").get(track);
            Object cameraType = Class.forName("com.moulberry.flashback.keyframe.types.CameraKeyframeType").getField("INSTANCE").get(null);
            // camera decides whether the camera-mode hook runs after the delete. It compares by
            // identity and falls back to equals.
            camera = keyframeType == cameraType || cameraType.equals(keyframeType);
            Map<Object, Object> keys = (Map<Object, Object>) track.getClass().getField("keyframesByTick").get(track);
            // get boxes foundTick to the same Integer that containsKey matched in hasKey.
            Object keyframe = keys.get(foundTick);
            if (keyframe == null) { AndroidCompat.msg("No keyframe at playhead"); return; }
            // The deletion is expressed as a pushed history entry. Its redo list holds a
            // RemoveKeyframe, and its undo list holds a SetKeyframe with a copy of the keyframe.
            pushDeleteHistory(scene, keyframeType, foundTrack, foundTick, keyframe);
            editor.getClass().getMethod("markDirty").invoke(editor); changed = true; deletedTick = foundTick;
            // Clearing the selection stops a later delete from targeting the removed key again.
            clearSelectedElementKey();
            AndroidCompat.msg("Keyframe deleted @ " + AndroidCompat.format(foundTick / 20.0));
            AndroidCompat.log("1.21 exact keyframe deleted tick=" + foundTick + " track=" + foundTrack + " camera=" + camera);
        } catch (Throwable failure) {
            AndroidCompat.log("1.21 exact keyframe delete failed: " + AndroidCompat.root(failure)); AndroidCompat.msg("Keyframe delete failed");
        } finally { if (locked) release(editor, stamp); }
        if (changed) { if (camera) { try { AndroidCameraModeSyncCompat.afterCameraDeleted(); } catch (Throwable ignored) {} } try { AndroidCameraStatusCompat.onEditorAction(); } catch (Throwable ignored) {} }
    }


    /**
     * Returns the index of the first track whose keyframeType matches by identity or equals. It
     * returns -1 when none match or the list is empty.
     */
    private static int findTrack(List<Object> tracks, Object type) throws Exception {
        for (int i = 0; i < tracks.size(); i++) {
            Object track = tracks.get(i);
            Object current = track.getClass().getField("keyframeType").get(track);
            if (current == type || type.equals(current)) return i;
        }
        return -1;
    }

    /**
     * A keyframesByTick value that is not a Map counts as having no key.
     */
    private static boolean hasKey(Object track, int tick) throws Exception {
        Object keysObject = track.getClass().getField("keyframesByTick").get(track);
        return keysObject instanceof Map<?, ?> keys && keys.containsKey(tick);
    }

    /**
     * Builds one history entry for a new camera track at index track. Redo adds the track before
     * setting the key on it, and undo removes the whole track.
     */
    private static void pushNewTrackWithKey(Object scene, Object cameraType, int track, int tick, Object key) throws Exception {
        Class<?> keyType = Class.forName("com.moulberry.flashback.keyframe.KeyframeType");
        Class<?> keyClass = Class.forName("com.moulberry.flashback.keyframe.Keyframe");
        Class<?> removeTrack = Class.forName("com.moulberry.flashback.state.EditorSceneHistoryAction$RemoveTrack");
        Class<?> addTrack = Class.forName("com.moulberry.flashback.state.EditorSceneHistoryAction$AddTrack");
        Class<?> setKey = Class.forName("com.moulberry.flashback.state.EditorSceneHistoryAction$SetKeyframe");
        Object remove = removeTrack.getConstructor(keyType, int.class).newInstance(cameraType, track);
        Object add = addTrack.getConstructor(keyType, int.class).newInstance(cameraType, track);
        Object set = setKey.getConstructor(keyType, int.class, int.class, keyClass).newInstance(cameraType, track, tick, key);
        pushHistory(scene, List.of(remove), List.of(add, set), "Added camera keyframe");
    }

    private static void pushDeleteHistory(Object scene, Object keyType, int track, int tick, Object key) throws Exception {
        Class<?> keyTypeClass = Class.forName("com.moulberry.flashback.keyframe.KeyframeType");
        Class<?> keyClass = Class.forName("com.moulberry.flashback.keyframe.Keyframe");
        Class<?> setKey = Class.forName("com.moulberry.flashback.state.EditorSceneHistoryAction$SetKeyframe");
        Class<?> removeKey = Class.forName("com.moulberry.flashback.state.EditorSceneHistoryAction$RemoveKeyframe");
        // The undo action gets a copy, so it holds its own keyframe object rather than the one
        // being removed.
        Object copy = keyClass.getMethod("copy").invoke(key);
        Object undo = setKey.getConstructor(keyTypeClass, int.class, int.class, keyClass).newInstance(keyType, track, tick, copy);
        Object redo = removeKey.getConstructor(keyTypeClass, int.class, int.class).newInstance(keyType, track, tick);
        pushHistory(scene, List.of(undo), List.of(redo), "Deleted keyframe");
    }

    /**
     * The entry constructor takes the undo actions, then the redo actions, then the description.
     */
    private static void pushHistory(Object scene, List<?> undo, List<?> redo, String description) throws Exception {
        Class<?> entry = Class.forName("com.moulberry.flashback.state.EditorSceneHistoryEntry");
        Object history = entry.getConstructor(List.class, List.class, String.class).newInstance(undo, redo, description);
        scene.getClass().getMethod("push", entry).invoke(scene, history);
    }


    /**
     * Returns {track, tick} of the element timeline's selected key. It returns {-1, -1} when the
     * fields cannot be read, and -1 in either slot means no usable selection.
     */
    private static int[] selectedElementKey() {
        try {
            Class<?> element = AndroidElementTimelineCompat.class;
            Field track = element.getDeclaredField("selectedKeyTrack");
            Field tick = element.getDeclaredField("selectedKeyTick");
            track.setAccessible(true); tick.setAccessible(true);
            return new int[]{track.getInt(null), tick.getInt(null)};
        } catch (Throwable ignored) { return new int[]{-1, -1}; }
    }

    /**
     * Returns -1 both when no track is selected and when the field cannot be read.
     */
    private static int selectedElementTrack() {
        try {
            Field track = AndroidElementTimelineCompat.class.getDeclaredField("selectedTrack");
            track.setAccessible(true); return track.getInt(null);
        } catch (Throwable ignored) { return -1; }
    }

    /**
     * Writes -1 to both fields, the same no-selection value that selectedElementKey reports.
     */
    private static void clearSelectedElementKey() {
        try {
            Class<?> element = AndroidElementTimelineCompat.class;
            Field track = element.getDeclaredField("selectedKeyTrack");
            Field tick = element.getDeclaredField("selectedKeyTick");
            track.setAccessible(true); tick.setAccessible(true); track.setInt(null, -1); tick.setInt(null, -1);
        } catch (Throwable ignored) {}
    }

    /**
     * Errors are swallowed so that a failed release cannot replace the outcome of the edit that
     * ran before it.
     */
    private static void release(Object editor, long stamp) {
        try { editor.getClass().getMethod("release", long.class).invoke(editor, stamp); } catch (Throwable ignored) {}
    }
}
