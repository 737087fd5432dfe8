/*
 * Draws a left-aligned block of status text for camera mode, camera key, touch state and speed. It
 * skips drawing while the element menu or the visuals panel is open, or when the speed display is
 * off. Window size and draw calls go through reflection, and each line moves down 10 units.
 */
package com.solsatra.flashbackandroid;

public final class ModernHudStatusCompat {
    private ModernHudStatusCompat() {}

    public static void draw(Object context) {
        // Keep the element menu isolated from HUD/overlay drawing.
        if (ElementMenuRenderGuard.isElementMenuOpen()) return;
        try {
            if (AndroidVisualsCompat.open || !AndroidSpeedDisplayCompat.shouldShow() || context == null) return;
            Object mc = AndroidCompat.minecraft();
            if (mc == null) return;

            // Each call tries the readable method name first and then the alternative name; a null
            // result from a missing value makes the later cast throw, which ends in the logged
            // catch.
            Object window = invokeNoArg(mc, "getWindow", "method_22683");
            if (window == null) return;
            int width = ((Number) invokeNoArg(window, "getGuiScaledWidth", "method_4486")).intValue();
            int height = ((Number) invokeNoArg(window, "getGuiScaledHeight", "method_4502")).intValue();
            if (width <= 0 || height <= 0) return;

            int x = 5;
            int top = 5;
            // Anchors the block near the bottom: a height of 240 gives y 154. On short screens the
            // result is clamped to the top margin of 5.
            int bottom = height - 14 - 72;
            int y = Math.max(top, bottom);

            String modeLine = AndroidCameraStatusCompat.currentModeLine();
            // An empty line is not drawn and does not advance `y`, so the remaining lines move up.
            if (!modeLine.isEmpty()) {
                AndroidHud26Compat.draw(context, modeLine, x, y, 0xFFFFFF);
                y += 10;
            }
            String keyLine = AndroidCameraStatusCompat.cameraKeyLine();
            if (!keyLine.isEmpty()) {
                AndroidHud26Compat.draw(context, keyLine, x, y, 0xFFFFFF);
                y += 10;
            }
            // Touch state uses opaque green or red, while the other lines pass a color with no
            // alpha byte.
            AndroidHud26Compat.draw(context, AndroidCompat.touchEdit ? "TOUCH: ON" : "TOUCH: OFF", x, y, AndroidCompat.touchEdit ? 0xFF55FF55 : 0xFFFF5555);
            y += 10;
            AndroidHud26Compat.draw(context, "SPEED: " + AndroidSpeedDisplayCompat.currentSpeedText(), x, y, 0xFFFFFF);
        } catch (Throwable t) {
            AndroidCompat.log("HUD status failed: " + AndroidCompat.root(t));
        }
    }

    /**
     * Tries each public method name in order. Only `NoSuchMethodException` moves on to the next
     * name; any other exception propagates to the caller's catch.
     */
    private static Object invokeNoArg(Object target, String... names) throws Exception {
        for (String name : names) {
            try { return target.getClass().getMethod(name).invoke(target); }
            catch (NoSuchMethodException ignored) {}
        }
        throw new NoSuchMethodException(String.join("/", names));
    }
}
