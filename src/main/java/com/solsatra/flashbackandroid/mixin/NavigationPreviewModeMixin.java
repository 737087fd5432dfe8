/*
 * While a saved-camera navigation preview is active, both camera-update methods of
 * AndroidCameraModeCompat are skipped. Every save clears the preview before the save's own body
 * runs.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidCameraNavigationCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidCameraModeCompat", remap = false)
public abstract class NavigationPreviewModeMixin {
    @Inject(method = "beforeCameraUpdate", at = @At("HEAD"), cancellable = true, remap = false)
    private static void droidbridge$previewSavedCameraBefore(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole method body, so nothing in beforeCameraUpdate runs
        // during a preview; afterCameraUpdate below behaves the same way.
        if (AndroidCameraNavigationCompat.isPreviewActive()) ci.cancel();
    }

    @Inject(method = "afterCameraUpdate", at = @At("HEAD"), cancellable = true, remap = false)
    private static void droidbridge$previewSavedCameraAfter(Object camera, CallbackInfo ci) {
        if (AndroidCameraNavigationCompat.isPreviewActive()) ci.cancel();
    }

    @Inject(method = "save", at = @At("HEAD"), remap = false)
    private static void droidbridge$clearNavigationPreview(CallbackInfo ci) {
        // This does not cancel, so the preview is cleared and the save then proceeds normally.
        AndroidCameraNavigationCompat.clearPreview();
    }
}
