/*
 * Deletes one keyframe by trying strategies in order and returning after the first one that acts.
 * It tries the element timeline's global delete, then the key named by
 * AndroidElementTimelineCompat's selectedKeyTrack/selectedKeyTick fields, then a track with a key
 * at the playhead tick, preferring a camera row. A failure in any stage is logged and the next
 * stage runs. When nothing matches, AndroidEditor26Compat's camera delete is the last resort. The
 * element class's private members are reached by reflection, so renaming them only produces log
 * lines and falls through.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

/** Delete selected element first, camera only as fallback. */
public final class Android121DeleteFix {
    private Android121DeleteFix() {}

    public static void deleteCurrentKeyframe() {
        try {
            if (AndroidElementTimelineCompat.consumeGlobalDelete()) return;
        } catch (Throwable t) {
            AndroidCompat.log("1.21 selected element delete fallback: " + AndroidCompat.root(t));
        }

        try {
            Class<?> element = AndroidElementTimelineCompat.class;
            Field trackF = element.getDeclaredField("selectedKeyTrack");
            Field tickF = element.getDeclaredField("selectedKeyTick");
            trackF.setAccessible(true);
            tickF.setAccessible(true);
            int track = trackF.getInt(null);
            int tick = tickF.getInt(null);
            // A negative track or tick means no key is selected, so the code moves on to the
            // playhead search.
            if (track >= 0 && tick >= 0) {
                Method delete = element.getDeclaredMethod("deleteKeyframeAt", int.class, int.class);
                delete.setAccessible(true);
                delete.invoke(null, track, tick);
                return;
            }
        } catch (Throwable t) {
            AndroidCompat.log("1.21 explicit key delete fallback: " + AndroidCompat.root(t));
        }

        try {
            Class<?> element = AndroidElementTimelineCompat.class;
            Method snapshot = element.getDeclaredMethod("snapshotTracks");
            snapshot.setAccessible(true);
            List<?> tracks = (List<?>) snapshot.invoke(null);
            int tick = AndroidCompat.currentTick();

            Object camera = null;
            Object fallback = null;
            for (Object row : tracks) {
                if (row == null) continue;
                Class<?> clazz = row.getClass();
                Field index = clazz.getDeclaredField("index"); index.setAccessible(true);
                Field id = clazz.getDeclaredField("id"); id.setAccessible(true);
                Field name = clazz.getDeclaredField("name"); name.setAccessible(true);
                Field ticks = clazz.getDeclaredField("keyTicks"); ticks.setAccessible(true);
                Object value = ticks.get(row);
                if (!(value instanceof List<?> keyTicks)) continue;
                // contains(tick) boxes tick to an Integer, so it matches only list entries equal
                // to that Integer.
                if (!keyTicks.contains(tick)) continue;

                String identity = String.valueOf(id.get(row));
                String label = String.valueOf(name.get(row));
                // A row is treated as camera if its id is CAMERA in any case or its lowercased
                // name contains camera. Only the first camera row and the first other row are
                // kept.
                boolean cameraRow = "CAMERA".equalsIgnoreCase(identity) || label.toLowerCase(Locale.ROOT).contains("camera");
                if (cameraRow && camera == null) camera = row;
                else if (!cameraRow && fallback == null) fallback = row;
            }

            Object target = camera != null ? camera : fallback;
            if (target != null) {
                Field index = target.getClass().getDeclaredField("index");
                index.setAccessible(true);
                int trackIndex = index.getInt(target);
                // A camera row goes through the camera-specific delete, so trackIndex is used only
                // for a non-camera row.
                if (camera != null) {
                    AndroidEditor26Compat.deleteCameraKeyframe();
                } else {
                    Method delete = element.getDeclaredMethod("deleteKeyframeAt", int.class, int.class);
                    delete.setAccessible(true);
                    delete.invoke(null, trackIndex, tick);
                }
                return;
            }
        } catch (Throwable t) {
            AndroidCompat.log("1.21 playhead delete fallback: " + AndroidCompat.root(t));
        }
        AndroidEditor26Compat.deleteCameraKeyframe();
    }
}
