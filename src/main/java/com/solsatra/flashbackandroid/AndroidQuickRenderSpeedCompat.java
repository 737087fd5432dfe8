/*
 * Queues a Flashback MP4 export of the open replay, unless the native 1x path takes the request
 * first. It reads the first and last track ticks from the editor, clamps the requested speed and
 * copies the editor state. It installs a speed track on that copy, captures the camera position
 * and rotation, and looks up the H264, MP4 and AAC enum constants. buildExportSettings fills the
 * ExportSettings record by component name, and the resulting ExportJob is stored in
 * Flashback.EXPORT_JOB. Every Flashback and game type is reached by reflection, and any Throwable
 * is logged and reported as a message instead of propagating.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Constructor;
import java.lang.reflect.RecordComponent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Queues a Flashback MP4 export of the current replay at the selected render speed. */
public final class AndroidQuickRenderSpeedCompat {
    private AndroidQuickRenderSpeedCompat() {}

    public static void quickRenderMp4() {
        // When tryNative1x returns true, the method returns at once and none of the reflective
        // setup below runs.
        if (AndroidNativeExportBridge.tryNative1x()) return;
        try {
            AndroidPreLaunch.bootstrap();
            Object editor = AndroidCompat.editor();
            if (editor == null) { AndroidCompat.msg("Open a replay first"); return; }
            // The range object is read only through its start() and end() accessors, and each is
            // cast to Number, so the concrete range type does not matter here.
            Object range = editor.getClass().getMethod("getFirstAndLastTicksInTracks").invoke(editor);
            int start = ((Number) range.getClass().getMethod("start").invoke(range)).intValue();
            int end = ((Number) range.getClass().getMethod("end").invoke(range)).intValue();
            // A zero-length or inverted range is rejected before any state is copied; for example,
            // start 100 with end 100 stops here.
            if (end <= start) { AndroidCompat.msg("Render needs at least two timeline points"); return; }

            double requestedSpeed = AndroidCompat.speed;
            // NaN, infinite, zero or negative speeds fall back to 1.0 rather than failing.
            if (!Double.isFinite(requestedSpeed) || requestedSpeed <= 0.0) requestedSpeed = 1.0;
            // Clamps to 0.125..8; for example, 10 becomes 8 and 0.05 becomes 0.125.
            double renderSpeed = Math.max(0.125, Math.min(8.0, requestedSpeed));

            // The speed track is installed into the object returned by copy(), not into the editor
            // itself.
            Object state = editor.getClass().getMethod("copy").invoke(editor);
            installGlobalSpeedTrack(state, start, end, renderSpeed);

            // invokeNoArg tries each name in order, so either method name may be present; a null
            // camera entity throws NullPointerException, which the catch below reports.
            Object cam = invokeNoArg(AndroidCompat.minecraft(), "getCameraEntity", "method_1560");
            Object camPos = invokeNoArg(cam, "position", "method_19538");
            Class<?> vec3 = classFirst("net.minecraft.world.phys.Vec3", "net.minecraft.class_243");
            // Builds a new vector from the camera's x, y and z fields through the three-double
            // constructor, using the same two-name fallback as the method calls.
            Object cameraPosition = vec3.getConstructor(double.class, double.class, double.class)
                    .newInstance(numberField(camPos, "x", "field_1352"), numberField(camPos, "y", "field_1351"), numberField(camPos, "z", "field_1350"));
            float yaw = ((Number) invokeNoArg(cam, "getYRot", "method_36454")).floatValue();
            float pitch = ((Number) invokeNoArg(cam, "getXRot", "method_36455")).floatValue();

            Class<?> codecClass = Class.forName("com.moulberry.flashback.combo_options.VideoCodec");
            Class<?> containerClass = Class.forName("com.moulberry.flashback.combo_options.VideoContainer");
            Class<?> audioCodecClass = Class.forName("com.moulberry.flashback.combo_options.AudioCodec");
            Class<?> exportSettingsClass = Class.forName("com.moulberry.flashback.exporting.ExportSettings");

            Object codec = enumValue(codecClass, "H264");
            Object container = enumValue(containerClass, "MP4");
            Object audioCodec = enumValue(audioCodecClass, "AAC");
            String encoder = chooseEncoder(codec);
            Path output = uniqueOutputPath();

            Object settings = buildExportSettings(exportSettingsClass, editor.getClass(), state, vec3, cameraPosition,
                    yaw, pitch, start, end, containerClass, container, codecClass, codec, encoder, audioCodecClass, audioCodec, output);
            // The job is built from the record, and assigning it to the static EXPORT_JOB field is
            // what queues it; this method does not wait for the export to run.
            Object job = Class.forName("com.moulberry.flashback.exporting.ExportJob").getConstructor(exportSettingsClass).newInstance(settings);
            Class.forName("com.moulberry.flashback.Flashback").getField("EXPORT_JOB").set(null, job);

            // Ticks are converted at 20 per second; for example, range 0..400 is 20 s of replay,
            // and at 2x the expected video is 10 s.
            double replaySeconds = (end - start) / 20.0;
            double expectedVideoSeconds = replaySeconds / renderSpeed;
            AndroidCompat.log("Quick render output=" + output.toAbsolutePath());
            AndroidCompat.log(String.format(Locale.ROOT, "Quick render range=%d..%d source=%.3fs speed=%.3gx expectedVideo=%.3fs fps=Render Output setting",
                    start, end, replaySeconds, renderSpeed, expectedVideoSeconds));
            // %.3g prints three significant digits, so 1.5x is shown as 1.50x.
            AndroidCompat.msg(String.format(Locale.ROOT, "MP4 render queued - %.3gx (about %.2fs)", renderSpeed, expectedVideoSeconds));
        } catch (Throwable t) {
            // Reflection, linkage and invoked-method errors all end here; if the failure happens
            // before the EXPORT_JOB assignment, no job is queued.
            AndroidCompat.log("MP4 export error " + t);
            AndroidCompat.msg("MP4 export failed: " + AndroidCompat.root(t));
        }
    }

