/*
 * Wraps Camera.setup on Android with camera-mode hooks: a prepare step before the update and a
 * blend step after it. Both steps are skipped outside Android UI mode and while the native export
 * backend is active; in those cases setup runs unchanged.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidCameraModeCompat;
import com.solsatra.flashbackandroid.AndroidNativeExportBridge;
import com.solsatra.flashbackandroid.UiModeConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.Camera", priority = 1600)
public abstract class CameraModeMixin {

    /**
     * The prepare step runs before setup computes anything.
     */
    @Inject(method = "setup", at = @At("HEAD"))
    private void android$cameraModePrepare(CallbackInfo ci) {
        if (!UiModeConfig.isAndroid()) return;
        if (AndroidNativeExportBridge.nativeBackendActive()) return;
        AndroidCameraModeCompat.beforeCameraUpdate();
    }

    @Inject(method = "setup", at = @At("TAIL"))
    private void android$cameraModeBlend(CallbackInfo ci) {
        if (!UiModeConfig.isAndroid()) return;
        if (AndroidNativeExportBridge.nativeBackendActive()) return;
        // `this` is the mixed-in Camera instance, so the compat code acts on the camera after
        // setup's own writes.
        AndroidCameraModeCompat.afterCameraUpdate(this);
    }
}
