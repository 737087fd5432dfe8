/*
 * Starts a 1x-speed MP4 export by driving the replay editor's own export window code through
 * reflection, rather than through this mod's own render path. tryNative1x checks the speed and
 * runs several audio and speed policy finishers. It then snapshots the internalExport config
 * object and overwrites its fields with fixed Android output values. It also writes the window's
 * static bitrate and start/end tick state, and calls the window's settings factory. When that
 * future completes, the snapshot is restored, and on success an export job is built and installed
 * as the global EXPORT_JOB. Three volatile static flags carry state across this asynchronous step.
 * Other code reads them through nativeBackendActive and consumePendingSavePath, and clears them
 * through finishNativeExport or finishNativeExportIfJobCleared.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Runs a 1.0x export through Flashback's own export settings factory and export job,
 * after applying fixed Android output defaults to Flashback's internal export config.
 */
public final class AndroidNativeExportBridge {
    /**
     * Output path for the current native export, handed out once by consumePendingSavePath and
     * cleared by clearNativeState.
     */
    private static volatile String pendingSavePath;
    /**
     * True from just before the settings factory runs until clearNativeState; it does not mean a
     * job exists yet.
     */
    private static volatile boolean nativeBackendActive;
    /**
     * Set only after startNativeJob has installed the job, so finishNativeExportIfJobCleared
     * cannot mistake the still-empty EXPORT_JOB slot during setup for a finished export.
     */
    private static volatile boolean nativeJobQueued;

    private AndroidNativeExportBridge() {}

    /**
     * Returns false only when the sanitized speed is not 1x, leaving the export to another path.
     * Every other outcome returns true, including "open a replay", setup failures and the queued
     * case, because the user has already been told the result here.
     */
    public static boolean tryNative1x() {
        double safeSpeed = AndroidCompat.speed;
        // A NaN, infinite, zero or negative speed counts as 1.0, so such a value still takes the
        // native path instead of returning false.
        if (!Double.isFinite(safeSpeed) || safeSpeed <= 0.0) safeSpeed = 1.0;
        // Tolerance of one millionth: 1.0000005 passes as 1x, while 1.01 returns false.
        if (Math.abs(safeSpeed - 1.0) > 0.000001) return false;
        // Declared outside the try so the catch block can restore the config if a failure happens
        // after the snapshot was taken.
        ReflectiveSnapshot captured = null;
        try {
            AndroidPreLaunch.bootstrap();
            Object editor = AndroidCompat.editor();
            if (editor == null) { AndroidCompat.msg("Open a replay first"); return true; }
            // Each finisher runs in its own try so one failing policy does not block the export.
            try { AndroidAudioCapturePolicy.finish(); } catch (Throwable ignored) {}
            try { AndroidAudioPitchPolicy.reset(); } catch (Throwable ignored) {}
            try { AndroidAudioSettings.finishMusicPolicy(); } catch (Throwable ignored) {}
            try { AndroidFarAudioSettings.finish(); } catch (Throwable ignored) {}
            try { AndroidExportSpeedTrackCompat.finish(); } catch (Throwable ignored) {}
            // The path comes from AndroidQuickRenderSpeedCompat's private uniqueOutputPath, called
            // reflectively.
            Path out = legacyUniqueOutputPath();
            Object config = flashbackConfig();
            Object exportSettings = field(config, "internalExport");
            if (exportSettings == null) throw new IllegalStateException("Flashback internalExport config unavailable");
            // Captured before the three passes below change internalExport. The settings future's
            // callback restores it, and so does a null future or any failure before the future.
            ReflectiveSnapshot exportSnapshot = ReflectiveSnapshot.capture(exportSettings);
            captured = exportSnapshot;
            // Order matters because later passes win: force defaults first, then repair of
            // malformed or missing arrays, then the fixed Android values.
            applyFlashbackForceDefaults(config, exportSettings);
            validateFlashbackInternalDefaults(exportSettings);
            configureDeterministicAndroidNativeDefaults(exportSettings);
            // The bitrate and tick range live in static window state, not in internalExport, so
            // the snapshot does not cover them and they are not restored.
            configureNativeBitrate20M();
            configureNativeStartExportWindow(editor);
            // Flags are set before the factory is called because whenComplete on an
            // already-completed future runs the callback immediately on this thread, and that
            // callback may clear them.
            pendingSavePath = out.toString();
            nativeBackendActive = true;
            nativeJobQueued = false;
            CompletableFuture<?> future = invokeNativeSettingsFactory(config);
            // This restore happens before the throw, so the catch block restores a second time;
            // that is harmless because ReflectiveSnapshot copies arrays on each restore.
            if (future == null) {
                exportSnapshot.restore();
                throw new IllegalStateException("Flashback createExportSettings returned null future");
            }
            // The snapshot is restored first on every outcome, so the user's config comes back
            // whether setup fails, is cancelled or succeeds.
            future.whenComplete((settings, error) -> {
                try { exportSnapshot.restore(); } catch (Throwable t) { AndroidCompat.log("Flashback export config restore failed: " + AndroidCompat.root(unwrap(t))); }
                if (error != null) {
                    clearNativeState();
                    Throwable cause = unwrap(error);
                    AndroidCompat.log("Native Flashback export setup failed: " + AndroidCompat.root(cause));
                    AndroidCompat.msg("Render failed: " + AndroidCompat.root(cause));
                    return;
                }
                // A null settings result without an error is treated as a cancellation, not a
                // failure.
                if (settings == null) {
                    clearNativeState();
                    AndroidCompat.msg("Render cancelled");
                    return;
                }
                try {
                    logEffectiveSettings(settings);
                    startNativeJob(settings);
                    nativeJobQueued = true;
                    int start = intAccessor(settings, "startTick", -1);
                    int end = intAccessor(settings, "endTick", -1);
                    double fps = doubleAccessor(settings, "framerate", 0.0);
                    // Ticks run at 20 per second: start 100 and end 700 give 600 / 20 = 30.0 s. A
                    // missing accessor (-1) or an empty range gives 0.0.
                    double seconds = start >= 0 && end > start ? (end - start) / 20.0 : 0.0;
                    AndroidCompat.log("Native Flashback backend queued output=" + out.toAbsolutePath());
                    AndroidCompat.log(String.format(Locale.ROOT, "Native Flashback backend range=%d..%d source=%.3fs speed=1.00x fps=%.3f", start, end, seconds, fps));
                    AndroidCompat.msg(String.format(Locale.ROOT, "MP4 render queued - native Flashback backend (about %.2fs)", seconds));
                } catch (Throwable t) {
                    clearNativeState();
                    Throwable cause = unwrap(t);
                    AndroidCompat.log("Native Flashback export job creation failed: " + AndroidCompat.root(cause));
                    AndroidCompat.msg("Render failed: " + AndroidCompat.root(cause));
                }
            });
            return true;
        } catch (Throwable t) {
            clearNativeState();
            if (captured != null) try { captured.restore(); } catch (Throwable ignored) {}
            Throwable cause = unwrap(t);
            AndroidCompat.log("Native Flashback backend failed before queue: " + AndroidCompat.root(cause));
            AndroidCompat.msg("Render failed: " + AndroidCompat.root(cause));
            return true;
        }
    }

