/*
 * Re-targets camera NEXT/PREV navigation to the keyframe selected in the Elements panel.
 * afterNavigate reads the selected track and tick from static fields of
 * AndroidElementTimelineCompat and checks through its liveTrack method that the track is the
 * CAMERA track. It then calls navigateToCameraTick so the preview pins to that tick. Failures are
 * logged, not thrown.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

/** Connects the Elements panel's clicked camera frame to its safe NEXT/PREV preview movement. */
public final class AndroidCameraSelectedNavigationFix {
    private AndroidCameraSelectedNavigationFix() {}

    public static void afterNavigate() {
        try {
            Class<?> timeline = Class.forName("com.solsatra.flashbackandroid.AndroidElementTimelineCompat");
            int track = staticInt(timeline, "selectedKeyTrack", -1);
            int tick = staticInt(timeline, "selectedKeyTick", -1);
            // -1 from staticInt means either no selection or an unreadable field, and both leave
            // navigation untouched.
            if (track < 0 || tick < 0) return;
            if (!isCameraTrack(timeline, track)) return;
            AndroidCameraNavigationCompat.navigateToCameraTick(tick);
            AndroidCompat.log("Camera NEXT/PREV preview forced to saved keyframe tick=" + tick);
        } catch (Throwable t) {
            AndroidCompat.log("Camera NEXT/PREV preview fix failed: " + AndroidCompat.root(t));
        }
    }

    private static boolean isCameraTrack(Class<?> timeline, int track) throws Exception {
        Method liveTrack = timeline.getDeclaredMethod("liveTrack", int.class, boolean.class);
        liveTrack.setAccessible(true);
        // liveTrack is called with false as its second argument. A null result counts as not a
        // camera track.
        Object lt = liveTrack.invoke(null, track, false);
        if (lt == null) return false;
        String id = readRecordLike(lt, "id");
        String name = readRecordLike(lt, "name");
        return normalize(id).equals("CAMERA") || normalize(name).equals("CAMERA");
    }

    /**
     * Reads a value by a no-argument accessor first, as on a record, then by a field of the same
     * name. Null or any failure gives an empty string, which never matches CAMERA.
     */
    private static String readRecordLike(Object value, String name) {
        try {
            Method method = value.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            Object out = method.invoke(value);
            return out == null ? "" : String.valueOf(out);
        } catch (Throwable ignored) {}
        try {
            Field field = value.getClass().getDeclaredField(name);
            field.setAccessible(true);
            Object out = field.get(value);
            return out == null ? "" : String.valueOf(out);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static int staticInt(Class<?> type, String name, int fallback) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(null);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Upper-cases the value, turns each run of non-alphanumerics into one underscore and trims
     * underscores at the ends. For example " camera " becomes CAMERA and "Camera-Key" becomes
     * CAMERA_KEY.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", "_").replaceAll("^_+|_+$", "");
    }
}
