package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Deletes the selected keyframe through the element timeline first, then by calling its private
 * delete method directly, and finally falls back to deleting the camera keyframe.
 */
public final class AndroidGlobalDeleteCompat {
    private AndroidGlobalDeleteCompat() {
    }

    public static void deleteSelectedKeyframe() {
        try {
            // A true result means the timeline handled the delete. A false result or an exception
            // moves on to the direct path.
            if (AndroidElementTimelineCompat.consumeGlobalDelete()) {
                return;
            }
        } catch (Throwable e) {
            AndroidCompat.log("Selected keyframe delete primary path failed: " + AndroidCompat.root(e));
        }

        try {
            Class<?> timeline = AndroidElementTimelineCompat.class;
            Field trackField = timeline.getDeclaredField("selectedKeyTrack");
            Field tickField = timeline.getDeclaredField("selectedKeyTick");
            trackField.setAccessible(true);
            tickField.setAccessible(true);
            int track = trackField.getInt(null);
            int tick = tickField.getInt(null);
            // A negative track or tick means nothing is selected, which falls through to the
            // camera keyframe delete.
            if (track >= 0 && tick >= 0) {
                Method delete = timeline.getDeclaredMethod("deleteKeyframeAt", int.class, int.class);
                delete.setAccessible(true);
                delete.invoke(null, track, tick);
                return;
            }
        } catch (Throwable e) {
            AndroidCompat.log("Selected keyframe delete direct path failed: " + AndroidCompat.root(e));
        }

        // Last resort: delete the camera keyframe.
        AndroidEditor26Compat.deleteCameraKeyframe();
    }
}
