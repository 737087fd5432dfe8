/*
 * On Android, forwards class_312 input to AndroidTouchBridge. Button events from method_1601 and
 * positions from method_1600 are passed on at the start of each method without cancelling, so
 * vanilla handling still follows. method_1612 is cancelled while touch editing and the HUD are
 * both active.
 */
package com.solsatra.flashbackandroid.legacy121.mixin;

import com.solsatra.flashbackandroid.AndroidCompat;
import com.solsatra.flashbackandroid.AndroidTouchBridge;
import com.solsatra.flashbackandroid.UiModeConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_312", priority = 1200, remap = false)
public abstract class MouseHandlerMixin121 {
    @Inject(method = "method_1601", at = @At("HEAD"))
    private void droidbridge$flashbackAndroidButton(long window, int button, int action, int mods, CallbackInfo ci) {
        if (!UiModeConfig.isAndroid()) return;
        AndroidTouchBridge.onButton(button, action);
    }
    @Inject(method = "method_1600", at = @At("HEAD"))
    private void droidbridge$flashbackAndroidMove(long window, double x, double y, CallbackInfo ci) {
        if (!UiModeConfig.isAndroid()) return;
        AndroidTouchBridge.onMove(x, y);
    }
    @Inject(method = "method_1612", at = @At("HEAD"), cancellable = true)
    private void droidbridge$preventTouchGrab(CallbackInfo ci) {
        if (!UiModeConfig.isAndroid()) return;
        // Both flags must be true to cancel. If either is false, the method runs normally.
        if (AndroidCompat.touchEdit && AndroidCompat.hud) ci.cancel();
    }
}
