/*
 * Installs a constant-speed keyframe track on an export editor's scene by reflection, and holds
 * the live replay transport at 1x while an export runs. install finds a speed keyframe type, first
 * by known class names and then by scanning the jar that holds the camera keyframe type. It takes
 * a write access id when the editor offers one, reuses or appends a track for that type, writes
 * two equal keyframes at start and end, and releases the id in finally.
 * normalizeTransportForExport sets 20 ticks per second and records the time; repeated tick calls
 * watch Flashback.isExporting and call finish, which reapplies AndroidCompat.speed. The three
 * volatile fields are the state these calls share.
 */
package com.solsatra.flashbackandroid;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class AndroidExportSpeedTrackCompat {
    /**
     * True from a normalize call that did not throw until finish runs; tick and finish do nothing
     * while it is false.
     */
    private static volatile boolean normalizedTransport;
    /**
     * Set once Flashback reports an export, so the first later tick that sees no export means the
     * export has ended.
     */
    private static volatile boolean exportSeen;
    /**
     * Wall-clock milliseconds of the normalize call, used by tick for the 15-second timeout when
     * no export ever shows up.
     */
    private static volatile long normalizedAt;

    private AndroidExportSpeedTrackCompat() {}

    public static boolean install(Object exportEditor, int start, int end, double speed) {
        // Returns true with nothing installed for a null editor, a non-finite or non-positive speed,
        // or a speed within 1e-6 of 1x. Only a failed install returns false, which the logs treat
        // as "use the live tick-rate fallback".
        if (exportEditor == null || !Double.isFinite(speed) || speed <= 0.0 || Math.abs(speed - 1.0) < 1.0e-6) return true;
        // Long.MIN_VALUE means "no access id". acquire returns it when the editor has no
        // acquireWrite, that method returns a non-number, or the call throws.
        long accessId = Long.MIN_VALUE;
        boolean acquired = false;
        try {
            Object speedType = speedType();
            if (speedType == null) {
                AndroidCompat.log("Export speed track unavailable: SpeedKeyframeType not found; using live tick-rate fallback");
                return false;
            }
            accessId = acquire(exportEditor, "acquireWrite");
            acquired = accessId != Long.MIN_VALUE;
            // Without an id, 0 is passed to a one-argument getCurrentScene.
            Object scene = currentScene(exportEditor, accessId != Long.MIN_VALUE ? accessId : 0L);
            if (scene == null) throw new IllegalStateException("no active export scene");
            // Reusing a track of the same type stops repeated installs from piling up speed
            // tracks; a new track is appended only when none matches.
            int trackIndex = findTrack(scene, speedType);
            if (trackIndex < 0) trackIndex = createTrack(scene, speedType);
            if (trackIndex < 0) throw new IllegalStateException("unable to create speed track");
            // Both keyframes carry the same speed, so the speed is flat across the range: speed
            // 2.0, start 0 and end 400 give 2x from tick 0 to tick 400.
            Object startKey = createSpeedKey(speedType, speed);
            Object endKey = createSpeedKey(speedType, speed);
            if (startKey == null || endKey == null) throw new IllegalStateException("unable to create speed keyframe");
            // The method is matched only by name and a count of three; the calls pass track index,
            // tick, key in that order.
            Method setKeyframe = findMethod(scene.getClass(), "setKeyframe", 3);
            if (setKeyframe == null) throw new NoSuchMethodException("scene.setKeyframe");
            setKeyframe.invoke(scene, trackIndex, start, startKey);
            setKeyframe.invoke(scene, trackIndex, end, endKey);
            invokeNoArgIfPresent(exportEditor, "markDirty");
            AndroidCompat.log(String.format(Locale.ROOT,
                "Installed export speed track %.3gx at %d..%d using %s / %s",
                speed, start, end, speedType.getClass().getSimpleName(), startKey.getClass().getSimpleName()));
            return true;
        } catch (Throwable error) {
            AndroidCompat.log("Export speed track install failed; using live tick-rate fallback: " + AndroidCompat.root(error));
            return false;
        } finally {
            // Release runs only for a real id, so a failed or absent acquire is never paired with
            // a release.
            if (acquired) release(exportEditor, accessId);
        }
    }

    public static void normalizeTransportForExport() {
        try {
            // 1.0 becomes 20 ticks per second in applyDesiredTickRate.
            applyDesiredTickRate(1.0);
            normalizedTransport = true;
            exportSeen = false;
            // A missing replay still reaches this point, because applyDesiredTickRate returns
            // quietly in that case.
            normalizedAt = System.currentTimeMillis();
            AndroidCompat.log("Export transport normalized to 1x; speed now comes from export editor track");
        } catch (Throwable error) {
            AndroidCompat.log("Export transport normalize failed: " + AndroidCompat.root(error));
        }
    }

    public static void tick() {
        // With the native backend active, tick leaves the normalized state as it is.
        if (AndroidNativeExportBridge.nativeBackendActive()) return;
        if (!normalizedTransport) return;
        if (isFlashbackExporting()) {
            exportSeen = true;
            return;
        }
        // Restore once the export has ended, or after 15 seconds if it never started.
        if (exportSeen || System.currentTimeMillis() - normalizedAt > 15000L) finish();
    }

    private static boolean isFlashbackExporting() {
        try {
            Object value = Class.forName("com.moulberry.flashback.Flashback").getMethod("isExporting").invoke(null);
            // A non-Boolean result, a missing class or any thrown error all count as "not
            // exporting".
            return value instanceof Boolean exporting && exporting;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void finish() {
        // The guard makes repeat calls no-ops. State is cleared before the restore, so a restore
        // that throws is not tried again by later ticks.
        if (!normalizedTransport) return;
        normalizedTransport = false;
        exportSeen = false;
        normalizedAt = 0L;
        try {
            applyDesiredTickRate(AndroidCompat.speed);
            AndroidCompat.log(String.format(Locale.ROOT, "Replay transport restored to %.3gx", AndroidCompat.speed));
        } catch (Throwable error) {
            AndroidCompat.log("Replay transport restore failed: " + AndroidCompat.root(error));
        }
    }

    private static void applyDesiredTickRate(double speed) throws Exception {
        Object replay = AndroidCompat.replay();
        if (replay == null) return;
        // Speed is clamped to 0.125..8 and scaled by 20: 2.0 gives 40.0f, 10.0 is clamped to 8 and
        // gives 160.0f, and 0.05 is raised to 0.125 and gives 2.5f.
        replay.getClass().getMethod("setDesiredTickRate", float.class, boolean.class)
            .invoke(replay, (float) (20.0 * Math.max(0.125, Math.min(8.0, speed))), false);
    }

    private static Object speedType() {
        // Names are tried in order and the first one that yields an instance wins.
        String[] known = new String[] {
            "com.moulberry.flashback.keyframe.types.SpeedKeyframeType",
            "com.moulberry.flashback.keyframe.impl.SpeedKeyframeType",
            "com.moulberry.flashback.keyframe.types.ReplaySpeedKeyframeType",
            "com.moulberry.flashback.keyframe.impl.ReplaySpeedKeyframeType"
        };
        for (String name : known) {
            Object type = typeInstance(name);
            if (type != null) return type;
        }

        // Fallback when no known name loads: the code location of a camera keyframe type points to
        // the jar that is searched for a speed type.
        String[] cameraReferences = new String[] {
            "com.moulberry.flashback.keyframe.types.CameraKeyframeType",
            "com.moulberry.flashback.keyframe.impl.CameraKeyframeType"
        };
        for (String camera : cameraReferences) {
            try {
                URL url = Class.forName(camera).getProtectionDomain().getCodeSource().getLocation();
                // Only file: URLs that point at a regular file, such as a jar, are opened;
                // directories and other protocols are skipped.
                if (url == null || !"file".equalsIgnoreCase(url.getProtocol())) continue;
                File file = new File(url.toURI());
                if (!file.isFile()) continue;
                try (JarFile jar = new JarFile(file)) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String entryName = entries.nextElement().getName();
                        String lower = entryName.toLowerCase(Locale.ROOT);
                        // Keeps class entries under the keyframe package whose name, ignoring
                        // case, contains "speed" and ends in "keyframetype.class". The first entry
                        // that yields an instance is returned.
                        if (!entryName.endsWith(".class") || !entryName.startsWith("com/moulberry/flashback/keyframe/")
                            || !lower.contains("speed") || !lower.endsWith("keyframetype.class")) continue;
                        // Drops the six-character ".class" suffix and turns path separators into
                        // dots to form the binary class name.
                        String className = entryName.substring(0, entryName.length() - 6).replace('/', '.');
                        Object type = typeInstance(className);
                        if (type != null) {
                            AndroidCompat.log("Discovered Flashback speed type " + type.getClass().getName());
                            return type;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Prefers a non-null static INSTANCE field, then a no-argument constructor made accessible.
     * Returns null on any failure, including a class that cannot be loaded or initialized.
     */
    private static Object typeInstance(String className) {
        try {
            Class<?> type = Class.forName(className);
            try {
                Object instance = type.getField("INSTANCE").get(null);
                if (instance != null) return instance;
            } catch (Throwable ignored) {
            }
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Tries three ways to build a key, in order: a one-argument numeric "create" method on the
     * type, a one-argument numeric constructor of a known keyframe class, then a no-argument
     * createDirect. The first non-null key goes through tuneKey.
     */
    private static Object createSpeedKey(Object speedType, double speed) {
        for (Method method : allMethods(speedType.getClass())) {
            // Candidates are instance methods with exactly one parameter and a non-void return.
            // Subclass methods come first, and their order within a class is whatever
            // getDeclaredMethods gives.
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1 || method.getReturnType() == void.class) continue;
            String lower = method.getName().toLowerCase(Locale.ROOT);
            if (!lower.contains("create")) continue;
            Class<?> param = method.getParameterTypes()[0];
            if (!numeric(param)) continue;
            try {
                method.setAccessible(true);
                // A method name containing both "tick" and "rate" gets 20 times the speed; any
                // other name gets the speed itself.
                Object key = method.invoke(speedType, number(param, valueForName(method.getName(), speed)));
                if (key != null) return tuneKey(key, speed);
            } catch (Throwable ignored) {
            }
        }
        for (String className : new String[] { "com.moulberry.flashback.keyframe.impl.SpeedKeyframe", "com.moulberry.flashback.keyframe.types.SpeedKeyframe", "com.moulberry.flashback.keyframe.impl.ReplaySpeedKeyframe" }) {
            try {
                for (Constructor<?> constructor : Class.forName(className).getDeclaredConstructors()) {
                    Class<?>[] params = constructor.getParameterTypes();
                    if (params.length != 1 || !numeric(params[0])) continue;
                    try {
                        constructor.setAccessible(true);
                        // Constructors get the raw speed, not scaled by valueForName; tuneKey then
                        // rewrites matching fields.
                        return tuneKey(constructor.newInstance(number(params[0], speed)), speed);
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        try {
            // createDirect takes no speed, so the speed reaches the key only through the fields
            // tuneKey sets.
            Method allocate = findMethod(speedType.getClass(), "createDirect", 0);
            if (allocate == null) return null;
            Object key = allocate.invoke(speedType);
            return key == null ? null : tuneKey(key, speed);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Overwrites every non-static numeric field, including inherited ones, whose lowercase name
     * contains speed, tickrate, tick_rate or multiplier, or equals rate. A field that cannot be
     * set is skipped.
     */
    private static Object tuneKey(Object key, double speed) {
        if (key == null) return null;
        for (Field field : allFields(key.getClass())) {
            if (Modifier.isStatic(field.getModifiers()) || !numeric(field.getType())) continue;
            String name = field.getName().toLowerCase(Locale.ROOT);
            if (!name.contains("speed") && !name.contains("tickrate") && !name.contains("tick_rate") && !name.equals("rate") && !name.contains("multiplier")) continue;
            try {
                field.setAccessible(true);
                // For example, an int field named tickRate with speed 1.5 becomes 30, while a
                // float field named speed becomes 1.5f.
                field.set(key, number(field.getType(), valueForName(name, speed)));
            } catch (Throwable ignored) {
            }
        }
        return key;
    }

    private static double valueForName(String name, double speed) {
        String lower = name.toLowerCase(Locale.ROOT);
        // For example, speed 1.5 gives 30.0 when the name has both "tick" and "rate", and 1.5
        // otherwise.
        return lower.contains("tick") && lower.contains("rate") ? 20.0 * speed : speed;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> tracks(Object scene) {
        Object value = field(scene, "keyframeTracks");
        // A missing or non-List field gives an empty immutable list, which findTrack reads as "no
        // match".
        return value instanceof List<?> ? (List<Object>) value : List.of();
    }

    private static int findTrack(Object scene, Object speedType) {
        List<Object> tracks = tracks(scene);
        for (int i = 0; i < tracks.size(); i++) {
            Object type = field(tracks.get(i), "keyframeType");
            // Matches the same instance or any instance of the same class, so a separately built
            // type object still finds its track.
            if (type == speedType || (type != null && type.getClass() == speedType.getClass())) return i;
        }
        return -1;
    }

    private static int createTrack(Object scene, Object speedType) throws Exception {
        Object value = field(scene, "keyframeTracks");
        // Reads the field directly rather than through tracks(), because the new track must go
        // into the scene's real list; without a list no track is created.
        if (!(value instanceof List<?> rawTracks)) return -1;
        @SuppressWarnings("unchecked") List<Object> tracks = (List<Object>) rawTracks;
        Class<?> trackClass = Class.forName("com.moulberry.flashback.state.KeyframeTrack");
        Object track = null;
        // The first one-argument constructor that accepts the speed type wins; constructors that
        // reject it are skipped.
        for (Constructor<?> ctor : trackClass.getDeclaredConstructors()) {
            if (ctor.getParameterCount() == 1) {
                try {
                    ctor.setAccessible(true);
                    track = ctor.newInstance(speedType);
                    break;
                } catch (Throwable ignored) {
                }
            }
        }
        // Fallback: a no-argument constructor, then the keyframeType field is set directly if it
        // exists.
        if (track == null) {
            try {
                Constructor<?> ctor = trackClass.getDeclaredConstructor();
                ctor.setAccessible(true);
                track = ctor.newInstance();
                Field keyframeType = findField(trackClass, "keyframeType");
                if (keyframeType != null) keyframeType.set(track, speedType);
            } catch (Throwable ignored) {
            }
        }
        if (track == null) return -1;
        tracks.add(track);
        // The appended track is last, so its index is size - 1.
        return tracks.size() - 1;
    }

    private static long acquire(Object exportEditor, String method) {
        try {
            Method acquire = findMethod(exportEditor.getClass(), method, 0);
            if (acquire == null) return Long.MIN_VALUE;
            Object value = acquire.invoke(exportEditor);
            return value instanceof Number number ? number.longValue() : Long.MIN_VALUE;
        } catch (Throwable ignored) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Prefers the one-argument form that takes the access id, then the no-argument form; null when
     * neither exists.
     */
    private static Object currentScene(Object exportEditor, long accessId) throws Exception {
        Method current = findMethod(exportEditor.getClass(), "getCurrentScene", 1);
        if (current != null) return current.invoke(exportEditor, accessId);
        current = findMethod(exportEditor.getClass(), "getCurrentScene", 0);
        return current == null ? null : current.invoke(exportEditor);
    }

    private static void release(Object exportEditor, long accessId) {
        try {
            Method release = findMethod(exportEditor.getClass(), "release", 1);
            if (release != null) release.invoke(exportEditor, accessId);
        } catch (Throwable ignored) {
        }
    }

    private static void invokeNoArgIfPresent(Object owner, String name) {
        try {
            Method method = findMethod(owner.getClass(), name, 0);
            if (method != null) method.invoke(owner);
        } catch (Throwable ignored) {
        }
    }

    private static Object field(Object owner, String name) {
        if (owner == null) return null;
        try {
            Field field = findField(owner.getClass(), name);
            return field == null ? null : field.get(owner);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Walks from the class up through its superclasses. A field that is missing, or that cannot be
     * made accessible, moves the search to the superclass.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> cursor = type;
        while (cursor != null) {
            try { Field field = cursor.getDeclaredField(name); field.setAccessible(true); return field; }
            catch (Throwable ignored) { cursor = cursor.getSuperclass(); }
        }
        return null;
    }

    /**
     * The first method with this name and parameter count wins, searching subclass first.
     * Parameter types are not checked.
     */
    private static Method findMethod(Class<?> type, String name, int parameterCount) {
        Class<?> cursor = type;
        while (cursor != null) {
            for (Method method : cursor.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                    method.setAccessible(true);
                    return method;
                }
            }
            cursor = cursor.getSuperclass();
        }
        return null;
    }

    private static Method[] allMethods(Class<?> type) {
        ArrayList<Method> methods = new ArrayList<>();
        // Collects declared methods of every class in the chain, subclass first; methods that
        // cannot be made accessible are still added.
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            for (Method method : cursor.getDeclaredMethods()) {
                try { method.setAccessible(true); } catch (Throwable ignored) {}
                methods.add(method);
            }
        }
        return methods.toArray(new Method[0]);
    }

    private static Field[] allFields(Class<?> type) {
        ArrayList<Field> fields = new ArrayList<>();
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            // Same walk for fields; fields that cannot be made accessible are still added and may
            // fail later when set.
            for (Field field : cursor.getDeclaredFields()) {
                try { field.setAccessible(true); } catch (Throwable ignored) {}
                fields.add(field);
            }
        }
        return fields.toArray(new Field[0]);
    }

    private static boolean numeric(Class<?> type) {
        // Covers the six primitive number types and their wrappers; char, BigInteger and
        // BigDecimal are excluded.
        return type == byte.class || type == Byte.class || type == short.class || type == Short.class || type == int.class || type == Integer.class
            || type == long.class || type == Long.class || type == float.class || type == Float.class || type == double.class || type == Double.class;
    }

    private static Object number(Class<?> type, double value) {
        // Integer types round half up: 2.5 gives 3. Casts to byte or short wrap values outside
        // their range, so 200 becomes (byte) -56.
        if (type == byte.class || type == Byte.class) return (byte) Math.round(value);
        if (type == short.class || type == Short.class) return (short) Math.round(value);
        if (type == int.class || type == Integer.class) return (int) Math.round(value);
        if (type == long.class || type == Long.class) return Math.round(value);
        if (type == float.class || type == Float.class) return (float) value;
        // Any other type reaching here, double or Double, gets the value boxed as Double.
        return value;
    }
}