    /**
     * Arguments are matched to record components by name, not position, so the argument order
     * follows whatever order the record declares; unrecognised components get a zero or null
     * default for their type.
     */
    private static Object buildExportSettings(Class<?> exportSettingsClass, Class<?> editorStateClass, Object state,
                                              Class<?> vec3, Object cameraPosition, float yaw, float pitch, int start, int end,
                                              Class<?> containerClass, Object container, Class<?> codecClass, Object codec,
                                              String encoder, Class<?> audioCodecClass, Object audioCodec, Path output) throws Exception {
        // The constructor lookup below depends on the record's component types in declaration
        // order, which only a record guarantees.
        if (!exportSettingsClass.isRecord()) throw new IllegalStateException("Flashback ExportSettings is not a record");
        RecordComponent[] components = exportSettingsClass.getRecordComponents();
        Class<?>[] types = new Class<?>[components.length];
        Object[] args = new Object[components.length];
        Class<?> projectionClass = classOptional("com.moulberry.flashback.combo_options.ExportProjection");
        // When the projection enum class cannot be loaded, projection stays null and is only used
        // if a component named projection exists.
        Object projection = projectionClass == null ? null : enumValue(projectionClass, "PERSPECTIVE");
        for (int i = 0; i < components.length; i++) {
            RecordComponent c = components[i];
            Class<?> type = c.getType();
            types[i] = type;
            String name = c.getName();
            Object v;
            switch (name) {
                case "name": v = "Android Quick Render"; break;
                case "editorState": v = state; break;
                case "initialCameraPosition": v = cameraPosition; break;
                // Yaw and pitch are boxed to Float here and unboxed again by
                // Constructor.newInstance for float parameters.
                case "initialCameraYaw": v = yaw; break;
                case "initialCameraPitch": v = pitch; break;
                case "resolutionX": v = AndroidRenderOutputSettings.width(); break;
                case "resolutionY": v = AndroidRenderOutputSettings.height(); break;
                case "startTick": v = start; break;
                case "endTick": v = end; break;
                case "projection": v = projection; break;
                case "orthographicZoom": v = 0.0f; break;
                // Click Render uses the user-configurable Render Output menu.
                case "framerate": v = AndroidRenderOutputSettings.fpsDouble(); break;
                case "resetRng": v = false; break;
                case "depthMap": v = false; break;
                case "container": v = container; break;
                case "codec": v = codec; break;
                case "encoder": v = encoder; break;
                case "bitrate": v = 8_000_000; break;
                case "transparent": v = false; break;
                case "ssaa": v = false; break;
                case "noGui": v = true; break;
                case "recordAudio": v = false; break;
                case "stereoAudio": v = false; break;
                case "audioCodec": v = audioCodec; break;
                case "output": v = output; break;
                // A null PNG sequence format is passed, since the container is MP4.
                case "pngSequenceFormat": v = null; break;
                // This is the fallback for components not named above; primitives get their zero
                // value and reference types get null.
                default: v = defaultValue(type); break;
            }
            args[i] = v;
        }
        // AndroidLegacyAudioCompat receives the filled argument array before construction.
        AndroidLegacyAudioCompat.prepare(args, exportSettingsClass);
        // The types array mirrors the component types in order, which matches the record's
        // canonical constructor signature.
        Constructor<?> ctor = exportSettingsClass.getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    /**
     * Returns boxed zero or false for each primitive so that reflective construction can unbox it;
     * reference types get null.
     */
    private static Object defaultValue(Class<?> t) {
        if (!t.isPrimitive()) return null;
        if (t == boolean.class) return false;
        if (t == byte.class) return (byte)0;
        if (t == short.class) return (short)0;
        if (t == int.class) return 0;
        if (t == long.class) return 0L;
        if (t == float.class) return 0.0f;
        if (t == double.class) return 0.0d;
        if (t == char.class) return (char)0;
        return null;
    }

    /**
     * Only NoSuchMethodException moves on to the next name, so an exception thrown by a found
     * method still propagates; if no name matches, the message joins the names, for example a/b.
     */
    private static Object invokeNoArg(Object target, String... names) throws Exception {
        if (target == null) throw new NullPointerException("target");
        for (String name : names) try { return target.getClass().getMethod(name).invoke(target); } catch (NoSuchMethodException ignored) {}
        throw new NoSuchMethodException(String.join("/", names));
    }
    /**
     * Reads public fields in name order, and the first field found must hold a Number.
     */
    private static double numberField(Object target, String... names) throws Exception {
        for (String name : names) try { return ((Number) target.getClass().getField(name).get(target)).doubleValue(); } catch (NoSuchFieldException ignored) {}
        throw new NoSuchFieldException(String.join("/", names));
    }
    /**
     * Returns the first class that loads, in argument order.
     */
    private static Class<?> classFirst(String... names) throws ClassNotFoundException { for (String name : names) try { return Class.forName(name); } catch (ClassNotFoundException ignored) {} throw new ClassNotFoundException(String.join("/", names)); }
    /**
     * Any Throwable while loading yields null, so callers must handle an absent class.
     */
    private static Class<?> classOptional(String name) { try { return Class.forName(name); } catch (Throwable ignored) { return null; } }
    /**
     * Returns the first encoder from getEncoders whose lowercase name contains openh264; if none
     * matches or the reflective call fails, libopenh264 is used.
     */
    private static String chooseEncoder(Object codec) { String preferred = "libopenh264"; try { String[] names = (String[]) codec.getClass().getMethod("getEncoders").invoke(codec); if (names != null) for (String name : names) if (name != null && name.toLowerCase(Locale.ROOT).contains("openh264")) return name; return preferred; } catch (Throwable ignored) { return preferred; } }
    /**
     * Only the directories are created, relative to the working directory; if the timestamped name
     * is taken, -2, -3 and so on are appended until a free name is found.
     */
    private static Path uniqueOutputPath() throws Exception { Path dir = Path.of("flashback", "exports"); Files.createDirectories(dir); String stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss").format(LocalDateTime.now()); Path out = dir.resolve("Flashback-Android-" + stamp + ".mp4"); int copy = 2; while (Files.exists(out)) out = dir.resolve("Flashback-Android-" + stamp + "-" + copy++ + ".mp4"); return out; }
    /**
     * Enum.valueOf throws IllegalArgumentException when the constant does not exist, and the outer
     * catch reports it.
     */
    private static Object enumValue(Class<?> enumClass, String name) { return Enum.valueOf(enumClass.asSubclass(Enum.class), name); }

    /**
     * Delegates to the calibrator, which leaves the state unchanged at 1x.
     */
    private static void installGlobalSpeedTrack(Object state, int start, int end, double speed) throws Exception {
        AndroidRenderSpeedCalibrator.install(state, start, end, speed);
    }
}
