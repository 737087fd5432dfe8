/*
 * Mirrors Minecraft's mouse button and cursor events into AndroidTouchBridge at the start of each
 * handler. It never cancels, so vanilla handling continues unchanged.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidTouchBridge;

import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.MouseHandler", priority = 1200)
public class MouseHandlerMixin {
    @Inject(method = "onButton", at = @At("HEAD"))
    private void android$button(long handle, MouseButtonInfo mouse, int action, CallbackInfo ci) {
        // Only the button index is passed, and the rest of MouseButtonInfo is dropped. Errors are
        // swallowed so a bridge failure cannot stop the vanilla handler.
        try { AndroidTouchBridge.onButton(mouse.button(), action); } catch (Throwable ignored) {}
    }

    @Inject(method = "onMove", at = @At("HEAD"))
    private void android$move(long handle, double x, double y, CallbackInfo ci) {
        // x and y are passed exactly as onMove received them, with no window size, unlike the SDL
        // path's onWindowMove.
        try { AndroidTouchBridge.onMove(x, y); } catch (Throwable ignored) {}
    }
}
