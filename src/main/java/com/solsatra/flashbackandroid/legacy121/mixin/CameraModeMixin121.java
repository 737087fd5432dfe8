/*
 * On Android, wraps class_4184.method_19321 so that AndroidCameraModeCompat.beforeCameraUpdate
 * runs at its start and afterCameraUpdate runs at its end. In any other mode the method runs
 * untouched.
 */
package com.solsatra.flashbackandroid.legacy121.mixin;

import com.solsatra.flashbackandroid.AndroidCameraModeCompat;
import com.solsatra.flashbackandroid.UiModeConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_4184", priority = 1600, remap = false)
public abstract class CameraModeMixin121 {
    @Inject(method = "method_19321", at = @At("HEAD"))
    private void droidbridge$beforeCameraUpdate(CallbackInfo ci) {
        if (!UiModeConfig.isAndroid()) return;
        AndroidCameraModeCompat.beforeCameraUpdate();
    }

    @Inject(method = "method_19321", at = @At("TAIL"))
    private void droidbridge$afterCameraUpdate(CallbackInfo ci) {
        if (!UiModeConfig.isAndroid()) return;
        // this refers to the mixed-in target object at runtime, so the compat code receives the
        // instance that was just updated.
        AndroidCameraModeCompat.afterCameraUpdate(this);
    }
}
