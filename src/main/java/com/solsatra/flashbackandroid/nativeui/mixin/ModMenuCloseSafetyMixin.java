/*
 * Intercepts the Mod Menu mod list screen's close and, when the Minecraft client has no player,
 * clears the screen itself and cancels the normal close. Every game access goes through reflection
 * on the Minecraft class, so no game types are linked at compile time.
 */
package com.solsatra.flashbackandroid.nativeui.mixin;

import java.lang.reflect.Field;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pseudo lets the mixin target a class that may not be present at build or run time.
 */
@Pseudo
@Mixin(targets = "com.terraformersmc.modmenu.gui.ModsScreen", remap = false)
public abstract class ModMenuCloseSafetyMixin {
    // With no player present, returns straight to the game and cancels the normal close.
    @Inject(method = "onClose", at = @At("HEAD"), cancellable = true)
    private void flashDroid$safeReplayClose(CallbackInfo ci) {
        try {
            Class<?> minecraft = Class.forName("net.minecraft.client.Minecraft");
            Object instance = minecraft.getMethod("getInstance").invoke(null);
            if (instance == null) return;

            Field playerField;
            try {
                // Looks up the public field first, then falls back to a declared field made
                // accessible.
                playerField = minecraft.getField("player");
            } catch (NoSuchFieldException ignored) {
                playerField = minecraft.getDeclaredField("player");
                playerField.setAccessible(true);
            }

            // With a player present, the normal close runs unchanged.
            if (playerField.get(instance) != null) {
                return;
            }

            Class<?> screen = Class.forName("net.minecraft.client.gui.screens.Screen");
            // The Object cast passes null as the single argument rather than as a null varargs
            // array.
            minecraft.getMethod("setScreen", screen).invoke(instance, (Object) null);
            System.out.println("[Flash Droid] 26.3 Mod Menu close safety: replay player unavailable, returned directly to game");
            ci.cancel();
        } catch (Throwable error) {
            // Failures are only logged; the normal close then proceeds.
            System.err.println("[Flash Droid] 26.3 Mod Menu close safety fallback: " + error.getClass().getSimpleName() + ": " + error.getMessage());
        }
    }
}
