/*
 * Resolves which of the two GUI modes is active, keeps it in a properties file, and refuses
 * changes once a game session exists. getMode loads the saved choice lazily once and caches it,
 * while getSavedMode rereads the file on every call without touching the cache. setMode checks the
 * session lock by reflecting on the Minecraft client, publishes the new mode, and asks
 * UiModeTransition to hand off input state. It rolls back if that handoff throws, then writes
 * whichever mode ended up active. The file path is resolved once, preferring the Fabric config
 * directory.
 */
package com.solsatra.flashbackandroid;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Shared source of truth for the Flash Droid UI selection. The implementation
 * has no dependency on the ImGui jars and only uses reflection.
 */
public final class UiModeConfig {
    public enum Mode { ANDROID, NATIVE }

    /**
     * Null until the first getMode or setMode; volatile so the unlocked fast path in getMode sees
     * a value published under the class lock.
     */
    private static volatile Mode activeMode;
    /**
     * Set once by configPath under the class lock and read without locking afterwards.
     */
    private static volatile Path cachedPath;

    private UiModeConfig() {}

    public static Mode getMode() {
        // Reads the volatile field once into a local so the fast path returns one consistent
        // value; the recheck inside the lock makes concurrent first callers read and log the file
        // only once.
        Mode mode = activeMode;
        if (mode != null) return mode;
        synchronized (UiModeConfig.class) {
            if (activeMode == null) activeMode = readSavedMode(true);
            return activeMode;
        }
    }

    public static boolean isNative() { return getMode() == Mode.NATIVE; }
    public static boolean isAndroid() { return getMode() == Mode.ANDROID; }

    /**
     * Can differ from getMode when the file was edited after the first load or when a save in
     * setMode failed, because activeMode is never refreshed from here.
     */
    public static Mode getSavedMode() { return readSavedMode(false); }

