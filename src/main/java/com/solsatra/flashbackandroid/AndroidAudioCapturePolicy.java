/*
 * Mutes the sound categories an export leaves out and later restores them, all through reflection
 * on the game instance. begin arms the filter only when exactly one of audio or music is to be
 * rendered, then apply saves each excluded category's current volume and sets it to zero. tick
 * re-applies while Flashback exports and calls finish once the export ends, the settings change,
 * or no export starts in time. finish writes the saved volumes back and resets the shared state.
 * shouldMuteCategory answers per-category questions from the same flags. The public entry points
 * that change state are synchronized on the class.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Temporary export filter: while Flashback exports, mutes the sound categories that the
 * current export render leaves out and restores their saved volumes afterwards.
 */
public final class AndroidAudioCapturePolicy {
    /**
     * Original volume of each muted category, in the order it was saved. Its first key also serves
     * as the sample source when finish looks for a sound manager.
     */
    private static final Map<Object, Float> SAVED_VOLUMES = new LinkedHashMap<>();
    /**
     * Set only by begin and cleared only by finish. apply, tick and shouldMuteCategory do nothing
     * while it is false.
     */
    private static volatile boolean armed;
    private static volatile boolean renderAudio;
    private static volatile boolean renderMusic;
    /**
     * Becomes true on the first tick that sees an export running, so the next tick without one
     * ends the filter.
     */
    private static volatile boolean exportSeen;
    /**
     * Time begin armed the filter, used by tick for its 15 second wait for an export to start.
     */
    private static volatile long startedAt;
    /**
     * Sound manager found by the last apply. finish reuses it only while it still has a volume
     * updater for the saved categories.
     */
    private static volatile Object savedManager;
    /**
     * Keeps the applied message to one log line per armed session, since tick calls apply
     * repeatedly.
     */
    private static volatile boolean loggedApplied;

    private AndroidAudioCapturePolicy() {
    }

    public static synchronized void begin(boolean audio, boolean music) {
        // Any earlier session is restored first, so its saved volumes are never overwritten by the
        // zeros it set.
        finish();
        renderAudio = audio;
        renderMusic = music;
        // With both off or both on there is nothing to split, so the filter stays unarmed. The
        // flags still hold the new values.
        if (!audio && !music) return;
        if (audio && music) return;
        armed = true;
        exportSeen = false;
        startedAt = System.currentTimeMillis();
        apply();
        AndroidCompat.log("Export capture filter armed audio=" + audio + " music=" + music);
    }

    public static boolean shouldMuteCategory(Object source) {
        // When the native export backend is active this filter never mutes anything.
        if (AndroidNativeExportBridge.nativeBackendActive()) return false;
        if (!armed || source == null || !isFlashbackExporting()) return false;
        if (!(source instanceof Enum<?> category)) return false;
        String name = category.name();
        // MASTER is never muted. MUSIC follows the music flag, and every other enum constant
        // follows the audio flag.
        if ("MASTER".equals(name)) return false;
        if ("MUSIC".equals(name)) return !renderMusic;
        return !renderAudio;
    }

    public static synchronized void tick() {
        if (!armed) return;
        // Turning both settings off, or changing either away from the values passed to begin, ends
        // the session and restores the volumes.
        if (!AndroidAudioSettings.enabled() && !AndroidAudioSettings.musicEnabled()) {
            finish();
            return;
        }
        if (AndroidAudioSettings.enabled() != renderAudio
                || AndroidAudioSettings.musicEnabled() != renderMusic) {
            finish();
            return;
        }
        if (isFlashbackExporting()) {
            exportSeen = true;
            apply();
            return;
        }
        // Finishes on the first tick after a seen export stops, or after 15000 ms without any
        // export. For example, with startedAt at 1000 and no export, a tick at 16001 finishes.
        if (exportSeen || System.currentTimeMillis() - startedAt > 15000L) finish();
    }

