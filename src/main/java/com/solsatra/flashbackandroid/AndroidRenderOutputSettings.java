/*
 * Holds the export resolution and frame rate in static volatile fields, loaded once from a
 * properties file when the class initializes and written back after each change. Each setting has
 * two presets: 1280x720 or 1920x1080, and 30 or 60 FPS. load maps any other stored value back to
 * the lower preset. The export builder reads the getters, and the menu calls the cycle methods.
 */
package com.solsatra.flashbackandroid;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Persistent Android Flashback export size/FPS settings controlled from Render Output menu. */
public final class AndroidRenderOutputSettings {
    /**
     * The path is relative to the process working directory.
     */
    private static final Path CONFIG = Path.of("config", "flash-droid-render-output.properties");
    private static volatile int width = 1280;
    private static volatile int height = 720;
    private static volatile int fps = 30;

    static { load(); }
    private AndroidRenderOutputSettings() {}

    public static int width() { return width; }
    public static int height() { return height; }
    public static int fps() { return fps; }
    public static float fpsFloat() { return fps; }
    public static double fpsDouble() { return fps; }
    public static String resolutionLabel() { return width + " x " + height; }
    public static String fpsLabel() { return fps + " FPS"; }
    public static String loadLabel() {
        // For example, 1920 at 30 FPS and 1280 at 60 FPS are both HIGH, and 1920 at 60 FPS is VERY
        // HIGH.
        if (width >= 1920 && fps >= 60) return "VERY HIGH";
        if (width >= 1920 || fps >= 60) return "HIGH";
        return "STANDARD";
    }

    public static void cycleResolution(int dir) {
        // Toggles between the two resolution presets, so width and height always change together.
        if (width < 1920) { width = 1920; height = 1080; }
        else { width = 1280; height = 720; }
        // Save errors are swallowed, so the in-memory value changes even if the file is not
        // written.
        save(); notifySetting();
    }
    public static void cycleFps(int dir) {
        // Switches to 60 from anything below it, and otherwise back to 30.
        fps = fps < 60 ? 60 : 30;
        save(); notifySetting();
    }
    private static void notifySetting() { try { AndroidCompat.msg("Render Output: " + resolutionLabel() + " @ " + fpsLabel()); } catch (Throwable ignored) {} }

    private static void load() {
        try {
            // A missing file keeps the field initializer defaults.
            if (!Files.isRegularFile(CONFIG)) return;
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(CONFIG)) { p.load(in); }
            int loadedW = parseInt(p.getProperty("width"), 1280);
            int loadedH = parseInt(p.getProperty("height"), 720);
            int loadedFps = parseInt(p.getProperty("fps"), 30);
            // Only the two supported presets are accepted; anything else falls back to the defaults.
            if (loadedW == 1920 && loadedH == 1080) { width = 1920; height = 1080; } else { width = 1280; height = 720; }
            // Any stored fps other than exactly 60 becomes 30.
            fps = loadedFps == 60 ? 60 : 30;
        } catch (Throwable ignored) { width = 1280; height = 720; fps = 30; }
    }
    /**
     * A null or non-numeric value makes Integer.parseInt throw, which returns the fallback.
     */
    private static int parseInt(String v, int fallback) { try { return Integer.parseInt(v); } catch (Throwable ignored) { return fallback; } }
    private static void save() {
        try {
            Files.createDirectories(CONFIG.getParent());
            Properties p = new Properties();
            p.setProperty("width", Integer.toString(width));
            p.setProperty("height", Integer.toString(height));
            p.setProperty("fps", Integer.toString(fps));
            // newOutputStream truncates an existing file, and Properties.store writes the comment
            // line and a timestamp header before the entries.
            try (OutputStream out = Files.newOutputStream(CONFIG)) { p.store(out, "Flash Droid render output"); }
        } catch (Throwable ignored) {}
    }
}
