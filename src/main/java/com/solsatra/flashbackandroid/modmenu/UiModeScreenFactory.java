/*
 * Builds the screen for this mod's settings entry: a two-button chooser between Native and Android
 * GUI, or an OK-only alert when UiModeConfig reports the session as locked. Both screens are built
 * through reflection, without naming AlertScreen or ConfirmScreen at compile time. A constructor
 * is picked by its parameter shape, and its Component slots are filled in order with texts made by
 * text(...). Callbacks are Runnables or dynamic proxies. Choosing a mode stores it with
 * UiModeConfig.setMode and returns to the parent, while dismissing the alert clears the current
 * screen through closeToGame. Any failure while building either screen is logged and the parent
 * screen is returned instead.
 */
package com.solsatra.flashbackandroid.modmenu;

import com.solsatra.flashbackandroid.UiModeConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

import net.minecraft.client.gui.screens.Screen;

public final class UiModeScreenFactory {
    private UiModeScreenFactory() {
    }

    /**
     * The lock is checked again inside the selector's callback, because it can change between
     * opening the screen and clicking a button.
     */
    public static Screen create(Screen parent) {
        return UiModeConfig.isSessionLocked()
                ? createLockedAlert(parent)
                : createSelector(parent);
    }

    private static Screen createLockedAlert(Screen parent) {
        try {
            Class<?> alertClass = Class.forName("net.minecraft.client.gui.screens.AlertScreen");
            Class<?> componentClass = Class.forName("net.minecraft.network.chat.Component");

            String currentMode = UiModeConfig.isNative() ? "Native GUI" : "Android GUI";
            Object title = text(componentClass, "Flash Droid UI Mode - Locked");
            Object message = text(componentClass, "Current: " + currentMode + "\nUI mode cannot be changed while a world or replay editor is open. Return to the main menu first.");
            Object okText = text(componentClass, "OK");

            // Among constructors that have a callback slot and at least two Component parameters,
            // picks the one with the most Components, and on a tie the shorter parameter list. For
            // example, (Component, Component, Runnable) beats a four-parameter form with the same
            // two Components.
            Constructor<?> best = null;
            int bestComponents = 0;
            for (Constructor<?> ctor : alertClass.getDeclaredConstructors()) {
                Class<?>[] types = ctor.getParameterTypes();
                if (callbackIndex(types) < 0) continue;
                int components = 0;
                for (Class<?> type : types) {
                    if (componentClass.isAssignableFrom(type)) components++;
                }
                if (components >= 2 && (best == null || components > bestComponents || components == bestComponents && types.length < best.getParameterCount())) {
                    best = ctor;
                    bestComponents = components;
                }
            }
            // Without a suitable constructor the catch below logs the error, clears the screen and
            // returns the parent.
            if (best == null) throw new NoSuchMethodException("AlertScreen constructor");
            // Needed because getDeclaredConstructors also yields non-public constructors.
            best.setAccessible(true);

            Class<?>[] types = best.getParameterTypes();
            Object[] args = new Object[types.length];
            // Component slots receive title, message and OK label in declaration order; any slot
            // beyond the third reuses the OK label because the index is clamped at texts.length -
            // 1.
            Object[] texts = new Object[] { title, message, okText };
            int textIndex = 0;
            // Recomputed on the chosen constructor, so the close callback goes into the same slot
            // the scan detected.
            int callbackIndex = callbackIndex(types);
            for (int i = 0; i < types.length; i++) {
                Class<?> type = types[i];
                if (i == callbackIndex) {
                    args[i] = makeCloseCallback(type);
                } else if (componentClass.isAssignableFrom(type)) {
                    args[i] = texts[Math.min(textIndex++, texts.length - 1)];
                } else {
                    // Remaining parameters get false or a zero of the matching primitive or
                    // wrapper type, and null for any other reference type.
                    args[i] = primitiveDefault(type);
                }
            }

            System.out.println("[Flash Droid] UI mode selector locked while world/replay editor is active; showing safe OK-only warning");
            return (Screen) best.newInstance(args);
        } catch (Throwable throwable) {
            System.err.println("[Flash Droid] Could not open locked UI warning: " + root(throwable));
            // On failure the current screen is cleared anyway, and the parent is still returned as
            // the result.
            closeToGame();
            return parent;
        }
    }

