/*
 * Carries out the live switch between the Android touch route and the native ImGui replay UI by
 * resetting static state in helper classes through reflection. apply sends each request to
 * enterNative or enterAndroid, and both clear native input state and release Android drag and
 * timeline touch. A missing helper class, field or method is skipped silently. Only the ReplayUI
 * initialization step in enterNative can throw to the caller, which lets UiModeConfig.setMode roll
 * back. nativeContextObserved remembers the last known ImGui context state for times when it
 * cannot be read.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;

/** Best-effort handoff between the two live GUI routes. */
public final class UiModeTransition {
    /**
     * Last known answer to whether a native ImGui context exists; nativeContextReady uses it when
     * nativeContextStatus returns -1.
     */
    private static volatile boolean nativeContextObserved;

    private UiModeTransition() {}

    /**
     * previous is used only for the log line; the method is synchronized so two handoffs never
     * interleave their reflective resets.
     */
    public static synchronized void apply(UiModeConfig.Mode previous, UiModeConfig.Mode requested) throws Exception {
        if (requested == UiModeConfig.Mode.NATIVE) enterNative();
        else enterAndroid();
        System.out.println("[Flash Droid] UI state handoff complete: "
                + label(previous) + " -> " + label(requested));
    }

    private static void enterNative() throws Exception {
        // Release Android overlay dragging and timeline touch state.
        setStaticBoolean("com.solsatra.flashbackandroid.AndroidCompat", "drag", false);
        invokeOptional("com.solsatra.flashbackandroid.AndroidTimelineTouch26", "onRelease");

        // Release the mouse grab before the native UI handles input.
        invokeBooleanOptional("com.solsatra.flashbackandroid.AndroidTouchModeStateFix",
                "setMouseGrabbed", false);

        clearNativeInputState();

        // ReplayUI.init runs only inside a replay and when no context is known to exist; outside a
        // replay it is skipped.
        if (isInReplay() && !nativeContextReady()) {
            Class<?> replayUi = Class.forName("com.moulberry.flashback.editor.ui.ReplayUI");
            // findNoArg also finds non-public and inherited methods, so setAccessible is needed
            // before invoking.
            Method init = findNoArg(replayUi, "init");
            // Throwing here makes setMode restore the previous mode and re-apply it.
            if (init == null) throw new NoSuchMethodException("ReplayUI.init()");
            init.setAccessible(true);
            init.invoke(null);
            // Records the new context so a later check with unknown status treats it as ready.
            nativeContextObserved = true;
            System.out.println("[Flash Droid] Native ReplayUI initialized during live UI handoff");
        }
    }

    private static void enterAndroid() {
        // Records an existing context so a later switch back to native, with unknown status, does
        // not call init again.
        if (hasNativeContext()) nativeContextObserved = true;
        clearNativeInputState();
        // Reuse the shared Android flags instead of resetting them.
        boolean hud = getStaticBoolean("com.solsatra.flashbackandroid.AndroidCompat", "hud", true);
        boolean touchEdit = getStaticBoolean("com.solsatra.flashbackandroid.AndroidCompat", "touchEdit", false);
        setStaticBoolean("com.solsatra.flashbackandroid.AndroidCompat", "drag", false);
        invokeOptional("com.solsatra.flashbackandroid.AndroidTimelineTouch26", "onRelease");
        // The mouse stays grabbed unless both the HUD and touch editing are on.
        invokeBooleanOptional("com.solsatra.flashbackandroid.AndroidTouchModeStateFix",
                "setMouseGrabbed", !hud || !touchEdit);
        invokeBooleanOptional("com.solsatra.flashbackandroid.AndroidTouchModeStateFix",
                "afterSet", touchEdit);
        System.out.println("[Flash Droid] Android input restored: touchMode="
                + (touchEdit ? "ON" : "OFF") + ", hud=" + hud);
    }

    private static boolean nativeContextReady() {
        // Positive means a context is set, zero means the field exists but is null, and negative
        // means unknown; only the first two update the remembered state.
        int state = nativeContextStatus();
        if (state > 0) {
            nativeContextObserved = true;
            return true;
        }
        if (state == 0) {
            nativeContextObserved = false;
            return false;
        }
        // Status unknown: fall back to the last observed state.
        return nativeContextObserved;
    }

