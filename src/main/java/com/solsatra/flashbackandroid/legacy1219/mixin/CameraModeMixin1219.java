/*
 * Wraps method_19321 of class_4184 with two Android hooks.
 * AndroidCameraModeCompat.beforeCameraUpdate runs at its head and afterCameraUpdate runs at its
 * tail, where it receives the instance itself. Both hooks read the UI mode on every call.
 */
package com.solsatra.flashbackandroid.legacy1219.mixin;

import com.solsatra.flashbackandroid.AndroidCameraModeCompat;
import com.solsatra.flashbackandroid.UiModeConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_4184", priority = 1600, remap = false)
public abstract class CameraModeMixin1219
{
    @Inject(method = "method_19321", at = @At("HEAD"))
    private void droidbridge$beforeCameraUpdate(CallbackInfo ci)
    {
        if (!UiModeConfig.isAndroid())
        {
            return;
        }

        AndroidCameraModeCompat.beforeCameraUpdate();
    }

    /**
     * A TAIL injection sits before the method's final return only, so an earlier return inside the
     * target skips this hook.
     */
    @Inject(method = "method_19321", at = @At("TAIL"))
    private void droidbridge$afterCameraUpdate(CallbackInfo ci)
    {
        if (!UiModeConfig.isAndroid())
        {
            return;
        }

        AndroidCameraModeCompat.afterCameraUpdate(this);
    }
}
