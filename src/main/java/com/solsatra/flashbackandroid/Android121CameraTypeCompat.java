/*
 * Resolves a camera-type name to a constant of the given type. It first tries the public static
 * field of that name, then an enum constant by position, then the n-th static field whose type
 * fits. THIRD_PERSON_BACK maps to position 1, THIRD_PERSON_FRONT to 2, and any other name or null
 * to 0.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Resolves a camera type constant by field name, falling back to its position. */
public final class Android121CameraTypeCompat {
    private Android121CameraTypeCompat() {}

    public static Object resolveCameraType(Class<?> type, String wanted) throws Exception {
        if (type == null) return null;

        if (wanted != null) {
            try {
                // getField sees only public fields. A missing name, a non-static field (get(null)
                // throws) or a null value falls through to the positional lookup.
                Field f = type.getField(wanted);
                f.setAccessible(true);
                Object value = f.get(null);
                if (value != null) return value;
            } catch (Throwable ignored) {}
        }

        Object[] constants = type.getEnumConstants();
        if (constants != null && constants.length > 0) {
            int preferredIndex = 0;
            if ("THIRD_PERSON_BACK".equals(wanted)) preferredIndex = 1;
            else if ("THIRD_PERSON_FRONT".equals(wanted)) preferredIndex = 2;
            if (preferredIndex >= constants.length) preferredIndex = 0;
            return constants[preferredIndex];
        }

        int preferredStaticIndex = 0;
        if ("THIRD_PERSON_BACK".equals(wanted)) preferredStaticIndex = 1;
        else if ("THIRD_PERSON_FRONT".equals(wanted)) preferredStaticIndex = 2;

        int matches = 0;
        for (Field f : type.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) continue;
            if (!type.isAssignableFrom(f.getType())) continue;
            // matches counts only static fields typed as the class or a subtype. For
            // THIRD_PERSON_FRONT the third such field is returned, and with fewer than three the
            // method returns null.
            if (matches++ == preferredStaticIndex) {
                f.setAccessible(true);
                return f.get(null);
            }
        }
        return null;
    }
}
