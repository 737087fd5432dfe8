/*
 * Draws a small text HUD in the top-left corner: up to two camera status lines from
 * AndroidCameraStatusCompat, then a speed line, stacked 10 units apart. The graphics context,
 * window and font are reached only through reflection, so each step tries several method and field
 * names in turn. When none match, it falls back to AndroidCompat dimensions or to
 * AndroidHud26Compat. Any failure is logged and swallowed so the caller's render pass goes on.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class AndroidCameraHudCompat {
    private AndroidCameraHudCompat() {
    }

    public static void draw(Object guiGraphics) {
        if (AndroidVisualsCompat.open) return;

        try {
            if (guiGraphics == null || !AndroidSpeedDisplayCompat.shouldShow()) return;
            // Text is drawn on the object held in the graphics object's "context" field when there
            // is one, otherwise on the graphics object itself.
            Object context = unwrapContext(guiGraphics);

            int[] size = guiSize();
            // The size is only used as a guard: a zero or negative scaled width or height means
            // there is no usable screen, so nothing is drawn.
            if (size[0] <= 0 || size[1] <= 0) return;

            int pad = 5;
            // Lines advance by 10; with both status lines present they land at y=5, 15 and 25, and
            // with an empty mode line the key line moves up to 5 and speed to 15.
            int y = 5;

            String mode = safe(AndroidCameraStatusCompat.currentModeLine());
            if (!mode.isEmpty()) {
                drawText(context, mode, pad, y, 0xFFFFFFFF);
                y += 10;
            }

            String key = safe(AndroidCameraStatusCompat.cameraKeyLine());
            if (!key.isEmpty()) {
                drawText(context, key, pad, y, 0xFFFFFFFF);
                y += 10;
            }

            // Unlike the two status lines, the speed line is drawn even when its text is empty.
            String speed = "SPEED " + AndroidSpeedDisplayCompat.currentSpeedText();
            drawText(context, speed, pad, y, 0xFFFFFFFF);
        } catch (Throwable t) {
            // The log call has its own catch so a logging failure cannot escape into the render
            // code that called draw.
            try { AndroidCompat.log("Camera HUD draw failed: " + root(t)); } catch (Throwable ignored) {}
        }
    }

    /**
     * Any reflection failure, or a null field value, returns the original object so drawing can
     * still be tried on it.
     */
    private static Object unwrapContext(Object graphics) {
        try {
            Field f = graphics.getClass().getDeclaredField("context");
            f.setAccessible(true);
            Object ctx = f.get(graphics);
            return ctx != null ? ctx : graphics;
        } catch (Throwable ignored) {
            return graphics;
        }
    }

    /**
     * Prefers the window's GUI-scaled size, reached by trying each given method name in order; a
     * missing client or window, or a non-positive value, falls back to AndroidCompat.width and
     * height for that dimension.
     */
    private static int[] guiSize() throws Exception {
        Object mc = AndroidCompat.minecraft();
        if (mc == null) return new int[]{AndroidCompat.width, AndroidCompat.height};
        Object window = invokeNoArg(mc, "getWindow", "method_22683");
        if (window == null) return new int[]{AndroidCompat.width, AndroidCompat.height};
        int w = number(invokeNoArg(window, "getGuiScaledWidth", "method_4486"));
        int h = number(invokeNoArg(window, "getGuiScaledHeight", "method_4502"));
        return new int[]{w > 0 ? w : AndroidCompat.width, h > 0 ? h : AndroidCompat.height};
    }

    /**
     * Silently does nothing without a context, text, client or font. The first public method whose
     * name and parameters match wins, so the order of getMethods decides between overloads.
     */
    private static void drawText(Object context, String text, int x, int y, int color) throws Exception {
        if (context == null || text == null) return;
        Object mc = AndroidCompat.minecraft();
        if (mc == null) return;
        Object font = findFont(mc);
        if (font == null) return;

        Method[] methods = context.getClass().getMethods();
        for (Method m : methods) {
            String name = m.getName();
            Class<?>[] p = m.getParameterTypes();
            // Five-argument form is (font, text, x, y, color); the six-argument forms take a
            // trailing boolean, passed as true to ask for a drop shadow.
            if (("drawTextWithShadow".equals(name) || "method_25303".equals(name) || "drawString".equals(name))
                    && p.length == 5 && p[0].isInstance(font) && p[1] == String.class) {
                m.invoke(context, font, text, x, y, color);
                return;
            }
            if (("drawText".equals(name) || "method_51433".equals(name) || "text".equals(name))
                    && p.length == 6 && p[0].isInstance(font) && p[1] == String.class && p[5] == boolean.class) {
                m.invoke(context, font, text, x, y, color, true);
                return;
            }
            if ("text".equals(name) && p.length == 6 && p[0].isInstance(font) && p[1] == String.class) {
                m.invoke(context, font, text, x, y, color, true);
                return;
            }
        }
        // No matching text method found: fall back to the shared HUD drawer.
        AndroidHud26Compat.draw(context, text, x, y, color);
    }

    /**
     * Tries each known name as a public field, then as a declared field on the client's own class;
     * only a non-null value counts as found.
     */
    private static Object findFont(Object mc) {
        for (String name : new String[]{"font", "textRenderer", "field_1772"}) {
            try {
                Object v = mc.getClass().getField(name).get(mc);
                if (v != null) return v;
            } catch (Throwable ignored) {}
            try {
                Field f = mc.getClass().getDeclaredField(name);
                f.setAccessible(true);
                Object v = f.get(mc);
                if (v != null) return v;
            } catch (Throwable ignored) {}
        }
        // Last resort: any declared field whose type name contains "font" or "textrenderer", or
        // ends with "class_327", ignoring case; the first non-null value is used.
        for (Field f : mc.getClass().getDeclaredFields()) {
            try {
                String tn = f.getType().getName().toLowerCase();
                if (tn.contains("font") || tn.contains("textrenderer") || tn.endsWith("class_327")) {
                    f.setAccessible(true);
                    Object v = f.get(mc);
                    if (v != null) return v;
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static Object invokeNoArg(Object target, String... names) throws Exception {
        // Only NoSuchMethodException moves on to the next name; an exception thrown by the invoked
        // method itself propagates to the caller.
        for (String n : names) {
            try { return target.getClass().getMethod(n).invoke(target); } catch (NoSuchMethodException ignored) {}
        }
        return null;
    }

    /**
     * Non-numbers, including null, read as 0, which guiSize treats as missing.
     */
    private static int number(Object o) { return o instanceof Number ? ((Number) o).intValue() : 0; }
    private static String safe(String s) { return s == null ? "" : s; }
    /**
     * Walks to the innermost cause so the log shows the underlying error rather than a reflection
     * wrapper; stopping when a cause points to itself prevents an endless loop.
     */
    private static String root(Throwable t) {
        Throwable c = t;
        while (c.getCause() != null && c.getCause() != c) c = c.getCause();
        return String.valueOf(c);
    }
}