    public static boolean nativeBackendActive() { return nativeBackendActive; }

    /**
     * Hands the path out once: the first call returns it and clears it, and later calls return
     * null until the next tryNative1x.
     */
    public static String consumePendingSavePath() {
        String out = pendingSavePath;
        if (out != null) pendingSavePath = null;
        return out;
    }

    /**
     * Acts only once a job has been queued. A null EXPORT_JOB then means the job is gone, so the
     * state is cleared. Reflection failures are ignored, which leaves the state unchanged.
     */
    public static void finishNativeExportIfJobCleared() {
        if (!nativeBackendActive || !nativeJobQueued) return;
        try {
            Class<?> flashback = Class.forName("com.moulberry.flashback.Flashback");
            Object job = flashback.getField("EXPORT_JOB").get(null);
            if (job == null) { clearNativeState(); AndroidCompat.log("Native Flashback export backend finished"); }
        } catch (Throwable ignored) {}
    }

    public static void finishNativeExport() { clearNativeState(); }

    private static void clearNativeState() {
        pendingSavePath = null;
        nativeJobQueued = false;
        nativeBackendActive = false;
    }

    private static Path legacyUniqueOutputPath() throws Exception {
        Method method = AndroidQuickRenderSpeedCompat.class.getDeclaredMethod("uniqueOutputPath");
        method.setAccessible(true);
        return (Path) method.invoke(null);
    }

    private static Object flashbackConfig() throws Exception {
        Class<?> flashback = Class.forName("com.moulberry.flashback.Flashback");
        return flashback.getMethod("getConfig").invoke(null);
    }

