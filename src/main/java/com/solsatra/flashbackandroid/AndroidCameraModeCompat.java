/*
 * Keeps a per-replay timeline of camera-mode keys (POV, follow, free) and applies it each frame.
 * Keys live in a tick-sorted map alongside a transition setting and the UUID of the followed
 * player. All three are reset and reloaded from a text file whenever the replay session id
 * changes, and the file is rewritten in full after each edit. beforeCameraUpdate evaluates the
 * timeline at the partial replay tick, switches the camera entity and camera type, and stores the
 * result in volatile fields. afterCameraUpdate then reads those fields to blend the camera between
 * the target's eyes and the third-person position, so it must run after beforeCameraUpdate in the
 * same frame.
 */
package com.solsatra.flashbackandroid;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** Android-side camera-mode keys, stored per replay session. */
public final class AndroidCameraModeCompat {
    private enum Mode { POV, FOLLOW, FREE }

    /**
     * Replay tick to mode; at most one key per tick, and the ordering lets evaluate find the keys
     * either side of any tick.
     */
    private static final TreeMap<Integer, Mode> KEYS = new TreeMap<>();
    private static boolean smoothTransitions = true;
    /**
     * Remembered player to point the camera at, kept across frames and saved so a replay reopens
     * on the same player.
     */
    private static UUID targetUuid;
    /**
     * Session id whose keys are currently in memory; null until ensureSession sees a non-null id,
     * and while null nothing is saved.
     */
    private static String loadedSession;
    /**
     * Written by beforeCameraUpdate and read by afterCameraUpdate; volatile so the second call
     * sees the first call's values even across threads.
     */
    private static volatile Eval frameEval;
    private static volatile Object frameTarget;

    private AndroidCameraModeCompat() {}

    public static synchronized void addPovKey() { addKey(Mode.POV); }
    public static synchronized void addFollowKey() { addKey(Mode.FOLLOW); }
    public static synchronized void addFreeKey() { addKey(Mode.FREE); }

    public static synchronized void deleteModeKey() {
        ensureSession();
        int tick = AndroidCompat.currentTick();
        // Only a key exactly on the current tick is removed; keys at neighbouring ticks are left
        // alone.
        if (KEYS.remove(tick) == null) {
            // Tick is divided by 20.0, the game's ticks per second, before formatting.
            AndroidCompat.msg("No camera-mode key at " + AndroidCompat.format(tick / 20.0));
            return;
        }
        save();
        AndroidCompat.msg("Camera-mode key deleted at " + AndroidCompat.format(tick / 20.0));
    }

    public static synchronized void toggleTransition() {
        ensureSession();
        smoothTransitions = !smoothTransitions;
        save();
        AndroidCompat.msg(smoothTransitions ? "Camera transition: SMOOTH" : "Camera transition: CUT");
    }

    /**
     * Runs under the lock of the synchronized public wrappers. POV and follow keys need a player
     * to exist now; free keys do not. Adding at a tick that already has a key replaces it.
     */
    private static void addKey(Mode mode) {
        ensureSession();
        if (mode != Mode.FREE) {
            Object target = resolveTarget();
            if (target == null) {
                AndroidCompat.msg("No recorded player found for camera mode");
                return;
            }
            UUID id = entityUuid(target);
            // A target without a UUID still allows the key, but the previously stored target stays
            // in place.
            if (id != null) targetUuid = id;
        }
        int tick = AndroidCompat.currentTick();
        KEYS.put(tick, mode);
        save();
        String label = mode == Mode.POV ? "POV" : mode == Mode.FOLLOW ? "3RD FOLLOW" : "FREE CAM";
        AndroidCompat.msg(label + " key @ " + AndroidCompat.format(tick / 20.0));
        AndroidCompat.log("Camera mode key: " + label + " tick=" + tick + " transition=" + (smoothTransitions ? "SMOOTH" : "CUT") + " target=" + targetUuid);
    }

