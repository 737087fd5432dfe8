/*
 * Routes keyframe navigation and deletion between the element timeline and the camera keyframe
 * controls. Navigation goes to the element timeline only when its panel is open and a non-camera
 * track is selected. Deletion is first offered to consumeGlobalDelete. In every other case, and
 * whenever a reflective check throws, the request is logged where needed and passed to the camera
 * controls.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class Android121SelectionControls {
    private Android121SelectionControls() {}

    public static void navigateKeyframe(boolean forward) {
        try {
            if (hasSelectedNonCameraTrack()) { AndroidElementTimelineCompat.navigateSelectedKeyframe(forward); return; }
        } catch (Throwable error) { AndroidCompat.log("1.21 selected-element navigation fallback: " + AndroidCompat.root(error)); }
        Android121ExactControls.navigateCameraKeyframe(forward);
    }

    public static void deleteKeyframe() {
        // A true result means the element timeline handled the delete. False, or a logged
        // exception, falls through to camera keyframe deletion.
        try { if (AndroidElementTimelineCompat.consumeGlobalDelete()) return; }
        catch (Throwable error) { AndroidCompat.log("1.21 selected-element delete fallback: " + AndroidCompat.root(error)); }
        Android121ExactControls.deleteKeyframe();
    }

    /**
     * Reads private static state of AndroidElementTimelineCompat. Returns false for a closed
     * panel, a negative selectedTrack, a snapshot that is not a non-empty list, or no selected
     * info.
     */
    private static boolean hasSelectedNonCameraTrack() throws Exception {
        Class<?> owner = AndroidElementTimelineCompat.class;
        Field open = owner.getDeclaredField("panelOpen"); open.setAccessible(true);
        if (!open.getBoolean(null)) return false;
        Field selectedIndex = owner.getDeclaredField("selectedTrack"); selectedIndex.setAccessible(true);
        if (selectedIndex.getInt(null) < 0) return false;
        Method tracks = owner.getDeclaredMethod("snapshotTracks"); tracks.setAccessible(true);
        Object value = tracks.invoke(null);
        if (!(value instanceof List<?> list) || list.isEmpty()) return false;
        Method selected = owner.getDeclaredMethod("selectedTrackInfo", List.class); selected.setAccessible(true);
        Object info = selected.invoke(null, list); if (info == null) return false;
        // isCamera is looked up with the info object's runtime class as its parameter type. A
        // mismatch, or a null result when unboxed, throws, and navigateKeyframe catches it and
        // falls back to camera navigation.
        Method camera = owner.getDeclaredMethod("isCamera", info.getClass()); camera.setAccessible(true);
        return !(Boolean) camera.invoke(null, info);
    }
}