    // Prefers a Runnable parameter, otherwise the first interface that is not Component.
    private static int callbackIndex(Class<?>[] types) {
        for (int i = 0; i < types.length; i++) if (types[i] == Runnable.class) return i;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (type.isInterface() && !type.getName().equals("net.minecraft.network.chat.Component")) return i;
        }
        // With neither a Runnable nor a non-Component interface, -1 makes createLockedAlert skip
        // that constructor.
        return -1;
    }

    /**
     * Builds the OK action: a Runnable when the parameter type accepts one, a proxy for any other
     * interface, and null for a class type.
     */
    private static Object makeCloseCallback(Class<?> callbackClass) {
        // isAssignableFrom(Runnable.class) also admits supertypes such as Object, which a Runnable
        // satisfies.
        if (callbackClass == Runnable.class || callbackClass.isAssignableFrom(Runnable.class)) {
            return (Runnable) UiModeScreenFactory::closeToGame;
        }
        if (!callbackClass.isInterface()) return null;
        // Object methods are answered locally, so toString, hashCode or equals on the proxy do not
        // close the screen; every other call, whatever its name or arguments, runs closeToGame.
        return Proxy.newProxyInstance(callbackClass.getClassLoader(), new Class<?>[] { callbackClass }, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("toString") && (args == null || args.length == 0)) return "FlashDroidLockedUiOkCallback";
            if (name.equals("hashCode") && (args == null || args.length == 0)) return System.identityHashCode(proxy);
            if (name.equals("equals") && args != null && args.length == 1) return proxy == args[0];
            closeToGame();
            // A proxy handler must not return null for a primitive return type, so a matching zero
            // is returned instead.
            return defaultValue(method.getReturnType());
        });
    }

    private static Screen createSelector(Screen parent) {
        try {
            Class<?> confirmClass = Class.forName("net.minecraft.client.gui.screens.ConfirmScreen");
            Class<?> componentClass = Class.forName("net.minecraft.network.chat.Component");
            String currentMode = UiModeConfig.isNative() ? "Native GUI" : "Android GUI";
            Object title = text(componentClass, "Flash Droid UI Mode");
            Object message = text(componentClass, "Current: " + currentMode + "\nChoose Android GUI or Native GUI before opening a world/replay. Your selection is saved.");
            Object yesText = text(componentClass, "Native GUI");
            Object noText = text(componentClass, "Android GUI");

            // Accepts constructors with at least three parameters whose first is an interface, the
            // callback, followed by two or more Components. The longest list wins: a (callback,
            // title, message, yes, no) form beats (callback, title, message), which lets both
            // button labels be set.
            Constructor<?> bestCtor = null;
            for (Constructor<?> ctor : confirmClass.getDeclaredConstructors()) {
                Class<?>[] types = ctor.getParameterTypes();
                if (types.length < 3 || !types[0].isInterface()) continue;
                int componentCount = 0;
                // Counting starts at index 1 because index 0 is reserved for the callback.
                for (int i = 1; i < types.length; i++) if (componentClass.isAssignableFrom(types[i])) componentCount++;
                if (componentCount >= 2 && (bestCtor == null || types.length > bestCtor.getParameterCount())) bestCtor = ctor;
            }
            if (bestCtor == null) throw new NoSuchMethodException("ConfirmScreen constructor");
            bestCtor.setAccessible(true);

            // The proxy implements only the interface the chosen constructor declares first.
            Class<?> callbackClass = bestCtor.getParameterTypes()[0];
            InvocationHandler handler = (proxy, method, args) -> {
                String name = method.getName();
                if (name.equals("toString") && (args == null || args.length == 0)) return "FlashDroidUiModeCallback";
                if (name.equals("hashCode") && (args == null || args.length == 0)) return System.identityHashCode(proxy);
                if (name.equals("equals") && args != null && args.length == 1) return proxy == args[0];
                // A Boolean first argument is the button result. True selects NATIVE and false
                // selects ANDROID, matching the third and fourth texts, the yes and no labels.
                if (args != null && args.length >= 1 && args[0] instanceof Boolean nativeGui) {
                    // If a world or replay became active after the screen opened, the choice is
                    // discarded and the screen is cleared instead of returning to the parent.
                    if (UiModeConfig.isSessionLocked()) {
                        System.out.println("[Flash Droid] UI mode change blocked because a world/replay became active");
                        closeToGame();
                        return defaultValue(method.getReturnType());
                    }
                    UiModeConfig.Mode mode = nativeGui ? UiModeConfig.Mode.NATIVE : UiModeConfig.Mode.ANDROID;
                    UiModeConfig.setMode(mode);
                    System.out.println("[Flash Droid] UI mode selected from menu: " + (mode == UiModeConfig.Mode.NATIVE ? "Native GUI" : "Android GUI"));
                    // Only a call with a Boolean first argument leaves the screen; other calls
                    // fall through and just return a default.
                    returnToParent(parent);
                }
                return defaultValue(method.getReturnType());
            };

            Object callback = Proxy.newProxyInstance(callbackClass.getClassLoader(), new Class<?>[] { callbackClass }, handler);
            Class<?>[] types = bestCtor.getParameterTypes();
            Object[] args = new Object[types.length];
            args[0] = callback;
            int textIndex = 0;
            // Component slots get title, message, yes label and no label in order; any further
            // slot reuses the no label through the clamp.
            Object[] texts = new Object[] { title, message, yesText, noText };
            for (int i = 1; i < types.length; i++) {
                Class<?> type = types[i];
                if (componentClass.isAssignableFrom(type)) {
                    args[i] = texts[Math.min(textIndex++, texts.length - 1)];
                } else {
                    args[i] = primitiveDefault(type);
                }
            }
            return (Screen) bestCtor.newInstance(args);
        } catch (Throwable throwable) {
            System.err.println("[Flash Droid] Could not open UI mode screen: " + root(throwable));
            // Unlike the alert path, a failure here leaves the current screen as it is and only
            // returns the parent.
            return parent;
        }
    }

    /**
     * Makes a Component from a String: Component.literal first, otherwise the first public static
     * one-String method whose return type is a Component. The order of getMethods is unspecified,
     * so when several such methods exist, which one is used is not fixed.
     */
    private static Object text(Class<?> componentClass, String value) throws Exception {
        try {
            return componentClass.getMethod("literal", String.class).invoke(null, value);
        } catch (Throwable ignored) {
            for (Method method : componentClass.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers())) continue;
                if (method.getParameterCount() != 1 || method.getParameterTypes()[0] != String.class) continue;
                if (componentClass.isAssignableFrom(method.getReturnType())) return method.invoke(null, value);
            }
        }
        // Reached only when no fallback method exists; an exception thrown by a fallback invoke
        // propagates instead.
        throw new NoSuchMethodException("Component.literal(String)");
    }

    /**
     * Clears the current screen by passing null to a setScreen method, trying the Gui object held
     * by Minecraft first and Minecraft itself second. Every failure is swallowed or logged, so
     * callers such as the proxy handlers never get an exception.
     */
    private static void closeToGame() {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = minecraftInstance(minecraftClass);
            if (minecraft == null) return;

            Object gui = null;
            try {
                // The field named gui is tried first; without it, the first non-static field of
                // type net.minecraft.client.gui.Gui that holds a non-null value is used.
                Field field = minecraftClass.getDeclaredField("gui");
                field.setAccessible(true);
                gui = field.get(minecraft);
            } catch (Throwable ignored) {
            }
            if (gui == null) {
                for (Field field : minecraftClass.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    if (!field.getType().getName().equals("net.minecraft.client.gui.Gui")) continue;
                    try {
                        field.setAccessible(true);
                        gui = field.get(minecraft);
                        if (gui != null) break;
                    } catch (Throwable ignored) {
                    }
                }
            }

            // The Minecraft fallback runs only when no Gui was found or no setter on it succeeded.
            if (gui != null && invokeScreenSetter(gui, gui.getClass(), null)) {
                System.out.println("[Flash Droid] Locked UI warning dismissed directly back to editor");
                return;
            }
            if (invokeScreenSetter(minecraft, minecraftClass, null)) {
                System.out.println("[Flash Droid] Locked UI warning dismissed directly back to game");
            }
        } catch (Throwable throwable) {
            System.err.println("[Flash Droid] Failed to dismiss locked UI warning: " + root(throwable));
        }
    }

    /**
     * Three tiers: public setScreen(Screen), then any public one-argument setScreen, then declared
     * ones including private ones. In the last two tiers the parameter must be related to Screen.
     * The first invoke that does not throw counts as success.
     */
    private static boolean invokeScreenSetter(Object target, Class<?> targetClass, Screen screen) {
        try {
            targetClass.getMethod("setScreen", Screen.class).invoke(target, screen);
            return true;
        } catch (Throwable ignored) {
        }

        for (Method method : targetClass.getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1 || !method.getName().equals("setScreen")) continue;
            Class<?> type = method.getParameterTypes()[0];
            // Accepts parameters that are supertypes or subtypes of Screen; with a subtype, the
            // null passed by closeToGame still invokes, while a parent of the wrong class throws
            // and the next candidate is tried.
            if (!type.isAssignableFrom(Screen.class) && !Screen.class.isAssignableFrom(type)) continue;
            try {
                method.invoke(target, screen);
                return true;
            } catch (Throwable ignored) {
            }
        }

        // getDeclaredMethods covers only targetClass itself, so a non-public setScreen declared in
        // a superclass is not reached.
        for (Method method : targetClass.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1 || !method.getName().equals("setScreen")) continue;
            Class<?> type = method.getParameterTypes()[0];
            if (!type.isAssignableFrom(Screen.class) && !Screen.class.isAssignableFrom(type)) continue;
            try {
                method.setAccessible(true);
                method.invoke(target, screen);
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Finds the singleton through a static getInstance(), otherwise through the first public
     * static no-argument method returning a Minecraft; on null, both callers return without
     * effect.
     */
    private static Object minecraftInstance(Class<?> minecraftClass) {
        try {
            return minecraftClass.getMethod("getInstance").invoke(null);
        } catch (Throwable ignored) {
        }

        try {
            for (Method method : minecraftClass.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0) continue;
                if (minecraftClass.isAssignableFrom(method.getReturnType())) return method.invoke(null);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Same Gui-then-Minecraft lookup as closeToGame, but installs parent instead of null and
     * swallows every failure without logging.
     */
    private static void returnToParent(Screen parent) {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = minecraftInstance(minecraftClass);
            if (minecraft == null) return;

            Object gui = null;
            try {
                Field field = minecraftClass.getDeclaredField("gui");
                field.setAccessible(true);
                gui = field.get(minecraft);
            } catch (Throwable ignored) {
            }
            if (gui == null) {
                for (Field field : minecraftClass.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    if (!field.getType().getName().equals("net.minecraft.client.gui.Gui")) continue;
                    try {
                        field.setAccessible(true);
                        gui = field.get(minecraft);
                        if (gui != null) break;
                    } catch (Throwable ignored) {
                    }
                }
            }
            if (gui != null && invokeScreenSetter(gui, gui.getClass(), parent)) return;
            invokeScreenSetter(minecraft, minecraftClass, parent);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Gives false or a zero of the exact boxed type for primitives and their wrappers, so
     * reflective constructor and method calls accept it; any other type gets null.
     */
    private static Object primitiveDefault(Class<?> type) {
        if (type == boolean.class || type == Boolean.class) return false;
        if (type == char.class || type == Character.class) return '\0';
        if (type == byte.class || type == Byte.class) return (byte) 0;
        if (type == short.class || type == Short.class) return (short) 0;
        if (type == int.class || type == Integer.class) return 0;
        if (type == long.class || type == Long.class) return 0L;
        if (type == float.class || type == Float.class) return 0.0f;
        if (type == double.class || type == Double.class) return 0.0d;
        return null;
    }

    /**
     * Return value for proxy handlers: null for void and reference types, otherwise a primitive
     * zero, because a null for a primitive return would make the proxy call throw.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == void.class) return null;
        if (!type.isPrimitive()) return null;
        return primitiveDefault(type);
    }

    private static String root(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null && current.getCause() != current) current = current.getCause();
        return current.getClass().getSimpleName() + ": " + current.getMessage();
    }
}
