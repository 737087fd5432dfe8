/*
 * Persists the distant-audio switch under key farAudio in the shared config/flash-droid.properties
 * and keeps AndroidNativeAudioSourceCompat in step with it. The value is read once at class load.
 * setEnabled stores the value, saves it, syncs it at once and reports it; tick re-syncs on every
 * call, so the native side keeps following the current value.
 */
package com.solsatra.flashbackandroid;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public final class AndroidFarAudioSettings {
    private static final String KEY = "farAudio";
    private static final Path CONFIG = Paths.get("config", "flash-droid.properties");
    private static volatile boolean enabled = load();

    private AndroidFarAudioSettings() {}

    public static boolean enabled() { return enabled; }
    public static void toggle() { setEnabled(!enabled); }
    public static void setEnabled(boolean value) {
        // Set before saving, so the in-memory value holds even when the save fails.
        enabled = value;
        save();
        // Syncs right away instead of waiting for the next tick.
        AndroidNativeAudioSourceCompat.sync(enabled);
        AndroidCompat.msg("Distant Audio: " + (enabled ? "PLAYER AUDIO SOURCE" : "OFF"));
        AndroidCompat.log("Distant audio=" + (enabled ? "Flashback Set Audio Source -> recorded player" : "off"));
    }

    public static void tick() { AndroidNativeAudioSourceCompat.sync(enabled); }
    // The remaining hooks are no-ops.
    public static void applyAfterVanillaListener() {}
    public static void applyBeforeLoopbackCapture() {}
    public static void finish() {}

    private static boolean load() {
        Properties properties = new Properties();
        // A missing or unreadable file leaves the properties empty, which gives false.
        try { if (Files.isRegularFile(CONFIG)) { try (InputStream in = Files.newInputStream(CONFIG)) { properties.load(in); } } } catch (Throwable ignored) {}
        return Boolean.parseBoolean(properties.getProperty(KEY, "false"));
    }

    private static void save() {
        try {
            Properties properties = new Properties();
            // Existing keys are loaded first so other settings in the shared file survive. If that
            // read fails, nothing is written.
            if (Files.isRegularFile(CONFIG)) {
                try (InputStream in = Files.newInputStream(CONFIG)) { properties.load(in); }
            }
            Path parent = CONFIG.getParent();
            if (parent != null) Files.createDirectories(parent);
            // Only this key is changed; every other key that was read back is written out again as
            // it was.
            properties.setProperty(KEY, Boolean.toString(enabled));
            try (OutputStream out = Files.newOutputStream(CONFIG)) { properties.store(out, "Flash Droid settings"); }
        } catch (Throwable error) {
            AndroidCompat.log("Distant audio save failed: " + AndroidCompat.root(error));
        }
    }
}
