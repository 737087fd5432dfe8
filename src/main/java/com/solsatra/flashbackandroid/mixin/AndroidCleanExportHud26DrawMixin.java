/*
 * Applies the same hide rule to AndroidHud26Compat's text draw. While the native export backend is
 * active and the GUI/timeline setting is off, the draw is cancelled at its head.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidExportVisualSettings;
import com.solsatra.flashbackandroid.AndroidNativeExportBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidHud26Compat", remap = false)
public abstract class AndroidCleanExportHud26DrawMixin {

    @Inject(method = "draw", at = @At("HEAD"), cancellable = true, remap = false)
    private static void flashDroid$hideHud26(Object guiGraphics, String text, int x, int y, int color, CallbackInfo ci) {
        // This repeats the condition in AndroidCleanExportCompatDrawMixin instead of sharing it.
        // Change both together so the two HUD paths stay consistent.
        if (AndroidNativeExportBridge.nativeBackendActive()
                && !AndroidExportVisualSettings.renderGuiTimeline()) {
            ci.cancel();
        }
    }
}
