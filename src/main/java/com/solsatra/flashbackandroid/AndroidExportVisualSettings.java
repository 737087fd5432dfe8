/*
 * Holds one persisted switch for rendering the GUI and timeline during export, read at class load
 * from config/flash-droid-export-visuals.properties. Every change updates the volatile field,
 * rewrites the file, and reports the new state through AndroidCompat, with message and log each
 * guarded so their failures never reach the caller.
 */
package com.solsatra.flashbackandroid;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class AndroidExportVisualSettings {
    private static final String KEY_RENDER_GUI = "renderGuiTimeline";
    private static final Path CONFIG = Path.of("config", "flash-droid-export-visuals.properties");
    /**
     * Initialized when the class loads; the relative path resolves against the process working
     * directory.
     */
    private static volatile boolean renderGuiTimeline = load();

    private AndroidExportVisualSettings() {}

    public static boolean renderGuiTimeline() { return renderGuiTimeline; }

    public static void toggleRenderGuiTimeline() { setRenderGuiTimeline(!renderGuiTimeline); }

    /**
     * Saves on every call, even when the value does not change. The field is set first, so the
     * in-memory value holds even if the save fails.
     */
    public static void setRenderGuiTimeline(boolean enabled) {
        renderGuiTimeline = enabled;
        save();
        String state = enabled ? "ON" : "OFF";
        try { AndroidCompat.msg("Render GUI / Timeline: " + state); } catch (Throwable ignored) {}
        try { AndroidCompat.log("Render GUI / Timeline " + (enabled ? "ON" : "OFF")
            + " (safe overlay suppression; Flashback noGui unchanged)"); } catch (Throwable ignored) {}
    }

    private static boolean load() {
        // Off unless the config file says otherwise.
        try {
            if (!Files.isRegularFile(CONFIG)) return false;
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(CONFIG)) { properties.load(in); }
            return Boolean.parseBoolean(properties.getProperty(KEY_RENDER_GUI, "false"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void save() {
        try {
            Files.createDirectories(CONFIG.getParent());
            Properties properties = new Properties();
            properties.setProperty(KEY_RENDER_GUI, Boolean.toString(renderGuiTimeline));
            // The file is rewritten holding only this one key.
            try (OutputStream out = Files.newOutputStream(CONFIG)) { properties.store(out, "Flash Droid export visuals"); }
        } catch (Throwable error) {
            try { AndroidCompat.log("Could not save export visuals: " + AndroidCompat.root(error)); } catch (Throwable ignored) {}
        }
    }
}