    /**
     * Prefers a public one-argument apply whose parameter accepts the settings object's type.
     * Otherwise it falls back to any declared one-argument apply and makes it accessible. Failures
     * are only logged, so the export goes on without this pass.
     */
    private static void applyFlashbackForceDefaults(Object config, Object exportSettings) {
        try {
            Object forceDefaults = field(config, "forceDefaultExportSettings");
            if (forceDefaults == null) return;
            for (Method method : forceDefaults.getClass().getMethods()) {
                if (method.getName().equals("apply") && method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(exportSettings.getClass())) {
                    method.invoke(forceDefaults, exportSettings); return;
                }
            }
            for (Method method : forceDefaults.getClass().getDeclaredMethods()) {
                if (method.getName().equals("apply") && method.getParameterCount() == 1) {
                    method.setAccessible(true); method.invoke(forceDefaults, exportSettings); return;
                }
            }
        } catch (Throwable t) { AndroidCompat.log("Flashback force-default export pass unavailable: " + AndroidCompat.root(unwrap(t))); }
    }

    private static void validateFlashbackInternalDefaults(Object exportSettings) throws Exception {
        // A missing field reads as null and fails the pattern, but setIfPresent then does nothing.
        // Only an existing field holding the wrong type or length, for example an int[3], is
        // replaced.
        if (!(field(exportSettings, "resolution") instanceof int[] r) || r.length != 2) setIfPresent(exportSettings, "resolution", new int[]{1920, 1080});
        if (!(field(exportSettings, "framerate") instanceof float[] fps) || fps.length != 1) setIfPresent(exportSettings, "framerate", new float[]{60.0f});
        if (!(field(exportSettings, "orthographicZoom") instanceof float[] zoom) || zoom.length != 1) setIfPresent(exportSettings, "orthographicZoom", new float[]{1.0f});
        if (field(exportSettings, "audioCodec") == null) setEnumIfPresent(exportSettings, "audioCodec", "AAC");
    }

    /**
     * Writes into the existing static array in place, so code holding that array sees the new
     * range. The array must have at least two slots.
     */
    private static void configureNativeStartExportWindow(Object editor) throws Exception {
        Class<?> windowClass = Class.forName("com.moulberry.flashback.editor.ui.windows.StartExportWindow");
        Field startEndTick = windowClass.getDeclaredField("startEndTick");
        startEndTick.setAccessible(true);
        int[] values = (int[]) startEndTick.get(null);
        Object range = editor.getClass().getMethod("getExportStartAndEnd").invoke(editor);
        // The range object is read through its start() and end() methods and converted via Number,
        // so any numeric return type works.
        values[0] = ((Number) range.getClass().getMethod("start").invoke(range)).intValue();
        values[1] = ((Number) range.getClass().getMethod("end").invoke(range)).intValue();
    }

    @SuppressWarnings("unchecked")
    private static CompletableFuture<?> invokeNativeSettingsFactory(Object config) throws Exception {
        Class<?> windowClass = Class.forName("com.moulberry.flashback.editor.ui.windows.StartExportWindow");
        Method method = null;
        for (Method candidate : windowClass.getDeclaredMethods()) {
            if (candidate.getName().equals("createExportSettings") && candidate.getParameterCount() == 2) { method = candidate; break; }
        }
        if (method == null) throw new NoSuchMethodException("StartExportWindow.createExportSettings");
        method.setAccessible(true);
        return (CompletableFuture<?>) method.invoke(null, null, config);
    }

    /**
     * Builds the job from the settings and publishes it through the public static EXPORT_JOB. The
     * sequence counter bump is optional, and its failures are ignored.
     */
    private static void startNativeJob(Object settings) throws Exception {
        Class<?> settingsClass = Class.forName("com.moulberry.flashback.exporting.ExportSettings");
        Class<?> jobClass = Class.forName("com.moulberry.flashback.exporting.ExportJob");
        Object job = jobClass.getConstructor(settingsClass).newInstance(settings);
        Class.forName("com.moulberry.flashback.Flashback").getField("EXPORT_JOB").set(null, job);
        try { Field seq = Class.forName("com.moulberry.flashback.Utils").getField("exportSequenceCount"); seq.setInt(null, seq.getInt(null) + 1); } catch (Throwable ignored) {}
    }

