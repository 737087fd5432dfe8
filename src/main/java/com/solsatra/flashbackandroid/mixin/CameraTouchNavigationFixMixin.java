/*
 * Runs the same afterNavigate fix at the end of AndroidSelectionNavigationCompat.navigate.
 * Navigation from this class and from the timeline's keyframe navigation therefore both end with
 * that step.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidCameraSelectedNavigationFix;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidSelectionNavigationCompat", remap = false)
public abstract class CameraTouchNavigationFixMixin {

    /**
     * The direction flag is ignored here too.
     */
    @Inject(method = "navigate", at = @At("TAIL"), remap = false)
    private static void flashdroid$previewCameraAfterLauncherNavigation(boolean next, CallbackInfo ci) {
        AndroidCameraSelectedNavigationFix.afterNavigate();
    }
}
