/*
 * Sends the "renderGui" key of AndroidAudioSettings' per-field enable and toggle to
 * AndroidExportVisualSettings. That row therefore reads and flips the GUI/timeline flag instead of
 * an audio setting. Other keys fall through to the original methods.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidExportVisualSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.solsatra.flashbackandroid.AndroidAudioSettings", remap = false)
public abstract class AndroidExportVisualSettingRouterMixin {

    @Inject(method = "enabledForField", at = @At("HEAD"), cancellable = true, remap = false)
    private static void flashDroid$readRenderGui(String key, CallbackInfoReturnable<Boolean> cir) {
        // Calling equals on the constant keeps a null key from throwing; a null key simply falls
        // through.
        if ("renderGui".equals(key)) {
            cir.setReturnValue(AndroidExportVisualSettings.renderGuiTimeline());
        }
    }

    @Inject(method = "toggleForField", at = @At("HEAD"), cancellable = true, remap = false)
    private static void flashDroid$toggleRenderGui(String key, CallbackInfo ci) {
        if ("renderGui".equals(key)) {
            // Cancelling after the toggle keeps the original method from also toggling an audio
            // setting under this key.
            AndroidExportVisualSettings.toggleRenderGuiTimeline();
            ci.cancel();
        }
    }
}
