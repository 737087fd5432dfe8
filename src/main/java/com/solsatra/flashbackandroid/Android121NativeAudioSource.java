/*
 * Keeps the editor's audioSourceEntity on the recorded player while sync(true) is called, and
 * undoes that on the first sync(false) after a takeover. It remembers the value present before
 * taking over and the UUID it wrote itself. On release it restores only if the field still holds
 * the forced value, so a value changed by anything else is kept. All bookkeeping resets when a
 * different editor object appears. The set and restore messages are each logged once per takeover,
 * and the failure message once per editor.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

public final class Android121NativeAudioSource {
    private Android121NativeAudioSource() {}

    private static Object editorOwner;
    private static UUID previousSource;
    private static UUID forcedSource;
    private static boolean ownsSource;
    private static boolean setLogged;
    private static boolean clearLogged;
    private static boolean failureLogged;

    public static void sync(boolean wanted) {
        try {
            Object editor = AndroidCompat.editor(); if (editor == null) return;
            // A new editor object invalidates the saved previous value, because it belonged to the
            // old editor.
            if (editor != editorOwner) { editorOwner = editor; previousSource = null; forcedSource = null; ownsSource = false; setLogged = false; clearLogged = false; failureLogged = false; }
            Field field = editor.getClass().getField("audioSourceEntity");
            Object raw = field.get(editor);
            UUID current = raw instanceof UUID uuid ? uuid : null;
            if (wanted) {
                UUID player = recordedPlayerUuid(); if (player == null) return;
                // The earlier value is captured only on the first takeover. If the field already
                // held the player, null is saved, so restoring clears the field. Example: field A
                // with player P saves A, while field P saves null.
                if (!ownsSource) { previousSource = player.equals(current) ? null : current; ownsSource = true; }
                forcedSource = player;
                // Writes only when the value differs, so repeated sync(true) calls leave the field
                // alone.
                if (!player.equals(current)) field.set(editor, player);
                if (!setLogged) { setLogged = true; clearLogged = false; AndroidCompat.log("Distant Audio: Flashback native Audio Source set to recorded player " + player); }
            } else if (ownsSource) {
                Object live = field.get(editor);
                UUID liveUuid = live instanceof UUID uuid ? uuid : null;
                // Restores only if the field still holds the UUID written here. Otherwise the
                // current value stays and only ownership is dropped.
                if (forcedSource == null || forcedSource.equals(liveUuid)) field.set(editor, previousSource);
                ownsSource = false; forcedSource = null; previousSource = null; setLogged = false;
                if (!clearLogged) { clearLogged = true; AndroidCompat.log("Distant Audio: Flashback native Audio Source restored"); }
            }
        } catch (Throwable error) {
            if (!failureLogged) { failureLogged = true; AndroidCompat.log("Distant Audio native source sync failed: " + AndroidCompat.root(error)); }
        }
    }

    /**
     * Returns null when no target resolves or its id is not a UUID. Reflective errors propagate to
     * sync, which logs them once.
     */
    private static UUID recordedPlayerUuid() throws Exception {
        Method target = AndroidCameraModeCompat.class.getDeclaredMethod("resolveTarget");
        target.setAccessible(true); Object entity = target.invoke(null); if (entity == null) return null;
        Method uuid = AndroidCameraModeCompat.class.getDeclaredMethod("entityUuid", Object.class);
        uuid.setAccessible(true); Object id = uuid.invoke(null, entity); return id instanceof UUID value ? value : null;
    }
}
