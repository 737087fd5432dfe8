/*
 * Derives the key under which camera modes are kept for a replay and cleans up camera state over
 * the replay's lifetime. sessionId prefers a name-based UUID of the replay file system's root URI.
 * It falls back to the playbackUUID field and then to the replay object's identity hash, and
 * copies a state file saved under the playbackUUID to the stable name. afterSessionLoaded and
 * beforeRender re-sync modes or clear the preview. tick watches for leaving replay to clear
 * AndroidCameraModeCompat's transient fields and KEYS.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.TreeMap;
import java.util.UUID;

/** Gives camera mode state a session identity derived from the replay file. */
public final class AndroidCameraSessionCompat {
    /**
     * lastLoggedSession suppresses repeated session logs. wasInReplay holds the previous call's
     * state so tick can detect when replay ends. Neither field is synchronized.
     */
    private static String lastLoggedSession;
    private static boolean wasInReplay;

    private AndroidCameraSessionCompat() {}

    public static String sessionId() {
        Object replay = AndroidCompat.replay();
        if (replay == null) return null;
        String playbackUuid = readStringField(replay, "playbackUUID");
        String uri = replayUri(replay);
        // nameUUIDFromBytes is deterministic, so the same root URI gives the same replay-prefixed
        // id on every call, independent of playbackUUID.
        if (uri != null && !uri.isEmpty()) {
            String stable = "replay-" + UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8));
            migrateLegacyState(playbackUuid, stable);
            logSessionOnce(stable, uri, playbackUuid);
            return stable;
        }
        // The playbackUUID fallback is returned as is, with no prefix and no migration.
        if (playbackUuid != null && !playbackUuid.isEmpty()) {
            logSessionOnce(playbackUuid, "playbackUUID-fallback", playbackUuid);
            return playbackUuid;
        }
        // Last resort: identify the session by the replay object itself.
        String instance = "instance-" + Integer.toHexString(System.identityHashCode(replay));
        logSessionOnce(instance, "identity-fallback", null);
        return instance;
    }

    /**
     * Runs only in replay with an editor present. It reuses the sync class's beforeRender to align
     * modes with the camera keyframes, then refreshes the status.
     */
    public static void afterSessionLoaded() {
        try {
            if (!AndroidCompat.inReplay() || AndroidCompat.editor() == null) return;
            AndroidCameraModeSyncCompat.beforeRender();
            AndroidCameraStatusCompat.onEditorAction();
        } catch (Throwable t) {
            AndroidCompat.log("Camera session re-sync failed: " + AndroidCompat.root(t));
        }
    }

    public static void beforeRender() {
        try {
            AndroidCameraNavigationCompat.clearPreview();
            AndroidCompat.log("Camera render session=" + sessionId());
        } catch (Throwable t) {
            AndroidCompat.log("Camera render prepare failed: " + AndroidCompat.root(t));
        }
    }

    /**
     * Acts only on the change from in replay to out of it, so cleanup runs once per exit, not on
     * every call. If inReplay throws, wasInReplay is left as it was.
     */
    public static void tick() {
        boolean inReplay;
        try { inReplay = AndroidCompat.inReplay(); } catch (Throwable ignored) { return; }
        if (!inReplay && wasInReplay) {
            try { AndroidCameraNavigationCompat.clearPreview(); } catch (Throwable ignored) {}
            clearTransientCameraRefs();
            AndroidCompat.log("Camera replay session cleanup complete");
        }
        wasInReplay = inReplay;
    }

    private static String replayUri(Object replay) {
        Object fsObj = readField(replay, "playbackFileSystem");
        if (!(fsObj instanceof FileSystem)) return null;
        try {
            FileSystem fs = (FileSystem) fsObj;
            // The normalized URI of the root path is the text that sessionId hashes. An empty
            // result or any failure gives null.
            String uri = fs.getPath("/").toUri().normalize().toString();
            return uri == null || uri.isEmpty() ? null : uri;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Copies flashback/android_camera_modes/<legacy>.properties to <stable>.properties, relative
     * to the working directory. An existing stable file is never overwritten. A missing legacy
     * file, or a legacy id equal to the stable one, does nothing. The legacy file is kept.
     */
    private static void migrateLegacyState(String legacy, String stable) {
        if (legacy == null || legacy.isEmpty() || legacy.equals(stable)) return;
        try {
            Path dir = Paths.get("flashback", "android_camera_modes");
            Path stableFile = dir.resolve(stable + ".properties");
            if (Files.isRegularFile(stableFile)) return;
            Path legacyFile = dir.resolve(legacy + ".properties");
            if (!Files.isRegularFile(legacyFile)) return;
            Files.createDirectories(dir);
            Files.copy(legacyFile, stableFile, StandardCopyOption.COPY_ATTRIBUTES);
            AndroidCompat.log("Migrated camera mode state to stable replay session");
        } catch (Throwable t) {
            AndroidCompat.log("Camera state migration failed: " + AndroidCompat.root(t));
        }
    }

    /**
     * Logs only when the id differs from the last one logged, so the repeated sessionId calls
     * around renders do not flood the log.
     */
    private static void logSessionOnce(String session, String source, String playbackUuid) {
        if (session == null || session.equals(lastLoggedSession)) return;
        lastLoggedSession = session;
        AndroidCompat.log("Camera mode session=" + session + " source=" + source + (playbackUuid == null ? "" : " playbackUUID=" + playbackUuid));
    }

    private static String readStringField(Object target, String name) {
        Object value = readField(target, name);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Looks for the field on the class and then each superclass. A missing field moves one level
     * up, and any other error gives null.
     */
    private static Object readField(Object target, String name) {
        if (target == null) return null;
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            } catch (Throwable t) { return null; }
        }
        return null;
    }

    /**
     * Nulls three static fields of AndroidCameraModeCompat and empties KEYS. The first failure
     * ends the method silently, and the later steps are not run.
     */
    private static void clearTransientCameraRefs() {
        try {
            Class<?> c = Class.forName("com.solsatra.flashbackandroid.AndroidCameraModeCompat");
            setStatic(c, "frameEval", null);
            setStatic(c, "frameTarget", null);
            setStatic(c, "loadedSession", null);
            Object keys = getStatic(c, "KEYS");
            if (keys instanceof TreeMap<?, ?>) ((TreeMap<?, ?>) keys).clear();
        } catch (Throwable ignored) {}
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