    /** Picks the camera entity and camera type for the mode key active at the current replay tick. */
    public static void beforeCameraUpdate() {
        try {
            // Outside a replay this returns before touching frameEval or frameTarget.
            if (!AndroidCompat.inReplay()) return;
            ensureSession();
            Eval e = evaluate(currentPartialTick());
            frameEval = e;
            // Cleared before any early return so afterCameraUpdate cannot blend toward a target
            // from an earlier frame.
            frameTarget = null;
            if (e == null) return;

            // During a POV/follow blend the game is put in third-person mode so its camera update
            // produces the far end of the blend; afterCameraUpdate then pulls the position back
            // toward the eyes.
            if (e.blendPovFollow) {
                Object target = resolveTarget();
                if (target == null) return;
                frameTarget = target;
                setCamera(target, "THIRD_PERSON_BACK");
                return;
            }

            if (e.active == Mode.POV) {
                Object target = resolveTarget();
                if (target != null) {
                    frameTarget = target;
                    setCamera(target, "FIRST_PERSON");
                }
            } else if (e.active == Mode.FOLLOW) {
                Object target = resolveTarget();
                if (target != null) {
                    frameTarget = target;
                    setCamera(target, "THIRD_PERSON_BACK");
                }
            } else if (e.active == Mode.FREE) {
                // Free mode hands the camera back to the local player in first person.
                Object mc = AndroidCompat.minecraft();
                Object local = field(mc, "player");
                if (local != null) setCamera(local, "FIRST_PERSON");
            }
        } catch (Throwable t) {
            AndroidCompat.log("Camera mode prepare failed: " + AndroidCompat.root(t));
        }
    }

    /** During a POV/FOLLOW transition, blends the camera position between the target's eyes and the third-person camera. */
    public static void afterCameraUpdate(Object camera) {
        try {
            Eval e = frameEval;
            Object target = frameTarget;
            if (e == null || !e.blendPovFollow || target == null || camera == null) return;

            double[] eye = eyePosition(target);
            double[] cam = cameraPosition(camera);
            if (eye == null || cam == null) return;
            // keep is how far toward the third-person position to stay. From POV to follow it
            // grows with progress; from follow to POV it shrinks. For example, with progress 0.25
            // going POV to follow, keep is 0.25, so the camera sits a quarter of the way from the
            // eyes to the third-person point.
            double a = clamp(e.progress, 0.0, 1.0);
            double keep = e.from == Mode.POV ? a : (1.0 - a);
            setCameraPosition(camera,
                    eye[0] + (cam[0] - eye[0]) * keep,
                    eye[1] + (cam[1] - eye[1]) * keep,
                    eye[2] + (cam[2] - eye[2]) * keep);

            // Point the camera where the target is looking.
            float[] rot = entityRotation(target);
            if (rot != null) setCameraRotation(camera, rot[0], rot[1]);
        } catch (Throwable t) {
            AndroidCompat.log("Camera mode blend failed: " + AndroidCompat.root(t));
        }
    }

    /**
     * Finds the key at or before the tick (a) and the next key after it (b). Past the last key,
     * a's mode holds with progress 1. With cuts, or with equal modes, a's mode holds at progress 0
     * until b. Otherwise progress is the fraction between them. Example: POV at 100, FOLLOW at
     * 140, tick 120.5 gives progress 20.5/40 = 0.5125 and a blend with FOLLOW active.
     */
    private static synchronized Eval evaluate(double tick) {
        if (KEYS.isEmpty()) return null;
        // The tiny epsilon keeps a tick that lands just under a whole number through
        // floating-point error from flooring to the previous tick and missing a key placed exactly
        // there.
        Map.Entry<Integer, Mode> a = KEYS.floorEntry((int) Math.floor(tick + 0.000001));
        // Before the first key there is no mode, so the camera is left alone.
        if (a == null) return null;
        Map.Entry<Integer, Mode> b = KEYS.higherEntry(a.getKey());
        if (b == null || b.getKey() <= a.getKey()) return new Eval(a.getValue(), a.getValue(), a.getValue(), 1.0, false);
        if (!smoothTransitions || a.getValue() == b.getValue()) return new Eval(a.getValue(), a.getValue(), b.getValue(), 0.0, false);
        double p = clamp((tick - a.getKey()) / (b.getKey() - a.getKey()), 0.0, 1.0);
        boolean blend = isPovFollowPair(a.getValue(), b.getValue());
        // Only POV/follow pairs blend. Any pair involving free cam keeps the earlier mode until
        // the next key's tick, so it switches as a cut.
        Mode active = blend ? b.getValue() : a.getValue();
        return new Eval(active, a.getValue(), b.getValue(), p, blend);
    }

