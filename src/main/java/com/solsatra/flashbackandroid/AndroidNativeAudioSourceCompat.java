/*
 * sync() writes the recorded player's UUID into the editor's audioSourceEntity field while active,
 * and writes the saved value back once inactive. The static fields hold the editor instance the
 * state belongs to, the value to restore, the value that was forced and once-per-cycle log flags.
 * All of them are read and written only inside the synchronized sync(). The recorded player is
 * resolved by reflection on AndroidCameraModeCompat.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Keeps Flashback's native editor audio source in sync with Distant Audio.
 *
 * <p>While active, the editor's audio source is pointed at the recorded player; when deactivated,
 * the previously selected source is restored if it was not changed in the meantime.</p>
 */
public final class AndroidNativeAudioSourceCompat {
    private static Object editorOwner;
    private static UUID previousSource;
    private static UUID forcedSource;
    private static boolean ownsSource;
    private static boolean setLogged;
    private static boolean clearLogged;
    private static boolean failureLogged;

    private AndroidNativeAudioSourceCompat() {
    }

    /**
     * Meant to be called repeatedly; a repeated call with the same state changes nothing, and a
     * reflection failure is logged once per editor and otherwise ignored.
     */
    public static synchronized void sync(boolean active) {
        try {
            Object editor = AndroidCompat.editor();
            if (editor == null) {
                // With no editor, an inactive call drops all saved state, so nothing is later
                // restored into a different editor.
                if (!active) {
                    resetOwnership();
                }
                return;
            }

            // A new editor instance discards everything saved for the previous one.
            if (editorOwner != editor) {
                editorOwner = editor;
                previousSource = null;
                forcedSource = null;
                ownsSource = false;
                setLogged = false;
                clearLogged = false;
                failureLogged = false;
            }

            Field field = findField(editor.getClass(), "audioSourceEntity");
            if (field == null) {
                return;
            }
            field.setAccessible(true);
            UUID current = (UUID) field.get(editor);

            if (active) {
                UUID recordedPlayer = recordedPlayerUuid();
                // With no resolvable target, the source and ownership stay unchanged for this
                // call.
                if (recordedPlayer == null) {
                    return;
                }
                // The original source is captured only on the first active call, so later calls do
                // not overwrite it with the forced UUID.
                if (!ownsSource) {
                    previousSource = current;
                    ownsSource = true;
                }
                forcedSource = recordedPlayer;
                if (!recordedPlayer.equals(current)) {
                    field.set(editor, recordedPlayer);
                }
                if (!setLogged) {
                    AndroidCompat.log("Distant Audio: Flashback native Audio Source set to recorded player " + recordedPlayer);
                    setLogged = true;
                    clearLogged = false;
                }
            } else if (ownsSource) {
                // Restores only if the field still holds the forced UUID or either value is null,
                // so a source the user picked in between is kept. Example: forced A, user selects
                // B, deactivation leaves B.
                if (forcedSource == null || current == null || current.equals(forcedSource)) {
                    field.set(editor, previousSource);
                }
                if (!clearLogged) {
                    AndroidCompat.log("Distant Audio: restored Flashback native Audio Source");
                    clearLogged = true;
                }
                // Ownership is released even when the restore was skipped.
                previousSource = null;
                forcedSource = null;
                ownsSource = false;
                setLogged = false;
            }
        } catch (Throwable failure) {
            if (!failureLogged) {
                failureLogged = true;
                AndroidCompat.log("Distant Audio native Audio Source unavailable: " + AndroidCompat.root(failure));
            }
        }
    }

    /**
     * Finds a no-arg resolveTarget and a one-arg entityUuid among AndroidCameraModeCompat's
     * declared methods and invokes both statically; returns null if either is missing, no target
     * resolves, or the result is not a UUID.
     */
    private static UUID recordedPlayerUuid() throws Exception {
        Method resolve = null;
        Method uuid = null;
        for (Method method : AndroidCameraModeCompat.class.getDeclaredMethods()) {
            if (method.getName().equals("resolveTarget") && method.getParameterCount() == 0) {
                resolve = method;
            }
            if (method.getName().equals("entityUuid") && method.getParameterCount() == 1) {
                uuid = method;
            }
        }
        if (resolve == null || uuid == null) {
            return null;
        }

        resolve.setAccessible(true);
        uuid.setAccessible(true);
        Object target = resolve.invoke(null);
        if (target == null) {
            return null;
        }
        Object result = uuid.invoke(null, target);
        return result instanceof UUID ? (UUID) result : null;
    }

    /**
     * Walks up from the given class through its superclasses and returns the first declared field
     * with that name, or null.
     */
    private static Field findField(Class<?> owner, String name) {
        Class<?> current = owner;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private static void resetOwnership() {
        editorOwner = null;
        previousSource = null;
        forcedSource = null;
        ownsSource = false;
        setLogged = false;
        clearLogged = false;
        failureLogged = false;
    }
}
