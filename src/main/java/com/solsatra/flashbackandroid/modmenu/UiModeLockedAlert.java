/*
 * Builds an OK-only alert screen by reflection, telling the user that the UI mode cannot be
 * changed right now. Each class, method and field is looked up by either its intermediary name or
 * its named form, chosen by intermediaryTarget. create loads the alert and text component classes
 * and makes three components. It scores the alert's constructors to pick one that has a callback
 * and at least two component slots, then fills every argument. The callback runs closeToGame,
 * which finds the game instance and clears the open screen, trying a Gui field's setter before the
 * instance's own. Any failure in create returns the caller's fallback screen, while failures in
 * closeToGame are only logged.
 */
package com.solsatra.flashbackandroid.modmenu;

import com.solsatra.flashbackandroid.UiModeConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

public final class UiModeLockedAlert {
    private UiModeLockedAlert() {}

    /**
     * Returns either the built alert or fallbackScreen unchanged, and never throws.
     */
    public static Object create(Object fallbackScreen, boolean intermediaryTarget) {
        try {
            String screenName = intermediaryTarget
                ? "net.minecraft.class_403" : "net.minecraft.client.gui.screens.AlertScreen";
            String componentName = intermediaryTarget
                ? "net.minecraft.class_2561" : "net.minecraft.network.chat.Component";
            Class<?> alertClass = Class.forName(screenName);
            Class<?> componentClass = Class.forName(componentName);
            String currentUi = UiModeConfig.isNative() ? "Native GUI" : "Android GUI";
            // The components are, in order, the title, the message and the button label; they are
            // handed out to component parameters from left to right.
            Object[] components = new Object[]{
                component(componentClass, intermediaryTarget, "Flash Droid UI Mode - Locked"),
                component(componentClass, intermediaryTarget,
                    "Current: " + currentUi + "\nUI mode cannot be changed while a world or replay editor is open. Return to the main menu first."),
                component(componentClass, intermediaryTarget, "OK")
            };
            Constructor<?> best = null;
            int bestScore = Integer.MIN_VALUE;
            for (Constructor<?> constructor : alertClass.getDeclaredConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                // A constructor without a usable callback slot is skipped, because nothing could
                // dismiss the alert.
                int callback = callbackIndex(parameters, componentClass);
                if (callback == -1) continue;
                int componentCount = 0;
                boolean compatible = true;
                for (int i = 0; i < parameters.length; i++) {
                    Class<?> type = parameters[i];
                    if (componentClass.isAssignableFrom(type)) componentCount++;
                    else if (i != callback && !type.isPrimitive() && type != Boolean.class && type != Integer.class) compatible = false;
                }
                // More component slots always win, and the parameter count breaks ties. For
                // example, (Runnable, Component, Component) scores 200-3=197, while (Component,
                // Component, Component, Runnable, boolean) scores 300-5=295 and is chosen.
                int score = componentCount * 100 - parameters.length;
                if (compatible && componentCount >= 2 && score > bestScore) {
                    best = constructor;
                    bestScore = score;
                }
            }
            if (best == null) throw new NoSuchMethodException("AlertScreen callback constructor");

            Class<?>[] parameters = best.getParameterTypes();
            // This is recomputed with the same rule used in scoring, so the callback lands in the
            // slot that was judged.
            int callback = callbackIndex(parameters, componentClass);
            Object[] arguments = new Object[parameters.length];
            int componentIndex = 0;
            for (int i = 0; i < parameters.length; i++) {
                Class<?> type = parameters[i];
                if (i == callback) arguments[i] = closeCallback(type, intermediaryTarget);
                else if (componentClass.isAssignableFrom(type)) arguments[i] = components[Math.min(componentIndex++, components.length - 1)];
                else arguments[i] = defaultValue(type);
            }
            // getDeclaredConstructors can return non-public constructors, so access is opened
            // before newInstance.
            best.setAccessible(true);
            Object screen = best.newInstance(arguments);
            System.out.println("[Flash Droid] UI selector locked; showing OK-only warning, version bridge=" + (intermediaryTarget ? "intermediary" : "named"));
            return screen;
        } catch (Throwable throwable) {
            System.err.println("[Flash Droid] Locked warning failed to open: " + root(throwable));
            return fallbackScreen;
        }
    }

