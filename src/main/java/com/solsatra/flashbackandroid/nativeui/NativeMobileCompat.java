package com.solsatra.flashbackandroid.nativeui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.glfw.GLFW;

/**
 * Native-mode side of {@link MobileCompat}. A phone has no cursor to warp, hide or reshape, so the
 * cursor modes the game sets are only recorded per window, and a set position is kept as the last
 * motion. UiModeTransition clears this state on every switch.
 */
final class NativeMobileCompat {
    private static final Map<Long, Integer> cursorModes = new ConcurrentHashMap<>();
    private static double lastX;
    private static double lastY;
    private static boolean moved;

    private NativeMobileCompat() {
    }

    static boolean isMobile() {
        return System.getenv("ANDROID_ROOT") != null;
    }

    /** The last motion, once there is one, stands for the cursor position. */
    static double[] adjustCursor(final long window, final double x, final double y) {
        return moved ? new double[]{lastX, lastY} : new double[]{x, y};
    }

    static void motion(final double x, final double y) {
        lastX = x;
        lastY = y;
        moved = true;
    }

    static void setCursorPos(final long window, final double x, final double y) {
        motion(x, y);
    }

    static void setCursorMode(final long window, final int mode) {
        cursorModes.put(window, mode);
    }

    static void setCursorModeIfChanged(final long window, final int mode) {
        setCursorMode(window, mode);
    }

    static void syncCursorMode(final long window, final int mode) {
        setCursorMode(window, mode);
    }

    static void requestCursorMode(final long window, final int mode) {
        setCursorMode(window, mode);
    }

    static int recordedCursorMode(final long window) {
        return cursorModes.getOrDefault(window, GLFW.GLFW_CURSOR_NORMAL);
    }

    static int reportedCursorMode(final long window, final int fallback) {
        return cursorModes.getOrDefault(window, fallback);
    }

    /** On a phone the cursor stays free for touch, whatever mode is asked for. */
    static int effective(final int cursorMode, final int fallback) {
        return isMobile() ? GLFW.GLFW_CURSOR_NORMAL : fallback;
    }

    static int mouseButton(final int glfwButton, final int fallback) {
        return fallback;
    }

    /** Nothing waits for the frame: every call is recorded as it comes. */
    static void frame() {
    }

    static void setCursorShape(final long window, final long shape) {
    }
}
