/*
 * Adds a keyframe to an element timeline track by calling private helpers of
 * AndroidElementTimelineCompat through reflection. It fetches the live track and reads its type,
 * id and name fields, then asks the type for a keyframe through createDirect. If that gives null
 * and the id is FOV, a FOV-specific factory is used instead. The keyframe is stored with
 * setKeyframeFallback. Each outcome ends in a user message, and thrown errors are also logged.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class Android261ElementAddCompat {
    private Android261ElementAddCompat() {
    }

    public static void addKeyframe(int trackIndex) {
        try {
            Class<?> compat = AndroidElementTimelineCompat.class;
            Method liveTrack = compat.getDeclaredMethod("liveTrack", int.class, boolean.class);
            liveTrack.setAccessible(true);
            // A null track means the index did not resolve. The user is told and nothing is
            // changed.
            Object track = liveTrack.invoke(null, trackIndex, false);
            if (track == null) {
                AndroidCompat.msg("Track unavailable");
                return;
            }

            Object type = field(track, "type");
            // String.valueOf turns a missing field into "null", so the FOV check fails and the
            // messages show "null".
            String typeId = String.valueOf(field(track, "id"));
            String label = String.valueOf(field(track, "name"));
            Object keyframe = invokeNoArg(type, "createDirect");

            // The id is compared case-insensitively, and only a FOV track gets the fallback
            // factory.
            if (keyframe == null && "FOV".equalsIgnoreCase(typeId)) {
                Method fallback = compat.getDeclaredMethod("createFallbackFovKeyframe");
                fallback.setAccessible(true);
                keyframe = fallback.invoke(null);
            }

            if (keyframe == null) {
                AndroidCompat.msg("Unable to create " + label + " keyframe");
                return;
            }

            // The keyframe is handed to the helper along with the track index; the tick written is
            // whatever that helper chooses.
            Method set = compat.getDeclaredMethod("setKeyframeFallback", int.class, Object.class);
            set.setAccessible(true);
            set.invoke(null, trackIndex, keyframe);
            AndroidCompat.msg(label + " keyframe added");
            AndroidCompat.log("26.1 direct element keyframe add track=" + trackIndex
                    + " type=" + typeId + " tick=" + AndroidCompat.currentTick());
        } catch (Throwable error) {
            AndroidCompat.log("Element keyframe direct add failed: " + AndroidCompat.root(error));
            AndroidCompat.msg("Element keyframe add failed");
        }
    }

    /**
     * Walks from the runtime class up through its superclasses, so a subclass field hides a
     * same-named superclass field. Only a missing field is caught; access errors propagate to
     * addKeyframe's catch.
     */
    private static Object field(Object target, String name) throws Exception {
        if (target == null) return null;
        Class<?> cursor = target.getClass();
        while (cursor != null) {
            try {
                Field field = cursor.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Returns null for a null target or when neither lookup succeeds, and addKeyframe treats that
     * the same as a factory that produced nothing.
     */
    private static Object invokeNoArg(Object target, String name) {
        if (target == null) return null;
        try {
            // A public method is tried first. Any failure here, including an exception from the
            // method itself, falls through to the declared-method lookup below.
            Method method = target.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
        }
        // Fall back to non-public methods declared directly on the class.
        try {
            Method method = target.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
