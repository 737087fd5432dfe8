/*
 * Intercepts Minecraft's key presses at entry. The export escape guard may swallow the event
 * first; otherwise the key, action and modifiers go to AndroidKeyInput.onKey before the vanilla
 * handler runs.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidExportEscapeGuard;
import com.solsatra.flashbackandroid.AndroidKeyInput;

import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.KeyboardHandler", priority = 1200)
public class KeyboardHandlerMixin {
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void android$keyPress(long handle, int action, KeyEvent event, CallbackInfo ci) {
        // Any throwable from the guard or from forwarding is swallowed without cancelling, so the
        // vanilla handler still runs.
        try {
            int key = event.key();
            // When the guard consumes a key, cancelling skips keyPress entirely and onKey is never
            // called for that event.
            if (AndroidExportEscapeGuard.shouldConsume(key, action)) {
                ci.cancel();
                return;
            }
            AndroidKeyInput.onKey(key, action, event.modifiers());
        } catch (Throwable ignored) {
        }
    }
}
