/*
 * Routes cursor, mouse-button and per-frame calls either to NativeMobileCompat or to plain GLFW,
 * choosing on each call from UiModeConfig.isNative(). No state is kept here, so a mode change
 * takes effect on the next call. In Java mode, the value-returning methods give back their
 * fallback or the unchanged coordinates. In Java mode, motion, frame and syncCursorMode do
 * nothing, while the cursor setters go straight to GLFW.
 */
package com.solsatra.flashbackandroid.nativeui;

import com.solsatra.flashbackandroid.UiModeConfig;

import org.lwjgl.glfw.GLFW;

/**
 * Dispatch boundary between Java-mode and native-mode.
 *
 * <p>Java-mode: identity / plain desktop GLFW calls. Native-mode: forwards to
 * {@link NativeMobileCompat}. Execution only reaches {@code NativeMobileCompat}
 * when {@code UiModeConfig.isNative()} is true.
 */
public final class MobileCompat {
    private MobileCompat() {
    }

    /**
     * The mode is read on every call rather than cached, so each method follows the current
     * setting.
     */
    private static boolean nativeMode() {
        return UiModeConfig.isNative();
    }

    public static double[] adjustCursor(final long window, final double x, final double y) {
        // Java mode builds a new two-element array each call, e.g. (10.5, 20) gives [10.5, 20.0].
        return nativeMode() ? NativeMobileCompat.adjustCursor(window, x, y) : new double[]{x, y};
    }

    public static boolean isMobile() {
        // Short-circuits, so NativeMobileCompat.isMobile is never consulted in Java mode and
        // desktop reports false.
        return nativeMode() && NativeMobileCompat.isMobile();
    }

    public static void setCursorPos(final long window, final double offsetX, final double offsetY) {
        if (nativeMode()) {
            NativeMobileCompat.setCursorPos(window, offsetX, offsetY);
        } else {
            GLFW.glfwSetCursorPos(window, offsetX, offsetY);
        }
    }

    public static void setCursorMode(final long window, final int mode) {
        if (nativeMode()) {
            NativeMobileCompat.setCursorMode(window, mode);
        } else {
            GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, mode);
        }
    }

    public static void setCursorModeIfChanged(final long window, final int mode) {
        if (nativeMode()) {
            NativeMobileCompat.setCursorModeIfChanged(window, mode);
        } else if (GLFW.glfwGetInputMode(window, GLFW.GLFW_CURSOR) != mode) {
            GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, mode);
        }
    }

    public static int effective(final int cursorMode, final int fallback) {
        return nativeMode() ? NativeMobileCompat.effective(cursorMode, fallback) : fallback;
    }

    public static int mouseButton(final int glfwButton, final int fallback) {
        return nativeMode() ? NativeMobileCompat.mouseButton(glfwButton, fallback) : fallback;
    }

    public static void motion(final double x, final double y) {
        if (nativeMode()) {
            NativeMobileCompat.motion(x, y);
        }
    }

    public static int reportedCursorMode(final long window, final int fallback) {
        return nativeMode() ? NativeMobileCompat.reportedCursorMode(window, fallback) : fallback;
    }

    public static void frame() {
        if (nativeMode()) {
            NativeMobileCompat.frame();
        }
    }

    /**
     * Package-private and native-only; in Java mode the call is dropped.
     */
    static void syncCursorMode(final long window, final int mode) {
        if (nativeMode()) {
            NativeMobileCompat.syncCursorMode(window, mode);
        }
    }

    public static void requestCursorMode(final long window, final int mode) {
        if (nativeMode()) {
            NativeMobileCompat.requestCursorMode(window, mode);
        } else {
            // In Java mode a request is applied immediately, exactly as setCursorMode does.
            GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, mode);
        }
    }

    public static int recordedCursorMode(final long window) {
        // Java mode reports the window's current GLFW cursor mode.
        return nativeMode() ? NativeMobileCompat.recordedCursorMode(window) : GLFW.glfwGetInputMode(window, GLFW.GLFW_CURSOR);
    }

    public static void setCursorShape(final long window, final long shape) {
        if (nativeMode()) {
            NativeMobileCompat.setCursorShape(window, shape);
        } else {
            GLFW.glfwSetCursor(window, shape);
        }
    }
}
