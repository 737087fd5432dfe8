/*
 * Provides two reflective helpers, one that locates the active Flashback editor state and one that
 * points the Minecraft client's camera at an entity and sets the matching view mode. Both look
 * members up by alternative names, skip candidates that are missing or throw, and return quietly
 * when nothing usable is found.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Small reflection-based runtime helpers for Flashback on Android.
 */
public final class Android1219RuntimeFix {
    private Android1219RuntimeFix() {
    }

    /**
     * Returns the current editor state via EditorStateManager.getCurrent(), falling back to the
     * replay's getEditorState().
     */
    public static Object currentEditor() {
        try {
            Class<?> manager = Class.forName("com.moulberry.flashback.state.EditorStateManager");
            // Only a static no-argument getCurrent is used; a null result lets the loop try any
            // other match before the replay fallback.
            for (Method candidate : manager.getDeclaredMethods()) {
                if (!candidate.getName().equals("getCurrent") || candidate.getParameterCount() != 0
                        || !Modifier.isStatic(candidate.getModifiers())) {
                    continue;
                }
                candidate.setAccessible(true);
                Object editor = candidate.invoke(null);
                if (editor != null) {
                    return editor;
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            Object replay = AndroidCompat.replay();
            if (replay == null) {
                return null;
            }
            // Climbs the replay's class chain; NoSuchMethodException moves up one level, while any
            // other failure ends the search through the outer catch and yields null.
            for (Class<?> cursor = replay.getClass(); cursor != null; cursor = cursor.getSuperclass()) {
                try {
                    Method method = cursor.getDeclaredMethod("getEditorState");
                    method.setAccessible(true);
                    Object editor = method.invoke(replay);
                    if (editor != null) {
                        return editor;
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Switches Minecraft's camera entity and the matching vanilla CameraType.
     */
    public static void applyCameraView(Object entity, String cameraTypeName) throws Exception {
        Object minecraft = AndroidCompat.minecraft();
        if (minecraft == null || entity == null) {
            return;
        }

        // The first one-argument method with either name that invokes without throwing wins; if
        // every candidate throws, the camera entity stays unchanged and the mode is still set.
        for (Method candidate : minecraft.getClass().getMethods()) {
            String name = candidate.getName();
            if ((name.equals("setCameraEntity") || name.equals("method_1504"))
                    && candidate.getParameterCount() == 1) {
                try {
                    candidate.invoke(minecraft, entity);
                    break;
                } catch (Throwable ignored) {
                }
            }
        }

        Object options = field(minecraft, "options", "field_1690");
        if (options == null) {
            return;
        }
        Method setCameraType = null;
        for (Method candidate : options.getClass().getMethods()) {
            String name = candidate.getName();
            if ((name.equals("setCameraType") || name.equals("method_31043"))
                    && candidate.getParameterCount() == 1) {
                setCameraType = candidate;
                break;
            }
        }
        if (setCameraType == null) {
            return;
        }
        setCameraType.setAccessible(true);
        // The constant is taken from the setter's own parameter type, so no mode class name is
        // needed here.
        Object mode = resolveCameraType(setCameraType.getParameterTypes()[0], cameraTypeName);
        if (mode != null) {
            setCameraType.invoke(options, mode);
        }
    }

    /**
     * Resolves a mode constant in this order: a public static field named after the mode, a
     * declared static field of that name, an enum constant of that name, then a positional
     * fallback from ordinalFor. For enums the index is clamped: THIRD_PERSON_FRONT gives 2, and
     * with only two constants index 1 is used.
     */
    private static Object resolveCameraType(Class<?> type, String name) throws Exception {
        if (type == null) {
            return null;
        }
        if (name != null) {
            try {
                Field field = type.getField(name);
                field.setAccessible(true);
                Object value = field.get(null);
                if (value != null) {
                    return value;
                }
            } catch (Throwable ignored) {
            }
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(null);
                if (value != null) {
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }

        Object[] constants = type.getEnumConstants();
        int fallbackOrdinal = ordinalFor(name);
        if (constants != null && constants.length > 0) {
            for (Object constant : constants) {
                if (constant instanceof Enum<?> enumConstant && name != null && enumConstant.name().equals(name)) {
                    return constant;
                }
            }
            return constants[Math.min(fallbackOrdinal, constants.length - 1)];
        }

        // For non-enum types the fallback counts static fields whose type fits, in declared-field
        // order, and returns the one at the fallback index, or null when there are fewer.
        int index = 0;
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !type.isAssignableFrom(field.getType())) {
                continue;
            }
            if (index++ == fallbackOrdinal) {
                field.setAccessible(true);
                return field.get(null);
            }
        }
        return null;
    }

    /**
     * Unknown and null names map to 0, the first constant.
     */
    private static int ordinalFor(String name) {
        if ("THIRD_PERSON_BACK".equals(name)) {
            return 1;
        }
        if ("THIRD_PERSON_FRONT".equals(name)) {
            return 2;
        }
        return 0;
    }

    /**
     * For each name, climbs the class chain: a missing field moves to the superclass, a null value
     * keeps climbing in search of a same-named field higher up, and any other failure abandons
     * that name.
     */
    private static Object field(Object owner, String... names) {
        if (owner == null) {
            return null;
        }
        for (String name : names) {
            for (Class<?> cursor = owner.getClass(); cursor != null; cursor = cursor.getSuperclass()) {
                try {
                    Field field = cursor.getDeclaredField(name);
                    field.setAccessible(true);
                    Object value = field.get(owner);
                    if (value != null) {
                        return value;
                    }
                } catch (NoSuchFieldException ignored) {
                } catch (Throwable ignored) {
                    break;
                }
            }
        }
        return null;
    }
}
