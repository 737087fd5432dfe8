/*
 * Turns touch positions from three kinds of input into GUI positions, stores the latest, and
 * forwards moves and primary-button presses to AndroidMobileElementControls. Button events carry
 * no position and reuse the stored one, so a press lands where the last move left it.
 */
package com.solsatra.flashbackandroid;

/**
 * Slim touch bridge that converts touch coordinates to GUI coordinates and forwards them
 * to the mobile element controls. Normalized coordinates use 0..1.
 */
public final class AndroidTouchBridge {
    private static volatile double lastX;
    private static volatile double lastY;

    private AndroidTouchBridge() {
    }

    public static void onMove(double x, double y) {
        double[] scaled = toGui(x, y);
        dispatchMove(scaled[0], scaled[1]);
    }

    /**
     * Scales by AndroidCompat's size over the given window size. If any size is not positive, it
     * takes the onMove path instead.
     */
    public static void onWindowMove(double windowX, double windowY, int windowWidth, int windowHeight) {
        if (windowWidth <= 0 || windowHeight <= 0 || AndroidCompat.width <= 0 || AndroidCompat.height <= 0) {
            onMove(windowX, windowY);
            return;
        }
        double x = windowX * AndroidCompat.width / windowWidth;
        double y = windowY * AndroidCompat.height / windowHeight;
        dispatchMove(x, y);
    }

    public static void onNormalizedTouch(double nx, double ny) {
        // Inputs are clamped to 0..1 first, and a width or height below 1 counts as 1.
        double x = Math.max(0.0D, Math.min(1.0D, nx)) * Math.max(1, AndroidCompat.width);
        double y = Math.max(0.0D, Math.min(1.0D, ny)) * Math.max(1, AndroidCompat.height);
        dispatchMove(x, y);
    }

    private static void dispatchMove(double x, double y) {
        lastX = x;
        lastY = y;
        AndroidCompat.mx = x;
        AndroidCompat.my = y;
        AndroidMobileElementControls.onMove(x, y);
    }

    /**
     * State 1 (down) is forwarded as action 0 and state 0 (up) as action 1. Any other button or
     * state is dropped.
     */
    public static void onButton(int button, int state) {
        if (button != 0) return;
        if (state == 1) { // down
            AndroidMobileElementControls.onButton(lastX, lastY, 0);
        } else if (state == 0) { // up
            AndroidMobileElementControls.onButton(lastX, lastY, 1);
        }
    }

    /**
     * Scales by the Minecraft window's GUI size over its pixel size, so x 1200 in a 2400-wide
     * window with an 800-wide GUI becomes 400. Any failure or non-positive size returns the input
     * unchanged.
     */
    private static double[] toGui(double x, double y) {
        try {
            Object minecraft = AndroidCompat.minecraft();
            if (minecraft != null) {
                Object window = minecraft.getClass().getMethod("getWindow").invoke(minecraft);
                if (window != null) {
                    int windowWidth = number(window, "getWidth");
                    int windowHeight = number(window, "getHeight");
                    int guiWidth = number(window, "getGuiScaledWidth");
                    int guiHeight = number(window, "getGuiScaledHeight");
                    if (windowWidth > 0 && windowHeight > 0 && guiWidth > 0 && guiHeight > 0) {
                        return new double[]{x * guiWidth / windowWidth, y * guiHeight / windowHeight};
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return new double[]{x, y};
    }

    /**
     * A non-numeric result counts as 0, which toGui then rejects.
     */
    private static int number(Object object, String method) throws Exception {
        Object value = object.getClass().getMethod(method).invoke(object);
        return value instanceof Number n ? n.intValue() : 0;
    }
}
