/*
 * Captures a keyframe for one track of the selected element and stores it, reaching every private
 * member by reflection. liveTrack supplies the track object, its private type, id and name fields
 * are read, the type's no-argument createDirect builds the payload, and setKeyframeFallback stores
 * it on the same track index. FOV tracks get a second payload source when createDirect yields
 * nothing. Failures never propagate: each outcome ends in a user message, and errors are also
 * logged.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Adds a keyframe to the selected element track through reflection on
 * AndroidElementTimelineCompat.
 */
public final class Android26SelectedElementAddFix {
	private Android26SelectedElementAddFix() {}

	public static void addKeyframe(int trackIndex) {
		try {
			Class<?> compat = AndroidElementTimelineCompat.class;
			Method liveTrack = compat.getDeclaredMethod("liveTrack", int.class, boolean.class);
			liveTrack.setAccessible(true);
			Object track = liveTrack.invoke(null, trackIndex, false);
			if (track == null) {
				AndroidCompat.msg("Track unavailable");
				return;
			}
			Class<?> trackClass = track.getClass();
			Object type = field(trackClass, "type").get(track);
			// String.valueOf turns a null id or name into the text "null", so a missing id never
			// matches FOV below.
			String id = String.valueOf(field(trackClass, "id").get(track));
			String name = String.valueOf(field(trackClass, "name").get(track));
			Object payload = invokeNoArg(type, "createDirect");
			if (payload == null && "FOV".equalsIgnoreCase(id)) {
				Method fallback = compat.getDeclaredMethod("createFallbackFovKeyframe");
				fallback.setAccessible(true);
				payload = fallback.invoke(null);
			}
			// Also reached when type is null or has no createDirect anywhere in its class chain,
			// since invokeNoArg returns null in both cases.
			if (payload == null) {
				AndroidCompat.msg("Unable to capture " + name);
				AndroidCompat.log("26.2+ selected-element add: createDirect returned null for " + id);
				return;
			}
			Method saveFallback = compat.getDeclaredMethod(
				"setKeyframeFallback", int.class, Object.class);
			saveFallback.setAccessible(true);
			saveFallback.invoke(null, trackIndex, payload);
			AndroidCompat.msg("Added " + name + " keyframe");
			AndroidCompat.log("26.2+ selected-element keyframe added track=" + trackIndex
				+ " type=" + id + " tick=" + AndroidCompat.currentTick());
		} catch (Throwable t) {
			Throwable root = root(t);
			AndroidCompat.log("26.2+ selected-element keyframe add failed: "
				+ root.getClass().getSimpleName() + ": " + root.getMessage());
			AndroidCompat.msg("Element keyframe add failed");
		}
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * getDeclaredMethod only sees one class's own methods, so the loop climbs superclasses until
	 * it finds a match; interfaces are not searched.
	 */
	private static Object invokeNoArg(Object target, String name) throws Exception {
		if (target == null) return null;
		Method method = null;
		for (Class<?> type = target.getClass(); type != null && method == null; type = type.getSuperclass()) {
			try { method = type.getDeclaredMethod(name); } catch (NoSuchMethodException ignored) {}
		}
		if (method == null) return null;
		method.setAccessible(true);
		return method.invoke(target);
	}

	/**
	 * Unwraps the reflective InvocationTargetException, then follows getCause to the deepest
	 * throwable, stopping at one that names itself as its own cause.
	 */
	private static Throwable root(Throwable throwable) {
		Throwable current = throwable;
		if (current instanceof InvocationTargetException invocation && invocation.getCause() != null) {
			current = invocation.getCause();
		}
		while (current.getCause() != null && current.getCause() != current) current = current.getCause();
		return current;
	}
}
