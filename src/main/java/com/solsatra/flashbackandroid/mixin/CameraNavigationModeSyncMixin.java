package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidCameraNavigationModeFix;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidCameraNavigationCompat", remap = false)
public abstract class CameraNavigationModeSyncMixin {
    @Inject(method = "navigateToCameraTick", at = @At("TAIL"), remap = false)
    private static void droidbridge$syncDestinationMode(int tick, CallbackInfo ci) {
        // Forwards the target tick after navigation so the mode fix can sync to where navigation
        // ended.
        AndroidCameraNavigationModeFix.afterNavigate(tick);
    }
}
