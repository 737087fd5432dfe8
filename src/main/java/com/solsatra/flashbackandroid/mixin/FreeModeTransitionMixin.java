/*
 * Lets the free-mode transition take over AndroidCameraModeCompat's before and after camera hooks.
 * When the transition reports that it handled a step, the original is cancelled. Both hooks stand
 * aside while the camera navigation preview is active, so the original camera-mode logic runs
 * then. Priority 1100 orders this against other mixins on the same class.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidCameraNavigationCompat;
import com.solsatra.flashbackandroid.AndroidFreeModeTransitionCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidCameraModeCompat", priority = 1100, remap = false)
public abstract class FreeModeTransitionMixin {

    @Inject(method = "beforeCameraUpdate", at = @At("HEAD"), cancellable = true, remap = false)
    private static void droidbridge$blendFreeTransitionBefore(CallbackInfo ci) {
        // During a navigation preview the transition is not consulted at all.
        if (AndroidCameraNavigationCompat.isPreviewActive()) return;
        // True means the transition handled this step. False falls through to the original
        // beforeCameraUpdate.
        if (AndroidFreeModeTransitionCompat.beforeCameraUpdate()) ci.cancel();
    }

    @Inject(method = "afterCameraUpdate", at = @At("HEAD"), cancellable = true, remap = false)
    private static void droidbridge$blendFreeTransitionAfter(Object camera, CallbackInfo ci) {
        if (AndroidCameraNavigationCompat.isPreviewActive()) return;
        // The camera object is handed through unchanged, and the same true/false rule decides
        // whether the original afterCameraUpdate runs.
        if (AndroidFreeModeTransitionCompat.afterCameraUpdate(camera)) ci.cancel();
    }
}
