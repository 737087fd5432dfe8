/*
 * Points the game's sound listener at the player that AndroidCameraModeCompat resolves as the
 * camera target, each time apply() is called. apply() gets that player's eye position and yaw and
 * pitch by reflection and turns the angles into forward and up vectors with orientation(). It then
 * uses findInstance() to walk from the Minecraft instance to its sound manager, then its sound
 * system, then its listener. It builds three vector objects and a listener transform by reflection
 * and passes the transform to the listener's single-argument void setter. Any failure is caught
 * and summarised through root() in one log line, and the listener then keeps its current
 * transform.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Moves Minecraft's sound-system listener to the recorded player's eye position,
 * yaw and pitch, so OpenAL attenuates from the recorded player location.
 */
public final class AndroidLogicalFarAudioCompat {
    /**
     * Set on the first successful update. The success message is logged only then, and that same
     * pass clears failureLogged so that one later failure can be reported again.
     */
    private static volatile boolean logged;
    /**
     * Limits failure logging. Only the first successful update resets it, so at most one failure
     * is logged before that success and at most one after it.
     */
    private static volatile boolean failureLogged;

    private AndroidLogicalFarAudioCompat() {
    }

    /**
     * Meant to be called repeatedly. Every call redoes the class, field and method lookups from
     * scratch, so nothing is cached and a later call can succeed after an earlier one failed.
     */
    static void apply() {
        try {
            // With a null argument this calls the zero-argument overload. A null player means there
            // is nothing to follow, and the listener keeps its current transform.
            Object player = invokeCameraCompat("resolveTarget", null);
            if (player == null) {
                return;
            }

            // The eye position needs x, y and z, and the rotation needs yaw then pitch. A null or
            // short array skips this update quietly instead of counting as a failure.
            double[] position = (double[]) invokeCameraCompat("eyePosition", player);
            float[] angles = (float[]) invokeCameraCompat("entityRotation", player);
            if (position == null || angles == null || position.length < 3 || angles.length < 2) {
                return;
            }
            float[] vectors = orientation(angles[0], angles[1]);

            Object minecraft = AndroidCompat.minecraft();
            if (minecraft == null) {
                return;
            }
            // Game classes are loaded through the Minecraft instance's own class loader. Each
            // lookup lists three candidate names for the same class, and firstClass keeps
            // whichever loads first.
            ClassLoader loader = minecraft.getClass().getClassLoader();
            Class<?> soundManager = firstClass(loader, "net.minecraft.class_1144",
                    "net.minecraft.client.sound.SoundManager", "net.minecraft.client.sounds.SoundManager");
            Class<?> soundSystem = firstClass(loader, "net.minecraft.class_1140",
                    "net.minecraft.client.sound.SoundSystem", "net.minecraft.client.sounds.SoundEngine");
            Class<?> listener = firstClass(loader, "net.minecraft.class_4227",
                    "net.minecraft.client.sound.SoundListener", "com.mojang.blaze3d.audio.Listener");
            Class<?> transform = firstClass(loader, "net.minecraft.class_9054",
                    "net.minecraft.client.sound.SoundListenerTransform",
                    "com.mojang.blaze3d.audio.ListenerTransform");
            Class<?> vector = firstClass(loader, "net.minecraft.class_243",
                    "net.minecraft.util.math.Vec3d", "net.minecraft.world.phys.Vec3");
            if (soundManager == null || soundSystem == null || listener == null
                    || transform == null || vector == null) {
                throw new ClassNotFoundException("Minecraft sound-listener classes");
            }

            // Each step searches the previous object's fields, then its public no-argument
            // methods, for a value of the wanted type. A missing link throws, so it is logged once
            // as a failure.
            Object manager = findInstance(minecraft, soundManager);
            if (manager == null) {
                throw new IllegalStateException("SoundManager not found");
            }
            Object system = findInstance(manager, soundSystem);
            if (system == null) {
                throw new IllegalStateException("SoundSystem not found");
            }
            Object listenerInstance = findInstance(system, listener);
            if (listenerInstance == null) {
                throw new IllegalStateException("SoundListener not found");
            }

            // One three-double constructor builds all three vectors, and the float orientation
            // values are widened to double to match it. Indexes 0 to 2 of vectors hold forward and
            // 3 to 5 hold up.
            Constructor<?> vectorConstructor = vector.getDeclaredConstructor(
                    double.class, double.class, double.class);
            vectorConstructor.setAccessible(true);
            Object eye = vectorConstructor.newInstance(position[0], position[1], position[2]);
            Object forward = vectorConstructor.newInstance(
                    (double) vectors[0], (double) vectors[1], (double) vectors[2]);
            Object up = vectorConstructor.newInstance(
                    (double) vectors[3], (double) vectors[4], (double) vectors[5]);

            Constructor<?> transformConstructor = null;
            // The transform constructor is chosen by signature: the first declared constructor
            // with exactly three parameters of the vector class, filled in the order eye, forward,
            // up.
            for (Constructor<?> candidate : transform.getDeclaredConstructors()) {
                Class<?>[] parameters = candidate.getParameterTypes();
                if (parameters.length == 3 && parameters[0] == vector
                        && parameters[1] == vector && parameters[2] == vector) {
                    transformConstructor = candidate;
                    break;
                }
            }
            if (transformConstructor == null) {
                throw new NoSuchMethodException("listener transform constructor");
            }
            transformConstructor.setAccessible(true);
            Object value = transformConstructor.newInstance(eye, forward, up);

            Method setTransform = null;
            // The setter is also chosen by signature rather than by name: the first declared
            // method on the listener class with a single transform parameter and a void return.
            for (Method candidate : listener.getDeclaredMethods()) {
                Class<?>[] parameters = candidate.getParameterTypes();
                if (parameters.length == 1 && parameters[0] == transform
                        && candidate.getReturnType() == void.class) {
                    setTransform = candidate;
                    break;
                }
            }
            if (setTransform == null) {
                throw new NoSuchMethodException("SoundListener.setTransform");
            }
            setTransform.setAccessible(true);
            setTransform.invoke(listenerInstance, value);

            if (!logged) {
                logged = true;
                failureLogged = false;
                AndroidCompat.log("Distant audio logical SoundListener follows recorded player");
            }
        } catch (Throwable throwable) {
            if (!failureLogged) {
                failureLogged = true;
                AndroidCompat.log("Distant audio logical listener unavailable; OpenAL fallback active: "
                        + root(throwable));
            }
        }
    }

