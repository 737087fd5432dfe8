/*
 * Draws and handles taps for the sixth settings page, which has a resolution row and a frame-rate
 * row followed by load and guidance text. drawContent and handleTap each compute the same
 * geometry: left at x+7, right at x+w-14, 38-pixel rows, the first at y+48 and the second 6 pixels
 * lower. Changing one of them without the other misaligns taps. A tap on a row changes
 * AndroidRenderOutputSettings, and the next draw shows the new value.
 */
package com.solsatra.flashbackandroid;

/** Touch-friendly Render Output settings page. */
public final class AndroidRenderOutputMenu {
    private static final int ROW = 0xFF303030;
    private static final int ROW_ALT = 0xFF353535;
    private static final int ACCENT = 0xFF47B5E8;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int MUTED = 0xFFBBBBBB;
    private static final int WARNING = 0xFFFFC247;

    private AndroidRenderOutputMenu() {}

    /**
     * Pages 0 to 4 have fixed titles; any other value, including negatives, gets the render output
     * title.
     */
    public static String pageTitle(int page) {
        return switch (page) {
            case 0 -> "1/6  GUI";
            case 1 -> "2/6  WORLD";
            case 2 -> "3/6  OVERRIDES";
            case 3 -> "4/6  CAMERA / WEATHER";
            case 4 -> "5/6  OTHER / EXPORT";
            default -> "6/6  RENDER OUTPUT";
        };
    }

    public static void drawContent(Object graphics, int x, int y, int w, int h) {
        try {
            int left = x + 7;
            int right = x + w - 14;
            int rowH = 38;

            int py = y + 48;
            AndroidCompat.fill(graphics, left, py, right, py + rowH, ROW);
            AndroidCompat.draw(graphics, "Resolution", left + 10, py + 13, WHITE);
            String res = "<   " + AndroidRenderOutputSettings.resolutionLabel() + "   >";
            // The value text starts 190 pixels left of the row end but no closer than 150 pixels
            // to the row start; for example, with w=300, right-190 is x+96, so x+157 is used.
            AndroidCompat.draw(graphics, res, Math.max(left + 150, right - 190), py + 13, WHITE);

            py += rowH + 6;
            AndroidCompat.fill(graphics, left, py, right, py + rowH, ROW_ALT);
            AndroidCompat.draw(graphics, "Frame Rate", left + 10, py + 13, WHITE);
            String fps = "<   " + AndroidRenderOutputSettings.fpsLabel() + "   >";
            AndroidCompat.draw(graphics, fps, Math.max(left + 150, right - 190), py + 13, WHITE);

            // The larger 18-pixel gap separates the status text from the tappable rows.
            py += rowH + 18;
            AndroidCompat.draw(graphics, "Render Load: " + AndroidRenderOutputSettings.loadLabel(), left + 10, py, WARNING);
            AndroidCompat.draw(graphics, "Safe default: 1280 x 720 @ 30 FPS", left + 10, py + 22, MUTED);
            AndroidCompat.draw(graphics, "Higher settings increase render time, heat, memory use and file size.", left + 10, py + 44, MUTED);
            AndroidCompat.draw(graphics, "1080p / 60 FPS may be unstable or fail on some Android devices.", left + 10, py + 66, WARNING);
            AndroidCompat.draw(graphics, "Settings save automatically and apply to the next export.", left + 10, py + 96, MUTED);

            // Accent strips at the right edge of each tappable row.
            AndroidCompat.fill(graphics, right - 4, y + 48, right, y + 48 + rowH, ACCENT);
            AndroidCompat.fill(graphics, right - 4, y + 48 + rowH + 6, right, y + 48 + rowH + 6 + rowH, ACCENT);
        } catch (Throwable t) { try { AndroidCompat.log("Render Output menu draw failed: " + AndroidCompat.root(t)); } catch (Throwable ignored) {} }
    }

    public static boolean handleTap(double mx, double my, int x, int y, int w, int h) {
        // Taps in the top 42 pixels return false, leaving that header band to the caller.
        if (my < y + 42) return false;
        if (mx < x || mx > x + w || my < y || my > y + h) return false;
        int left = x + 7;
        int right = x + w - 14;
        int rowH = 38;
        int r1 = y + 48;
        int r2 = r1 + rowH + 6;
        if (mx >= left && mx <= right && my >= r1 && my <= r1 + rowH) {
            // The left half of the row steps -1 and the right half +1; for example, with left x+7
            // and right x+286, the split is at x+146.5.
            AndroidRenderOutputSettings.cycleResolution(mx < (left + right) / 2.0 ? -1 : 1);
            return true;
        }
        if (mx >= left && mx <= right && my >= r2 && my <= r2 + rowH) {
            AndroidRenderOutputSettings.cycleFps(mx < (left + right) / 2.0 ? -1 : 1);
            return true;
        }
        // Any other tap inside the panel is consumed, so it does not fall through.
        return true;
    }
}
