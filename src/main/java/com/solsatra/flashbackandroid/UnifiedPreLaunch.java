/*
 * Fabric pre-launch entrypoint that always runs the native UI pre-launch hook, whatever mode is
 * selected, and then logs the selection, which loads the saved mode if it is not loaded yet.
 */
package com.solsatra.flashbackandroid;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

/**
 * Preloads the native UI bridge regardless of the selected UI mode.
 */
public final class UnifiedPreLaunch implements PreLaunchEntrypoint {
    @Override
    public void onPreLaunch() {
        invoke("com.solsatra.flashbackandroid.nativeui.NativeUiPreLaunch", "onPreLaunch");
        System.out.println("[Flash Droid] Preloaded Android + Native compatibility for live UI switching; selected="
                + (UiModeConfig.isNative() ? "Native GUI" : "Android GUI"));
    }

    /**
     * Instantiates the class through its no-arg constructor and calls the named public no-arg
     * method; any failure becomes a RuntimeException that stops pre-launch.
     */
    static void invoke(String className, String methodName) {
        try {
            Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
            instance.getClass().getMethod(methodName).invoke(instance);
        } catch (Throwable t) {
            throw new RuntimeException("Flash Droid failed to preload " + className + "." + methodName, t);
        }
    }
}
