/*
 * Holds four switches: render audio, render music, and whether each follows render speed. They are
 * loaded once from a properties file when the class initialises and written back on every change.
 * Setters and toggles update the volatile flags, tear down any running capture or speed handling,
 * save, and report to the user and the log. prepareExportArgs fills the audio parts of an export
 * config record and starts the capture policy, and tick then drives the capture, speed and
 * speed-track helpers. A separate music policy zeroes the game's MUSIC sound source during an
 * export, using reflectively found sound manager and options objects, and finishMusicPolicy
 * restores the remembered volume.
 */
package com.solsatra.flashbackandroid;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class AndroidAudioSettings {
    /**
     * Relative to the process working directory; read by the static initialiser and rewritten in
     * full by save.
     */
    private static final Path CONFIG = Paths.get("config", "flash-droid.properties");
    private static final String AUDIO_KEY = "renderAudio";
    private static final String MUSIC_KEY = "renderMusic";
    private static final String AUDIO_SPEED_KEY = "renderAudioAtRenderSpeed";
    private static final String MUSIC_SPEED_KEY = "renderMusicAtRenderSpeed";

    /**
     * Defaults when the file or key is missing: audio and music on, both speed syncs off.
     * Volatile, so a write is visible to any thread that reads it.
     */
    private static volatile boolean enabled;
    private static volatile boolean musicEnabled;
    private static volatile boolean syncAudioToRenderSpeed;
    private static volatile boolean syncMusicToRenderSpeed;

    /**
     * Music-mute state. armed marks a running policy, muteApplied that the volume was zeroed, and
     * savedMusicVolume the value to restore. exportSeen marks that an export was observed, and
     * savedSoundManager and musicSource are the handles used when restoring.
     */
    private static volatile boolean musicPolicyArmed;
    private static volatile boolean musicMuteApplied;
    private static volatile boolean exportSeen;
    private static volatile long policyStartedAt;
    private static volatile float savedMusicVolume;
    private static volatile Object savedSoundManager;
    private static volatile Object musicSource;

    static {
        Properties properties = loadProperties();
        enabled = readBoolean(properties, AUDIO_KEY, true);
        musicEnabled = readBoolean(properties, MUSIC_KEY, true);
        syncAudioToRenderSpeed = readBoolean(properties, AUDIO_SPEED_KEY, false);
        syncMusicToRenderSpeed = readBoolean(properties, MUSIC_SPEED_KEY, false);
    }

    private AndroidAudioSettings() {}

    public static boolean enabled() {
        return enabled;
    }

    public static boolean musicEnabled() {
        return musicEnabled;
    }

    public static boolean syncAudioToRenderSpeed() {
        return syncAudioToRenderSpeed;
    }

    public static boolean syncMusicToRenderSpeed() {
        return syncMusicToRenderSpeed;
    }

    /**
     * Maps a menu field id to its flag; farAudio is delegated to the far-audio settings, and any
     * other id, null included, reads render audio.
     */
    public static boolean enabledForField(String field) {
        if ("farAudio".equals(field)) return AndroidFarAudioSettings.enabled();
        if ("music".equals(field)) return musicEnabled();
        if ("syncAudioSpeed".equals(field)) return syncAudioToRenderSpeed();
        if ("syncMusicSpeed".equals(field)) return syncMusicToRenderSpeed();
        return enabled();
    }

    public static void toggle() {
        setEnabled(!enabled);
    }

    public static void toggleMusic() {
        setMusicEnabled(!musicEnabled);
    }

    public static void toggleSyncAudioSpeed() {
        setSyncAudioToRenderSpeed(!syncAudioToRenderSpeed);
    }

    public static void toggleSyncMusicSpeed() {
        setSyncMusicToRenderSpeed(!syncMusicToRenderSpeed);
    }

    /**
     * Uses the same id mapping as enabledForField, so an unknown id toggles render audio.
     */
    public static void toggleForField(String field) {
        if ("farAudio".equals(field)) {
            AndroidFarAudioSettings.toggle();
            return;
        }
        if ("music".equals(field)) {
            toggleMusic();
            return;
        }
        if ("syncAudioSpeed".equals(field)) {
            toggleSyncAudioSpeed();
            return;
        }
        if ("syncMusicSpeed".equals(field)) {
            toggleSyncMusicSpeed();
            return;
        }
        toggle();
    }

    public static void setEnabled(boolean value) {
        try {
            // Stops any running capture policy before the flag changes; its failures are swallowed
            // so the new value is still saved.
            AndroidAudioCapturePolicy.finish();
        } catch (Throwable ignored) {
        }
        enabled = value;
        // Turning render audio off ends the music policy, which restores a muted music volume.
        if (!value) finishMusicPolicy();
        save();
        message("Render Audio: " + (value ? "ON" : "OFF"));
        log("Render audio=" + (value ? "on AAC stereo" : "off"));
    }

    public static void setMusicEnabled(boolean value) {
        try {
            AndroidAudioCapturePolicy.finish();
        } catch (Throwable ignored) {
        }
        musicEnabled = value;
        // Turning music on ends the music policy, since the MUSIC source no longer needs to stay
        // muted.
        if (value) finishMusicPolicy();
        save();
        message("Render Music: " + (value ? "ON" : "OFF"));
        log("Render music=" + (value ? "on" : "off"));
    }

    public static void setSyncAudioToRenderSpeed(boolean value) {
        syncAudioToRenderSpeed = value;
        // Reset speed handling once neither audio nor music follows render speed.
        if (!value && !syncMusicToRenderSpeed) {
            AndroidAudioSpeedCompat.finish();
        }
        save();
        message("Audio at Render Speed: " + (value ? "ON" : "OFF"));
        log("Audio render-speed sync=" + (value ? "on" : "off (normal audio speed)"));
    }

    public static void setSyncMusicToRenderSpeed(boolean value) {
        syncMusicToRenderSpeed = value;
        if (!value && !syncAudioToRenderSpeed) {
            AndroidAudioSpeedCompat.finish();
        }
        save();
        message("Music at Render Speed: " + (value ? "ON" : "OFF"));
        log("Music render-speed sync=" + (value ? "on" : "off (normal music speed)"));
    }

    /** Sets the audio options in Flashback's export record constructor args and starts the capture policy. */
    public static void prepareExportArgs(Object[] ctorArgs, Class<?> configType) {
        // Nothing changes for a null array or type, or for a type that isn't a record, where
        // getRecordComponents returns null.
        if (ctorArgs == null || configType == null) return;
        try {
            RecordComponent[] components = configType.getRecordComponents();
            if (components == null) return;
            boolean audio = enabled;
            boolean music = musicEnabled;
            // Capture stays on if either audio or music is wanted: with audio off and music on,
            // the record still asks for AAC stereo.
            boolean wantAnyAudio = audio || music;
            // Args are matched to components by position up to the shorter of the two; other
            // components keep the caller's values.
            for (int i = 0; i < components.length && i < ctorArgs.length; i++) {
                String name = components[i].getName();
                if ("recordAudio".equals(name) || "stereoAudio".equals(name)) {
                    ctorArgs[i] = wantAnyAudio;
                } else if ("audioCodec".equals(name)) {
                    // If the AAC constant can't be found, the codec is set to null even though
                    // capture is on.
                    ctorArgs[i] = wantAnyAudio ? aacCodec(configType.getClassLoader()) : null;
                }
            }
            log("Export capture=" + (wantAnyAudio ? "AAC stereo" : "disabled") + ", renderAudio=" + audio
                    + ", renderMusic=" + music
                    + ", audioSpeed=" + (syncAudioToRenderSpeed ? "render speed" : "normal")
                    + ", musicSpeed=" + (syncMusicToRenderSpeed ? "render speed" : "normal"));
            // Any earlier music mute is undone before a new capture policy starts with the current
            // audio and music choices.
            finishMusicPolicy();
            AndroidAudioCapturePolicy.begin(audio, music);
        } catch (Throwable t) {
            log("Export audio setup failed: " + t);
        }
    }

    /** Per-tick update; ends the music policy once the export is over or never started. */
    public static void tick() {
        // While the native export backend is active, no helper ticks or music policy checks run.
        if (AndroidNativeExportBridge.nativeBackendActive()) return;
        // Each helper tick is guarded on its own, so one failure doesn't skip the others or the
        // music policy below.
        try {
            AndroidAudioCapturePolicy.tick();
        } catch (Throwable ignored) {
        }
        try {
            AndroidAudioSpeedCompat.tick();
        } catch (Throwable ignored) {
        }
        try {
            AndroidExportSpeedTrackCompat.tick();
        } catch (Throwable ignored) {
        }
        // The policy only continues while armed with audio on and music off; any other flag
        // combination ends it on this tick.
        if (!musicPolicyArmed) return;
        if (enabled && !musicEnabled) {
            // During an export the mute is reapplied every tick and exportSeen is latched, so the
            // policy ends on the first tick after the export stops.
            if (isFlashbackExporting()) {
                exportSeen = true;
                applyMusicMute();
                return;
            }
            // With no export seen, the policy gives up after 15 seconds: armed at 0 ms, a tick at
            // 15001 ms finishes it and restores the volume.
            if (exportSeen || System.currentTimeMillis() - policyStartedAt > 15000L) {
                finishMusicPolicy();
            }
            return;
        }
        finishMusicPolicy();
    }

    public static void finishMusicPolicy() {
        try {
            AndroidAudioCapturePolicy.finish();
        } catch (Throwable ignored) {
        }
        // The early return comes after ending capture, so capture is finished even when there is
        // no music state to undo.
        if (!musicPolicyArmed && !musicMuteApplied) return;
        try {
            // The saved volume is written back only if a mute was applied and both handles were
            // captured.
            if (musicMuteApplied && savedSoundManager != null && musicSource != null) {
                updateSourceVolume(savedSoundManager, musicSource, savedMusicVolume);
                log("Render music restored volume=" + savedMusicVolume);
            }
        } catch (Throwable t) {
            log("Render music restore failed: " + t);
        } finally {
            // State is cleared even when restoring fails, so a failed restore isn't retried on
            // later ticks; savedMusicVolume and policyStartedAt are left as they are.
            musicPolicyArmed = false;
            musicMuteApplied = false;
            exportSeen = false;
            savedSoundManager = null;
            musicSource = null;
        }
    }

    private static void beginMusicPolicy() {
        // Clears any earlier mute first, so the volume saved next is the real one and not the zero
        // from a previous mute.
        finishMusicPolicy();
        musicPolicyArmed = true;
        exportSeen = false;
        policyStartedAt = System.currentTimeMillis();
        applyMusicMute();
    }

    private static void applyMusicMute() {
        if (!musicPolicyArmed) return;
        try {
            Object minecraft = AndroidCompat.minecraft();
            if (minecraft == null) return;
            Object source = findMusicSource(minecraft.getClass().getClassLoader());
            Object manager = findSoundManager(minecraft, source);
            if (source == null || manager == null) return;
            // Only the first mute reads and saves the real volume; later calls refresh the handles
            // and write zero again, so the saved value never becomes 0.
            if (!musicMuteApplied) {
                Float real = readMusicVolume(minecraft, source);
                // Without a readable volume nothing could be restored, so the policy disarms
                // instead of muting.
                if (real == null) {
                    log("Render music mute unavailable: could not read MUSIC volume");
                    musicPolicyArmed = false;
                    return;
                }
                savedMusicVolume = real;
                savedSoundManager = manager;
                musicSource = source;
                musicMuteApplied = true;
            } else {
                savedSoundManager = manager;
                musicSource = source;
            }
            updateSourceVolume(manager, source, 0.0F);
        } catch (Throwable t) {
            log("Render music mute failed: " + t);
        }
    }

    private static boolean isFlashbackExporting() {
        try {
            Class<?> flashback = Class.forName("com.moulberry.flashback.Flashback");
            Object value = flashback.getMethod("isExporting").invoke(null);
            // Any failure, such as the class being absent, counts as not exporting.
            return value instanceof Boolean exporting && exporting;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Object findMusicSource(ClassLoader loader) {
        try {
            // Loaded without initialising, through the game's class loader; the result is null
            // when the enum or its MUSIC constant is missing.
            Class<?> sourceClass = Class.forName("net.minecraft.sounds.SoundSource", false, loader);
            if (!sourceClass.isEnum()) return null;
            for (Object value : sourceClass.getEnumConstants()) {
                if (value instanceof Enum<?> asEnum && "MUSIC".equals(asEnum.name())) return value;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Search order: the named getter or field first, then any public no-arg method whose return
     * type has a (source, number) method, then any instance field up the class chain. The first
     * non-null result with a (source, number) method wins.
     */
    private static Object findSoundManager(Object minecraft, Object source) {
        if (minecraft == null || source == null) return null;
        Class<?> root = minecraft.getClass();
        for (String name : new String[]{"getSoundManager", "soundManager"}) {
            try {
                Method method = root.getMethod(name);
                Object result = method.invoke(minecraft);
                if (result != null && hasVolumeUpdater(result.getClass(), source)) return result;
            } catch (Throwable ignored) {
            }
            try {
                Field field = findField(root, name);
                // No non-static field of this name exists up the class chain, so move on to the
                // next name.
                if (field == null) continue;
                Object result = field.get(minecraft);
                if (result != null && hasVolumeUpdater(result.getClass(), source)) return result;
            } catch (Throwable ignored) {
            }
        }
        for (Method method : root.getMethods()) {
            // The declared return type is checked before invoking, so unrelated getters aren't
            // called.
            if (method.getParameterCount() != 0 || !hasVolumeUpdater(method.getReturnType(), source)) continue;
            try {
                Object result = method.invoke(minecraft);
                if (result != null && hasVolumeUpdater(result.getClass(), source)) return result;
            } catch (Throwable ignored) {
            }
        }
        for (Field field : allFields(root)) {
            try {
                Object result = field.get(minecraft);
                if (result != null && hasVolumeUpdater(result.getClass(), source)) return result;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * True when the type has any public two-argument method taking this source, or a supertype of
     * it, and then a numeric value.
     */
    private static boolean hasVolumeUpdater(Class<?> type, Object source) {
        if (source == null) return false;
        for (Method method : type.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 2) continue;
            if (!params[0].isInstance(source) || !isNumeric(params[1])) continue;
            return true;
        }
        return false;
    }

    private static void updateSourceVolume(Object manager, Object source, float volume) throws Exception {
        Method best = null;
        for (Method method : manager.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 2) continue;
            if (!params[0].isInstance(source) || !isNumeric(params[1])) continue;
            String name = method.getName().toLowerCase();
            // A name containing volume is chosen at once. Otherwise the first matching method seen
            // is kept as a fallback, and getMethods gives no fixed order.
            if (name.contains("updatesourcevolume") || name.contains("sourcevolume")
                    || name.contains("volume")) {
                best = method;
                break;
            }
            if (best == null) best = method;
        }
        if (best == null) throw new NoSuchMethodException("sound source volume updater");
        Class<?> type = best.getParameterTypes()[1];
        // The float is converted to the parameter's own type, so an int-typed setter gets a
        // rounded value.
        best.invoke(manager, source, numericValue(type, volume));
    }

    private static Float readMusicVolume(Object minecraft, Object source) {
        // Makes two passes over the options methods. The first takes only getters whose lowercased
        // name has sound or volume; the second takes any one-argument numeric getter accepting the
        // source. The first call that returns a Number wins.
        Object options = findOptions(minecraft, source);
        if (options == null) return null;
        for (Method method : options.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !params[0].isInstance(source)) continue;
            if (!isNumeric(method.getReturnType())) continue;
            String name = method.getName().toLowerCase();
            if (!name.contains("sound") && !name.contains("volume")) continue;
            try {
                Object result = method.invoke(options, source);
                if (result instanceof Number volume) return volume.floatValue();
            } catch (Throwable ignored) {
            }
        }
        for (Method method : options.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !params[0].isInstance(source)) continue;
            if (!isNumeric(method.getReturnType())) continue;
            try {
                Object result = method.invoke(options, source);
                if (result instanceof Number volume) return volume.floatValue();
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static Object findOptions(Object minecraft, Object source) {
        if (minecraft == null || source == null) return null;
        Class<?> root = minecraft.getClass();
        // Unlike findSoundManager, the field is tried before the getter for each name.
        for (String name : new String[]{"options", "getOptions"}) {
            try {
                Field field = findField(root, name);
                if (field != null) {
                    Object value = field.get(minecraft);
                    if (value != null && hasVolumeReader(value.getClass(), source)) return value;
                }
            } catch (Throwable ignored) {
            }
            try {
                Method method = root.getMethod(name);
                Object value = method.invoke(minecraft);
                if (value != null && hasVolumeReader(value.getClass(), source)) return value;
            } catch (Throwable ignored) {
            }
        }
        for (Field field : allFields(root)) {
            try {
                Object value = field.get(minecraft);
                if (value != null && hasVolumeReader(value.getClass(), source)) return value;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static boolean hasVolumeReader(Class<?> type, Object source) {
        if (source == null) return false;
        for (Method method : type.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !params[0].isInstance(source)) continue;
            if (isNumeric(method.getReturnType())) return true;
        }
        return false;
    }

    private static boolean isNumeric(Class<?> type) {
        // Accepts primitive float, double, int and long plus any Number subclass; primitive short
        // and byte are not accepted, though their boxed forms are.
        return type == Float.TYPE || type == Double.TYPE || type == Integer.TYPE
                || type == Long.TYPE || Number.class.isAssignableFrom(type);
    }

    /**
     * For 0.6F, a double parameter gets 0.6, and int or long gets 1 after rounding; every other
     * type gets the float unchanged.
     */
    private static Object numericValue(Class<?> type, float volume) {
        if (type == Double.TYPE || type == Double.class) return (double) volume;
        if (type == Integer.TYPE || type == Integer.class) return Math.round(volume);
        if (type == Long.TYPE || type == Long.class) return (long) Math.round(volume);
        return volume;
    }

    private static Field findField(Class<?> root, String name) {
        // Walks from the class up through its superclasses and returns the first non-static field
        // of this name; a lookup or access failure moves on to the superclass.
        for (Class<?> cursor = root; cursor != null; cursor = cursor.getSuperclass()) {
            try {
                Field field = cursor.getDeclaredField(name);
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                return field;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static Field[] allFields(Class<?> root) {
        List<Field> fields = new ArrayList<>();
        // Fields whose setAccessible fails are still listed; reading them then throws, and the
        // callers catch that.
        for (Class<?> cursor = root; cursor != null; cursor = cursor.getSuperclass()) {
            for (Field field : cursor.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                try {
                    field.setAccessible(true);
                } catch (Throwable ignored) {
                }
                fields.add(field);
            }
        }
        return fields.toArray(new Field[0]);
    }

    private static Object aacCodec(ClassLoader loader) {
        try {
            Class<?> type = Class.forName("com.moulberry.flashback.combo_options.AudioCodec", false, loader);
            if (!type.isEnum()) return null;
            for (Object value : type.getEnumConstants()) {
                // Matches by toString or by enum name, so an enum with a custom toString is still
                // found.
                if ("AAC".equals(String.valueOf(value))) return value;
                if (value instanceof Enum<?> asEnum && "AAC".equals(asEnum.name())) return value;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static Properties loadProperties() {
        Properties properties = new Properties();
        try {
            if (Files.isRegularFile(CONFIG)) {
                try (InputStream input = Files.newInputStream(CONFIG)) {
                    properties.load(input);
                }
            }
        } catch (Throwable ignored) {
        }
        return properties;
    }

    private static boolean readBoolean(Properties properties, String key, boolean defaultValue) {
        try {
            // A missing key yields the default, but any present value other than true, ignoring
            // case, reads as false, so yes gives false.
            return Boolean.parseBoolean(properties.getProperty(key, Boolean.toString(defaultValue)));
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    private static void save() {
        try {
            Path parent = CONFIG.getParent();
            if (parent != null) Files.createDirectories(parent);
            // Re-reads the file so other keys in it are kept; a file that can't be read is left
            // as it is. The "syncAudioToRenderSpeed" key is dropped because only
            // renderAudioAtRenderSpeed is read. Errors are ignored, so a change can stay in memory
            // without being written.
            Properties properties = new Properties();
            if (Files.isRegularFile(CONFIG)) try (InputStream input = Files.newInputStream(CONFIG)) { properties.load(input); }
            properties.setProperty(AUDIO_KEY, Boolean.toString(enabled));
            properties.setProperty(MUSIC_KEY, Boolean.toString(musicEnabled));
            properties.remove("syncAudioToRenderSpeed");
            properties.setProperty(AUDIO_SPEED_KEY, Boolean.toString(syncAudioToRenderSpeed));
            properties.setProperty(MUSIC_SPEED_KEY, Boolean.toString(syncMusicToRenderSpeed));
            try (OutputStream output = Files.newOutputStream(CONFIG)) {
                properties.store(output, "Flash Droid settings");
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * User messages and log lines go through AndroidCompat, and any failure there is swallowed so
     * it never interrupts a setting change.
     */
    private static void message(String text) {
        try {
            AndroidCompat.msg(text);
        } catch (Throwable ignored) {
        }
    }

    private static void log(String text) {
        try {
            AndroidCompat.log(text);
        } catch (Throwable ignored) {
        }
    }
}