    private static boolean isPovFollowPair(Mode a, Mode b) {
        return (a == Mode.POV && b == Mode.FOLLOW) || (a == Mode.FOLLOW && b == Mode.POV);
    }

    /**
     * Prefers the fractional replay tick so blends move smoothly between ticks, falling back to
     * the whole current tick.
     */
    private static double currentPartialTick() {
        try {
            Object replay = AndroidCompat.replay();
            if (replay != null) {
                Object value = replay.getClass().getMethod("getPartialReplayTick").invoke(replay);
                if (value instanceof Number) return ((Number) value).doubleValue();
            }
        } catch (Throwable ignored) {}
        return AndroidCompat.currentTick();
    }

    /**
     * Lookup order is the stored UUID in the level's entity lookup, then the current camera entity
     * if it is a player other than the local one, then the first non-local player in the level.
     * The last two also store that player's UUID. Any reflection error gives null.
     */
    private static Object resolveTarget() {
        try {
            Object mc = AndroidCompat.minecraft();
            if (mc == null) return null;
            Object local = field(mc, "player");
            Object level = field(mc, "level");
            if (level == null) return null;

            if (targetUuid != null) {
                Object entities = invokeNoArg(level, "getEntities");
                if (entities != null) {
                    for (Method m : entities.getClass().getMethods()) {
                        // The entity lookup is searched for any public get method taking a single
                        // UUID.
                        if (m.getName().equals("get") && m.getParameterCount() == 1 && m.getParameterTypes()[0] == UUID.class) {
                            Object found = m.invoke(entities, targetUuid);
                            if (found != null) return found;
                        }
                    }
                }
            }

            Object camera = invokeNoArg(mc, "getCameraEntity");
            if (camera != null && camera != local && isPlayer(camera)) {
                UUID id = entityUuid(camera);
                if (id != null) targetUuid = id;
                return camera;
            }

            Object players = invokeNoArg(level, "players");
            if (players instanceof Iterable) {
                for (Object entity : (Iterable<?>) players) {
                    if (entity == null || entity == local) continue;
                    if (isPlayer(entity)) {
                        UUID id = entityUuid(entity);
                        if (id != null) targetUuid = id;
                        return entity;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static boolean isPlayer(Object o) {
        // If the client player class cannot be loaded, any object whose class name contains
        // "player", ignoring case, counts.
        try { return Class.forName("net.minecraft.client.player.AbstractClientPlayer").isInstance(o); }
        catch (Throwable ignored) { return o != null && o.getClass().getName().toLowerCase().contains("player"); }
    }

    private static UUID entityUuid(Object entity) {
        try {
            Object id = invokeNoArg(entity, "getUUID");
            return id instanceof UUID ? (UUID) id : null;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * The first public one-argument setCameraEntity is used. If options are missing the camera
     * entity changes but the camera type does not. The camera type is read by name as a static
     * field of CameraType, so an unknown name throws to the caller's catch.
     */
    private static void setCamera(Object entity, String cameraTypeName) throws Exception {
        Object mc = AndroidCompat.minecraft();
        if (mc == null || entity == null) return;
        Method setCameraEntity = null;
        for (Method m : mc.getClass().getMethods()) {
            if (m.getName().equals("setCameraEntity") && m.getParameterCount() == 1) { setCameraEntity = m; break; }
        }
        if (setCameraEntity != null) setCameraEntity.invoke(mc, entity);

        Object options = field(mc, "options");
        if (options == null) return;
        Class<?> cameraType = Class.forName("net.minecraft.client.CameraType");
        Object value = cameraType.getField(cameraTypeName).get(null);
        options.getClass().getMethod("setCameraType", cameraType).invoke(options, value);
    }

    private static double[] eyePosition(Object entity) {
        try {
            // getEyePosition is called with partial tick 1.0.
            Method m = entity.getClass().getMethod("getEyePosition", float.class);
            return xyz(m.invoke(entity, 1.0f));
        } catch (Throwable ignored) {}
        try {
            // Fall back to position plus eye height.
            double[] p = xyz(invokeNoArg(entity, "position"));
            if (p == null) return null;
            Object eh = invokeNoArg(entity, "getEyeHeight");
            // Without a numeric eye height the raw position is returned unchanged.
            if (eh instanceof Number) p[1] += ((Number) eh).doubleValue();
            return p;
        } catch (Throwable ignored) { return null; }
    }

    private static float[] entityRotation(Object entity) {
        try {
            Object yaw = invokeNoArg(entity, "getYHeadRot");
            // Head yaw is preferred; body yaw is used only when head yaw is unavailable. Either
            // missing angle becomes 0. The array is yaw then pitch.
            if (!(yaw instanceof Number)) yaw = invokeNoArg(entity, "getYRot");
            float y = yaw instanceof Number ? ((Number) yaw).floatValue() : 0f;
            Object p = invokeNoArg(entity, "getXRot");
            float x = p instanceof Number ? ((Number) p).floatValue() : 0f;
            return new float[]{y, x};
        } catch (Throwable ignored) { return null; }
    }

    private static double[] cameraPosition(Object camera) {
        try {
            // Three sources are tried in turn: a getPosition method, a position method, then a
            // position field.
            Object v = invokeNoArg(camera, "getPosition");
            if (v == null) v = invokeNoArg(camera, "position");
            if (v == null) v = field(camera, "position");
            return xyz(v);
        } catch (Throwable ignored) { return null; }
    }

    private static void setCameraPosition(Object camera, double x, double y, double z) throws Exception {
        // Looked up as a declared method up the class chain and made accessible, since it may not
        // be public; if absent, the position is left unchanged without error.
        Method m = findDeclaredMethod(camera.getClass(), "setPosition", double.class, double.class, double.class);
        if (m != null) {
            m.setAccessible(true);
            m.invoke(camera, x, y, z);
        }
    }

    private static void setCameraRotation(Object camera, float yaw, float pitch) throws Exception {
        Method m = findDeclaredMethod(camera.getClass(), "setRotation", float.class, float.class);
        if (m != null) {
            m.setAccessible(true);
            m.invoke(camera, yaw, pitch);
        }
    }

    /**
     * Searches the class and each superclass in turn, returning the first declared match of any
     * visibility, or null.
     */
    private static Method findDeclaredMethod(Class<?> type, String name, Class<?>... params) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try { return c.getDeclaredMethod(name, params); } catch (NoSuchMethodException ignored) {}
        }
        return null;
    }

    /**
     * Reads public numeric x, y and z fields; any missing or non-numeric field makes the whole
     * result null.
     */
    private static double[] xyz(Object vec) {
        if (vec == null) return null;
        try {
            Class<?> c = vec.getClass();
            return new double[]{
                    ((Number) c.getField("x").get(vec)).doubleValue(),
                    ((Number) c.getField("y").get(vec)).doubleValue(),
                    ((Number) c.getField("z").get(vec)).doubleValue()
            };
        } catch (Throwable ignored) { return null; }
    }

    private static Object field(Object target, String name) {
        if (target == null) return null;
        try { return target.getClass().getField(name).get(target); } catch (Throwable ignored) {}
        // If no public field matches, declared fields are searched up the class chain. The first
        // declared match returns its value even when that value is null.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static Object invokeNoArg(Object target, String name) {
        if (target == null) return null;
        try { return target.getClass().getMethod(name).invoke(target); } catch (Throwable ignored) {}
        try {
            Method m = findDeclaredMethod(target.getClass(), name);
            if (m != null) { m.setAccessible(true); return m.invoke(target); }
        } catch (Throwable ignored) {}
        return null;
    }

    private static double clamp(double v, double min, double max) { return Math.max(min, Math.min(max, v)); }

    /**
     * A null session id keeps whatever is loaded. A new id clears keys and target, and resets
     * transitions to smooth before load, so settings missing from the file take defaults.
     * AndroidCameraSessionCompat is notified after every reload.
     */
    private static synchronized void ensureSession() {
        String session = sessionId();
        if (session == null || session.equals(loadedSession)) return;
        loadedSession = session;
        KEYS.clear();
        targetUuid = null;
        smoothTransitions = true;
        load();
        AndroidCameraSessionCompat.afterSessionLoaded();
    }

    private static String sessionId() { return AndroidCameraSessionCompat.sessionId(); }

    private static Path statePath() {
        if (loadedSession == null) return null;
        // Relative path, so it resolves against the process's working directory.
        return Paths.get("flashback", "android_camera_modes", loadedSession + ".txt");
    }

    private static void load() {
        Path path = statePath();
        if (path == null || !Files.isRegularFile(path)) return;
        try {
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                int eq = line.indexOf('=');
                if (eq <= 0) continue;
                String key = line.substring(0, eq).trim();
                String val = line.substring(eq + 1).trim();
                if (key.equals("transition")) {
                    // Any value except CUT, ignoring case, means smooth.
                    smoothTransitions = !val.equalsIgnoreCase("CUT");
                } else if (key.equals("target")) {
                    try { targetUuid = UUID.fromString(val); } catch (Throwable ignored) {}
                } else if (key.startsWith("tick.")) {
                    try {
                        int tick = Integer.parseInt(key.substring(5));
                        // Malformed tick numbers or unknown mode names are skipped. A repeated
                        // tick keeps the last line read.
                        KEYS.put(tick, Mode.valueOf(val));
                    } catch (Throwable ignored) {}
                }
            }
            if (!KEYS.isEmpty()) AndroidCompat.log("Loaded " + KEYS.size() + " Android camera-mode keys for replay " + loadedSession);
        } catch (IOException ex) {
            AndroidCompat.log("Camera mode load failed: " + ex);
        }
    }

    /**
     * Rewrites the whole file from memory each time: transition first, then the target if known,
     * then one line per key in tick order.
     */
    private static void save() {
        Path path = statePath();
        if (path == null) return;
        try {
            Files.createDirectories(path.getParent());
            List<String> lines = new ArrayList<>();
            lines.add("transition=" + (smoothTransitions ? "SMOOTH" : "CUT"));
            if (targetUuid != null) lines.add("target=" + targetUuid);
            for (Map.Entry<Integer, Mode> e : KEYS.entrySet()) lines.add("tick." + e.getKey() + "=" + e.getValue().name());
            Files.write(path, lines, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            AndroidCompat.log("Camera mode save failed: " + ex);
        }
    }

    private static final class Eval {
        /**
         * active picks the camera when not blending. from and to are the surrounding keys' modes.
         * progress is the clamped 0 to 1 fraction between them.
         */
        final Mode active; final Mode from; final Mode to; final double progress; final boolean blendPovFollow;
        Eval(Mode active, Mode from, Mode to, double progress, boolean blendPovFollow) {
            this.active = active; this.from = from; this.to = to; this.progress = progress; this.blendPovFollow = blendPovFollow;
        }
    }
}