    /**
     * Returns true once Minecraft has created the client level or local player.
     */
    public static boolean isSessionLocked() {
        try {
            // If the Minecraft class is not on the classpath this throws, and the outer catch
            // reports no session.
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = minecraftInstance(minecraftClass);
            if (minecraft == null) return false;
            // A field name that does not exist makes nonNullField return false, so lookup by type
            // below still gets a chance.
            if (nonNullField(minecraftClass, minecraft, "level")) return true;
            if (nonNullField(minecraftClass, minecraft, "player")) return true;

            // Fall back to recognizing active client session instances by field type.
            for (Field field : minecraftClass.getDeclaredFields()) {
                // Only instance fields are read, because the values are taken from the client
                // object.
                if (Modifier.isStatic(field.getModifiers())) continue;
                String type = field.getType().getName();
                if (!type.equals("net.minecraft.client.multiplayer.ClientLevel")
                        && !type.equals("net.minecraft.client.player.LocalPlayer")) continue;
                // Each field has its own try, so one inaccessible field does not stop the scan of
                // the rest.
                try {
                    field.setAccessible(true);
                    if (field.get(minecraft) != null) return true;
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
            // Missing Minecraft means there is no live session.
        }
        return false;
    }

    /**
     * Tries a public static getInstance first; otherwise it takes the first public static no-arg
     * method whose return type fits the class, and since getMethods has no fixed order, the match
     * is not guaranteed when several qualify.
     */
    private static Object minecraftInstance(Class<?> minecraftClass) {
        try {
            return minecraftClass.getMethod("getInstance").invoke(null);
        } catch (Throwable ignored) {
        }
        try {
            for (Method method : minecraftClass.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers())) continue;
                if (method.getParameterCount() != 0) continue;
                if (!minecraftClass.isAssignableFrom(method.getReturnType())) continue;
                // The loop returns on the first candidate; if that call throws, the search ends
                // and null is returned.
                return method.invoke(null);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * getDeclaredField searches only the given class, not its superclasses; any failure, including
     * a missing field, counts as false.
     */
    private static boolean nonNullField(Class<?> minecraftClass, Object minecraft, String name) {
        try {
            Field field = minecraftClass.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(minecraft) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Path configPath() {
        Path existing = cachedPath;
        if (existing != null) return existing;
        synchronized (UiModeConfig.class) {
            if (cachedPath != null) return cachedPath;
            try {
                Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
                Object loader = loaderClass.getMethod("getInstance").invoke(null);
                Object configDir = loaderClass.getMethod("getConfigDir").invoke(loader);
                // The Fabric loader is reached by reflection; if the result is not a Path or any
                // step throws, the relative fallback below is used and is resolved against the
                // working directory.
                if (configDir instanceof Path) {
                    cachedPath = ((Path) configDir).resolve("flash-droid-ui.properties");
                    return cachedPath;
                }
            } catch (Throwable ignored) {
            }
            cachedPath = Paths.get("config", "flash-droid-ui.properties");
            return cachedPath;
        }
    }

    private static Mode readSavedMode(boolean logLoad) {
        // When the file is missing the properties stay empty, so both keys take their defaults and
        // the result is ANDROID.
        Path path = configPath();
        Properties properties = new Properties();
        try {
            if (Files.isRegularFile(path)) {
                try (InputStream input = Files.newInputStream(path)) {
                    properties.load(input);
                }
            }
            String explicit = properties.getProperty("uiMode", "").trim();
            // NATIVE wins if either key asks for it: uiMode " native " trims to "native" and
            // matches, and uiMode=ANDROID with nativeGui=true still gives NATIVE; androidGui is
            // never read.
            boolean nativeGui = "NATIVE".equalsIgnoreCase(explicit)
                    || Boolean.parseBoolean(properties.getProperty("nativeGui", "false"));
            Mode mode = nativeGui ? Mode.NATIVE : Mode.ANDROID;
            if (logLoad) {
                System.out.println("[Flash Droid] Loaded UI Mode: " + label(mode) + " from " + path);
            }
            return mode;
        } catch (Throwable throwable) {
            System.err.println("[Flash Droid] Could not read UI mode, defaulting to Android GUI: " + throwable);
            return Mode.ANDROID;
        }
    }

    /**
     * Holds the same class lock as getMode's slow path and configPath; a null request means
     * ANDROID.
     */
    public static synchronized void setMode(Mode requested) {
        Mode target = requested == null ? Mode.ANDROID : requested;
        Mode current = getMode();
        // While locked nothing changes and nothing is saved; only a log line tells whether a
        // different mode was asked for.
        if (isSessionLocked()) {
            if (target != current) {
                System.out.println("[Flash Droid] UI mode change blocked while a world/replay editor is active. "
                        + "Current=" + label(current) + "; return to the main menu to select " + label(target) + ".");
            } else {
                System.out.println("[Flash Droid] UI mode selector is locked while a world/replay editor is active. "
                        + "Current=" + label(current) + ".");
            }
            return;
        }

        // Publish the target before handoff. If the handoff fails, roll back
        // and re-apply the previous route.
        activeMode = target;
        boolean applied = true;
        try {
            UiModeTransition.apply(current, target);
        } catch (Throwable throwable) {
            applied = false;
            // activeMode is restored before the reverse handoff so readers see the previous mode
            // while it is re-applied.
            activeMode = current;
            System.err.println("[Flash Droid] UI Mode handoff failed; keeping " + label(current)
                    + ": " + root(throwable));
            try {
                UiModeTransition.apply(target, current);
            } catch (Throwable rollback) {
                // Best effort; the previous mode stays active.
            }
        }

        // The file is rewritten even when the target equals the current mode; after a failed
        // handoff the previous mode is written.
        Mode saveMode = applied ? target : current;
        Path path = configPath();
        try {
            Path parent = path.getParent();
            // getParent is null for a bare file name, in which case no directory is created.
            if (parent != null) Files.createDirectories(parent);
            Properties properties = new Properties();
            // All three keys are written, but readSavedMode reads only uiMode and nativeGui.
            properties.setProperty("uiMode", saveMode.name());
            // Boolean flags mirror the selected mode.
            properties.setProperty("nativeGui", Boolean.toString(saveMode == Mode.NATIVE));
            properties.setProperty("androidGui", Boolean.toString(saveMode == Mode.ANDROID));
            try (OutputStream output = Files.newOutputStream(path)) {
                properties.store(output, "Flash Droid UI mode - select before opening a world/replay");
            }
            // Logs only a real change that was applied; a failed save is reported in the catch
            // below.
            if (applied && target != current) {
                System.out.println("[Flash Droid] UI Mode selected: " + label(target)
                        + ". Saved to " + path + "; locked once a world/replay is open.");
            }
        } catch (Throwable throwable) {
            System.err.println("[Flash Droid] Failed to save UI mode: " + throwable);
        }
    }

    private static String root(Throwable throwable) {
        // Walks getCause to the deepest cause, stopping when a throwable names itself as its own
        // cause.
        Throwable current = throwable;
        while (current.getCause() != null && current.getCause() != current) current = current.getCause();
        return current.getClass().getSimpleName() + ": " + current.getMessage();
    }

    private static String label(Mode mode) {
        return mode == Mode.NATIVE ? "Native GUI" : "Android GUI";
    }
}
