/*
 * Gives the HUD code a drawing surface over a render context that is reached only through
 * reflection. It uses intermediary names, with readable fallbacks for the font field and the text
 * methods. Screen size is read from the client window, and fills and text go to the wrapped
 * context. drawSpeedIndicator stacks status lines in the top-left corner. Each reflective step
 * catches its own failures, so a missing member yields 0 or draws nothing instead of throwing.
 */
package com.solsatra.flashbackandroid.legacy121;

import com.solsatra.flashbackandroid.AndroidCameraStatusCompat;
import com.solsatra.flashbackandroid.AndroidCompat;
import com.solsatra.flashbackandroid.AndroidExportVisualSettings;
import com.solsatra.flashbackandroid.AndroidNativeExportBridge;
import com.solsatra.flashbackandroid.AndroidSpeedDisplayCompat;
import com.solsatra.flashbackandroid.AndroidVisualsCompat;
import com.solsatra.flashbackandroid.ElementMenuRenderGuard;

import java.lang.reflect.Method;

public final class Legacy121HudAdapter
{
    /**
     * The render context passed to the HUD callback; a new adapter wraps each frame's context.
     */
    private final Object context;

    public Legacy121HudAdapter(Object context)
    {
        this.context = context;
    }

    /**
     * Both size getters return 0 when the client, window or method cannot be reached;
     * drawSpeedIndicator treats 0 as nothing to draw.
     */
    public int guiWidth()
    {
        return windowNumber("method_4486");
    }

    public int guiHeight()
    {
        return windowNumber("method_4502");
    }

    /**
     * Needs a public method taking exactly five int parameters; if there is none, nothing is
     * filled and no error surfaces.
     */
    public void fill(int x0, int y0, int x1, int y1, int color)
    {
        invokeExact(this.context, "method_25294", new Class<?>[]{int.class, int.class, int.class, int.class, int.class}, x0, y0, x1, y1, color);
    }

    public void drawString(String text, int x, int y, int color)
    {
        try
        {
            Object minecraft = minecraft();

            if (minecraft == null)
            {
                return;
            }

            Object font = null;

            // The intermediary field name is tried before the readable one, and the first public
            // field that can be read is used.
            for (String fieldName : new String[]{"field_1772", "font"})
            {
                try
                {
                    font = minecraft.getClass().getField(fieldName).get(minecraft);
                    break;
                }
                catch (Throwable ignored)
                {
                }
            }

            if (font == null)
            {
                return;
            }

            // Only the plain text methods are tried (centred text takes the same arguments): the
            // first public 5- or 6-parameter one whose argument types accept these values gets
            // used. IllegalArgumentException means the types did not fit, and the next method is
            // tried. Any other exception ends the call without drawing.
            for (Method method : this.context.getClass().getMethods())
            {
                String name = method.getName();

                // "drawString" appears in both name lists, so both its five- and six-parameter
                // forms qualify. The boxed Integer arguments unbox into int parameters.
                if (method.getParameterCount() == 5 && (name.equals("method_25303") || name.equals("drawTextWithShadow") || name.equals("drawString")))
                {
                    try
                    {
                        method.invoke(this.context, font, text, x, y, color);
                        return;
                    }
                    catch (IllegalArgumentException ignored)
                    {
                    }
                }

                // The six-parameter form gets the same arguments plus a trailing boolean passed as
                // true.
                if (method.getParameterCount() == 6 && (name.equals("method_51433") || name.equals("drawText") || name.equals("drawString")))
                {
                    try
                    {
                        method.invoke(this.context, font, text, x, y, color, true);
                        return;
                    }
                    catch (IllegalArgumentException ignored)
                    {
                    }
                }
            }
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Draws nothing while the element menu or the visuals panel is open. It also draws nothing
     * when the native export backend runs without GUI timeline rendering, when the speed display
     * is off, or when either window size reads as 0.
     */
    public void drawSpeedIndicator()
    {
        if (ElementMenuRenderGuard.isElementMenuOpen())
        {
            return;
        }

        if (AndroidNativeExportBridge.nativeBackendActive() && !AndroidExportVisualSettings.renderGuiTimeline())
        {
            return;
        }

        if (AndroidVisualsCompat.open)
        {
            return;
        }

        if (!AndroidSpeedDisplayCompat.shouldShow())
        {
            return;
        }

        int width = guiWidth();
        int height = guiHeight();
        if (width <= 0 || height <= 0)
        {
            return;
        }

        // Rows start at y = 5 and are 10 pixels apart. With both camera lines present they fall at
        // 5, 15, 25 and 35. Each empty camera line moves the rows below it up by 10.
        int margin = 5;
        int textY = margin;
        int left = margin;
        String modeLine = AndroidCameraStatusCompat.currentModeLine();
        if (!modeLine.isEmpty())
        {
            drawString(modeLine, left, textY, 0xFFFFFFFF);
            textY += 10;
        }

        String keyLine = AndroidCameraStatusCompat.cameraKeyLine();
        if (!keyLine.isEmpty())
        {
            drawString(keyLine, left, textY, 0xFFFFFFFF);
            textY += 10;
        }

        // Colours are ARGB: opaque green when touch edit is on, opaque red when it is off.
        drawString(AndroidCompat.touchEdit ? "TOUCH: ON" : "TOUCH: OFF", left, textY, AndroidCompat.touchEdit ? 0xFF55FF55 : 0xFFFF5555);
        textY += 10;

        String speedText = "Speed: " + AndroidSpeedDisplayCompat.currentSpeedText();
        drawString(speedText, left, textY, 0xFFFFFFFF);
    }

    /**
     * Looks up the client instance on each call and returns null when the class or method cannot
     * be reached.
     */
    private static Object minecraft()
    {
        try
        {
            return Class.forName("net.minecraft.class_310").getMethod("method_1551").invoke(null);
        }
        catch (Throwable throwable)
        {
            return null;
        }
    }

    private int windowNumber(String methodName)
    {
        try
        {
            Object minecraft = minecraft();
            if (minecraft == null)
            {
                return 0;
            }

            Object window = minecraft.getClass().getMethod("method_22683").invoke(minecraft);
            Object value = window.getClass().getMethod(methodName).invoke(window);
            // A non-numeric result gives 0, and any exception along the chain also gives 0.
            return value instanceof Number ? ((Number) value).intValue() : 0;
        }
        catch (Throwable throwable)
        {
            return 0;
        }
    }

    /**
     * Matches only the exact parameter types. A missing method, or an exception thrown by the
     * target, is swallowed.
     */
    private static void invokeExact(Object target, String methodName, Class<?>[] parameterTypes, Object... args)
    {
        try
        {
            Method method = target.getClass().getMethod(methodName, parameterTypes);
            method.invoke(target, args);
        }
        catch (Throwable ignored)
        {
        }
    }
}
