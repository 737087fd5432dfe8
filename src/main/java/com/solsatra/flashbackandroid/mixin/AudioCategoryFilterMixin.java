/*
 * Forces a sound category's volume to 0 when the capture policy says to mute it. Other categories
 * keep their original volume. Priority 1600 orders this hook relative to other mixins on Options.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidAudioCapturePolicy;

import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.client.Options", priority = 1600, remap = false)
public abstract class AudioCategoryFilterMixin {
    @Inject(method = "getSoundSourceVolume", at = @At("HEAD"), cancellable = true, remap = false)
    private void droidbridge$filterExportCategory(SoundSource source, CallbackInfoReturnable<Float> cir) {
        // Setting the value at HEAD cancels the original lookup, so the stored option is neither
        // read nor changed.
        if (AndroidAudioCapturePolicy.shouldMuteCategory(source)) cir.setReturnValue(0.0f);
    }
}
