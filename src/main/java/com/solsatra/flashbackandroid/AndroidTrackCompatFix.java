/*
 * Adds a keyframe track to the editor's current replay scene through reflection, building the
 * track with whatever constructor or static factory accepts the keyframe type. `addElementTrack`
 * takes the editor's write lock and reads the scene with the stamp it gets. It then either lets
 * `pushAddTrackHistory` handle the add or creates a track itself and appends it to the scene's
 * `keyframeTracks` list. After that it updates timeline UI statics and releases the lock in
 * `finally`. `createTrack` tries constructors from fewest parameters up, then static factories;
 * `buildArgs` fills their arguments and `normalizeTrack` fills in defaults. `createTrackInScene`
 * performs the same construction with no locking or UI changes.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class AndroidTrackCompatFix {
    private AndroidTrackCompatFix() {}

    /**
     * Any failure is logged and shown to the user as a message instead of being thrown; the lock
     * is released in `finally`, but only if it was taken.
     */
    public static void addElementTrack(Object replayElement) {
        Object editor = null;
        long stamp = 0L;
        boolean locked = false;
        try {
            editor = AndroidCompat.editor();
            if (editor == null) {
                AndroidCompat.msg("No Flashback editor state");
                return;
            }
            stamp = acquireWrite(editor);
            // Set only after `acquireWrite` returns, so a failing acquire never leads to `release`
            // with a stamp of zero.
            locked = true;
            Object scene = currentScene(editor, stamp);
            if (scene == null) {
                AndroidCompat.msg("No active replay scene");
                return;
            }
            List<Object> tracks = tracks(scene);
            // The new track is appended at the end, so its index is the old size; a scene with 4
            // tracks gets index 4.
            int newIndex = tracks.size();
            // `invokeNoArg` throws when the element has no `type()` method, which aborts the whole
            // add through the outer catch.
            Object rawKind = invokeNoArg(replayElement, "type");
            Object kind = unwrapKeyframeType(rawKind);
            // `id` falls back to "ELEMENT", and `label` falls back to `id`, so a missing `name()`
            // still yields readable text.
            String id = stringNoArg(replayElement, "id", "ELEMENT");
            String label = stringNoArg(replayElement, "name", id);
            // When the history helper returns true, nothing is appended here. Only a false result
            // or a failed call leads to building and appending the track locally.
            if (!pushExistingAddHistory(scene, kind, newIndex, label)) {
                Object track = createTrack(kind != null ? kind : rawKind);
                // The raw value is retried only when unwrapping produced a different object and
                // the first attempt returned null.
                if (track == null && kind != rawKind) track = createTrack(rawKind);
                if (track == null) throw new IllegalStateException("Unable to construct KeyframeTrack with current Flashback API");
                tracks.add(track);
            }
            invokeIfPresent(editor, "markDirty");
            setStaticInt("com.solsatra.flashbackandroid.AndroidElementTimelineCompat", "selectedTrack", newIndex);
            invokeStaticNoArg("com.solsatra.flashbackandroid.AndroidElementTimelineCompat", "clearSelectedKey");
            // Computes `max(0, newIndex - 2)`: for index 5 the page is 3, and for index 0 or 1 it
            // is 0.
            setStaticInt("com.solsatra.flashbackandroid.AndroidElementTimelineCompat", "trackPage", Math.max(0, newIndex - 3 + 1));
            setStaticBoolean("com.solsatra.flashbackandroid.AndroidElementTimelineCompat", "menuOpen", false);
            setStaticBoolean("com.solsatra.flashbackandroid.AndroidElementTimelineCompat", "panelOpen", true);
            AndroidCompat.msg(label + " element added");
            AndroidCompat.log("Native Flashback element track added: " + id + " at " + newIndex + " [compat factory]");
        } catch (Throwable t) {
            AndroidCompat.log("Add Element failed: " + AndroidCompat.root(t));
            AndroidCompat.msg("Add Element failed");
        } finally {
            if (locked && editor != null) release(editor, stamp);
        }
    }

    /**
     * Returns the index of the appended track, which is always the last one. It throws when no
     * construction path works, and it takes no lock, so the caller must hold one.
     */
    public static int createTrackInScene(Object scene, Object keyframeType) throws Exception {
        List<Object> tracks = tracks(scene);
        Object unwrapped = unwrapKeyframeType(keyframeType);
        Object track = createTrack(unwrapped != null ? unwrapped : keyframeType);
        if (track == null && unwrapped != keyframeType) track = createTrack(keyframeType);
        if (track == null) throw new IllegalStateException("Unable to construct KeyframeTrack with current Flashback API");
        tracks.add(track);
        return tracks.size() - 1;
    }

    private static Object createTrack(Object keyframeType) throws Exception {
        if (keyframeType == null) return null;
        Class<?> trackClass = Class.forName("com.moulberry.flashback.state.KeyframeTrack");
        Object unwrapped = unwrapKeyframeType(keyframeType);
        List<Object> candidates = new ArrayList<>();
        if (unwrapped != null) candidates.add(unwrapped);
        // The unwrapped type is tried first. The original value is added as a second candidate
        // only when it is a different object.
        if (keyframeType != unwrapped) candidates.add(keyframeType);

        Constructor<?>[] ctors = trackClass.getDeclaredConstructors();
        // Sorting by parameter count means the simplest constructor that accepts the type is used
        // first.
        Arrays.sort(ctors, Comparator.comparingInt(Constructor::getParameterCount));
        for (Constructor<?> ctor : ctors) {
            for (Object arg : candidates) {
                Object[] args = buildArgs(ctor.getParameterTypes(), arg);
                if (args == null) continue;
                try {
                    ctor.setAccessible(true);
                    Object created = ctor.newInstance(args);
                    normalizeTrack(created, arg);
                    return created;
                } catch (Throwable ignored) {}
            }
        }

        for (Method method : trackClass.getDeclaredMethods()) {
            // Only static methods returning `KeyframeTrack` or a subtype qualify, and their
            // lowercased name must contain "create" or "track" or be exactly "of".
            if (!Modifier.isStatic(method.getModifiers()) || !trackClass.isAssignableFrom(method.getReturnType())) continue;
            String name = method.getName().toLowerCase(Locale.ROOT);
            if (!(name.contains("create") || name.equals("of") || name.contains("track"))) continue;
            for (Object arg : candidates) {
                Object[] args = buildArgs(method.getParameterTypes(), arg);
                if (args == null) continue;
                try {
                    method.setAccessible(true);
                    Object created = method.invoke(null, args);
                    if (created != null) { normalizeTrack(created, arg); return created; }
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * The type goes into the first parameter that can hold it, and every other parameter gets a
     * default. For example, (type, boolean) becomes [type, TRUE]. The method returns null when the
     * type was not placed and there are parameters, so (int) alone is rejected but a no-argument
     * signature is accepted.
     */
    private static Object[] buildArgs(Class<?>[] params, Object keyframeType) {
        Object[] out = new Object[params.length];
        boolean usedType = false;
        for (int i = 0; i < params.length; i++) {
            Class<?> p = params[i];
            // `wrap` boxes primitive parameter types so they can be compared with the argument's
            // runtime class.
            if (!usedType && keyframeType != null && wrap(p).isAssignableFrom(keyframeType.getClass())) {
                out[i] = keyframeType;
                usedType = true;
            } else if (p == boolean.class || p == Boolean.class) out[i] = Boolean.TRUE;
            else if (p == byte.class || p == Byte.class) out[i] = (byte) 0;
            else if (p == short.class || p == Short.class) out[i] = (short) 0;
            else if (p == int.class || p == Integer.class) out[i] = 0;
            else if (p == long.class || p == Long.class) out[i] = 0L;
            else if (p == float.class || p == Float.class) out[i] = 0.0f;
            else if (p == double.class || p == Double.class) out[i] = 0.0d;
            else if (p == char.class || p == Character.class) out[i] = (char) 0;
            else if (Map.class.isAssignableFrom(p)) out[i] = new TreeMap<Object, Object>();
            else if (List.class.isAssignableFrom(p)) out[i] = new ArrayList<Object>();
            else if (Set.class.isAssignableFrom(p)) out[i] = new LinkedHashSet<Object>();
            else if (Collection.class.isAssignableFrom(p)) out[i] = new ArrayList<Object>();
            else if (p == String.class) out[i] = "";
            else if (p.isEnum()) {
                Object[] constants = p.getEnumConstants();
                // An enum parameter gets its first constant, or null if the enum has none.
                out[i] = constants != null && constants.length > 0 ? constants[0] : null;
            } else out[i] = null;
        }
        return usedType || params.length == 0 ? out : null;
    }

    /**
     * `keyframeType` is filled only if it is null and `enabled` is always forced to true;
     * `keyframesByTick` gets an empty `TreeMap` only if it is null.
     */
    private static void normalizeTrack(Object track, Object keyframeType) {
        if (track == null) return;
        setFieldIfPresent(track, "keyframeType", keyframeType, false);
        setFieldIfPresent(track, "enabled", Boolean.TRUE, true);
        Field keyframes = findField(track.getClass(), "keyframesByTick");
        if (keyframes != null) {
            try {
                keyframes.setAccessible(true);
                if (keyframes.get(track) == null) keyframes.set(track, new TreeMap<Integer, Object>());
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns the value unchanged if it already is a `KeyframeType`. Otherwise it tries public
     * no-argument accessors (including inherited ones), then fields up the class chain. It falls
     * back to the input, also when the class cannot be loaded, and callers compare the result by
     * identity to see whether unwrapping happened.
     */
    private static Object unwrapKeyframeType(Object value) {
        if (value == null) return null;
        try {
            Class<?> ktype = Class.forName("com.moulberry.flashback.keyframe.KeyframeType");
            if (ktype.isInstance(value)) return value;
            String[] zeroNames = new String[]{"keyframeType", "type", "value", "getType", "getKeyframeType"};
            for (String name : zeroNames) {
                try {
                    Method m = value.getClass().getMethod(name);
                    if (m.getParameterCount() == 0) {
                        Object out = m.invoke(value);
                        if (out != value && ktype.isInstance(out)) return out;
                    }
                } catch (Throwable ignored) {}
            }
            for (String name : new String[]{"keyframeType", "type", "value"}) {
                Field f = findField(value.getClass(), name);
                if (f != null) {
                    try {
                        f.setAccessible(true);
                        Object out = f.get(value);
                        if (out != value && ktype.isInstance(out)) return out;
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        return value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> tracks(Object scene) throws Exception {
        Field f = findField(scene.getClass(), "keyframeTracks");
        if (f == null) throw new NoSuchFieldException("keyframeTracks");
        f.setAccessible(true);
        Object o = f.get(scene);
        if (!(o instanceof List)) throw new IllegalStateException("keyframeTracks unavailable");
        return (List<Object>) o;
    }

    /**
     * True only when the helper returns exactly `Boolean.TRUE`; a missing class, a missing method
     * or an exception all give false.
     */
    private static boolean pushExistingAddHistory(Object scene, Object keyframeType, int trackIndex, String label) {
        try {
            Class<?> commands = Class.forName("com.solsatra.flashbackandroid.AndroidElementTimelineCompat");
            Method m = commands.getDeclaredMethod("pushAddTrackHistory", Object.class, Object.class, int.class, String.class);
            m.setAccessible(true);
            return Boolean.TRUE.equals(m.invoke(null, scene, keyframeType, trackIndex, label));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The returned stamp must be a `Number`, because it is later passed back to `release`;
     * anything else throws.
     */
    private static long acquireWrite(Object editor) throws Exception {
        Method m = findMethod(editor.getClass(), "acquireWrite", 0);
        if (m == null) throw new NoSuchMethodException("acquireWrite");
        m.setAccessible(true);
        Object v = m.invoke(editor);
        if (v instanceof Number) return ((Number) v).longValue();
        throw new IllegalStateException("acquireWrite did not return a stamp");
    }

    /**
     * Prefers a `getCurrentScene` that takes a long stamp and stops at the first one found.
     * Otherwise the last zero-argument overload seen is used, and the search runs subclass first.
     */
    private static Object currentScene(Object editor, long stamp) throws Exception {
        Method m = null;
        for (Method candidate : allMethods(editor.getClass())) {
            if (!candidate.getName().equals("getCurrentScene")) continue;
            if (candidate.getParameterCount() == 1 && (candidate.getParameterTypes()[0] == long.class || candidate.getParameterTypes()[0] == Long.class)) {
                m = candidate;
                break;
            }
            if (candidate.getParameterCount() == 0) m = candidate;
        }
        if (m == null) throw new NoSuchMethodException("getCurrentScene");
        m.setAccessible(true);
        return m.getParameterCount() == 0 ? m.invoke(editor) : m.invoke(editor, stamp);
    }

    private static void release(Object editor, long stamp) {
        try {
            // Any one-parameter method named `release` is used; a type mismatch with the long
            // stamp is swallowed.
            Method m = findMethod(editor.getClass(), "release", 1);
            if (m != null) {
                m.setAccessible(true);
                m.invoke(editor, stamp);
            }
        } catch (Throwable ignored) {}
    }

    private static void invokeIfPresent(Object target, String name) {
        try {
            Method m = findMethod(target.getClass(), name, 0);
            if (m != null) { m.setAccessible(true); m.invoke(target); }
        } catch (Throwable ignored) {}
    }

    private static Object invokeNoArg(Object target, String name) throws Exception {
        Method m = findMethod(target.getClass(), name, 0);
        if (m == null) throw new NoSuchMethodException(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    private static String stringNoArg(Object target, String name, String fallback) {
        try {
            Object out = invokeNoArg(target, name);
            return out == null ? fallback : String.valueOf(out);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static void invokeStaticNoArg(String className, String methodName) {
        try {
            Class<?> type = Class.forName(className);
            // Unlike `findMethod`, `getDeclaredMethod` looks only at the named class itself, not
            // its superclasses.
            Method m = type.getDeclaredMethod(methodName);
            m.setAccessible(true);
            m.invoke(null);
        } catch (Throwable ignored) {}
    }

    private static void setStaticInt(String className, String fieldName, int value) {
        try {
            Class<?> type = Class.forName(className);
            Field f = findField(type, fieldName);
            if (f != null) { f.setAccessible(true); f.setInt(null, value); }
        } catch (Throwable ignored) {}
    }

    private static void setStaticBoolean(String className, String fieldName, boolean value) {
        try {
            Class<?> type = Class.forName(className);
            Field f = findField(type, fieldName);
            if (f != null) { f.setAccessible(true); f.setBoolean(null, value); }
        } catch (Throwable ignored) {}
    }

    /**
     * With `force` false, only a null field is filled, so values set by the constructor are kept.
     */
    private static void setFieldIfPresent(Object target, String name, Object value, boolean force) {
        try {
            Field f = findField(target.getClass(), name);
            if (f == null) return;
            f.setAccessible(true);
            Object cur = f.get(target);
            if (force || cur == null) f.set(target, value);
        } catch (Throwable ignored) {}
    }

    private static Field findField(Class<?> start, String name) {
        for (Class<?> c = start; c != null; c = c.getSuperclass()) {
            try { return c.getDeclaredField(name); } catch (Throwable ignored) {}
        }
        return null;
    }

    private static Method findMethod(Class<?> start, String name, int params) {
        for (Method m : allMethods(start)) {
            if (m.getName().equals(name) && m.getParameterCount() == params) return m;
        }
        return null;
    }

    /**
     * Methods are collected subclass first, so `findMethod` returns an override before the
     * superclass version.
     */
    private static List<Method> allMethods(Class<?> start) {
        List<Method> out = new ArrayList<>();
        for (Class<?> c = start; c != null; c = c.getSuperclass()) {
            try { out.addAll(Arrays.asList(c.getDeclaredMethods())); } catch (Throwable ignored) {}
        }
        return out;
    }

    private static Class<?> wrap(Class<?> p) {
        if (!p.isPrimitive()) return p;
        if (p == boolean.class) return Boolean.class;
        if (p == byte.class) return Byte.class;
        if (p == short.class) return Short.class;
        if (p == int.class) return Integer.class;
        if (p == long.class) return Long.class;
        if (p == float.class) return Float.class;
        if (p == double.class) return Double.class;
        if (p == char.class) return Character.class;
        return p;
    }
}
