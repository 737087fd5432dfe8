/*
 * Lets AndroidAudioPitchPolicy adjust each sound's computed pitch after SoundEngine.calculatePitch
 * returns. The result is replaced only when the policy actually changed it.
 */
package com.solsatra.flashbackandroid.mixin;

import com.solsatra.flashbackandroid.AndroidAudioPitchPolicy;

import net.minecraft.client.resources.sounds.SoundInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.client.sounds.SoundEngine", priority = 1600, remap = false)
public abstract class AudioPitchSpeedMixin {
    @Inject(method = "calculatePitch", at = @At("RETURN"), cancellable = true, remap = false)
    private void droidbridge$renderSpeedPitch(SoundInstance sound,
                                              CallbackInfoReturnable<Float> cir) {
        Float current = cir.getReturnValue();
        // The null guard avoids unboxing a missing return value.
        if (current == null) return;
        float adjusted = AndroidAudioPitchPolicy.adjust(sound, current);
        // The tolerance is 0.0001. For example, an original of 1.0 and an adjusted 1.00005 keeps
        // the original, while 1.0 against 0.5 replaces it.
        if (Math.abs(adjusted - current) > 0.0001f) cir.setReturnValue(adjusted);
    }
}
