/*
 * Cancels AndroidCompat's fill and text draws while the native export backend is active and the
 * GUI/timeline render setting is off. Both hooks share one predicate, so the two kinds of overlay
 * draw are shown or hidden together.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidExportVisualSettings;
import com.solsatra.flashbackandroid.AndroidNativeExportBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidCompat", remap = false)
public abstract class AndroidCleanExportCompatDrawMixin {

    /**
     * True only when both conditions hold. With the native backend off, or with renderGuiTimeline
     * on, every draw passes through untouched.
     */
    private static boolean flashDroid$hideOverlay() {
        return AndroidNativeExportBridge.nativeBackendActive()
                && !AndroidExportVisualSettings.renderGuiTimeline();
    }

    /**
     * Cancelling at HEAD skips the whole fill, so none of the arguments are read.
     */
    @Inject(method = "fill", at = @At("HEAD"), cancellable = true, remap = false)
    private static void flashDroid$hideFill(Object guiGraphics, int left, int top, int right, int bottom, int color, CallbackInfo ci) {
        if (flashDroid$hideOverlay()) {
            ci.cancel();
        }
    }

    @Inject(method = "draw", at = @At("HEAD"), cancellable = true, remap = false)
    private static void flashDroid$hideText(Object guiGraphics, String text, int x, int y, int color, CallbackInfo ci) {
        if (flashDroid$hideOverlay()) {
            ci.cancel();
        }
    }
}