    public static synchronized void finish() {
        // Nothing to undo when the filter is unarmed and no volumes are saved, so repeated calls
        // are cheap.
        if (!armed && SAVED_VOLUMES.isEmpty()) return;
        try {
            Object minecraft = AndroidCompat.minecraft();
            if (minecraft != null) {
                Object manager = savedManager;
                Object first = SAVED_VOLUMES.isEmpty() ? null : SAVED_VOLUMES.keySet().iterator().next();
                // Searches again when there is no cached manager, when nothing was saved, or when
                // the cached manager cannot take the saved source type.
                if (manager == null || first == null || !hasVolumeUpdater(manager.getClass(), first)) {
                    manager = findSoundManager(minecraft, first);
                }
                if (manager != null) {
                    for (Map.Entry<Object, Float> entry : SAVED_VOLUMES.entrySet()) {
                        try {
                            // Errors are swallowed per entry so one failing category does not stop
                            // the others from being restored.
                            updateSourceVolume(manager, entry.getKey(), entry.getValue());
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            AndroidCompat.log("Export capture filter restore failed: " + AndroidCompat.root(throwable));
        } finally {
            if (!SAVED_VOLUMES.isEmpty()) {
                AndroidCompat.log("Export capture filter restored categories=" + SAVED_VOLUMES.size());
            }
            SAVED_VOLUMES.clear();
            savedManager = null;
            armed = false;
            exportSeen = false;
            loggedApplied = false;
        }
    }

    private static void apply() {
        if (!armed) return;
        try {
            Object minecraft = AndroidCompat.minecraft();
            if (minecraft == null) return;
            Object[] sources = allSoundSources(minecraft.getClass().getClassLoader());
            if (sources.length == 0) return;
            // The first enum constant is the sample used to check that a candidate manager has a
            // matching volume method.
            Object manager = findSoundManager(minecraft, sources[0]);
            if (manager == null) return;
            savedManager = manager;
            int muted = 0;
            for (Object source : sources) {
                if (!(source instanceof Enum<?> category)) continue;
                String name = category.name();
                if ("MASTER".equals(name)) continue;
                boolean keep = "MUSIC".equals(name) ? renderMusic : renderAudio;
                if (keep) continue;
                // A volume is saved only once per session. Later applies would otherwise read the
                // zero they set and lose the original.
                if (SAVED_VOLUMES.get(source) == null) {
                    Float volume = readSourceVolume(minecraft, source);
                    // A category whose volume cannot be read is left unmuted, so it can never end
                    // up with nothing to restore.
                    if (volume == null) continue;
                    SAVED_VOLUMES.put(source, volume);
                }
                updateSourceVolume(manager, source, 0.0F);
                muted++;
            }
            if (muted > 0 && !loggedApplied) {
                loggedApplied = true;
                AndroidCompat.log("Export capture filter applied mutedCategories=" + muted
                        + " audio=" + renderAudio + " music=" + renderMusic);
            }
        } catch (Throwable throwable) {
            AndroidCompat.log("Export capture filter apply failed: " + AndroidCompat.root(throwable));
        }
    }

    private static boolean isFlashbackExporting() {
        try {
            Class<?> cls = Class.forName("com.moulberry.flashback.Flashback");
            // Tries isExporting first, then isExportingVideo. Non-static methods are skipped, and
            // the first Boolean result decides. A missing class or any other error counts as not
            // exporting.
            for (String name : new String[]{"isExporting", "isExportingVideo"}) {
                try {
                    Method method = cls.getDeclaredMethod(name);
                    if (!Modifier.isStatic(method.getModifiers())) continue;
                    method.setAccessible(true);
                    Object value = method.invoke(null);
                    if (value instanceof Boolean exporting) return exporting;
                } catch (NoSuchMethodException ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static Object[] allSoundSources(ClassLoader loader) {
        try {
            // Loaded with the game's class loader without initializing it. A missing or non-enum
            // class gives an empty array, and apply then stops.
            Class<?> cls = Class.forName("net.minecraft.sounds.SoundSource", false, loader);
            if (cls.isEnum()) return cls.getEnumConstants();
        } catch (Throwable ignored) {
        }
        return new Object[0];
    }

    /**
     * A candidate counts only if it has a public two-argument method taking the source type and a
     * number. Order of search: named getters and fields, then every public no-argument method
     * whose return type has that method, invoked in turn, then every instance field.
     */
    private static Object findSoundManager(Object minecraft, Object sampleSource) {
        if (minecraft == null || sampleSource == null) return null;
        Class<?> owner = minecraft.getClass();
        for (String name : new String[]{"getSoundManager", "soundManager"}) {
            try {
                Method method = owner.getMethod(name);
                Object value = method.invoke(minecraft);
                if (value != null && hasVolumeUpdater(value.getClass(), sampleSource)) return value;
            } catch (Throwable ignored) {
            }
            try {
                Field field = findField(owner, name);
                if (field == null) continue;
                Object value = field.get(minecraft);
                if (value != null && hasVolumeUpdater(value.getClass(), sampleSource)) return value;
            } catch (Throwable ignored) {
            }
        }
        for (Method method : owner.getMethods()) {
            // Methods are first filtered by declared return type and then checked again on the
            // actual returned object.
            if (method.getParameterCount() != 0 || !hasVolumeUpdater(method.getReturnType(), sampleSource)) continue;
            try {
                Object value = method.invoke(minecraft);
                if (value != null && hasVolumeUpdater(value.getClass(), sampleSource)) return value;
            } catch (Throwable ignored) {
            }
        }
        for (Field field : allFields(owner)) {
            try {
                Object value = field.get(minecraft);
                if (value != null && hasVolumeUpdater(value.getClass(), sampleSource)) return value;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static boolean hasVolumeUpdater(Class<?> owner, Object sampleSource) {
        if (sampleSource == null) return false;
        for (Method method : owner.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            // Covers public methods only, including inherited ones. The first parameter must
            // accept the sample instance and the second must be numeric.
            if (params.length == 2 && params[0].isInstance(sampleSource) && isNumeric(params[1])) return true;
        }
        return false;
    }

    private static void updateSourceVolume(Object manager, Object source, float volume) throws Exception {
        Method selected = null;
        for (Method method : manager.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 2 || !params[0].isInstance(source) || !isNumeric(params[1])) continue;
            String name = method.getName().toLowerCase();
            // A method whose name contains "volume" is taken immediately, since the other two
            // patterns also contain it. Otherwise the first method with a matching signature is
            // used, and none at all throws.
            if (name.contains("updatesourcevolume") || name.contains("sourcevolume") || name.contains("volume")) {
                selected = method;
                break;
            }
            if (selected == null) selected = method;
        }
        if (selected == null) throw new NoSuchMethodException("sound source volume updater");
        selected.invoke(manager, source, numericValue(selected.getParameterTypes()[1], volume));
    }

    private static Float readSourceVolume(Object minecraft, Object source) {
        Object options = findOptions(minecraft, source);
        if (options == null) return null;
        for (Method method : options.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            // The first pass only considers one-argument numeric getters named with "sound" or
            // "volume". The second pass accepts any getter with that shape.
            if (params.length != 1 || !params[0].isInstance(source) || !isNumeric(method.getReturnType())) continue;
            String name = method.getName().toLowerCase();
            if (name.contains("sound") || name.contains("volume")) {
                try {
                    Object value = method.invoke(options, source);
                    if (value instanceof Number volume) return volume.floatValue();
                } catch (Throwable ignored) {
                }
            }
        }
        for (Method method : options.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !params[0].isInstance(source) || !isNumeric(method.getReturnType())) continue;
            try {
                Object value = method.invoke(options, source);
                if (value instanceof Number volume) return volume.floatValue();
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static Object findOptions(Object minecraft, Object sampleSource) {
        Class<?> owner = minecraft.getClass();
        // Unlike findSoundManager, this tries the field before the method for each name. Any
        // instance field of the game object is tried last.
        for (String name : new String[]{"options", "getOptions"}) {
            try {
                Field field = findField(owner, name);
                if (field != null) {
                    Object value = field.get(minecraft);
                    if (value != null && hasVolumeReader(value.getClass(), sampleSource)) return value;
                }
            } catch (Throwable ignored) {
            }
            try {
                Method method = owner.getMethod(name);
                Object value = method.invoke(minecraft);
                if (value != null && hasVolumeReader(value.getClass(), sampleSource)) return value;
            } catch (Throwable ignored) {
            }
        }
        for (Field field : allFields(owner)) {
            try {
                Object value = field.get(minecraft);
                if (value != null && hasVolumeReader(value.getClass(), sampleSource)) return value;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static boolean hasVolumeReader(Class<?> owner, Object sampleSource) {
        for (Method method : owner.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (params.length == 1 && params[0].isInstance(sampleSource) && isNumeric(method.getReturnType())) return true;
        }
        return false;
    }

    private static boolean isNumeric(Class<?> cls) {
        // Covers the float, double, int and long primitives and any Number subclass. Other
        // primitives such as short do not count.
        return cls == Float.TYPE || cls == Double.TYPE || cls == Integer.TYPE || cls == Long.TYPE || Number.class.isAssignableFrom(cls);
    }

    private static Object numericValue(Class<?> cls, float volume) {
        if (cls == Double.TYPE || cls == Double.class) return (double) volume;
        // Integer and long parameters get a rounded volume. For example, 0.0F gives 0 and a saved
        // 0.7F gives 1.
        if (cls == Integer.TYPE || cls == Integer.class) return Math.round(volume);
        if (cls == Long.TYPE || cls == Long.class) return (long) Math.round(volume);
        return volume;
    }

    private static Field findField(Class<?> owner, String name) {
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                // A static field with this name is skipped and the search moves on to the
                // superclass.
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                return field;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static Field[] allFields(Class<?> owner) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                try {
                    // A field that cannot be made accessible is still listed. Its later get fails
                    // and is caught by the caller.
                    field.setAccessible(true);
                } catch (Throwable ignored) {
                }
                result.add(field);
            }
        }
        return result.toArray(new Field[0]);
    }
}
