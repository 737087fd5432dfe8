/*
 * Supplies a starting keyframe for a timeline element type when the normal path produced none, and
 * runs follow-up work after a camera element is added. createOrDefault switches on the upper-cased
 * type name and builds the matching Flashback keyframe class by constructor reflection. Some
 * values come from live state: tick rate from the replay server, time of day from the client
 * level, and an orbit centre from the camera's eye position. Each of those readers falls back to a
 * fixed default when its lookup fails, and any construction failure is logged and returns null.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Client-side default keyframes for element types when no keyframe was created.
 */
public final class AndroidDefaultKeyframeFactory {
    private AndroidDefaultKeyframeFactory() {
    }

    public static Object createOrDefault(Object created, Object keyframeType, String elementType) {
        // An existing keyframe is passed through untouched; keyframeType is not consulted.
        if (created != null || elementType == null) {
            return created;
        }
        try {
            // Upper-casing with Locale.ROOT keeps the match independent of the device locale, so
            // "speed" and "SPEED" pick the same case.
            switch (elementType.toUpperCase(Locale.ROOT)) {
                case "SPEED":
                    return construct("com.moulberry.flashback.keyframe.impl.TickrateKeyframe",
                            new Class<?>[]{float.class}, currentTickrate());
                case "CAMERA_SHAKE":
                    return construct("com.moulberry.flashback.keyframe.impl.CameraShakeKeyframe",
                            new Class<?>[]{float.class, float.class, float.class, float.class, boolean.class},
                            1.0f, 0.0f, 1.0f, 0.0f, false);
                case "TIMELAPSE":
                    return construct("com.moulberry.flashback.keyframe.impl.TimelapseKeyframe",
                            new Class<?>[]{int.class}, 0);
                case "TIME_OF_DAY":
                    // Starts from the level's current time of day.
                    return construct("com.moulberry.flashback.keyframe.impl.TimeOfDayKeyframe",
                            new Class<?>[]{int.class}, currentTimeOfDay());
                case "FREEZE":
                    return construct("com.moulberry.flashback.keyframe.impl.FreezeKeyframe",
                            new Class<?>[]{boolean.class, int.class}, false, 0);
                case "CAMERA_ORBIT": {
                    double[] eye = cameraEyePosition();
                    // The orbit centre is the camera eye position, or the origin if it cannot be
                    // read; the other three arguments are fixed at 8.0, 0.0 and 0.0.
                    Class<?> vector = Class.forName("org.joml.Vector3d");
                    Object center = vector.getConstructor(double.class, double.class, double.class)
                            .newInstance(eye[0], eye[1], eye[2]);
                    return Class.forName("com.moulberry.flashback.keyframe.impl.CameraOrbitKeyframe")
                            .getConstructor(vector, double.class, double.class, double.class)
                            .newInstance(center, 8.0, 0.0, 0.0);
                }
                // Types without a default here, CAMERA among them, yield null.
                default:
                    return null;
            }
        } catch (Throwable error) {
            AndroidCompat.log("Default element keyframe creation failed for " + elementType + ": "
                    + AndroidCompat.root(error));
            return null;
        }

    }

    /**
     * Applies client-side follow-up work after an editor element has been added; for CAMERA this
     * syncs the camera mode.
     */
    public static void afterAdded(String elementType) {
        if (elementType == null) {
            return;
        }
        if ("CAMERA".equalsIgnoreCase(elementType)) {
            try {
                // Failures are logged and swallowed, so the caller never sees an exception from
                // this step.
                AndroidCameraModeSyncCompat.afterCameraAdded();
            } catch (Throwable error) {
                AndroidCompat.log("Camera mode sync after mobile camera add failed: "
                        + AndroidCompat.root(error));
            }
        }
    }

    private static float currentTickrate() {
        try {
            Class<?> flashback = Class.forName("com.moulberry.flashback.Flashback");
            Object replay = flashback.getMethod("getReplayServer").invoke(null);
            if (replay != null) {
                Object value = replay.getClass().getMethod("getDesiredTickRate", boolean.class).invoke(replay, false);
                if (value instanceof Number) {
                    // Clamped to at least 0.1, so a reported rate of 0 seeds 0.1; 20.0 is used
                    // when there is no replay server or no numeric value.
                    return Math.max(0.1f, ((Number) value).floatValue());
                }
            }
        } catch (Throwable ignored) {
        }
        return 20.0f;
    }

    private static int currentTimeOfDay() {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = minecraftClass.getMethod("getInstance").invoke(null);
            Object level = null;
            try {
                level = minecraftClass.getField("level").get(minecraft);
            } catch (Throwable ignored) {
            }
            if (level != null) {
                // Tries each name in turn and uses the first method that exists and returns a
                // number.
                for (String name : new String[]{"getDefaultClockTime", "getDayTime"}) {
                    Method method = findNoArg(level.getClass(), name);
                    if (method != null) {
                        Object value = method.invoke(level);
                        if (value instanceof Number) {
                            long day = ((Number) value).longValue();
                            // floorMod keeps the result in 0..23999 even for negative times: 30000
                            // gives 6000 and -1000 gives 23000.
                            return (int) Math.floorMod(day, 24000L);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Uses the camera entity, or the local player when there is none, and returns its eye
     * position; any failure, including one while reading the vector, gives the origin.
     */
    private static double[] cameraEyePosition() {

        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = minecraftClass.getMethod("getInstance").invoke(null);
            Object entity = null;
            try {
                entity = minecraftClass.getMethod("getCameraEntity").invoke(minecraft);
            } catch (Throwable ignored) {
            }
            if (entity == null) {
                try {
                    Field player = minecraftClass.getField("player");
                    entity = player.get(minecraft);
                } catch (Throwable ignored) {
                }
            }
            if (entity != null) {
                Method eye = findNoArg(entity.getClass(), "getEyePosition");
                if (eye != null) {
                    Object vector = eye.invoke(entity);
                    if (vector != null) {
                        return xyz(vector);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return new double[]{0.0, 0.0, 0.0};
    }

    private static double[] xyz(Object vector) throws Exception {
        Class<?> type = vector.getClass();
        return new double[]{
                numberMember(vector, type, "x"),
                numberMember(vector, type, "y"),
                numberMember(vector, type, "z")
        };
    }

    /**
     * Tries a public field first, then a no-argument method of the same name; a missing or
     * non-numeric member reads as 0.0, while an exception from the method call propagates.
     */
    private static double numberMember(Object owner, Class<?> type, String name) throws Exception {
        try {
            Field field = type.getField(name);
            Object value = field.get(owner);
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
        } catch (Throwable ignored) {
        }
        Method method = findNoArg(type, name);
        if (method != null) {
            Object value = method.invoke(owner);
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
        }
        return 0.0;
    }

    /**
     * Any failure at one level, not only a missing method, moves the search to the superclass.
     */
    private static Method findNoArg(Class<?> type, String name) {
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            try {
                Method method = cursor.getDeclaredMethod(name);
                method.setAccessible(true);
                return method;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static Object construct(String className, Class<?>[] types, Object... args) throws Exception {
        // Only public constructors are found; primitive arguments arrive boxed and are unboxed to
        // the given parameter types.
        return Class.forName(className).getConstructor(types).newInstance(args);
    }
}
