/*
 * Runs when touch mode is switched off: it resets touch and timeline state held in static fields
 * of other classes, calls their cleanup methods by reflection, and then asks the game's mouse
 * handler to grab the cursor again. `afterSet` runs the resets in a fixed order and calls
 * `setMouseGrabbed(true)` last. `setMouseGrabbed` locates the mouse object on the game instance
 * and calls the first grab or release method it finds. Each reflective step catches its own
 * failures, so a missing class, field or method skips only that step. The lookup helpers walk the
 * superclass chain.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class AndroidTouchModeStateFix {
    private AndroidTouchModeStateFix() {}

    /**
     * Only the switch-off transition does work; a true argument returns at once without touching
     * any state.
     */
    public static void afterSet(boolean enabled) {
        if (enabled) return;
        // Each helper call loads its class by name and ignores any failure, so one missing class
        // or field does not stop the resets after it.
        setStaticBoolean("com.solsatra.flashbackandroid.AndroidMobileElementControls", "scrollbarDrag", false);
        setStaticBoolean("com.solsatra.flashbackandroid.AndroidElementTimelineCompat", "menuOpen", false);
        invokeStaticNoArg("com.solsatra.flashbackandroid.AndroidElementTimelineCompat", "closeModal");
        setStaticBoolean("com.solsatra.flashbackandroid.mixin.Sdl3InputMixin", "fingerActive", false);
        setStaticLong("com.solsatra.flashbackandroid.mixin.Sdl3InputMixin", "suppressTouchMouseUntilNanos", 0L);
        // `onRelease` must be declared directly on that class with no parameters, because
        // `getDeclaredMethod` does not search superclasses; it is invoked as a static method.
        try {
            Class<?> drag = Class.forName("com.solsatra.flashbackandroid.AndroidTimelineTouch26");
            Method release = drag.getDeclaredMethod("onRelease");
            release.setAccessible(true);
            release.invoke(null);
        } catch (Throwable ignored) {}
        // Runs after every touch flag has been cleared, so the cursor is re-grabbed only once
        // touch state is reset.
        setMouseGrabbed(true);
    }

    /**
     * Finds the mouse object held by the game instance and calls a no-argument grab or release
     * method on it; it returns quietly if the game instance or mouse object cannot be found.
     */
    public static void setMouseGrabbed(boolean grab) {
        try {
            Object mc = AndroidCompat.minecraft();
            if (mc == null) return;
            Object mouse = null;
            // Names are tried in order, and the loop stops at the first field whose value is
            // non-null; a field that exists but holds null moves on to the next name.
            for (String name : new String[]{"mouseHandler", "field_1729", "mouse"}) {
                Field f = findField(mc.getClass(), name);
                if (f != null) {
                    try {
                        f.setAccessible(true);
                        mouse = f.get(mc);
                    } catch (Throwable ignored) {}
                }
                if (mouse != null) break;
            }
            // As a fallback, each declared field of each class in the chain is read. The first
            // non-null value whose class has any grab-style or release-style method is taken.
            if (mouse == null) {
                for (Class<?> c = mc.getClass(); c != null; c = c.getSuperclass()) {
                    try {
                        for (Field f : c.getDeclaredFields()) {
                            try {
                                f.setAccessible(true);
                                Object v = f.get(mc);
                                if (v != null && (hasAnyMethod(v.getClass(), "grabMouse", "method_1612", "grabCursor", "lockMouse") || hasAnyMethod(v.getClass(), "releaseMouse", "method_1610", "releaseCursor", "unlockMouse"))) {
                                    mouse = v;
                                    break;
                                }
                            } catch (Throwable ignored) {}
                        }
                    } catch (Throwable ignored) {}
                    if (mouse != null) break;
                }
            }
            if (mouse == null) return;
            String[] names = grab
                    ? new String[]{"grabMouse", "method_1612", "grabCursor", "lockMouse"}
                    : new String[]{"releaseMouse", "method_1610", "releaseCursor", "unlockMouse"};
            // The first method that is found and invoked without throwing wins. If an invoke
            // throws, the next name in the list is tried.
            for (String name : names) {
                Method m = findMethod(mouse.getClass(), name, 0);
                if (m != null) {
                    try {
                        m.setAccessible(true);
                        m.invoke(mouse);
                        return;
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable t) {
            // Only failures outside the inner try blocks reach this log, for example a throw from
            // `AndroidCompat.minecraft()`.
            AndroidCompat.log("Touch Mode mouse restore failed: " + AndroidCompat.root(t));
        }
    }

    /**
     * True when the type or any of its superclasses declares a zero-parameter method with any of
     * the given names.
     */
    private static boolean hasAnyMethod(Class<?> type, String... names) {
        for (String name : names) if (findMethod(type, name, 0) != null) return true;
        return false;
    }

    private static void invokeStaticNoArg(String className, String methodName) {
        try {
            Class<?> type = Class.forName(className);
            Method m = findMethod(type, methodName, 0);
            if (m != null) { m.setAccessible(true); m.invoke(null); }
        } catch (Throwable ignored) {}
    }

    private static Field findField(Class<?> owner, String name) {
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            try { return c.getDeclaredField(name); } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Matches on name and parameter count only. The subclass is searched before its superclasses,
     * but the order within one class follows `getDeclaredMethods`, which is unspecified.
     */
    private static Method findMethod(Class<?> owner, String name, int paramCount) {
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            try {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterCount() == paramCount) return m;
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * The field is set with a null receiver, so this works only for static fields; a failure in
     * the instance case is swallowed.
     */
    private static void setStaticBoolean(String className, String fieldName, boolean value) {
        try {
            Class<?> type = Class.forName(className);
            Field f = findField(type, fieldName);
            if (f != null) { f.setAccessible(true); f.setBoolean(null, value); }
        } catch (Throwable ignored) {}
    }

    private static void setStaticLong(String className, String fieldName, long value) {
        try {
            Class<?> type = Class.forName(className);
            Field f = findField(type, fieldName);
            if (f != null) { f.setAccessible(true); f.setLong(null, value); }
        } catch (Throwable ignored) {}
    }
}
