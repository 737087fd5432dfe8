/*
 * Blends the replay camera between a FREE camera keyframe and a neighbouring POV or FOLLOW
 * keyframe while smooth transitions are on. It reads the keyframe map, partial tick and camera
 * helpers of AndroidCameraModeCompat through reflection handles that are resolved once and cached.
 * beforeCameraUpdate runs first in a frame: it finds the keyframe pair around the current tick,
 * switches the camera to the target in first- or third-person view, and stores the progress,
 * direction and FREE camera entity in static fields. afterCameraUpdate then mixes the camera's
 * resulting position and rotation with the FREE pose and clears that state in its finally block,
 * so the two calls must be paired in that order within one frame.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class AndroidFreeModeTransitionCompat {
    private AndroidFreeModeTransitionCompat() {
    }

    /**
     * active gates afterCameraUpdate; it and the fields below hold one frame's blend inputs and
     * are set only by a successful beforeCameraUpdate.
     */
    private static volatile boolean active;
    /**
     * Fraction from 0 to 1 of the way from the earlier keyframe to the later one, clamped before
     * it is stored.
     */
    private static volatile double progress;
    /**
     * True when the earlier keyframe is FREE, meaning the blend leaves FREE and moves into the
     * hybrid view.
     */
    private static volatile boolean fromFree;
    private static volatile Object target;
    private static volatile Object freeCameraEntity;
    /**
     * Position from the saved FREE keyframe at the later tick, raised to eye level; filled only
     * when heading into FREE, and null means the live FREE entity is used instead.
     */
    private static volatile double[] destinationFreePosition;
    /**
     * Yaw then pitch of the saved FREE keyframe, set together with destinationFreePosition.
     */
    private static volatile float[] destinationFreeRotation;

    /**
     * modeCompatClass also serves as the flag that initReflection has already run.
     */
    private static Class<?> modeCompatClass;
    private static Field keysField;
    private static Field smoothField;
    private static Method ensureSession;
    private static Method currentPartialTick;
    private static Method resolveTarget;
    private static Method eyePosition;
    private static Method cameraPosition;
    private static Method entityRotation;
    private static Method setCamera;
    private static Method setCameraPosition;
    private static Method setCameraRotation;

    /**
     * Returns true only when a FREE to POV or FOLLOW transition, in either direction, is under way
     * at the current tick and the camera has been switched to the target. Every false return
     * leaves active cleared, so the matching afterCameraUpdate does nothing.
     */
    public static boolean beforeCameraUpdate() {
        // Cleared first so that state from an earlier frame never survives into a frame that exits
        // early.
        resetFrame();
        try {
            if (!AndroidCompat.inReplay()) return false;
            initReflection();
            ensureSession.invoke(null);
            if (!smoothField.getBoolean(null)) return false;

            @SuppressWarnings("unchecked")
            TreeMap<Integer, ?> keys = (TreeMap<Integer, ?>) keysField.get(null);
            // At least two keyframes are needed to have a pair to interpolate between.
            if (keys == null || keys.size() < 2) return false;

            double tick = ((Number) currentPartialTick.invoke(null)).doubleValue();
            // The epsilon absorbs float error at exact keyframe ticks: a tick of 41.9999995 plus
            // 1e-6 floors to 42, so a keyframe at 42 counts as the previous one.
            Map.Entry<Integer, ?> previous = keys.floorEntry((int) Math.floor(tick + 1.0E-6D));
            if (previous == null) return false;

            Map.Entry<Integer, ?> next = keys.higherEntry(previous.getKey());
            if (next == null) return false;
            if (next.getKey() <= previous.getKey()) return false;

            String previousType = enumName(previous.getValue());
            String nextType = enumName(next.getValue());
            boolean previousFree = "FREE".equals(previousType);
            boolean nextFree = "FREE".equals(nextType);
            // Only a pair where exactly one side is FREE is handled; FREE to FREE and non-FREE
            // pairs return false.
            if (previousFree == nextFree) return false;

            // hybridType is whichever of the two keyframes is not FREE.
            String hybridType = previousFree ? nextType : previousType;
            if (!"POV".equals(hybridType) && !"FOLLOW".equals(hybridType)) return false;

            Object requestedTarget = resolveTarget.invoke(null);
            if (requestedTarget == null) return false;

            Object minecraft = AndroidCompat.minecraft();
            if (minecraft == null) return false;
            Object player = minecraft.getClass().getField("player").get(minecraft);
            if (player == null) return false;

            double startTick = previous.getKey();
            double nextKey = next.getKey();
            // The blend finishes one tick before the next keyframe when the gap is over two ticks.
            // Example: keys 100 and 120 give a span of 119 - 100 = 19, so tick 109.5 gives 9.5 /
            // 19 = 0.5. Keys 100 and 102 keep the full span of 2, and the span never drops below
            // 1.
            double rawProgress = (tick - startTick) / Math.max(1.0D, (nextKey - startTick > 2.0D ? nextKey - 1.0D : nextKey) - startTick);
            if (rawProgress < 0.0D) rawProgress = 0.0D;
            if (rawProgress > 1.0D) rawProgress = 1.0D;

            // A saved destination is looked up only when heading into FREE; when leaving FREE, the
            // live entity is the starting point.
            if (nextFree) {
                double[] saved = readSavedCameraTransform(next.getKey(), player);
                if (saved != null) {
                    destinationFreePosition = new double[]{saved[0], saved[1], saved[2]};
                    destinationFreeRotation = new float[]{(float) saved[3], (float) saved[4]};
                }
            }

            String hybridName = "POV".equals(hybridType) ? "FIRST_PERSON" : "THIRD_PERSON_BACK";
            setCamera.invoke(null, requestedTarget, hybridName);
            progress = rawProgress;
            fromFree = previousFree;
            target = requestedTarget;
            freeCameraEntity = player;
            // active is set last, after every other per-frame field is filled.
            active = true;
            return true;
        } catch (Throwable e) {
            resetFrame();
            AndroidCompat.log("FREE camera transition setup failed: " + AndroidCompat.root(e));
            return false;
        }
    }

    /**
     * Returns false only when no transition was set up. Otherwise it returns true even if it
     * leaves the camera unchanged or fails, after logging the failure.
     */
    public static boolean afterCameraUpdate(Object camera) {
        if (!active) return false;
        try {
            Object requestedTarget = target;
            Object player = freeCameraEntity;
            // Missing inputs leave the camera where the update placed it, but the frame still
            // counts as a transition.
            if (camera == null || requestedTarget == null || player == null) return true;

            double[] hybridPos = (double[]) cameraPosition.invoke(null, camera);
            float[] hybridRot = (float[]) entityRotation.invoke(null, requestedTarget);
            if (hybridPos == null) return true;

            // The saved destination is used only when heading into FREE; leaving FREE, or when no
            // saved keyframe was found, falls back to the live entity below.
            double[] freePos = fromFree ? null : destinationFreePosition;
            float[] freeRot = fromFree ? null : destinationFreeRotation;
            if (freePos == null) {
                // Without a saved FREE destination, blend against the live FREE camera entity.
                freePos = (double[]) eyePosition.invoke(null, player);
                freeRot = (float[]) entityRotation.invoke(null, player);
            }
            if (freePos == null) return true;

            // t is the weight of the hybrid pose. Example: entering FREE with progress 0.25 gives
            // t 0.75, so the position is 0.25 of the FREE pose plus 0.75 of the hybrid pose.
            double t = fromFree ? progress : (1.0D - progress);
            double inv = 1.0D - t;
            double x = freePos[0] * inv + hybridPos[0] * t;
            double y = freePos[1] * inv + hybridPos[1] * t;
            double z = freePos[2] * inv + hybridPos[2] * t;
            setCameraPosition.invoke(null, camera, x, y, z);

            if (hybridRot != null && freeRot != null) {
                // Yaw goes the short way around the circle, while pitch is interpolated linearly.
                float yaw = lerpAngle(freeRot[0], hybridRot[0], (float) t);
                float pitch = freeRot[1] + (hybridRot[1] - freeRot[1]) * (float) t;
                setCameraRotation.invoke(null, camera, yaw, pitch);
            }
            return true;
        } catch (Throwable e) {
            AndroidCompat.log("FREE camera transition apply failed: " + AndroidCompat.root(e));
            return true;
        } finally {
            // Clearing in finally makes each setup drive at most one apply.
            resetFrame();
        }
    }

    /**
     * Reads the camera keyframe at tick from the editor's current scene under a read stamp and
     * returns {x, y, z, yaw, pitch}. It returns null when there is no editor, scene or keyframe,
     * or on any error. The first camera-type track that holds a keyframe at that tick wins.
     */
    private static double[] readSavedCameraTransform(int tick, Object player) {
        Object editor = AndroidCompat.editor();
        if (editor == null) return null;
        Object stamp = null;
        boolean acquired = false;
        try {
            stamp = editor.getClass().getMethod("acquireRead").invoke(editor);
            acquired = true;
            Object scene = editor.getClass().getMethod("getCurrentScene", long.class).invoke(editor, ((Number) stamp).longValue());
            if (scene == null) return null;

            Class<?> cameraTypeClass = Class.forName("com.moulberry.flashback.keyframe.types.CameraKeyframeType");
            Object cameraType = cameraTypeClass.getField("INSTANCE").get(null);
            List<?> tracks = (List<?>) scene.getClass().getField("keyframeTracks").get(scene);
            Object keyframe = null;
            for (Object track : tracks) {
                Object type = track.getClass().getField("keyframeType").get(track);
                // Matches the camera keyframe type singleton either by identity or by equals.
                if (type != cameraType && !cameraType.equals(type)) continue;
                Map<?, ?> byTick = (Map<?, ?>) track.getClass().getField("keyframesByTick").get(track);
                keyframe = byTick.get(Integer.valueOf(tick));
                if (keyframe != null) break;
            }
            if (keyframe == null) return null;

            Object position = keyframe.getClass().getField("position").get(keyframe);
            double absoluteX = position.getClass().getField("x").getDouble(position);
            double absoluteY = position.getClass().getField("y").getDouble(position);
            double absoluteZ = position.getClass().getField("z").getDouble(position);
            float yaw = keyframe.getClass().getField("yaw").getFloat(keyframe);
            float pitch = keyframe.getClass().getField("pitch").getFloat(keyframe);

            // Adds the live entity's eye-minus-base offset so the saved point matches the
            // eye-level positions used in the live fallback. Example: an eye y of 70.5 and a base
            // y of 69 raise y by 1.5. If either value is unavailable, the raw position is used.
            double[] savedEye = (double[]) eyePosition.invoke(null, player);
            double[] savedBase = entityBasePosition(player);
            double x = absoluteX;
            double y = absoluteY;
            double z = absoluteZ;
            if (savedEye != null && savedBase != null) {
                x += savedEye[0] - savedBase[0];
                y += savedEye[1] - savedBase[1];
                z += savedEye[2] - savedBase[2];
            }
            return new double[]{x, y, z, yaw, pitch};
        } catch (Throwable e) {
            AndroidCompat.log("Saved FREE camera lookup failed: " + AndroidCompat.root(e));
            return null;
        } finally {
            // The lock is released only if acquireRead returned a stamp, and with that same stamp.
            if (acquired) {
                try {
                    editor.getClass().getMethod("release", long.class).invoke(editor, ((Number) stamp).longValue());
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Tries the getters in order, keeps the first non-null result, and converts it with xyz;
     * returns null if none works.
     */
    private static double[] entityBasePosition(Object player) {
        if (player == null) return null;
        Object pos = null;
        String[] getters = {"position", "getPosition", "method_19538"};
        for (String getter : getters) {
            try {
                pos = player.getClass().getMethod(getter).invoke(player);
                if (pos != null) break;
            } catch (Throwable ignored) {}
        }
        return xyz(pos);
    }

    /**
     * Reads a vector-like object first through public fields, under two naming schemes, and then
     * through no-arg getters. The first scheme where all three reads succeed wins; otherwise it
     * returns null.
     */
    private static double[] xyz(Object value) {
        if (value == null) return null;
        String[][] fields = {{"x", "y", "z"}, {"field_1352", "field_1351", "field_1350"}};
        for (String[] names : fields) {
            try {
                return new double[]{((Number) value.getClass().getField(names[0]).get(value)).doubleValue(),
                        ((Number) value.getClass().getField(names[1]).get(value)).doubleValue(),
                        ((Number) value.getClass().getField(names[2]).get(value)).doubleValue()};
            } catch (Throwable ignored) {}
        }
        String[][] getters = {{"x", "y", "z"}, {"getX", "getY", "getZ"}};
        for (String[] names : getters) {
            try {
                return new double[]{((Number) value.getClass().getMethod(names[0]).invoke(value)).doubleValue(),
                        ((Number) value.getClass().getMethod(names[1]).invoke(value)).doubleValue(),
                        ((Number) value.getClass().getMethod(names[2]).invoke(value)).doubleValue()};
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * progress and fromFree are not cleared, because they are only read while active is true.
     */
    private static void resetFrame() {
        active = false;
        target = null;
        freeCameraEntity = null;
        destinationFreePosition = null;
        destinationFreeRotation = null;
    }

    /**
     * Wraps the difference into [-180, 180). Example: from 170 to -170 gives -340 % 360 = -340,
     * plus 360 = 20, so t 0.5 yields 180 instead of 0.
     */
    private static float lerpAngle(float from, float to, float t) {
        float delta = (to - from) % 360.0F;
        if (delta < -180.0F) delta += 360.0F;
        if (delta >= 180.0F) delta -= 360.0F;
        return from + delta * t;
    }

    private static String enumName(Object value) {
        return value instanceof Enum<?> e ? e.name() : String.valueOf(value);
    }

    /**
     * Resolves the private members of AndroidCameraModeCompat, makes them accessible, and returns
     * at once on later calls.
     */
    private static synchronized void initReflection() throws Exception {
        if (modeCompatClass != null) return;
        Class<?> c = Class.forName("com.solsatra.flashbackandroid.AndroidCameraModeCompat");
        modeCompatClass = c;
        keysField = declaredField(c, "KEYS");
        smoothField = declaredField(c, "smoothTransitions");
        ensureSession = declaredMethod(c, "ensureSession");
        currentPartialTick = declaredMethod(c, "currentPartialTick");
        resolveTarget = declaredMethod(c, "resolveTarget");
        eyePosition = declaredMethod(c, "eyePosition", Object.class);
        cameraPosition = declaredMethod(c, "cameraPosition", Object.class);
        entityRotation = declaredMethod(c, "entityRotation", Object.class);
        setCamera = declaredMethod(c, "setCamera", Object.class, String.class);
        setCameraPosition = declaredMethod(c, "setCameraPosition", Object.class, double.class, double.class, double.class);
        setCameraRotation = declaredMethod(c, "setCameraRotation", Object.class, float.class, float.class);
    }

    private static Field declaredField(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * getDeclaredMethod finds only members declared on owner itself, not inherited ones.
     */
    private static Method declaredMethod(Class<?> owner, String name, Class<?>... args) throws Exception {
        Method method = owner.getDeclaredMethod(name, args);
        method.setAccessible(true);
        return method;
    }
}
