/*
 * Forwards mouse button and cursor movement events to AndroidTouchBridge at the head of their
 * handlers. These two hooks never cancel, so vanilla handling still runs. A third hook cancels
 * method_1612 while touch edit and the HUD are both on. Each hook does nothing outside Android UI
 * mode.
 */
package com.solsatra.flashbackandroid.legacy1219.mixin;

import com.solsatra.flashbackandroid.AndroidCompat;
import com.solsatra.flashbackandroid.AndroidTouchBridge;
import com.solsatra.flashbackandroid.UiModeConfig;

import net.minecraft.class_11910;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_312", priority = 1200, remap = false)
public abstract class MouseHandlerMixin1219
{
    @Inject(method = "method_1601", at = @At("HEAD"))
    private void droidbridge$flashbackAndroidButton(long windowHandle, class_11910 button, int action, CallbackInfo ci)
    {
        if (!UiModeConfig.isAndroid())
        {
            return;
        }

        // Only the button number from the event record and the raw action reach the bridge.
        AndroidTouchBridge.onButton(button.comp_4801(), action);
    }

    @Inject(method = "method_1600", at = @At("HEAD"))
    private void droidbridge$flashbackAndroidMove(long windowHandle, double x, double y, CallbackInfo ci)
    {
        if (!UiModeConfig.isAndroid())
        {
            return;
        }

        // Coordinates are passed on unchanged.
        AndroidTouchBridge.onMove(x, y);
    }

    @Inject(method = "method_1612", at = @At("HEAD"), cancellable = true)
    private void droidbridge$preventTouchGrab(CallbackInfo ci)
    {
        if (!UiModeConfig.isAndroid())
        {
            return;
        }

        // If either flag is off, method_1612 runs normally.
        if (AndroidCompat.touchEdit && AndroidCompat.hud)
        {
            ci.cancel();
        }
    }
}
