/*
 * Draws a text string through whatever graphics object is passed, using the client's font, by
 * finding a method reflectively: either a five-parameter drawString or a six-parameter text whose
 * boolean last argument is passed as true. The first match in getMethods order is called. With no
 * graphics, client, font or matching method, nothing is drawn.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Method;

public final class AndroidHud26Compat {
    private AndroidHud26Compat() {
    }

    public static void draw(Object graphics, String text, int x, int y, int color) throws Exception {
        if (graphics == null) return;
        Object minecraft = AndroidCompat.minecraft();
        if (minecraft == null) return;

        Object font = minecraft.getClass().getField("font").get(minecraft);
        if (font == null) return;

        for (Method method : graphics.getClass().getMethods()) {
            String name = method.getName();
            Class<?>[] p = method.getParameterTypes();

            if ("drawString".equals(name)
                    && p.length == 5
                    && p[0].isInstance(font)
                    && p[1] == String.class) {
                method.invoke(graphics, font, text, x, y, color);
                return;
            }

            if ("text".equals(name)
                    && p.length == 6
                    && p[0].isInstance(font)
                    && p[1] == String.class
                    && p[5] == boolean.class) {
                method.invoke(graphics, font, text, x, y, color, true);
                return;
            }
        }
    }
}