    /**
     * Returns 1 if a static ImGui context field of ReplayUI is set, 0 if such a
     * field exists but is null, and -1 if the status cannot be determined.
     */
    private static int nativeContextStatus() {
        try {
            // Passing false loads the class without running its static initializer just to look it
            // up.
            Class<?> replayUi = Class.forName("com.moulberry.flashback.editor.ui.ReplayUI",
                    false, UiModeTransition.class.getClassLoader());
            boolean noContextField = true;
            for (Field field : replayUi.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) continue;
                String typeName = field.getType().getName().toLowerCase();
                String nameHint = field.getName().toLowerCase();
                // A field qualifies if its type name contains both "imgui" and "context", or its
                // name contains "context" and its type name contains "imgui"; the first non-null
                // one found gives 1.
                if ((typeName.contains("imgui") && typeName.contains("context"))
                        || (nameHint.contains("context") && typeName.contains("imgui"))) {
                    noContextField = false;
                    field.setAccessible(true);
                    if (field.get(null) != null) return 1;
                }
            }
            // No qualifying static field at all means the state cannot be judged, which is not the
            // same as a null one.
            if (noContextField) return -1;
            return 0;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static boolean hasNativeContext() {
        return nativeContextStatus() > 0;
    }

    /**
     * Any failure or a non-Boolean result counts as not in a replay, so enterNative skips init.
     */
    private static boolean isInReplay() {
        try {
            Object result = Class.forName("com.moulberry.flashback.Flashback").getMethod("isInReplay").invoke(null);
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void clearNativeInputState() {
        // Each step has its own error handling, so a missing class does not stop the others;
        // lastPressMs is zeroed separately.
        clearStateClass("com.solsatra.flashbackandroid.nativeui.MobileCompat");
        clearStateClass("com.solsatra.flashbackandroid.nativeui.NativeMobileCompat");
        try {
            Class<?> glfwCompat = Class.forName("com.solsatra.flashbackandroid.nativeui.GlfwCompat",
                    false, UiModeTransition.class.getClassLoader());
            Field lastPress = glfwCompat.getDeclaredField("lastPressMs");
            lastPress.setAccessible(true);
            lastPress.setLong(null, 0L);
        } catch (Throwable ignored) {}
    }

    /**
     * For each static field, maps are emptied and boolean arrays set to false in place, while
     * non-final boolean, int, long and double fields are zeroed; other types and final primitives
     * are left as they are.
     */
    private static void clearStateClass(String className) {
        try {
            Class<?> clazz = Class.forName(className, false, UiModeTransition.class.getClassLoader());
            for (Field field : clazz.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                try {
                    Object value = field.get(null);
                    if (value instanceof Map<?, ?>) {
                        ((Map<?, ?>) value).clear();
                    } else if (value instanceof boolean[]) {
                        Arrays.fill((boolean[]) value, false);
                    } else if (!Modifier.isFinal(field.getModifiers())) {
                        Class<?> type = field.getType();
                        if (type == boolean.class) field.setBoolean(null, false);
                        else if (type == int.class) field.setInt(null, 0);
                        else if (type == long.class) field.setLong(null, 0L);
                        else if (type == double.class) field.setDouble(null, 0.0);
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Walks the superclass chain with getDeclaredMethod, so private and inherited methods are
     * found, and returns null when none match.
     */
    private static Method findNoArg(Class<?> clazz, String name) {
        Class<?> current = clazz;
        while (current != null) {
            try { return current.getDeclaredMethod(name); }
            catch (NoSuchMethodException ignored) { current = current.getSuperclass(); }
        }
        return null;
    }

    /**
     * Calls a static no-arg method; if the class or method is missing, nothing happens.
     */
    private static void invokeOptional(String className, String methodName) {
        try {
            Class<?> clazz = Class.forName(className);
            Method method = findNoArg(clazz, methodName);
            if (method == null) return;
            method.setAccessible(true);
            method.invoke(null);
        } catch (Throwable ignored) {}
    }

    private static void invokeBooleanOptional(String className, String methodName, boolean value) {
        try {
            Class<?> clazz = Class.forName(className);
            // Unlike findNoArg, this looks only in the named class itself, not its superclasses.
            Method method = clazz.getDeclaredMethod(methodName, boolean.class);
            method.setAccessible(true);
            method.invoke(null, value);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the fallback on any failure, including a missing class or field.
     */
    private static boolean getStaticBoolean(String className, String field, boolean fallback) {
        try {
            Class<?> clazz = Class.forName(className);
            Field value = clazz.getDeclaredField(field);
            value.setAccessible(true);
            return value.getBoolean(null);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static void setStaticBoolean(String className, String field, boolean value) {
        try {
            Class<?> clazz = Class.forName(className);
            Field target = clazz.getDeclaredField(field);
            target.setAccessible(true);
            target.setBoolean(null, value);
        } catch (Throwable ignored) {}
    }

    /**
     * Same wording as UiModeConfig's label, so the log lines of both classes match.
     */
    private static String label(UiModeConfig.Mode mode) {
        return mode == UiModeConfig.Mode.NATIVE ? "Native GUI" : "Android GUI";
    }
}
