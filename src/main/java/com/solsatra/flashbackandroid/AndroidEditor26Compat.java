/*
 * Adds and deletes camera keyframes at the current replay tick by calling the replay editor's
 * scene API through reflection. Both operations take a write handle from the editor, fetch the
 * current scene with it, find a camera track, change it, mark the editor dirty and release the
 * handle in a finally block, reporting the result as a status message. Adding reuses a camera
 * track or creates one and stores a keyframe captured from the live camera. Deleting removes at
 * most one keyframe and tries to record an undoable history entry for it. Keyframe navigation is
 * forwarded to the element timeline helper.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Method;
import java.util.List;
import java.util.TreeMap;

final class AndroidEditor26Compat {
    private AndroidEditor26Compat() {}

    static void addCameraKeyframe() {
        Object editor = AndroidCompat.editor();
        if (editor == null) { AndroidCompat.msg("No Flashback editor state"); return; }
        long handle = 0L; boolean acquired = false;
        try {
            // acquired is set only after a numeric handle is obtained, so a failed acquire never
            // triggers a release.
            handle = ((Number) editor.getClass().getMethod("acquireWrite").invoke(editor)).longValue(); acquired = true;
            Object scene = editor.getClass().getMethod("getCurrentScene", long.class).invoke(editor, handle);
            if (scene == null) { AndroidCompat.msg("No active replay scene"); return; }
            Object cameraType = cameraType();
            if (cameraType == null) throw new IllegalStateException("CameraKeyframeType.INSTANCE unavailable");
            int track = findCameraTrack(scene, cameraType);
            // A track is created only when the scene has no camera track at all; a second -1
            // aborts through the catch block.
            if (track < 0) track = createCameraTrack(scene, cameraType);
            if (track < 0) throw new IllegalStateException("Unable to create camera track");
            // createDirect builds the keyframe from the current camera; a null result stops the
            // add before anything is written.
            Object keyframe = cameraType.getClass().getMethod("createDirect").invoke(cameraType);
            if (keyframe == null) { AndroidCompat.msg("Unable to capture current camera"); return; }
            Class<?> keyframeClass = Class.forName("com.moulberry.flashback.keyframe.Keyframe");
            Method setKeyframe = scene.getClass().getMethod("setKeyframe", int.class, int.class, keyframeClass);
            // The tick is read from the replay server while the write handle is still held.
            int tick = AndroidCompat.currentTick();
            setKeyframe.invoke(scene, track, tick, keyframe);
            editor.getClass().getMethod("markDirty").invoke(editor);
            AndroidCompat.msg("Camera keyframe added at " + AndroidCompat.format(tick / 20.0));
        } catch (Throwable t) {
            AndroidCompat.log("Camera keyframe add failed: " + root(t));
            AndroidCompat.msg("Camera keyframe add failed");
        } finally { if (acquired) release(editor, handle); }
    }

    static void deleteCameraKeyframe() {
        Object editor = AndroidCompat.editor();
        if (editor == null) { AndroidCompat.msg("No Flashback editor state"); return; }
        long handle = 0L; boolean acquired = false;
        try {
            handle = ((Number) editor.getClass().getMethod("acquireWrite").invoke(editor)).longValue(); acquired = true;
            Object scene = editor.getClass().getMethod("getCurrentScene", long.class).invoke(editor, handle);
            if (scene == null) { AndroidCompat.msg("No active replay scene"); return; }
            Object cameraType = cameraType();
            List<?> tracks = tracks(scene);
            int tick = AndroidCompat.currentTick();
            boolean deleted = false;
            // Scans tracks in order and stops at the first camera track that holds a keyframe at
            // the current tick, so at most one keyframe is removed.
            for (int index = 0; index < tracks.size(); index++) {
                Object track = tracks.get(index);
                if (!isCameraTrack(track, cameraType)) continue;
                TreeMap<?, ?> keyframes = (TreeMap<?, ?>) track.getClass().getField("keyframesByTick").get(track);
                // The map is keyed by tick, so the int tick is boxed to look up the keyframe at
                // exactly that tick.
                Object previous = keyframes.get(tick);
                if (previous != null) {
                    // Removes directly only when the undoable history entry cannot be pushed
                    if (!pushDeleteHistory(scene, track, index, tick, previous)) {
                        keyframes.remove(tick);
                    }
                    deleted = true;
                    break;
                }
            }
            if (deleted) {
                editor.getClass().getMethod("markDirty").invoke(editor);
                AndroidCompat.msg("Camera keyframe deleted at " + AndroidCompat.format(tick / 20.0));
            } else AndroidCompat.msg("No camera keyframe at " + AndroidCompat.format(tick / 20.0));
        } catch (Throwable t) {
            AndroidCompat.log("Camera keyframe delete failed: " + root(t));
            AndroidCompat.msg("Camera keyframe delete failed");
        } finally { if (acquired) release(editor, handle); }
    }

    static void navigateCameraKeyframe(boolean next) {
        AndroidElementTimelineCompat.navigateSelectedKeyframe(next);
    }

    private static Object cameraType() throws Exception {
        return Class.forName("com.moulberry.flashback.keyframe.types.CameraKeyframeType").getField("INSTANCE").get(null);
    }

    private static List<?> tracks(Object scene) throws Exception {
        return (List<?>) scene.getClass().getField("keyframeTracks").get(scene);
    }

    /**
     * Returns the first enabled camera track, or the first camera track whose enabled flag cannot
     * be read. Otherwise it returns the last disabled one. For tracks [disabled camera, position,
     * disabled camera], the result is 2.
     */
    private static int findCameraTrack(Object scene, Object cameraType) throws Exception {
        List<?> tracks = tracks(scene);
        int fallback = -1;
        for (int index = 0; index < tracks.size(); index++) {
            Object track = tracks.get(index);
            if (!isCameraTrack(track, cameraType)) continue;
            try { if (track.getClass().getField("enabled").getBoolean(track)) return index; }
            catch (Throwable ignored) { return index; }
            fallback = index;
        }
        return fallback;
    }

    /**
     * A track matches when its type is the given instance itself, or when the type's id() is
     * "CAMERA"; any reflection failure counts as no match.
     */
    private static boolean isCameraTrack(Object track, Object cameraType) {
        if (track == null) return false;
        try {
            Object type = track.getClass().getField("keyframeType").get(track);
            if (type == cameraType) return true;
            if (type == null) return false;
            return "CAMERA".equals(String.valueOf(type.getClass().getMethod("id").invoke(type)));
        } catch (Throwable ignored) { return false; }
    }

    private static int createCameraTrack(Object scene, Object cameraType) throws Exception {
        return AndroidTrackCompatFix.createTrackInScene(scene, cameraType);
    }

    /**
     * Builds an entry whose undo step puts the old keyframe back at the same track and tick and
     * whose redo step removes it, then pushes it onto the scene. Returns false on any failure so
     * the caller can fall back.
     */
    private static boolean pushDeleteHistory(Object scene, Object track, int trackIndex, int tick, Object previous) {
        try {
            Object type = track.getClass().getField("keyframeType").get(track);
            Class<?> keyframeTypeClass = Class.forName("com.moulberry.flashback.keyframe.KeyframeType");
            Class<?> keyframe = Class.forName("com.moulberry.flashback.keyframe.Keyframe");
            Class<?> setAction = Class.forName("com.moulberry.flashback.state.EditorSceneHistoryAction$SetKeyframe");
            Class<?> removeAction = Class.forName("com.moulberry.flashback.state.EditorSceneHistoryAction$RemoveKeyframe");
            Object undo = setAction.getConstructor(keyframeTypeClass, int.class, int.class, keyframe).newInstance(type, trackIndex, tick, previous);
            Object redo = removeAction.getConstructor(keyframeTypeClass, int.class, int.class).newInstance(type, trackIndex, tick);
            Class<?> entryClass = Class.forName("com.moulberry.flashback.state.EditorSceneHistoryEntry");
            Object entry = entryClass.getConstructor(List.class, List.class, String.class)
                    .newInstance(List.of(undo), List.of(redo), isCameraTrack(track, null) ? "Delete camera keyframe" : "Remove keyframe");
            scene.getClass().getMethod("push", entryClass).invoke(scene, entry);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void release(Object editor, long handle) {
        try { editor.getClass().getMethod("release", long.class).invoke(editor, handle); }
        catch (Throwable ignored) {}
    }

    /**
     * Follows causes to the deepest one so the log names the real failure rather than the
     * reflection wrapper.
     */
    private static String root(Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
        return cause.getClass().getSimpleName() + ": " + cause.getMessage();
    }
}
