package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Adds a keyframe for the selected element track. The keyframe is created through the
 * track type's createDirect method (with a FOV fallback) and stored via the timeline compat layer.
 */
public final class Android263SelectedElementAddFix {
    private Android263SelectedElementAddFix() {}

    /**
     * Whatever fails (missing class, method or field, or an error inside a reflective call) ends
     * in the catch below as a log line plus a user message, so no exception reaches the caller.
     */
    public static void addKeyframe(int trackIndex) {
        try {
            Class<?> compat = AndroidElementTimelineCompat.class;
            Method live = compat.getDeclaredMethod("liveTrack", int.class, boolean.class);
            live.setAccessible(true);
            // A null track means this index has no live track, so nothing is created or stored.
            Object track = live.invoke(null, trackIndex, false);
            if (track == null) {
                AndroidCompat.msg("Track unavailable");
                return;
            }

            Class<?> trackClass = track.getClass();
            Object type = field(trackClass, "type").get(track);
            String id = String.valueOf(field(trackClass, "id").get(track));
            String name = String.valueOf(field(trackClass, "name").get(track));
            Object keyframe = invokeNoArg(type, "createDirect");
            // A type that captures nothing gets the project's default keyframe for its id.
            keyframe = AndroidDefaultKeyframeFactory.createOrDefault(keyframe, type, id);
            // A type with no default (FOV, any case) takes the FOV fallback; any other id still
            // without a keyframe ends as a failure.
            if (keyframe == null && "FOV".equalsIgnoreCase(id)) {
                Method fallback = compat.getDeclaredMethod("createFallbackFovKeyframe");
                fallback.setAccessible(true);
                keyframe = fallback.invoke(null);
            }
            if (keyframe == null) {
                AndroidCompat.msg("Unable to capture " + name);
                AndroidCompat.log("26.3 selected-element add: createDirect returned null for " + id);
                return;
            }

            Method set = compat.getDeclaredMethod("setKeyframeFallback", int.class, Object.class);
            set.setAccessible(true);
            set.invoke(null, trackIndex, keyframe);
            AndroidCompat.msg("Added " + name + " keyframe");
            AndroidCompat.log("26.3 selected-element keyframe added track=" + trackIndex + " type=" + id +
                    " tick=" + AndroidCompat.currentTick());
        } catch (Throwable throwable) {
            // Reflective calls wrap the real failure in InvocationTargetException, so the log
            // shows the underlying exception instead.
            Throwable root = root(throwable);
            AndroidCompat.log("26.3 selected-element keyframe add failed: " + root.getClass().getSimpleName() + ": " + root.getMessage());
            AndroidCompat.msg("Element keyframe add failed");
        }
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Returns null when the target is null or no class in its hierarchy declares the method. The
     * caller treats that as "no keyframe".
     */
    private static Object invokeNoArg(Object target, String method) throws Exception {
        if (target == null) return null;
        Method found = null;
        // getDeclaredMethod only sees one class, so superclasses are searched in turn. The nearest
        // declaration wins.
        for (Class<?> owner = target.getClass(); owner != null && found == null; owner = owner.getSuperclass()) {
            try {
                found = owner.getDeclaredMethod(method);
            } catch (NoSuchMethodException ignored) {
            }
        }
        if (found == null) return null;
        found.setAccessible(true);
        return found.invoke(target);
    }

    private static Throwable root(Throwable throwable) {
        Throwable result = throwable;
        if (result instanceof InvocationTargetException invocation &&
                invocation.getCause() != null) {
            result = invocation.getCause();
        }
        while (result.getCause() != null && result.getCause() != result) result = result.getCause();
        return result;
    }
}