    private static void configureDeterministicAndroidNativeDefaults(Object exportSettings) throws Exception {
        setIfPresent(exportSettings, "resolution", new int[]{AndroidRenderOutputSettings.width(), AndroidRenderOutputSettings.height()});
        setIfPresent(exportSettings, "framerate", new float[]{AndroidRenderOutputSettings.fpsFloat()});
        setEnumIfPresent(exportSettings, "projection", "PERSPECTIVE");
        setIfPresent(exportSettings, "orthographicZoom", new float[]{1.0f});
        setIfPresent(exportSettings, "resetRng", false);
        setIfPresent(exportSettings, "ssaa", false);
        setIfPresent(exportSettings, "noGui", false);
        setIfPresent(exportSettings, "depthMap", false);
        setIfPresent(exportSettings, "transparentBackground", false);
        setIfPresent(exportSettings, "useMaximumBitrate", false);
        setEnumIfPresent(exportSettings, "container", "MP4");
        setEnumIfPresent(exportSettings, "videoCodec", "H264");
        setEnumIfPresent(exportSettings, "audioCodec", "AAC");
        // Runs after videoCodec has been set to H264, so the encoder list is read from that codec.
        setIfPresent(exportSettings, "selectedVideoEncoder", chooseOpenH264OrNativeFirst(exportSettings));
        boolean audio = true;
        // Audio stays on if the audio settings cannot be read. Stereo always follows recordAudio.
        try { audio = AndroidAudioSettings.enabled() || AndroidAudioSettings.musicEnabled(); } catch (Throwable ignored) {}
        setIfPresent(exportSettings, "recordAudio", audio);
        setIfPresent(exportSettings, "stereoAudio", audio);
        AndroidCompat.log(String.format(Locale.ROOT, "Flash Droid native 1x Render Output settings active MP4/H264 encoder=%s bitrate=20Mbps audio=%s stereo=%s projection=PERSPECTIVE ssaa=false depth=false gui=true transparent=false", String.valueOf(field(exportSettings, "selectedVideoEncoder")), audio, audio));
    }

    /**
     * Returns the first encoder whose name contains "openh264" in any case, or else the first
     * listed encoder. It returns "libopenh264" when the codec is null or the list is missing,
     * empty or not a String[]. Example: ["a", "x-OpenH264"] gives "x-OpenH264".
     */
    private static String chooseOpenH264OrNativeFirst(Object exportSettings) throws Exception {
        Object codec = field(exportSettings, "videoCodec");
        if (codec == null) return "libopenh264";
        try {
            Object value = codec.getClass().getMethod("getEncoders").invoke(codec);
            if (value instanceof String[] encoders && encoders.length > 0) {
                for (String encoder : encoders) if (encoder != null && encoder.toLowerCase(Locale.ROOT).contains("openh264")) return encoder;
                return encoders[0];
            }
        } catch (Throwable t) { AndroidCompat.log("Flashback encoder enumeration unavailable: " + AndroidCompat.root(unwrap(t))); }
        return "libopenh264";
    }

    /**
     * Records every non-static, non-final field of one object across its class hierarchy, so that
     * the fields can be written back later. Non-array values are kept by reference, so changes
     * made inside nested objects are not undone.
     */
    private static final class ReflectiveSnapshot {
        private final List<Entry> entries;

        private ReflectiveSnapshot(List<Entry> entries) { this.entries = entries; }

        static ReflectiveSnapshot capture(Object root) throws IllegalAccessException {
            List<Entry> out = new ArrayList<>();
            Class<?> type = root.getClass();
            while (type != null) {
                for (Field field : type.getDeclaredFields()) {
                    // Final fields are skipped because reflective writes to them fail, so they
                    // could not be restored.
                    if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
                    field.setAccessible(true);
                    out.add(new Entry(root, field, copyValue(field.get(root))));
                }
                type = type.getSuperclass();
            }
            return new ReflectiveSnapshot(out);
        }

        void restore() throws IllegalAccessException {
            for (Entry entry : entries) {
                entry.field.setAccessible(true);
                // The value is copied again on each restore, so in-place writes after one restore
                // cannot corrupt a later restore.
                entry.field.set(entry.target, copyValue(entry.value));
            }
        }

        /**
         * Shallow copy: a new array of the same component type with the same elements. Object
         * elements are shared, not cloned.
         */
        private static Object copyValue(Object value) {
            if (value == null) return null;
            Class<?> type = value.getClass();
            if (!type.isArray()) return value;
            int length = Array.getLength(value);
            Object copy = Array.newInstance(type.getComponentType(), length);
            System.arraycopy(value, 0, copy, 0, length);
            return copy;
        }

        private record Entry(Object target, Field field, Object value) {}
    }

