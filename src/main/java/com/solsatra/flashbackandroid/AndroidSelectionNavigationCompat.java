/*
 * Sends a keyframe step to the selected timeline element when the element panel is open and its
 * selection is not the camera, and otherwise to the first camera track. Both paths reach private
 * fields and methods of AndroidElementTimelineCompat by reflection, finding methods by name and
 * argument count. If those members change, this falls back to the camera path or does nothing.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/** Routes keyframe navigation to the currently selected non-camera element, with camera fallback. */
public final class AndroidSelectionNavigationCompat {
    private AndroidSelectionNavigationCompat() {
    }

    public static void navigate(boolean next) {
        try {
            // An exception from the check or from the element step itself is logged, and the
            // camera path then runs as well.
            if (hasSelectedNonCameraTrack()) {
                AndroidElementTimelineCompat.navigateSelectedKeyframe(next);
                return;
            }
        } catch (Throwable throwable) {
            AndroidCompat.log("Selected-element navigation fallback: " + AndroidCompat.root(throwable));
        }
        navigateCameraFallback(next);
    }

    private static void navigateCameraFallback(boolean next) {
        try {
            Class<?> timeline = AndroidElementTimelineCompat.class;
            Method tracksMethod = timeline.getDeclaredMethod("snapshotTracks");
            tracksMethod.setAccessible(true);
            List<?> keyframeTracks = (List<?>) tracksMethod.invoke(null);

            Method cameraMethod = null;
            Method navigateMethod = null;
            // If several methods share a name and argument count, the last one listed wins.
            // getDeclaredMethods has no fixed order.
            for (Method method : timeline.getDeclaredMethods()) {
                if (method.getName().equals("isCamera") && method.getParameterCount() == 1) cameraMethod = method;
                if (method.getName().equals("navigateKeyframe") && method.getParameterCount() == 2) navigateMethod = method;
            }
            if (cameraMethod == null || navigateMethod == null) return;
            cameraMethod.setAccessible(true);
            navigateMethod.setAccessible(true);

            // Uses the first track isCamera accepts, by its index in the snapshot. With no camera
            // track, nothing happens.
            for (int i = 0; i < keyframeTracks.size(); i++) {
                Object track = keyframeTracks.get(i);
                if (Boolean.TRUE.equals(cameraMethod.invoke(null, track))) {
                    navigateMethod.invoke(null, i, next);
                    return;
                }
            }
        } catch (Throwable throwable) {
            AndroidCompat.log("Camera navigation fallback failed: " + AndroidCompat.root(throwable));
        }
    }

    /**
     * True only when panelOpen is set, selectedTrack is at least 0, both helpers exist, and
     * selectedTrackInfo over a fresh snapshot is non-null and not a camera. A null isCamera result
     * fails the unboxing cast, which navigate treats as a failure.
     */
    private static boolean hasSelectedNonCameraTrack() throws Exception {
        Class<?> timeline = AndroidElementTimelineCompat.class;
        Field panelOpen = timeline.getDeclaredField("panelOpen");
        panelOpen.setAccessible(true);
        if (!panelOpen.getBoolean(null)) return false;

        Field selectedTrack = timeline.getDeclaredField("selectedTrack");
        selectedTrack.setAccessible(true);
        if (selectedTrack.getInt(null) < 0) return false;

        Method tracksMethod = timeline.getDeclaredMethod("snapshotTracks");
        tracksMethod.setAccessible(true);
        List<?> keyframeTracks = (List<?>) tracksMethod.invoke(null);

        Method selectedTrackInfoMethod = null;
        Method cameraMethod = null;
        for (Method method : timeline.getDeclaredMethods()) {
            if (method.getName().equals("selectedTrackInfo") && method.getParameterCount() == 1) selectedTrackInfoMethod = method;
            if (method.getName().equals("isCamera") && method.getParameterCount() == 1) cameraMethod = method;
        }
        if (selectedTrackInfoMethod == null || cameraMethod == null) return false;
        selectedTrackInfoMethod.setAccessible(true);
        cameraMethod.setAccessible(true);
        Object selected = selectedTrackInfoMethod.invoke(null, keyframeTracks);
        return selected != null && !(Boolean) cameraMethod.invoke(null, selected);
    }
}
