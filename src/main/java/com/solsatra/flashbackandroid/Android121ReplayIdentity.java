/*
 * Tries its sources in a fixed order: replayIdentifier of getMetadata's result, then the same from
 * a declared metadata field found up the class chain, then a declared playbackUUID field, and
 * finally an identity-hash string. Each step swallows its own errors, so a failure falls through
 * to the next. The result is null only when there is no current replay.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;

/** Resolves an identifier for the current replay from its metadata, playback UUID or identity. */
public final class Android121ReplayIdentity {
    private Android121ReplayIdentity() {}

    public static String sessionId() {
        Object replay = AndroidCompat.replay();
        if (replay == null) return null;
        try {
            Object metadata = replay.getClass().getMethod("getMetadata").invoke(replay);
            String uuid = replayIdentifier(metadata);
            if (uuid != null) return uuid;
        } catch (Throwable ignored) {}
        try {
            Class<?> owner = replay.getClass();
            // Walks superclasses until one declares the field. Once it is found, the loop stops
            // even if the identifier is null, and control moves on to the next source.
            while (owner != null) {
                try {
                    Field field = owner.getDeclaredField("metadata"); field.setAccessible(true);
                    String uuid = replayIdentifier(field.get(replay)); if (uuid != null) return uuid; break;
                } catch (NoSuchFieldException ignored) { owner = owner.getSuperclass(); }
            }
        } catch (Throwable ignored) {}
        try {
            Class<?> owner = replay.getClass();
            while (owner != null) {
                try {
                    Field field = owner.getDeclaredField("playbackUUID"); field.setAccessible(true);
                    // A null playbackUUID also breaks out, leaving only the identity fallback.
                    Object value = field.get(replay); if (value != null) return String.valueOf(value); break;
                } catch (NoSuchFieldException ignored) { owner = owner.getSuperclass(); }
            }
        } catch (Throwable ignored) {}
        // The key depends on the replay object, not its content. For example, an identity hash of
        // 255 gives replay-ff.
        return "replay-" + Integer.toHexString(System.identityHashCode(replay));
    }

    /**
     * Tries a public field first, including inherited public ones, then a non-public field
     * declared on the metadata's own class. A null value yields null either way.
     */
    private static String replayIdentifier(Object metadata) {
        if (metadata == null) return null;
        try { Object value = metadata.getClass().getField("replayIdentifier").get(metadata); return value == null ? null : String.valueOf(value); }
        catch (Throwable ignored) {}
        try { Field field = metadata.getClass().getDeclaredField("replayIdentifier"); field.setAccessible(true); Object value = field.get(metadata); return value == null ? null : String.valueOf(value); }
        catch (Throwable ignored) { return null; }
    }
}