    /**
     * Calls a private static AndroidCameraModeCompat method by name, with no
     * arguments when the argument is null and with that one argument otherwise.
     */
    private static Object invokeCameraCompat(String name, Object argument) throws Exception {
        // Takes the first declared method whose name and parameter count both match. Overloads
        // with the same count are not told apart by type.
        Method target = null;
        for (Method candidate : AndroidCameraModeCompat.class.getDeclaredMethods()) {
            if (candidate.getName().equals(name)
                    && candidate.getParameterCount() == (argument == null ? 0 : 1)) {
                target = candidate;
                break;
            }
        }
        if (target == null) {
            throw new NoSuchMethodException(name);
        }
        target.setAccessible(true);
        // The receiver is null, so the matched method must be static.
        return target.invoke(null, argument == null ? new Object[0] : new Object[]{argument});
    }

    /**
     * Returns {forward x, y, z, up x, y, z}. With yaw 0 and pitch 0, forward is (0, 0, 1) and up
     * is (0, 1, 0). With yaw 90, forward is (-1, 0, 0). With pitch 90, forward is (0, -1, 0) and
     * up is (0, 0, 1), so the two vectors stay perpendicular.
     */
    private static float[] orientation(float yaw, float pitch) {
        // The up vector is the forward vector at pitch minus 90 degrees. Since cos(p - 90) is sin
        // p and sin(p - 90) is -cos p, this gives the last three entries.
        float yawRad = (float) Math.toRadians(yaw);
        float pitchRad = (float) Math.toRadians(pitch);
        float cosPitch = (float) Math.cos(pitchRad);
        float sinPitch = (float) Math.sin(pitchRad);
        float sinYaw = (float) Math.sin(yawRad);
        float cosYaw = (float) Math.cos(yawRad);
        return new float[]{-sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch,
                -sinYaw * sinPitch, cosPitch, cosYaw * sinPitch};
    }

    /**
     * Classes are looked up without being initialised. Any failure for a name, not only
     * ClassNotFoundException, moves on to the next name, and null is returned when none of them
     * loads.
     */
    private static Class<?> firstClass(ClassLoader loader, String... names) {
        for (String name : names) {
            try {
                return Class.forName(name, false, loader);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Returns the owner itself when it already has the wanted type.
     */
    private static Object findInstance(Object owner, Class<?> type) {
        if (owner == null || type == null) {
            return null;
        }
        if (type.isInstance(owner)) {
            return owner;
        }
        // Fields are checked from the runtime class up through each superclass, private ones
        // included. A field whose declared type is the wanted type or a subtype is read, and a
        // null value is skipped so the search goes on.
        for (Class<?> current = owner.getClass(); current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                try {
                    if (!type.isAssignableFrom(field.getType())) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(owner);
                    if (type.isInstance(value)) {
                        return value;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        // The method fallback uses getMethods, so it tries only public methods, inherited ones
        // included. Any no-argument method with a matching return type is actually called, which
        // runs its code.
        for (Method method : owner.getClass().getMethods()) {
            try {
                if (method.getParameterCount() != 0
                        || !type.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                method.setAccessible(true);
                Object value = method.invoke(owner);
                if (type.isInstance(value)) {
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static String root(Throwable throwable) {
        Throwable current = throwable;
        // Follows getCause to the deepest throwable and stops if a throwable names itself as its
        // cause. For an InvocationTargetException wrapping an IllegalStateException with message
        // "x", the result is "IllegalStateException: x". A blank message leaves just the simple
        // name.
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return current.getClass().getSimpleName()
                + (message == null || message.isBlank() ? "" : ": " + message);
    }
}
