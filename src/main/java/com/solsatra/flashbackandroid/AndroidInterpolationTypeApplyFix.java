/*
 * Reads the current selection from private static fields of AndroidElementTimelineCompat and
 * reuses private static helpers of AndroidInterpolationTypeCompat for locking, scene access and
 * keyframe lookup. applyType holds the editor's write stamp from acquisition until its finally
 * block, so the read, the write and the verifying re-read all happen under one lock. The lookup
 * helpers search a class and then its superclasses through declared methods, so both private and
 * inherited members are found.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Applies an interpolation type to the selected keyframe. The enum class is taken from the
 * selected keyframe itself, a copy with the new type is saved through EditorScene.setKeyframe,
 * and the stored type is read back to verify the write.
 */
public final class AndroidInterpolationTypeApplyFix {
    private AndroidInterpolationTypeApplyFix() {
    }

    /**
     * Returns true when the stored type ends up equal to requestedType, including when it already
     * was. Every other outcome returns false after a user message, including an unknown constant
     * name: Enum.valueOf then throws IllegalArgumentException, which the catch below handles.
     */
    public static boolean applyType(String requestedType) {
        Object editor = null;
        long stamp = 0L;
        boolean acquired = false;
        int track = -1;
        int tick = -1;

        try {
            Field trackField = AndroidElementTimelineCompat.class.getDeclaredField("selectedKeyTrack");
            Field tickField = AndroidElementTimelineCompat.class.getDeclaredField("selectedKeyTick");
            trackField.setAccessible(true);
            tickField.setAccessible(true);
            track = trackField.getInt(null);
            tick = tickField.getInt(null);
            // A negative track or tick means nothing is selected.
            if (track < 0 || tick < 0) {
                AndroidCompat.msg("Select a keyframe first");
                return false;
            }

            editor = AndroidCompat.editor();
            if (editor == null) {
                AndroidCompat.msg("Type change failed");
                return false;
            }

            // The lock kind is passed as a method name, here a write lock. acquired is set only
            // after a stamp comes back, so finally never releases a lock that was not taken.
            stamp = ((Number) invokeCompatPrivate("acquire", new Class<?>[]{Object.class, String.class}, editor, "acquireWrite")).longValue();
            acquired = true;
            Object scene = invokeCompatPrivate("currentScene", new Class<?>[]{Object.class, long.class}, editor, stamp);
            if (scene == null) {
                AndroidCompat.msg("Type change failed");
                return false;
            }

            Object current = invokeCompatPrivate("keyframe", new Class<?>[]{Object.class, int.class, int.class}, scene, track, tick);
            if (current == null) {
                AndroidCompat.msg("No keyframe selected");
                return false;
            }

            // The enum class comes from the current value. If that is null or not an enum, it
            // falls back to the parameter type of any one-argument interpolationType method.
            Object currentType = invokeNoArg(current, "interpolationType");
            Class<?> enumType = currentType != null ? currentType.getClass() : null;
            if (enumType == null || !enumType.isEnum()) {
                Method setter = findOneArgMethod(current.getClass(), "interpolationType", null);
                if (setter != null) enumType = setter.getParameterTypes()[0];
            }
            if (enumType == null || !enumType.isEnum()) {
                AndroidCompat.log("[Flashback Android Hybrid] TYPE write failed: interpolation enum unavailable track=" + track + " tick=" + tick);
                AndroidCompat.msg("Type change failed");
                return false;
            }

            @SuppressWarnings("unchecked")
            Enum<?> desired = Enum.valueOf(enumType.asSubclass(Enum.class), requestedType);
            // When the type already matches, nothing is written and the editor is not marked
            // dirty.
            if (desired.equals(currentType)) {
                AndroidCompat.log("[Flashback Android Hybrid] TYPE already set track=" + track + " tick=" + tick + " type=" + requestedType);
                return true;
            }

            // The change is made on a copy, not on the stored instance, and the copy is then saved
            // back.
            Object copy = invokeNoArg(current, "copy");
            if (copy == null) {
                AndroidCompat.log("[Flashback Android Hybrid] TYPE write failed: keyframe copy unavailable track=" + track + " tick=" + tick);
                AndroidCompat.msg("Type change failed");
                return false;
            }

            Method setter = findOneArgMethod(copy.getClass(), "interpolationType", enumType);
            if (setter == null) {
                AndroidCompat.log("[Flashback Android Hybrid] TYPE write failed: interpolation setter unavailable track=" + track + " tick=" + tick);
                AndroidCompat.msg("Type change failed");
                return false;
            }

            // The setter may change copy in place and return void, or return a new keyframe. Its
            // result is used only when it actually carries the new type; otherwise the changed
            // copy is saved.
            Object setterResult = setter.invoke(copy, desired);
            Object keyframeToSave = copy;
            if (setterResult != null && desired.equals(readTypeQuietly(setterResult))) {
                keyframeToSave = setterResult;
            }

            // This check runs before saving, so a setter with no effect never writes an unchanged
            // keyframe.
            Object beforeSave = readTypeQuietly(keyframeToSave);
            if (!desired.equals(beforeSave)) {
                AndroidCompat.log("[Flashback Android Hybrid] TYPE write failed before save track=" + track + " tick=" + tick
                        + " requested=" + requestedType + " copyType=" + enumName(beforeSave)
                        + " setterReturn=" + (setterResult == null ? "null/void" : setterResult.getClass().getName()));
                AndroidCompat.msg("Type did not apply");
                return false;
            }

            Method setKeyframe = findSetKeyframe(scene.getClass());
            if (setKeyframe == null) {
                AndroidCompat.log("[Flashback Android Hybrid] TYPE write failed: EditorScene.setKeyframe unavailable");
                AndroidCompat.msg("Type change failed");
                return false;
            }

            setKeyframe.invoke(scene, track, tick, keyframeToSave);
            // markDirty is optional; if the editor has no such method, the save still proceeds.
            Method markDirty = findMethod(editor.getClass(), "markDirty", 0);
            if (markDirty != null) markDirty.invoke(editor);

            // Re-reads the keyframe from the scene to confirm that the stored value, not just the
            // copy, has the new type.
            Object afterSave = invokeCompatPrivate("keyframe", new Class<?>[]{Object.class, int.class, int.class}, scene, track, tick);
            Object storedType = readTypeQuietly(afterSave);
            if (!desired.equals(storedType)) {
                AndroidCompat.log("[Flashback Android Hybrid] TYPE SAVE VERIFY FAILED track=" + track + " tick=" + tick
                        + " requested=" + requestedType + " stored=" + enumName(storedType));
                AndroidCompat.msg("Type did not save");
                return false;
            }

            AndroidCompat.log("[Flashback Android Hybrid] TYPE SAVED track=" + track + " tick=" + tick + " type=" + requestedType);
            return true;
        } catch (Throwable e) {
            AndroidCompat.log("[Flashback Android Hybrid] Type change failed: " + AndroidCompat.root(e));
            AndroidCompat.msg("Type change failed");
            return false;
        } finally {
            // Release errors are swallowed so they cannot replace the result already being
            // returned.
            if (acquired && editor != null) {
                try {
                    invokeCompatPrivate("release", new Class<?>[]{Object.class, long.class}, editor, stamp);
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Calls a static method of AndroidInterpolationTypeCompat with a null receiver, looking it up
     * again on each call.
     */
    private static Object invokeCompatPrivate(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = AndroidInterpolationTypeCompat.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private static Object invokeNoArg(Object target, String methodName) throws Exception {
        if (target == null) return null;
        Method method = findMethod(target.getClass(), methodName, 0);
        if (method == null) return null;
        return method.invoke(target);
    }

    /**
     * Any failure yields null, which never equals the desired value and so counts as a mismatch.
     */
    private static Object readTypeQuietly(Object keyframe) {
        try {
            return invokeNoArg(keyframe, "interpolationType");
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String enumName(Object value) {
        if (value instanceof Enum<?> e) return e.name();
        return String.valueOf(value);
    }

    /**
     * The parameter may be a supertype or subtype of expectedType, and a null expectedType accepts
     * any one-argument method with that name. The first match found, starting from type, wins.
     */
    private static Method findOneArgMethod(Class<?> type, String name, Class<?> expectedType) {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (!name.equals(method.getName()) || method.getParameterCount() != 1) continue;
                Class<?> param = method.getParameterTypes()[0];
                if (expectedType == null || param.isAssignableFrom(expectedType) || expectedType.isAssignableFrom(param)) {
                    try { method.setAccessible(true); } catch (Throwable ignored) {}
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Matches any three-parameter setKeyframe whose first two parameters are int; the type of the
     * third parameter is not checked.
     */
    private static Method findSetKeyframe(Class<?> type) {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if ("setKeyframe".equals(method.getName()) && method.getParameterCount() == 3) {
                    Class<?>[] p = method.getParameterTypes();
                    if (p[0] == int.class && p[1] == int.class) {
                        try { method.setAccessible(true); } catch (Throwable ignored) {}
                        return method;
                    }
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Returns the first declared method with this name and parameter count, searching from type
     * upward.
     */
    private static Method findMethod(Class<?> type, String name, int params) {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (name.equals(method.getName()) && method.getParameterCount() == params) {
                    try { method.setAccessible(true); } catch (Throwable ignored) {}
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }
}