    private static int callbackIndex(Class<?>[] parameters, Class<?> componentClass) {
        // An exact Runnable parameter is preferred over any other interface.
        for (int i = 0; i < parameters.length; i++) if (parameters[i] == Runnable.class) return i;
        // Otherwise take the first interface parameter that is not a component as the callback
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i].isInterface() && !componentClass.isAssignableFrom(parameters[i])) return i;
        }
        return -1;
    }

    private static Object closeCallback(final Class<?> type, final boolean intermediaryTarget) {
        final Runnable returnToGame = () -> closeToGame(intermediaryTarget);
        // This branch covers Runnable itself or any supertype it satisfies, where the lambda fits
        // directly.
        if (type.isAssignableFrom(Runnable.class)) return returnToGame;
        if (!type.isInterface()) throw new IllegalArgumentException("Unsupported AlertScreen callback type " + type);
        // The proxy answers toString, hashCode and equals itself, so that logging or collection
        // use does not dismiss the screen. Every other interface method closes the alert and
        // returns a zero-like value for its return type; a void method gets null.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, arguments) -> {
            String name = method.getName();
            if (name.equals("toString")) return "FlashDroidLockedUiOkCallback";
            if (name.equals("hashCode")) return System.identityHashCode(proxy);
            if (name.equals("equals")) return arguments != null && arguments.length == 1 && proxy == arguments[0];
            returnToGame.run();
            return defaultValue(method.getReturnType());
        });
    }

    private static Object component(Class<?> component, boolean intermediaryTarget, String text) throws Exception {
        // The factory that makes a literal text component from a String.
        String factory = intermediaryTarget ? "method_43470" : "literal";
        try {
            return component.getMethod(factory, String.class).invoke(null, text);
        } catch (NoSuchMethodException missing) {
            // If that name is absent, this uses the first public static method that takes a String
            // and returns a component type.
            for (Method method : component.getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0] == String.class && component.isAssignableFrom(method.getReturnType())) {
                    return method.invoke(null, text);
                }
            }
            throw missing;
        }
    }

    /**
     * Runs when OK is pressed; it clears the screen by passing null, and logs rather than throws
     * on failure.
     */
    private static void closeToGame(boolean intermediaryTarget) {
        try {
            String minecraftName = intermediaryTarget ? "net.minecraft.class_310" : "net.minecraft.client.Minecraft";
            Class<?> minecraft = Class.forName(minecraftName);
            Object instance = instance(minecraft, intermediaryTarget);
            if (instance == null) throw new IllegalStateException("Minecraft instance unavailable");

            // Look for a non-null Gui field in the Minecraft class hierarchy
            Object gui = null;
            Class<?> hierarchy = minecraft;
            // This walks from the game class up through its superclasses, skips static fields, and
            // matches the Gui type by name. The first field holding a non-null value is used, and
            // fields that cannot be read are passed over.
            while (hierarchy != null && gui == null) {
                for (Field field : hierarchy.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    if (!field.getType().getName().equals(intermediaryTarget ? "net.minecraft.class_329" : "net.minecraft.client.gui.Gui")) continue;
                    try { field.setAccessible(true); gui = field.get(instance); } catch (Throwable ignored) {}
                    if (gui != null) break;
                }
                hierarchy = hierarchy.getSuperclass();
            }

            // A setter on the Gui object is tried first; if none succeeds, the game instance's own
            // setter is used.
            if (gui != null && setScreen(gui, null, intermediaryTarget)) {
                System.out.println("[Flash Droid] UI lock warning dismissed back to replay editor");
                return;
            }
            if (setScreen(instance, null, intermediaryTarget)) {
                System.out.println("[Flash Droid] UI lock warning dismissed back to game");
                return;
            }
            System.err.println("[Flash Droid] UI lock warning: no compatible screen setter");
        } catch (Throwable error) {
            System.err.println("[Flash Droid] UI lock warning OK failed: " + root(error));
        }
    }

    private static Object instance(Class<?> minecraft, boolean intermediaryTarget) throws Exception {
        try {
            // If the known getter is missing, this takes the first public static no-argument
            // method whose return type is the game class.
            return minecraft.getMethod(intermediaryTarget ? "method_1551" : "getInstance").invoke(null);
        } catch (NoSuchMethodException missing) {
            for (Method method : minecraft.getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 0
                    && minecraft.isAssignableFrom(method.getReturnType())) return method.invoke(null);
            }
            throw missing;
        }
    }

    /**
     * Returns true on the first candidate that invokes without error. The first pass covers public
     * methods, including inherited ones. The second pass covers declared methods of every class in
     * the hierarchy, including non-public ones, with access opened. A candidate that throws is
     * skipped.
     */
    private static boolean setScreen(Object target, Object screen, boolean intermediaryTarget) {
        String name = intermediaryTarget ? "method_1507" : "setScreen";
        Class<?> type = target.getClass();
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && !Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1
                && method.getParameterTypes()[0].getName().equals(intermediaryTarget
                ? "net.minecraft.class_437" : "net.minecraft.client.gui.screens.Screen")) {
                try { method.invoke(target, screen); return true; } catch (Throwable ignored) {}
            }
        }
        for (Class<?> hierarchy = type; hierarchy != null; hierarchy = hierarchy.getSuperclass()) {
            for (Method method : hierarchy.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                    || !method.getParameterTypes()[0].getName().equals(intermediaryTarget
                    ? "net.minecraft.class_437" : "net.minecraft.client.gui.screens.Screen")
                    || !method.getName().equals(name)) continue;
                try { method.setAccessible(true); method.invoke(target, screen); return true; } catch (Throwable ignored) {}
            }
        }
        return false;
    }

    private static Object defaultValue(Class<?> type) {
        // Boolean and Integer get false and 0 to match the constructor check, other reference
        // types get null, and primitives get their zero value.
        if (!type.isPrimitive()) return type == Boolean.class ? Boolean.FALSE : (type == Integer.class ? 0 : null);
        if (type == boolean.class) return false; if (type == byte.class) return (byte) 0; if (type == char.class) return '\0';
        if (type == short.class) return (short) 0; if (type == int.class) return 0; if (type == long.class) return 0L;
        if (type == float.class) return 0.0f; if (type == double.class) return 0.0d; return null;
    }

    private static String root(Throwable throwable) {
        // Follows the cause chain to its deepest cause, stopping at a cause that points to itself,
        // and reports that cause's simple class name and message.
        Throwable value = throwable; while (value.getCause() != null && value.getCause() != value) value = value.getCause();
        return value.getClass().getSimpleName() + ": " + value.getMessage();
    }
}
