/*
 * Adds a camera keyframe holding the current camera state to the active replay scene at the
 * current tick. It gets the editor state, acquires a write handle and reads the scene. It then
 * finds or creates a camera track, captures the camera from CameraKeyframeType.INSTANCE and stores
 * it through setKeyframe or a direct tick-map write, then marks the state dirty. The finally block
 * releases the handle whenever acquireWrite returned, including on early returns and errors.
 * Failures are logged and reported to the user.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public final class AndroidCameraAddCompat {
    private AndroidCameraAddCompat() {
    }

    public static void addCameraKeyframe() {
        Object state = null;
        long handle = 0L;
        // Set only after acquireWrite returns, so release is never called with the unused default
        // handle.
        boolean acquired = false;
        try {
            state = AndroidCompat.editor();
            if (state == null) {
                AndroidCompat.msg("No Flashback editor state");
                return;
            }
            // A null or non-numeric result throws here before acquired is set, so no release
            // follows.
            handle = ((Number) invokeNoArg(state, "acquireWrite")).longValue();
            acquired = true;
            Object scene = invoke(state, "getCurrentScene", new Class<?>[]{long.class}, handle);
            if (scene == null) {
                AndroidCompat.msg("No active replay scene");
                return;
            }
            Object cameraType = resolveCameraType();
            if (cameraType == null) throw new IllegalStateException("CameraKeyframeType.INSTANCE unavailable");
            List<Object> tracks = tracks(scene);
            // A negative index means no camera track exists, and one is then created in the scene.
            int trackIndex = findCameraTrack(tracks, cameraType);
            if (trackIndex < 0) trackIndex = AndroidTrackCompatFix.createTrackInScene(scene, cameraType);
            if (trackIndex < 0) throw new IllegalStateException("Unable to create camera track");
            Object current = createDirect(cameraType);
            if (current == null) throw new IllegalStateException("Unable to capture current camera");
            int tick = AndroidCompat.currentTick();
            // When no setKeyframe call succeeds, the track list is read again and the keyframe is
            // put into its map under the boxed Integer tick.
            if (!setKeyframe(scene, trackIndex, tick, current)) {
                // No usable setter; write straight into the track's tick map.
                Map<Object, Object> tickMap = keyframeMap(tracks(scene).get(trackIndex));
                if (tickMap == null) throw new IllegalStateException("No writable camera keyframe map");
                tickMap.put(tick, current);
            }
            tryInvokeNoArg(state, "markDirty");
            // Ticks are shown as seconds at 20 ticks per second; for example, tick 90 is reported
            // as 4.5.
            AndroidCompat.msg("Camera keyframe added at " + AndroidCompat.format(tick / 20.0d));
            AndroidCompat.log("26.1 robust Camera key add track=" + trackIndex + " tick=" + tick);
        } catch (Throwable error) {
            AndroidCompat.log("Camera keyframe add failed: " + AndroidCompat.root(error));
            AndroidCompat.msg("Camera keyframe add failed");
        } finally {
            // A failed release is swallowed so that it cannot replace the message already shown or
            // logged.
            if (acquired && state != null) {
                try {
                    invoke(state, "release", new Class<?>[]{long.class}, handle);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Tries both package locations in order. Class.forName initializes the class, and the first
     * non-null INSTANCE is returned.
     */
    private static Object resolveCameraType() {
        for (String name : new String[]{
                "com.moulberry.flashback.keyframe.types.CameraKeyframeType",
                "com.moulberry.flashback.keyframe.impl.CameraKeyframeType"
        }) {
            try {
                Field field = findField(Class.forName(name), "INSTANCE");
                if (field == null) continue;
                field.setAccessible(true);
                Object value = field.get(null);
                if (value != null) return value;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> tracks(Object scene) throws Exception {
        // Prefers keyframeTracks and falls back to tracks. The cast is unchecked, so the element
        // types are not verified.
        Field field = findField(scene.getClass(), "keyframeTracks");
        if (field == null) field = findField(scene.getClass(), "tracks");
        if (field == null) throw new NoSuchFieldException("keyframeTracks");
        field.setAccessible(true);
        return (List<Object>) field.get(scene);
    }

    // Prefers an enabled camera track; otherwise returns the last disabled one, or -1.
    private static int findCameraTrack(List<Object> tracks, Object cameraType) {
        // For example, with tracks [camera disabled, fov, camera enabled] the loop records index
        // 0, skips index 1 and returns 2. If the last track were disabled instead, the result
        // would be 2 as the last disabled track.
        int disabled = -1;
        for (int i = 0; i < tracks.size(); i++) {
            Object track = tracks.get(i);
            Object type = field(track, "keyframeType", "type");
            // A track matches either by identity with the resolved type or by an id of "CAMERA" in
            // any case.
            if (type != cameraType && !"CAMERA".equalsIgnoreCase(typeId(type))) continue;
            Object enabled = field(track, "enabled");
            // A missing or non-Boolean enabled field counts as enabled.
            if (!(enabled instanceof Boolean) || (Boolean) enabled) return i;
            disabled = i;
        }
        return disabled;
    }

    /**
     * Gives an empty string for null and falls back to toString when there is no public id()
     * method.
     */
    private static String typeId(Object type) {
        if (type == null) return "";
        try {
            Method id = type.getClass().getMethod("id");
            return String.valueOf(id.invoke(type));
        } catch (Throwable ignored) {
            return String.valueOf(type);
        }
    }

    /**
     * Tries four public factory names in order and returns the first non-null result.
     */
    private static Object createDirect(Object type) {
        for (String name : new String[]{"createDirect", "create", "capture", "createKeyframe"}) {
            try {
                Method method = type.getClass().getMethod(name);
                Object value = method.invoke(type);
                if (value != null) return value;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * The first pass uses public setKeyframe methods whose parameters are (int, int, a type
     * accepting the keyframe). The second pass tries any three-argument declared method and leaves
     * argument checks to invoke. Each pass returns true on the first call that does not throw.
     */
    private static boolean setKeyframe(Object scene, int trackIndex, int tick, Object keyframe) {
        for (Method method : scene.getClass().getMethods()) {
            if (method.getName().equals("setKeyframe") && method.getParameterCount() == 3) {
                Class<?>[] params = method.getParameterTypes();
                if (params[0] == int.class && params[1] == int.class && params[2].isAssignableFrom(keyframe.getClass())) {
                    try {
                        method.invoke(scene, trackIndex, tick, keyframe);
                        return true;
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        for (Method method : scene.getClass().getDeclaredMethods()) {
            if (method.getName().equals("setKeyframe") && method.getParameterCount() == 3) {
                try {
                    method.setAccessible(true);
                    method.invoke(scene, trackIndex, tick, keyframe);
                    return true;
                } catch (Throwable ignored) {
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> keyframeMap(Object track) {
        Object value = field(track, "keyframesByTick", "keyframes");
        return value instanceof Map<?, ?> ? (Map<Object, Object>) value : null;
    }

    /**
     * Stops at the first name whose field exists, even when that field holds null, so later names
     * are not tried.
     */
    private static Object field(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            try {
                Field field = findField(target.getClass(), name);
                if (field == null) continue;
                field.setAccessible(true);
                return field.get(target);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Searches the declared fields of the class and each superclass, and returns null when none
     * declares the name.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                return cursor.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        return null;
    }

    private static Object invokeNoArg(Object target, String name) throws Exception {
        return invoke(target, name, new Class<?>[0]);
    }

    /**
     * Only public methods are found here. The long.class entries let a boxed Long handle be
     * unboxed by invoke, and lookup or invocation errors propagate to the caller.
     */
    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = target.getClass().getMethod(name, types);
        return method.invoke(target, args);
    }

    /**
     * Missing or failing methods such as markDirty are ignored, so the keyframe still counts as
     * added.
     */
    private static void tryInvokeNoArg(Object target, String name) {
        try {
            invokeNoArg(target, name);
        } catch (Throwable ignored) {
        }
    }
}