    /**
     * The static bitrate holder is written through a set(String) method with "20m". Any failure is
     * only logged.
     */
    private static void configureNativeBitrate20M() {
        try {
            Class<?> windowClass = Class.forName("com.moulberry.flashback.editor.ui.windows.StartExportWindow");
            Field bitrate = windowClass.getDeclaredField("bitrate");
            bitrate.setAccessible(true);
            Object textField = bitrate.get(null);
            if (textField != null) textField.getClass().getMethod("set", String.class).invoke(textField, "20m");
        } catch (Throwable t) { AndroidCompat.log("Flashback bitrate default setup unavailable: " + AndroidCompat.root(unwrap(t))); }
    }

    /**
     * Each value is read through a no-arg accessor of the same name. Missing ones show as -1,
     * false or "<unavailable>" instead of aborting the log.
     */
    private static void logEffectiveSettings(Object settings) {
        try {
            AndroidCompat.log(String.format(Locale.ROOT,
                    "Flashback effective export: range=%d..%d resolution=%dx%d fps=%.3f bitrate=%d projection=%s resetRng=%s depthMap=%s container=%s codec=%s encoder=%s transparent=%s ssaa=%s noGui=%s stereo=%s audioCodec=%s",
                    intAccessor(settings, "startTick", -1),
                    intAccessor(settings, "endTick", -1),
                    intAccessor(settings, "resolutionX", -1),
                    intAccessor(settings, "resolutionY", -1),
                    doubleAccessor(settings, "framerate", -1.0),
                    intAccessor(settings, "bitrate", -1),
                    stringAccessor(settings, "projection"),
                    boolAccessor(settings, "resetRng"),
                    boolAccessor(settings, "depthMap"),
                    stringAccessor(settings, "container"),
                    stringAccessor(settings, "codec"),
                    stringAccessor(settings, "encoder"),
                    boolAccessor(settings, "transparent"),
                    boolAccessor(settings, "ssaa"),
                    boolAccessor(settings, "noGui"),
                    boolAccessor(settings, "stereoAudio"),
                    stringAccessor(settings, "audioCodec")));
        } catch (Throwable t) { AndroidCompat.log("Flashback effective export settings log unavailable: " + AndroidCompat.root(unwrap(t))); }
    }

    private static int intAccessor(Object target, String name, int fallback) {
        try { return ((Number) target.getClass().getMethod(name).invoke(target)).intValue(); } catch (Throwable t) { return fallback; }
    }

    private static double doubleAccessor(Object target, String name, double fallback) {
        try { return ((Number) target.getClass().getMethod(name).invoke(target)).doubleValue(); } catch (Throwable t) { return fallback; }
    }

    private static boolean boolAccessor(Object target, String name) {
        // A null result fails unboxing, which is caught here, so null also reads as false.
        try { return (Boolean) target.getClass().getMethod(name).invoke(target); } catch (Throwable t) { return false; }
    }

    private static String stringAccessor(Object target, String name) {
        try { return String.valueOf(target.getClass().getMethod(name).invoke(target)); } catch (Throwable t) { return "<unavailable>"; }
    }

    /**
     * Returns null both for a missing field and for a field holding null; callers cannot tell the
     * two apart.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = findField(owner.getClass(), name);
        if (field == null) return null;
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * A missing field is skipped silently, but a value of the wrong type throws and propagates up
     * to tryNative1x.
     */
    private static void setIfPresent(Object owner, String name, Object value) throws Exception {
        Field field = findField(owner.getClass(), name);
        if (field == null) return;
        field.setAccessible(true);
        field.set(owner, value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setEnumIfPresent(Object owner, String name, String constant) throws Exception {
        Field field = findField(owner.getClass(), name);
        // Non-enum fields are skipped. An unknown constant name makes Enum.valueOf throw, and that
        // also propagates.
        if (field == null || !field.getType().isEnum()) return;
        field.setAccessible(true);
        Object value = Enum.valueOf((Class) field.getType(), constant);
        field.set(owner, value);
    }

    /**
     * Walks up from the runtime class, so a field declared in a subclass shadows a same-named one
     * in a superclass.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try { return current.getDeclaredField(name); } catch (NoSuchFieldException ignored) {}
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Peels off nested reflection and future wrappers until the cause is something else or there
     * is no cause left.
     */
    private static Throwable unwrap(Throwable error) {
        Throwable current = error;
        while ((current instanceof InvocationTargetException || current instanceof CompletionException) && current.getCause() != null) current = current.getCause();
        return current;
    }
}
