/*
 * Starts game music playing while a Flashback export runs on the OpenAL loopback path. tick()
 * reads the export state and the music setting, arms the static counters when an export begins,
 * and on a fixed schedule of ticks calls kickMusicManager(). kickMusicManager() finds the music
 * manager by reflection, zeroes its song delay and ticks it. The four static fields are one shared
 * state that reset() clears once the export stops, and a successful attempt ends all retries for
 * that export. Game and Flashback members are reached only through lookup helpers that try several
 * candidate names in turn.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class AndroidMusicExportCompat {
    /**
     * True from the first tick that sees an active export until a tick sees it end; used to detect
     * both edges.
     */
    private static boolean wasExporting;
    private static int exportTicks;
    /**
     * Attempts made in this export; attempt 1 also stops whatever track is playing.
     */
    private static int attempts;
    private static boolean started;

    private AndroidMusicExportCompat() {
    }

    public static void tick() {
        // The native backend handles export audio itself, so this returns with the state here left
        // untouched.
        if (AndroidNativeExportBridge.nativeBackendActive()) {
            return;
        }
        try {
            boolean exporting = AndroidAudioSettings.musicEnabled() && isFlashbackExporting();
            if (!exporting) {
                if (wasExporting) {
                    AndroidCompat.log("Export music helper finished");
                }
                reset();
                return;
            }
            if (!wasExporting) {
                wasExporting = true;
                exportTicks = 0;
                attempts = 0;
                started = false;
                AndroidCompat.log("Export music helper armed for OpenAL loopback");
            }

            exportTicks++;

            if (started) {
                return;
            }

            // Attempts run on ticks 1 to 8, then 12 and 20, ten in all, and none after that.
            // Example: ticks 1 to 8 give attempts 1 to 8, tick 12 gives 9, and tick 20 gives 10,
            // which logs the waiting message.
            if (exportTicks <= 8 || exportTicks == 12 || exportTicks == 20) {
                attempts++;
                started = kickMusicManager();
                if (!started && attempts == 10) {
                    AndroidCompat.log("Export music helper still waiting for a playable Minecraft music track");
                }
            }
        } catch (Throwable failure) {
            // Failures are swallowed so the caller's loop keeps running, and logged only during an
            // export.
            if (wasExporting) {
                AndroidCompat.log("Export music helper failed: " + root(failure));
            }
        }
    }

    /**
     * Returns true only if, after the tick, the manager has a current track object or a non-empty
     * track key; false if the game or manager is missing or anything throws.
     */
    private static boolean kickMusicManager() {
        try {
            Object minecraft = AndroidCompat.minecraft();
            if (minecraft == null) {
                return false;
            }

            Object musicManager = findMusicManager(minecraft);
            if (musicManager == null) {
                return false;
            }

            // Stopping only on the first attempt lets the forced tick choose a new track; later
            // attempts leave a playing track alone.
            if (attempts == 1) {
                invokeNoArgIfPresent(musicManager, "stopPlaying", "method_4859", "stop");
            }

            // Zeroing the countdown makes the following tick start a track at once; the field must
            // be exactly int, and this step is skipped if no name matches.
            Field delay = findField(musicManager.getClass(), int.class, "nextSongDelay", "timeUntilNextSong", "field_5572");
            if (delay != null) {
                delay.setAccessible(true);
                delay.setInt(musicManager, 0);
            }

            // ticked only says a tick method ran without throwing; it is logged but does not
            // decide the result.
            boolean ticked = invokeNoArgIfPresent(musicManager, "tick", "method_18669");
            Object currentMusic = readField(musicManager, "currentMusic", "current", "field_5574");
            String key = currentMusicKey(musicManager);
            boolean active = currentMusic != null || key != null && !key.isEmpty();

            AndroidCompat.log("Export music start attempt=" + attempts
                    + " ticked=" + ticked
                    + " current=" + (currentMusic != null)
                    + (key != null && !key.isEmpty() ? " track=" + key : ""));

            return active;
        } catch (Throwable failure) {
            AndroidCompat.log("Export music start attempt failed: " + root(failure));
            return false;
        }
    }

    /**
     * Tries a getter, then named fields, then a scan by field type name; the first non-null value
     * wins, and null means nothing matched.
     */
    private static Object findMusicManager(Object minecraft) {
        Object manager = invokeNoArg(minecraft, "getMusicManager", "method_1538", "getMusicTracker");
        if (manager != null) {
            return manager;
        }

        manager = readField(minecraft, "musicManager", "musicTracker", "field_1714");
        if (manager != null) {
            return manager;
        }

        // The scan covers fields declared on the runtime class only, not its superclasses;
        // unreadable fields are skipped.
        for (Field field : minecraft.getClass().getDeclaredFields()) {
            try {
                String typeName = field.getType().getName();
                if (!typeName.contains("MusicManager")
                        && !typeName.contains("MusicTracker")
                        && !typeName.endsWith("class_1142")) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(minecraft);
                if (value != null) {
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Never returns null: a missing method or a null result becomes an empty string, which the
     * caller treats as no track.
     */
    private static String currentMusicKey(Object musicManager) {
        Object key = invokeNoArg(musicManager, "getCurrentMusicTranslationKey", "method_71934");
        return key == null ? "" : String.valueOf(key);
    }

    /**
     * Takes the first static method that returns a Boolean, then the first static field; a
     * throwing method, a non-boolean field or a missing class all yield false.
     */
    private static boolean isFlashbackExporting() {
        try {
            Class<?> flashbackClass = Class.forName("com.moulberry.flashback.Flashback");
            for (String methodName : new String[] {"isExporting", "isExportingVideo"}) {
                try {
                    Method method = flashbackClass.getDeclaredMethod(methodName);
                    if (Modifier.isStatic(method.getModifiers())) {
                        method.setAccessible(true);
                        Object value = method.invoke(null);
                        if (value instanceof Boolean) {
                            return (Boolean) value;
                        }
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
            for (String fieldName : new String[] {"isExporting", "exporting"}) {
                try {
                    Field field = flashbackClass.getDeclaredField(fieldName);
                    if (Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        return field.getBoolean(null);
                    }
                } catch (NoSuchFieldException ignored) {
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Public methods, inherited ones included, are tried before those declared on the class
     * itself; a null return looks the same as no method found.
     */
    private static Object invokeNoArg(Object target, String... names) {
        if (target == null) {
            return null;
        }
        for (String name : names) {
            try {
                Method method = target.getClass().getMethod(name);
                return method.invoke(target);
            } catch (Throwable ignored) {
            }
            try {
                Method method = target.getClass().getDeclaredMethod(name);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * A missing name moves on to the next candidate, but any other failure, such as the method
     * throwing, returns false without trying the rest.
     */
    private static boolean invokeNoArgIfPresent(Object target, String... names) {
        if (target == null) {
            return false;
        }
        for (String name : names) {
            try {
                Method method = target.getClass().getMethod(name);
                method.invoke(target);
                return true;
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable ignored) {
                return false;
            }
            try {
                Method method = target.getClass().getDeclaredMethod(name);
                method.setAccessible(true);
                method.invoke(target);
                return true;
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Stops at the first name that resolves and returns its value even when that value is null.
     */
    private static Object readField(Object target, String... names) {
        if (target == null) {
            return null;
        }
        for (String name : names) {
            try {
                Field field = target.getClass().getField(name);
                return field.get(target);
            } catch (Throwable ignored) {
            }
            try {
                Field field = target.getClass().getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Accepts only an exact type match, so an Integer field does not satisfy int.class.
     */
    private static Field findField(Class<?> owner, Class<?> type, String... names) {
        for (String name : names) {
            try {
                Field field = owner.getDeclaredField(name);
                if (field.getType() == type) {
                    return field;
                }
            } catch (Throwable ignored) {
            }
            try {
                Field field = owner.getField(name);
                if (field.getType() == type) {
                    return field;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static void reset() {
        wasExporting = false;
        exportTicks = 0;
        attempts = 0;
        started = false;
    }

    /**
     * Follows the cause chain to its deepest exception, stopping at a self-referencing cause, and
     * returns that exception's toString.
     */
    private static String root(Throwable failure) {
        Throwable value = failure;
        while (value.getCause() != null && value.getCause() != value) {
            value = value.getCause();
        }
        return String.valueOf(value);
    }
}
