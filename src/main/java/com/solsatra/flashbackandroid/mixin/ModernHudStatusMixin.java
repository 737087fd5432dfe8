/*
 * Appends a status draw to the end of AndroidCompat.drawHud and passes along the same untyped draw
 * context.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.ModernHudStatusCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the modern HUD status through ModernHudStatusCompat.
 */
@Mixin(targets = "com.solsatra.flashbackandroid.AndroidCompat", remap = false)
public abstract class ModernHudStatusMixin {

    @Inject(method = "drawHud", at = @At("TAIL"), remap = false)
    private static void droidbridge$drawModernStatus(Object context, CallbackInfo ci) {
        // This runs at TAIL, after everything drawHud drew, with no Android-mode check of its own.
        ModernHudStatusCompat.draw(context);
    }
}
