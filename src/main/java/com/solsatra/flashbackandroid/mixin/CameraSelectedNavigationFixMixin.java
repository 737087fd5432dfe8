/*
 * Runs the camera selected-navigation fix after
 * AndroidElementTimelineCompat.navigateSelectedKeyframe finishes. The next flag is not passed on,
 * so the fix gets the same call in either direction.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidCameraSelectedNavigationFix;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidElementTimelineCompat", remap = false)
public abstract class CameraSelectedNavigationFixMixin {

    /**
     * TAIL means the fix sees the selection as navigation left it.
     */
    @Inject(method = "navigateSelectedKeyframe", at = @At("TAIL"), remap = false)
    private static void flashdroid$previewSelectedCamera(boolean next, CallbackInfo ci) {
        AndroidCameraSelectedNavigationFix.afterNavigate();
    }
}
