/*
 * Fabric client entrypoint that runs exactly one of two required initializers: the legacy one if
 * its class is present, otherwise the Android one. Then it tries the native UI initializer, whose
 * failure is only logged. The final log line calls UiModeConfig.isNative, which loads the saved
 * mode if it has not been loaded yet.
 */
package com.solsatra.flashbackandroid;

import net.fabricmc.api.ClientModInitializer;

/**
 * Runs the legacy or Android client initializer, then the optional native UI
 * initializer.
 */
public final class UnifiedClientInit implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        if (classExists("com.solsatra.flashbackandroid.legacy121.Legacy121ClientInit")) {
            invokeRequired("com.solsatra.flashbackandroid.legacy121.Legacy121ClientInit", "onInitializeClient");
        } else {
            invokeRequired("com.solsatra.flashbackandroid.AndroidClientInit", "onInitializeClient");
        }
        invokeOptional("com.solsatra.flashbackandroid.nativeui.NativeUiCompat", "onInitialize");
        System.out.println("[Flash Droid] Live UI switching ready; active="
                + (UiModeConfig.isNative() ? "Native GUI" : "Android GUI"));
    }

    /**
     * Passing false checks that the class exists without running its static initializer.
     */
    static boolean classExists(String name) {
        try {
            Class.forName(name, false, UnifiedClientInit.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Builds an instance through its no-arg constructor and calls a public no-arg method on it;
     * any failure is rethrown wrapped, which aborts client initialization.
     */
    static void invokeRequired(String className, String methodName) {
        try {
            Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
            instance.getClass().getMethod(methodName).invoke(instance);
        } catch (Throwable t) {
            throw new RuntimeException("Flash Droid failed to initialize " + className + "." + methodName, t);
        }
    }

    /**
     * Same reflective call as invokeRequired, but a failure is only written to stderr and startup
     * goes on.
     */
    static void invokeOptional(String className, String methodName) {
        try {
            Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
            instance.getClass().getMethod(methodName).invoke(instance);
        } catch (Throwable t) {
            System.err.println("[Flash Droid] Optional init failed: " + t);
        }
    }
}
