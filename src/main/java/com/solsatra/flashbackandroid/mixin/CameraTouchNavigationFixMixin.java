package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidCameraSelectedNavigationFix;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidSelectionNavigationCompat", remap = false)
public abstract class CameraTouchNavigationFixMixin {

    private static void flashdroid$previewCameraAfterLauncherNavigation(boolean next, CallbackInfo ci) {
        // The direction flag is unused. Launcher navigation triggers the same preview refresh as
        // timeline navigation.
        AndroidCameraSelectedNavigationFix.afterNavigate();
    }
}
